/*
 * Shows the framework preference screen inflated from R.xml.preferences and keeps references to
 * six of its preferences, leaving summary text and change handling to a SettingsController built
 * in onCreate. onResume refreshes every summary and registers the activity on the screen's shared
 * preferences, and onPause unregisters it, so change callbacks arrive only while the screen is
 * resumed. A SettingsPart ordinal in the launch intent can pick a section to open, and only MAP is
 * acted on. Analytics start and stop follow onStart and onStop.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.controllers.SettingsController;
import ru.ralrorel.multitoplivo.ui.ListPref;
import ru.ralrorel.multitoplivo.ui.NavigationAppsListPref;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.views.MultiSelectListPrefPreHoneycomb;

public class SettingsActivityPreHoneycomb extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key of the extra holding a SettingsPart ordinal; getIntent writes it and onCreate reads it
     * back.
     */
    private static final String EXTRA_SETTINGS_PART = "settings_part";

    private ListPref prefType, prefMap;
    private Preference mPrefBrands;
    private MultiSelectListPrefPreHoneycomb prefCards;
    private NavigationAppsListPref prefNavigationApp;

    private Preference prefDisableAd;

    private SettingsController mUtils;
    private SettingsPart part;

    public static Intent getIntent(Context packageContext, SettingsPart part) {
        Intent i = new Intent(packageContext, SettingsActivityPreHoneycomb.class);
        // The ordinal is sent instead of the enum, so sender and receiver depend on the same
        // constant order; reordering SettingsPart changes which part an intent selects.
        i.putExtra(EXTRA_SETTINGS_PART, part.ordinal());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUtils = new SettingsController(this);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(EXTRA_SETTINGS_PART)) {
            // Turns the ordinal back into a constant by indexing values(), e.g. ordinal 1 gives
            // the second constant; without the extra, part stays null and no section is opened.
            part = SettingsPart.values()[extras.getInt(EXTRA_SETTINGS_PART)];
        }

        // The lookups below work only after this inflation, and each cast holds only if the XML
        // declares that key with that preference class.
        addPreferencesFromResource(R.xml.preferences);
        mPrefBrands = findPreference("pref_fav_brands");
        prefCards = (MultiSelectListPrefPreHoneycomb) findPreference("pref_fav_cards");
        prefMap = (ListPref) findPreference("pref_map");
        prefType = (ListPref) findPreference("pref_fueltype");
        prefNavigationApp = (NavigationAppsListPref) findPreference("pref_navigation_app");
        prefDisableAd = findPreference("ad_purshased");

        mUtils.setCardsPref(prefCards);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start and again when "ad_purshased" changes, so the disable-ad preference
        // follows the stored value.
        mUtils.setDisableAdPref(prefDisableAd);
        FuelAnalytics.onStart(this);
        FuelAnalytics.logEvent("open_settings");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are recomputed on each resume because values can change while the listener is
        // unregistered.
        mUtils.updateBrandsPrefsSummary(mPrefBrands);
        mUtils.updateCardsPrefsSummary(prefCards);
        mUtils.updateMapPrefsSummary(prefMap);
        mUtils.updateFuelPrefsSummary(prefType);
        mUtils.updateNavigationAppPrefsSummary(prefNavigationApp);
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // part is set only in onCreate and never cleared, so the map list is shown again on every
        // resume; other parts fall through doing nothing.
        if (part != null) {
            switch (part) {
                case MAP:
                    prefMap.show();
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FuelAnalytics.onStop(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fuel and cards keys go to their own change handlers, map and navigation app only get
        // their summary refreshed, and any other key is ignored.
        if (key.equals("pref_fueltype")) {
            mUtils.fuelChanged(prefType);
        } else if (key.equals("pref_fav_cards")) {
            mUtils.cardsChanged(prefCards);
        } else if (key.equals("pref_map")) {
            mUtils.updateMapPrefsSummary(prefMap);
        } else if (key.equals("pref_navigation_app")) {
            mUtils.updateNavigationAppPrefsSummary(prefNavigationApp);
        } else if (key.equals("ad_purshased")) {
            mUtils.setDisableAdPref(prefDisableAd);
        }
    }
}

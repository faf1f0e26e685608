/*
 * Shows the settings screen from preferences XML and leaves summary text and reactions to changes
 * to a SettingsController. The host activity must implement SettingsListener; its getPart can ask
 * for a section, and MAP calls show on the map preference on resume. Preferences are looked up by
 * key in onCreate. On resume the summaries are refreshed and a shared-preference listener is
 * registered, and onPause unregisters it, so changes are handled only between those two calls.
 * Each changed key is passed to the matching controller method.
 */
package ru.ralrorel.multitoplivo.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.controllers.SettingsController;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.views.MultiSelectListPref;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Implemented by the host activity. getPart returns the settings section to show, or null for
     * none.
     */
    public interface SettingsListener {
        SettingsPart getPart();
    }

    private SettingsListener mCallback;
    private SettingsController mController;

    private MultiSelectListPref prefCards;
    private ListPref prefMap;
    private ListPref prefType;
    private NavigationAppsListPref prefNavigationApp;
    private Preference mPrefBrands;
    private Preference prefDisableAd;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host cannot answer getPart, rather than later in onResume.
        if (!(activity instanceof SettingsListener)) {
            throw new ClassCastException("Activity must implement fragment's callbacks "
                    + SettingsListener.class.getSimpleName());
        }
        mCallback = (SettingsListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mController = new SettingsController(getActivity());

        addPreferencesFromResource(R.xml.preferences);

        // The keys must match preferences.xml. The casts fail if the XML declares other preference
        // types for these keys.
        mPrefBrands = findPreference("pref_fav_brands");
        prefCards = (MultiSelectListPref) findPreference("pref_fav_cards");
        prefMap = (ListPref) findPreference("pref_map");
        prefType = (ListPref) findPreference("pref_fueltype");
        prefNavigationApp = (NavigationAppsListPref) findPreference("pref_navigation_app");
        prefDisableAd = findPreference("ad_purshased");

        // The cards preference is handed to the controller once, when the fragment is created.
        mController.setCardsPref(prefCards);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad preference is set up each time the fragment starts.
        mController.setDisableAdPref(prefDisableAd);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Summaries are refreshed on every resume, because changes made while paused reached no
        // listener.
        mController.updateBrandsPrefsSummary(mPrefBrands);
        mController.updateCardsPrefsSummary(prefCards);
        mController.updateMapPrefsSummary(prefMap);
        mController.updateFuelPrefsSummary(prefType);
        mController.updateNavigationAppPrefsSummary(prefNavigationApp);

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SettingsPart part = mCallback.getPart();
        // A null part means no section was asked for. Only MAP has an action.
        if (part != null) {
            switch (part) {
                case MAP:
                    prefMap.show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the register call in onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The controller was built with the activity, so changes that arrive while detached are
        // ignored.
        if (getActivity() == null) return;

        if (DEBUG) Log.v(TAG, String.format("onSharedPreferenceChanged key=%s", key));

        if (key.equals("pref_fav_cards")) {
            mController.cardsChanged(prefCards);
        } else if (key.equals("pref_filter_services")) {
            // Services have no field here. That key is handled by the controller alone, with no
            // preference object.
            mController.servicesChanged();
        } else if (key.equals("pref_map")) {
            mController.updateMapPrefsSummary(prefMap);
        } else if (key.equals("pref_fueltype")) {
            mController.fuelChanged(prefType);
        } else if (key.equals("pref_navigation_app")) {
            mController.updateNavigationAppPrefsSummary(prefNavigationApp);
        } else if (key.equals("ad_purshased")) {
            mController.setDisableAdPref(prefDisableAd);
        }
    }
}

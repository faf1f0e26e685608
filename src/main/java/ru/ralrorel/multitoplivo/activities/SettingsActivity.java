/*
 * Reads which settings part to open from the intent and keeps it in mPart, which SettingsFragment
 * reads back through getPart. The fragment is added on first creation only, and an open event is
 * logged on every start.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.ui.SettingsFragment;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

/**
 * Settings screen from HONEYCOMB: hosts the framework SettingsFragment and tells it which part
 * to open. SettingsActivityPreHoneycomb is its twin for older devices.
 */
public class SettingsActivity extends BaseActivity implements SettingsFragment.SettingsListener {

    private static final String EXTRA_SETTINGS_PART = "settings_part";

    /**
     * Stays null when the intent carries no part.
     */
    private SettingsPart mPart;

    public static Intent getIntent(Context packageContext, SettingsPart part) {
        Intent i = new Intent(packageContext, SettingsActivity.class);
        // Sent as the ordinal, as SettingsActivityPreHoneycomb does.
        i.putExtra(EXTRA_SETTINGS_PART, part.ordinal());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_SETTINGS_PART)) {
            // The ordinal indexes SettingsPart.values(), so sender and receiver must share the
            // same enum order; for example, ordinal 2 maps to the third constant.
            mPart = SettingsPart.values()[extras.getInt(EXTRA_SETTINGS_PART)];
        }

        // SettingsFragment is a framework PreferenceFragment, so it goes through the framework
        // fragment manager; after recreation that manager restores it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, SettingsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so coming back to the screen counts again.
        FuelAnalytics.logEvent("open_settings");
    }

    @Override
    public SettingsPart getPart() {
        // Called by the fragment; returns null when no part was given.
        return mPart;
    }
}

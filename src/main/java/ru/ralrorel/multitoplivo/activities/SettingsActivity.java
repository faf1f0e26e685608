package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.ui.SettingsFragment;

/**
 * Settings from API 11: hosts the framework SettingsFragment and tells it which part to open.
 */
public class SettingsActivity extends BaseActivity implements SettingsFragment.SettingsListener {

    private static final String EXTRA_SETTINGS_PART = "settings_part";

    private SettingsPart mPart;

    /**
     * As in SettingsActivityPreHoneycomb, the part travels as its ordinal.
     */
    public static Intent getIntent(Context packageContext, SettingsPart part) {
        Intent i = new Intent(packageContext, SettingsActivity.class);
        i.putExtra(EXTRA_SETTINGS_PART, part.ordinal());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);
        if (getIntent().hasExtra(EXTRA_SETTINGS_PART)) {
            mPart = SettingsPart.values()[getIntent().getIntExtra(EXTRA_SETTINGS_PART, 0)];
        }
        // A framework PreferenceFragment, so the framework fragment manager hosts it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, SettingsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public SettingsPart getPart() {
        return mPart;
    }
}

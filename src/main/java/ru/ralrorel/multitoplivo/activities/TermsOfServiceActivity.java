/*
 * Hosts TermsOfServiceFragment in the compat layout's container and shows no options menu. It also
 * answers the fragment's question, through PlayServicesHost, whether Play services are available
 * on the device.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.caldarix.locationkit.utils.GooglePlayUtils;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.PlayServicesHost;
import ru.ralrorel.multitoplivo.ui.TermsOfServiceFragment;

/**
 * Shows the terms of service link and, with Play services, their licence text. Opened from
 * AboutActivity.
 */
public class TermsOfServiceActivity extends BaseActivity implements PlayServicesHost {

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, TermsOfServiceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);

        // Added only on first creation; the fragment manager restores it after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, TermsOfServiceFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed.
        return false;
    }

    @Override
    public boolean isPlayServicesAvailable() {
        // Checked on every call, so the answer follows the device's current state.
        return GooglePlayUtils.isAvailable(this);
    }
}

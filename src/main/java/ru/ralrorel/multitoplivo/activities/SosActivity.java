/*
 * Shows layout activity_sos on top of BaseLocationActivity and, as SosFragment's listener, opens
 * SosSettingsActivity in settings mode or SosAccidentActivity when the fragment asks.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.SosFragment;

public class SosActivity extends BaseLocationActivity implements SosFragment.SosListener {

    public static Intent getIntent(Context packageContext) {
        // Intent(Context, Class) takes only the package from the context, so the application
        // context names the same component.
        return new Intent(packageContext.getApplicationContext(), SosActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);
    }

    @Override
    public void showSettings() {
        Intent i = SosSettingsActivity.getSettingsIntent(this);
        startActivity(i);
    }

    @Override
    public void showAccident() {
        Intent i = SosAccidentActivity.getIntent(this);
        startActivity(i);
    }
}

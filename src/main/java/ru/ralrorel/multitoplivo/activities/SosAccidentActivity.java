/*
 * Hosts SosAccidentFragment in activity_content and returns false from onCreateOptionsMenu, so no
 * options menu is shown.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.SosAccidentFragment;

public class SosAccidentActivity extends BaseActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, SosAccidentActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_accident);
        // Only a fresh start adds the fragment; after recreation the restored one is reused
        // instead of being stacked twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_content, SosAccidentFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}

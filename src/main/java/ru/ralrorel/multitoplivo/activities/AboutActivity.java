/*
 * Shows an about screen by hosting one fragment in the shared compat layout. The activity acts as
 * that fragment's listener, so its privacy and terms callbacks open the matching activities.
 * Callers build the launch intent with the static helper.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.AboutFragment;

/**
 * Activity with some helpful information
 * about the application and system behind it.
 */
public class AboutActivity extends BaseActivity implements AboutFragment.AboutListener {

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, AboutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = AboutFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps this screen without an options menu.
        return false;
    }

    @Override
    public void onPrivacyClick() {
        Intent i = PrivacyActivity.getIntent(this);
        startActivity(i);
    }

    @Override
    public void onTermsOfServiceClick() {
        Intent i = TermsOfServiceActivity.getIntent(this);
        startActivity(i);
    }
}

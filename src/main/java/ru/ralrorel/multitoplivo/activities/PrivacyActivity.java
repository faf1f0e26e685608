/*
 * Hosts PrivacyFragment in the compat layout's content container and shows no options menu.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.PrivacyFragment;

/**
 * Shows the privacy policy link, opened from AboutActivity.
 */
public class PrivacyActivity extends BaseActivity {

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, PrivacyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, PrivacyFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed for this screen.
        return false;
    }
}

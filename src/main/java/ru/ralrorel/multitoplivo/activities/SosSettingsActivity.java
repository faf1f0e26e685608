/*
 * Hosts one of two fragments picked by an int extra: MODE_SETTINGS shows SosSettingsFragment and
 * MODE_MESSAGE shows SosMessageFragment. Intents come only from the factories, and the message
 * factory is private, so message mode is reached when the settings fragment calls
 * createSosMessage, which starts a second instance of this activity on top of the settings one.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.SosMessageFragment;
import ru.ralrorel.multitoplivo.ui.SosSettingsFragment;

public class SosSettingsActivity extends BaseActivity implements SosSettingsFragment.SosSettingsListener {

    private static final String EXTRA_MODE = "extra_mode";

    private static final int MODE_SETTINGS = 0;
    private static final int MODE_MESSAGE = 1;

    public static Intent getSettingsIntent(Context context) {
        return getIntent(context, MODE_SETTINGS);
    }

    private static Intent getMessageIntent(Context context) {
        return getIntent(context, MODE_MESSAGE);
    }

    private static Intent getIntent(Context context, int mode) {
        Intent i = new Intent(context, SosSettingsActivity.class);
        i.putExtra(EXTRA_MODE, mode);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_settings);
        // Content is chosen only on a fresh start; after recreation the restored fragment stays.
        if (savedInstanceState == null) {
            // A missing extra means settings mode; a value that matches no case adds no fragment
            // and leaves the content empty.
            int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_SETTINGS);
            switch (mode) {
                case MODE_SETTINGS:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.activity_content, SosSettingsFragment.newInstance())
                            .commit();
                    break;
                case MODE_MESSAGE:
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.activity_content, SosMessageFragment.newInstance())
                            .commit();
                    break;
            }
        }
    }

    @Override
    public void createSosMessage() {
        Intent i = getMessageIntent(this);
        startActivity(i);
    }
}

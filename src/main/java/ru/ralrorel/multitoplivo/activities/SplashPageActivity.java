/*
 * Shows a splash advert through SplashPageFragment and finishes when the fragment reports that its
 * time is up. getIntent checks AdStore first and throws AppException unless a splash ad exists,
 * isAlive and hasImageUri, so callers must handle the exception instead of getting an intent. The
 * timeBound flag travels as an extra and is returned to the fragment by isTimeBound.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.model.Ad;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.storage.AdStore;
import ru.ralrorel.multitoplivo.ui.SplashPageFragment;

public class SplashPageActivity extends BaseActivity implements SplashPageFragment.SplashPageListener {

    private static final String EXTRA_TIME_BOUND = "extra_time_bound";

    private boolean mTimeBound;

    public static Intent getIntent(Context packageContext, boolean timeBound) throws AppException {
        AdStore store = new AdStore(packageContext);
        Ad ad = store.getSplash();

        if (ad == null || !ad.isAlive() || !ad.hasImageUri()) {
            throw new AppException("splash image not loaded");
        }

        Intent i = new Intent(packageContext, SplashPageActivity.class);
        i.putExtra(EXTRA_TIME_BOUND, timeBound);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the splash is treated as time-bound.
        mTimeBound = getIntent().getBooleanExtra(EXTRA_TIME_BOUND, true);
        setContentView(R.layout.activity_compat);
        // add is used only on a fresh start; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_content, SplashPageFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean isTimeBound() {
        return mTimeBound;
    }

    @Override
    public void onSplashTimeUp() {
        finish();
    }
}

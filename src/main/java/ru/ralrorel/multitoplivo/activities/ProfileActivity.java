package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;

/**
 * The user's sign-in and profile screen, opened from the drawer's profile header and by
 * BaseLocationActivity.getUserToken for a result.
 */
public class ProfileActivity extends BaseActivity {

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, ProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);
    }
}

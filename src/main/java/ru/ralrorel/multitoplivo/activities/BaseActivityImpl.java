/*
 * Gives subclasses a getSupportActionBar that returns this FragmentActivity's framework action
 * bar.
 */
package ru.ralrorel.multitoplivo.activities;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

/**
 * The support FragmentActivity under BaseActivity. Its action bar is the framework one, which the
 * support ActionBarDrawerToggle drives too.
 */
public abstract class BaseActivityImpl extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

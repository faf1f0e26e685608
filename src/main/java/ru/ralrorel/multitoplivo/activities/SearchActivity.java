package ru.ralrorel.multitoplivo.activities;

import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;

/**
 * The address search screen. BaseActivity starts InitService for it, as for the start and the
 * main screen.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);
    }
}

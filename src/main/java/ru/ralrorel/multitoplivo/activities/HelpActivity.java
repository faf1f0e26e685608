/*
 * Walks the user through a fixed set of help pages in a ViewPager, with NavigationView buttons for
 * back, next and finish. Page changes from swiping or from the buttons go through onPageSelected.
 * It shows back on every page but the first and finish only on the last, and sets the title from
 * the position and count. The navigation listener is attached in onStart and detached in onStop.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.HelpPageFragment;
import ru.ralrorel.multitoplivo.views.NavigationView;

public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener, NavigationView.HelpNavigationListener {

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, HelpActivity.class);
    }

    private NavigationView navigationView;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        navigationView = (NavigationView) findViewById(R.id.help_navigation);
        mPager = (ViewPager) findViewById(R.id.help_pager);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter is built on each start, and onPageSelected(0) is called directly so the
        // navigation view is set up before any page change arrives.
        HelpPagerAdapter pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        mPager.setOnPageChangeListener(this);
        mPager.setAdapter(pagerAdapter);
        onPageSelected(0);

        navigationView.setListener(this);
    }

    @Override
    protected void onStop() {
        navigationView.setListener(null);
        super.onStop();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // noop
    }

    @Override
    public void onPageSelected(int position) {
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter.getCount();

        if (DEBUG) {
            Log.v(TAG, String.format("onPageSelected position %d", position));
        }

        boolean showBack = (position != 0);
        // With 9 pages, position 0 hides back and position 8 shows finish.
        boolean showFinish = (position == (count - 1));

        navigationView.setupBack(showBack);
        navigationView.setupFinish(showFinish);
        navigationView.setupTitle(position, count);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // noop
    }

    // implement HelpNavigationListener interface methods

    @Override
    public void onMoveBack() {
        int newItem = mPager.getCurrentItem() - 1;
        switchPage(newItem);
    }

    @Override
    public void onMoveNext() {
        int newItem = mPager.getCurrentItem() + 1;
        switchPage(newItem);
    }

    private void switchPage(int newItem) {
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter.getCount();

        // Moves out of range are ignored: back on page 0 asks for -1 and next on page 8 asks for
        // 9, and neither changes the page.
        if ((newItem >= 0) && (newItem < count)) {
            mPager.setCurrentItem(newItem);
        }
    }

    @Override
    public void onFinish() {
        finish();
    }

    static class HelpPagerAdapter extends FragmentPagerAdapter {

        /**
         * Positions 0 to 8 are each mapped to HelpPageFragment.newInstance(position).
         */
        private static final int HELP_PAGES_COUNT = 9;

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return HelpPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return HELP_PAGES_COUNT;
        }
    }
}

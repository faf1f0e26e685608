package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.DashboardFragment;

/**
 * The main screen: the drawer's items (main, stations, towing) as its content. The profile and SOS
 * items open screens of their own. Drawer taps arrive as EXTRA_MENU_ID in onNewIntent.
 */
public class MainActivity extends BaseLocationActivity implements DashboardFragment.DashboardListener {

    private static final String STATE_MENU_ID = "state_menu_id";
    private static final String TAG_CONTENT = "tag_content";

    private int mMenuId = -1;

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, MainActivity.class);
    }

    /**
     * Returns to the main screen and closes the screens above it. The main screen itself is left
     * as it is, so its own 24-hour check in onStart does not start it again and again.
     */
    public static void clearTopAndStartActivity(Context context) {
        if (context instanceof MainActivity) return;
        Intent intent = getIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            showMenu(getIntent().getIntExtra(EXTRA_MENU_ID, R.id.menu_main));
        } else {
            mMenuId = savedInstanceState.getInt(STATE_MENU_ID, R.id.menu_main);
            setTitle(getMenuTitle(mMenuId));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int menuId = intent.getIntExtra(EXTRA_MENU_ID, -1);
        if (menuId != -1) {
            showMenu(menuId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_MENU_ID, mMenuId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getMenuId() {
        return mMenuId;
    }

    /**
     * Shows a drawer item: profile and SOS open their screens, the others replace the content.
     */
    private void showMenu(int menuId) {
        if (menuId == R.id.menu_profile) {
            startActivity(ProfileActivity.getIntent(this));
            return;
        }
        mMenuId = menuId;
        FragmentManager fm = getSupportFragmentManager();
        Fragment content = createContent(menuId);
        if (content != null) {
            fm.beginTransaction().replace(R.id.activity_content, content, TAG_CONTENT).commit();
        } else if (fm.findFragmentByTag(TAG_CONTENT) != null) {
            fm.beginTransaction().remove(fm.findFragmentByTag(TAG_CONTENT)).commit();
        }
        setTitle(getMenuTitle(menuId));
    }

    private Fragment createContent(int menuId) {
        switch (menuId) {
            case R.id.menu_main:
                return DashboardFragment.getInstance();
            default:
                return null;
        }
    }

    private static int getMenuTitle(int menuId) {
        switch (menuId) {
            case R.id.menu_stations:
                return R.string.menu_stations;
            case R.id.menu_evacuator:
                return R.string.menu_evacuator;
            case R.id.menu_sos:
                return R.string.menu_sos;
            default:
                return R.string.menu_main;
        }
    }

    // DashboardFragment.DashboardListener

    @Override
    public void showStations() {
        showMenu(R.id.menu_stations);
    }
}

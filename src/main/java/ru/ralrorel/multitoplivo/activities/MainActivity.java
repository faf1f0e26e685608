package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.Extras;
import ru.ralrorel.multitoplivo.ui.AdViewFragment;
import ru.ralrorel.multitoplivo.ui.DashboardFragment;

/**
 * The main screen, with the drawer. A drawer tap comes back here as EXTRA_MENU_ID (through
 * onNewIntent when the screen is open): the profile item opens the profile screen; any other item
 * becomes the current one, which getMenuId reports and the title names. The item's page goes in
 * activity_content; the ads (with the ad-removal offer at the price StartActivity passes as "sku")
 * sit below it.
 */
public class MainActivity extends StationsActivity implements DashboardFragment.DashboardListener {

    private static final String STATE_MENU_ID = "state_menu_id";

    private int mMenuId = R.id.menu_main;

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
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ad_content, AdViewFragment.newInstance(getIntent().getStringExtra(Extras.SKU)))
                    .commit();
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

    private void showMenu(int menuId) {
        if (menuId == R.id.menu_profile) {
            startActivity(ProfileActivity.getIntent(this));
            return;
        }
        mMenuId = menuId;
        setTitle(getMenuTitle(menuId));
        if (menuId == R.id.menu_main) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, DashboardFragment.getInstance())
                    .commit();
        }
    }

    @Override
    public void showStations() {
        showMenu(R.id.menu_stations);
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
}

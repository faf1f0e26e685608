/*
 * Drives the main screen by menu id: onCreate and onNewIntent read EXTRA_MENU_ID and pass it to
 * showMenu. showMenu either starts another activity, or records mMenuId, sets the title and swaps
 * the page in activity_content. The stations page is built by hand, by inflating page_stations
 * into activity_content and adding the map and list fragments by tag, and torn down by removing
 * both. mMenuId is saved in state, and on recreation the stations layout is inflated again so the
 * restored fragments find their containers. The map, list and station-add fragments are looked up
 * by tag on every callback and may be absent.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.Extras;
import ru.ralrorel.multitoplivo.app.SettingsPart;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.error.NotValidCenterException;
import ru.ralrorel.multitoplivo.ui.AdViewFragment;
import ru.ralrorel.multitoplivo.ui.DashboardFragment;
import ru.ralrorel.multitoplivo.ui.ListViewFragment;
import ru.ralrorel.multitoplivo.ui.StationAddFragment;
import ru.ralrorel.multitoplivo.ui.ToplivoFilteredFragment;
import ru.ralrorel.multitoplivo.ui.ToplivoMapOverlay;
import ru.ralrorel.multitoplivo.ui.TowingFragment;

/**
 * The main screen, with the drawer. A drawer tap comes back here as EXTRA_MENU_ID (through
 * onNewIntent when the screen is open): the profile item opens the profile screen; any other item
 * becomes the current one, which getMenuId reports and the title names. The item's page goes in
 * activity_content (the main item the dashboard, the stations item the stations on the map and in
 * the list); the ads (with the ad-removal offer at the price StartActivity passes as "sku") sit
 * below it.
 */
public class MainActivity extends StationsActivity implements DashboardFragment.DashboardListener,
        ToplivoMapOverlay.OnFragmentInteractionListener, ListViewFragment.ToplivoListViewListener,
        StationAddFragment.StationAddListener, TowingFragment.Callback {

    /**
     * Fragment tags and the state key; every lookup below goes through these strings.
     */
    private static final String STATE_MENU_ID = "state_menu_id";
    private static final String FRAGMENT_MAP = "fragment_map";
    private static final String FRAGMENT_LIST = "fragment_list";
    private static final String FRAGMENT_STATION_ADD = "fragment_station_add";
    private static final String TAG_TOWING = "tag_towing";

    private int mMenuId = R.id.menu_main;

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, MainActivity.class);
    }

    /**
     * Returns to the main screen and closes the screens above it. The main screen itself is left
     * as it is, so its own 24-hour check in onStart does not start it again and again.
     */
    public static void clearTopAndStartActivity(Context context) {
        // Already on the main screen, so nothing is started.
        if (context instanceof MainActivity) return;
        Intent intent = getIntent(context);
        // CLEAR_TOP finishes the activities above an existing MainActivity, and SINGLE_TOP hands
        // it the intent through onNewIntent instead of making a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a first start; after recreation the fragment manager restores the ad and page
        // fragments by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ad_content, AdViewFragment.newInstance(getIntent().getStringExtra(Extras.SKU)))
                    .commit();
            // With no menu extra the dashboard is shown.
            showMenu(getIntent().getIntExtra(EXTRA_MENU_ID, R.id.menu_main));
        } else {
            mMenuId = savedInstanceState.getInt(STATE_MENU_ID, R.id.menu_main);
            setTitle(getMenuTitle(mMenuId));
            // The fragments come back by themselves; their containers must be there again.
            if (mMenuId == R.id.menu_stations) inflateStationsPage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent, so later getIntent calls see this one.
        setIntent(intent);
        // -1 means the intent names no page, which leaves the current page as it is.
        int menuId = intent.getIntExtra(EXTRA_MENU_ID, -1);
        if (menuId != -1) {
            showMenu(menuId);
        }
        // a station to point at on the map (the details card's "on the map")
        String stationId = intent.getStringExtra("extras_station_id");
        if (stationId != null) {
            // showMenu commits the stations fragments without waiting, so pending transactions are
            // run first or the map lookup in setStationFocused would find nothing.
            getSupportFragmentManager().executePendingTransactions();
            setStationFocused(stationId);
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
        // Profile and SOS open their own screens and return before mMenuId changes, so the current
        // page stays under them.
        if (menuId == R.id.menu_profile) {
            startActivity(ProfileActivity.getIntent(this));
            return;
        }
        if (menuId == R.id.menu_sos) {
            startActivity(SosActivity.getIntent(this));
            return;
        }
        mMenuId = menuId;
        setTitle(getMenuTitle(menuId));
        // Runs for every page, so leaving stations tears its page down before the replacement
        // below goes in.
        setStationsShown(menuId == R.id.menu_stations);
        if (menuId == R.id.menu_main) {
            // The stations page has no branch here; setStationsShown above has already built it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, DashboardFragment.getInstance())
                    .commit();
        } else if (menuId == R.id.menu_evacuator) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_content, new TowingFragment(), TAG_TOWING).commit();
        }
        // Rebuilds the options menu, since onCreateOptionsMenu depends on mMenuId.
        invalidateOptionsMenu();
    }

    @Override
    public void showStations() {
        showMenu(R.id.menu_stations);
    }

    /**
     * The stations page in activity_content: the map (added to the activity itself, so its camera
     * drives the loading), the filter toggles and the list. Other menu items take it away.
     */
    private void setStationsShown(boolean show) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment map = fm.findFragmentByTag(FRAGMENT_MAP);
        // Nothing to do when the page is already in the wanted state, e.g. showing stations while
        // the map fragment exists.
        if (show == (map != null)) return;
        if (show) {
            // the page before it (the dashboard) goes
            Fragment page = fm.findFragmentById(R.id.activity_content);
            // commitNow takes the old fragment's view out of activity_content before the page
            // layout is inflated into that container.
            if (page != null) fm.beginTransaction().remove(page).commitNow();
            inflateStationsPage();
            // An ordinary commit, so the fragments attach later; onNewIntent runs pending
            // transactions before it needs them.
            fm.beginTransaction()
                    .add(R.id.stations_map, ToplivoMapOverlay.newInstance(null), FRAGMENT_MAP)
                    .add(R.id.stations_list, ListViewFragment.newInstance(), FRAGMENT_LIST)
                    .commit();
        } else {
            // The list is added only together with the map, so it is present whenever the map is;
            // both go before their containers' parent view is removed.
            fm.beginTransaction().remove(map).remove(fm.findFragmentByTag(FRAGMENT_LIST)).commitNow();
            ((ViewGroup) findViewById(R.id.activity_content)).removeView(findViewById(R.id.stations_page));
        }
    }

    private void inflateStationsPage() {
        // Inflating with a parent attaches the page to activity_content, which gives the map and
        // list containers.
        getLayoutInflater().inflate(R.layout.page_stations, (ViewGroup) findViewById(R.id.activity_content));
        ((CompoundButton) findViewById(R.id.stations_with_fuel)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        for (ToplivoFilteredFragment f : stationFragments()) f.setWithFuel(isChecked, true);
                    }
                });
        ((CompoundButton) findViewById(R.id.stations_with_filter)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // As a fuel change does: the stations stored so far go, the page fills from the new download.
                        mStationsStore.resetStations();
                        for (ToplivoFilteredFragment f : stationFragments()) f.setWithFilter(isChecked, true);
                    }
                });
    }

    private ToplivoFilteredFragment[] stationFragments() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment map = fm.findFragmentByTag(FRAGMENT_MAP);
        Fragment list = fm.findFragmentByTag(FRAGMENT_LIST);
        // An empty array while the page is closed, so the toggles do nothing then.
        return map == null || list == null ? new ToplivoFilteredFragment[0]
                : new ToplivoFilteredFragment[] {(ToplivoFilteredFragment) map, (ToplivoFilteredFragment) list};
    }

    /** A new active place (from a fix or chosen on the map) orders the list from there. */
    @Override
    protected void onLocationChanged(MapPoint location) {
        // The parent handles the place first; then the list, when shown, is reordered from it.
        super.onLocationChanged(location);
        Fragment list = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST);
        if (list != null) ((ListViewFragment) list).placeChanged(location);
    }

    // implementation of ToplivoMapOverlay.OnFragmentInteractionListener and ToplivoListViewListener

    @Override
    public void onTouchActionDown() {
    }

    @Override
    public void onTouchActionUp() {
    }

    /** A station picked in the list is shown on the map with its info window. */
    @Override
    public void setStationFocused(String stationId) {
        ToplivoMapOverlay map = (ToplivoMapOverlay) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MAP);
        // Returns quietly for a null id, when the map is not shown, or when that station already
        // has focus.
        if (stationId == null || map == null || map.hasFocus(stationId)) return;
        try {
            map.setFocusedStation(mStationsStore.getStation(stationId), true);
        } catch (NotFoundException e) {
            // An id not in the store is dropped; it is logged only when DEBUG is on.
            if (DEBUG) Log.w(TAG, "setStationFocused", e);
        }
    }

    @Override
    public boolean isShowContextDialog() {
        return true;
    }

    @Override
    public void choosePlace(double lat, double lng) {
        // A chosen place goes through onLocationChanged like a fix, so the list reorders, and is
        // then marked on the map.
        MapPoint place = new MapPoint(lat, lng);
        onLocationChanged(place);
        ToplivoMapOverlay map = (ToplivoMapOverlay) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MAP);
        // Without the map only the list follows the new place.
        if (map != null) map.setPlaceSelected(place, true);
    }

    @Override
    public void addStation(CameraPosition position) {
        // Over the top of the map, which stays movable: the station goes to the map's centre.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.stations_map, StationAddFragment.getInstance(position), FRAGMENT_STATION_ADD)
                .addToBackStack(FRAGMENT_STATION_ADD)
                .commit();
    }

    // implementation of StationAddFragment.StationAddListener

    @Override
    public void setPlaceSelected(Mappable place, boolean animate) {
        ToplivoMapOverlay map = (ToplivoMapOverlay) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MAP);
        if (map != null) map.setPlaceSelected(place, animate);
    }

    @Override
    public LatLng getMapCenter() throws NotValidCenterException {
        ToplivoMapOverlay map = (ToplivoMapOverlay) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MAP);
        // Without the map there is no centre to give, so the caller gets an exception instead.
        if (map == null) throw new NotValidCenterException("getMapCenter");
        return map.getMapCenter();
    }

    /** The new station, fetched by the add screen, is shown on the map. */
    @Override
    public void stationAddSuccess(String stationId) {
        // POP_BACK_STACK_INCLUSIVE pops the add screen's own entry as well, closing it before the
        // new station gets focus.
        getSupportFragmentManager().popBackStack(FRAGMENT_STATION_ADD, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setStationFocused(stationId);
    }

    @Override
    public boolean handleOnStationClick() {
        return true;
    }

    @Override
    public void showFilterSetup() {
        launchSettings(SettingsPart.BRANDS);
    }

    /**
     * Any id without its own case, the profile item included, gets the main title.
     */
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

    // The towing page sends its order from the action bar.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item exists only on the towing page; showMenu invalidates the menu so this runs
        // again on each page change.
        if (mMenuId == R.id.menu_evacuator) getMenuInflater().inflate(R.menu.menu_towing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_towing_send) return super.onOptionsItemSelected(item);
        ((TowingFragment) getSupportFragmentManager().findFragmentByTag(TAG_TOWING)).sendTowingRequest();
        return true;
    }

    // TowingFragment.Callback: the form stays for another try until an order is taken.

    @Override
    public void onTowingRequestFinished() {
    }

    @Override
    public void onTowingSuccess() {
        // After a taken order the screen goes back to the dashboard.
        showMenu(R.id.menu_main);
    }

    @Override
    public void onTowingCancel() {
    }
}

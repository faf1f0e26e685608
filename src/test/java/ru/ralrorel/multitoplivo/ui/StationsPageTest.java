/*
 * Exercises the main screen's stations page: the list's order and prices, the fuel and
 * favourite-brand filters, row gestures, map markers that follow the camera, and the no-network
 * message. setUp calls openOnRedSquare, which sets up content-observer forwarding, the fuel
 * preference and a download counter, then builds MainActivity on the stations item and sets a
 * location. await is the shared polling helper that every test and tearDown relies on. listTitles
 * reads the list adapter, and markers reads the map fragment's marker map.
 */
package ru.ralrorel.multitoplivo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarix.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.MainActivity;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.views.StationView;

/**
 * The main screen's stations: from a device location, the stand-in server's stations come down
 * into the map and the list; the map follows its camera; the fuel filter narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsPageTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp for each test; every helper that reads the screen goes through it.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Started minus finished downloads, updated by the receiver that openOnRedSquare registers;
     * tearDown waits for it to reach 0.
     */
    private final AtomicInteger mRunning = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // StandIns.start() is called before the activity is built.
        mController = openOnRedSquare(mApp, mRunning);
    }

    /**
     * The drawer's stations page with АИ-92 chosen, on a fix on Red Square; running counts the
     * downloads that it starts, so that none needs to outlive a test.
     */
    public static ActivityController<MainActivity> openOnRedSquare(final Application app, final AtomicInteger running) {
        // Android tells the observers of stations/with_info of a change to stations, as its
        // descendant; Robolectric's resolver tells only those of the uri itself and its ancestors.
        app.getContentResolver().registerContentObserver(ToplivoContract.Stations.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The observer fires only for the stations uri itself, since it is registered with
                // notifyForDescendants false; each change is sent on to the with_info uri.
                app.getContentResolver().notifyChange(ToplivoContract.Stations.buildWithInfoUri(), null);
            }
        });
        // АИ-92: every station sells it but s4
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_fueltype", "7").commit();
        // Called after commit() so the stored fuel value is already "7" when StationFetcher is
        // told it changed.
        StationFetcher.getInstance(app).fuelChanged();
        IntentFilter tasks = new IntentFilter("task_started");
        tasks.addAction("task_finished");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adds 1 for task_started and subtracts 1 for any other received action, which the
                // filter limits to task_finished.
                running.addAndGet("task_started".equals(intent.getAction()) ? 1 : -1);
            }
        }, tasks);
        // the drawer's stations item
        Intent stations = MainActivity.getIntent(app).putExtra("extra_menu_id", R.id.menu_stations);
        // setup() runs the activity to resumed before the location is simulated. The controller is
        // returned without idling, so looper work is left to the callers' await.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, stations).setup();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7539);
        location.setLongitude(37.6208);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return controller;
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the counter to reach 0. await returns the last value even when 0 never comes,
        // so the activity is still destroyed.
        await(0, mRunning::get);
        mController.pause().stop().destroy();
    }

    /** Lets the main looper, the download thread and the loaders run until the value is as expected. */
    public static <T> T await(T expected, Supplier<T> value) throws InterruptedException {
        // Holds the most recent value, so the caller's assertEquals can show the mismatch after a
        // timeout.
        T last = null;
        // Up to 300 rounds of 200 ms of looper time plus a 20 ms sleep. expected must not be null,
        // because equals is called on it.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            last = value.get();
            if (expected.equals(last)) return last;
            Thread.sleep(20);
        }
        return last;
    }

    private ListView list() {
        return mController.get().findViewById(R.id.f_search_list);
    }

    /** The titles of the list's station rows, in order (the progress rows left out). */
    private List<String> listTitles() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        // Walks the adapter, not the child views, and builds each row with getView(i, null, list),
        // so rows off screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof StationView) {
                String title = ((TextView) row.findViewById(R.id.i_station_title)).getText().toString();
                // Keeps the text after the first " / ". With no separator, indexOf gives -1 and
                // the first two characters are dropped.
                titles.add(title.substring(title.indexOf(" / ") + 3));
            }
        }
        return titles;
    }

    /** The positions of the map's markers, sorted. */
    private List<String> markers() {
        ToplivoMapOverlay overlay = (ToplivoMapOverlay) mController.get().getSupportFragmentManager().findFragmentByTag("fragment_map");
        // mMarkers is private to the map fragment, so it is read through reflection; only its
        // values are used.
        Map<?, Marker> markers = ReflectionHelpers.getField(overlay.getMapPackFragment(), "mMarkers");
        List<String> found = new ArrayList<>();
        for (Marker m : markers.values()) {
            // Locale.ROOT fixes a dot as the decimal separator, with four places, so 55.752
            // becomes "55.7520".
            found.add(String.format(Locale.ROOT, "%.4f,%.4f", m.getPosition().latitude, m.getPosition().longitude));
        }
        // Sorting as strings makes the result independent of the map's iteration order.
        Collections.sort(found);
        return found;
    }

    @Test
    public void listShowsTheNearestStationsFirstWithTheFuelsPriceAndTheFuelFilterNarrowsIt() throws Exception {
        List<String> all = Arrays.asList("ТопНефть Китай-город", "АЗС Северная №1", "Ладога на Садовом",
                "АЗС Северная №2", "ТопНефть Ленинградка", "Ладога Марьино");
        // Station titles in nearest-first order, which setUp's location decides.
        assertEquals(all, await(all, this::listTitles));
        // АИ-92 at the nearest, s2
        final View first = list().getAdapter().getView(0, null, list());
        // The row is built once with getView, and await then polls that same view's price text.
        final TextView price = first.findViewById(R.id.price_value);
        assertEquals(true, await(true, () -> price.getText().toString().startsWith("50")));

        // only the stations that sell АИ-92: s4 leaves
        mController.get().findViewById(R.id.stations_with_fuel).performClick();
        List<String> withFuel = Arrays.asList("ТопНефть Китай-город", "АЗС Северная №1", "Ладога на Садовом",
                "ТопНефть Ленинградка", "Ладога Марьино");
        assertEquals(withFuel, await(withFuel, this::listTitles));
    }

    /** Plays a finger's path on the list, from the middle of a row's click group, by dx per move. */
    private void swipe(View row, int moves, float dx) {
        View group = row.findViewById(R.id.i_station_click_group);
        int[] at = new int[2];
        int[] origin = new int[2];
        group.getLocationInWindow(at);
        list().getLocationInWindow(origin);
        // Coordinates relative to the list: the click group's window position minus the list's,
        // plus half the group's size, which is its centre.
        float x = at[0] - origin[0] + group.getWidth() / 2f;
        float y = at[1] - origin[1] + group.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // With moves at 0, only ACTION_DOWN and ACTION_UP at the same point are sent, which the
        // list treats as a tap.
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            // Each move is 10 ms after the previous one and dx further along, so 5 moves of 40
            // cover 200 pixels.
            list().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i, y, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * moves + 10, MotionEvent.ACTION_UP, x + dx * moves, y, 0));
    }

    @Test
    public void listRowsOpenTheCardOnATapAndFocusTheMapOrShowTheRouteOnAFling() throws Exception {
        // Waits until the first child is a station row rather than a progress row.
        await(true, () -> list().getChildCount() > 1 && list().getChildAt(0) instanceof StationView);
        MainActivity activity = mController.get();
        StationView first = (StationView) list().getChildAt(0);
        // The first row's station id, checked later against the map's focus.
        String id = first.getStation().getId();

        // a tap: the station's card
        swipe(first, 0, 0);
        assertEquals(true, await(true, () -> activity.getSupportFragmentManager().findFragmentByTag("fragment_item_station") != null));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_item_station")).dismissAllowingStateLoss();

        // left to right: the map points at the station
        swipe(first, 5, 40);
        ToplivoMapOverlay overlay = (ToplivoMapOverlay) activity.getSupportFragmentManager().findFragmentByTag("fragment_map");
        assertEquals(true, overlay.hasFocus(id));

        // right to left: the row shows its route button as it moves, then the route's navigator is asked for
        View row = list().getChildAt(1);
        // The second row, swiped right to left across the same 200 pixels.
        swipe(row, 5, -40);
        assertEquals(true, row.findViewById(R.id.show_route) != null);
        assertEquals(true, await(true, () -> activity.getSupportFragmentManager().findFragmentByTag("dialog_navi_choose") != null));
    }

    @Test
    public void myFilterListsOnlyTheFavouriteBrandsStationsAndAllAgainWhenOff() throws Exception {
        List<String> all = Arrays.asList("ТопНефть Китай-город", "АЗС Северная №1", "Ладога на Садовом",
                "АЗС Северная №2", "ТопНефть Ленинградка", "Ладога Марьино");
        assertEquals(all, await(all, this::listTitles));
        // Ладога and ТопНефть, chosen in the settings
        new AppPrefs(mApp).setFavBrands(new HashSet<>(Arrays.asList("2", "3")));
        // Called after the brands are stored so the fetcher acts on the new set.
        StationFetcher.getInstance(mApp).brandsChanged();

        // The first click turns the brand filter on and the second turns it off.
        mController.get().findViewById(R.id.stations_with_filter).performClick();
        List<String> favourites = Arrays.asList("ТопНефть Китай-город", "Ладога на Садовом",
                "ТопНефть Ленинградка", "Ладога Марьино");
        assertEquals(favourites, await(favourites, this::listTitles));

        mController.get().findViewById(R.id.stations_with_filter).performClick();
        assertEquals(all, await(all, this::listTitles));
    }

    @Test
    public void mapShowsTheStationsAroundItsCameraAndLoadsWhereItMoves() throws Exception {
        // around Red Square: s2 and s1
        List<String> near = Arrays.asList("55.7520,37.6310", "55.7601,37.6140");
        // Marker positions are sorted as strings, so this is the expected order.
        assertEquals(near, await(near, this::markers));

        // moved to Maryino: s6 alone
        ToplivoMapOverlay overlay = (ToplivoMapOverlay) mController.get().getSupportFragmentManager().findFragmentByTag("fragment_map");
        // Only latitude, longitude and zoom 14 are taken from the comment; the remaining arguments
        // are left at 0 and false.
        overlay.getMapPackFragment().changeCamera(55.6510, 37.7490, 14, 0, 0, false);
        List<String> maryino = Arrays.asList("55.6500,37.7500");
        assertEquals(maryino, await(maryino, this::markers));

        // the details card's "on the map": the map points at the station
        Intent showOnMap = MainActivity.getIntent(mApp).putExtra("extra_menu_id", R.id.menu_stations)
                .putExtra("extras_station_id", "s1");
        // newIntent delivers the station id to the running activity instead of building a new one.
        mController.newIntent(showOnMap);
        // Focus is checked right away, with no idling after newIntent.
        assertEquals(true, overlay.hasFocus("s1"));
        String s1 = "55.7601,37.6140";
        assertEquals(true, await(true, () -> markers().contains(s1)));

        // zoomed out to 12, the map asks to zoom in
        overlay.getMapPackFragment().changeCamera(55.6510, 37.7490, 12, 0, 0, false);
        // The zoom message is taken as the third child of the overlay's root view.
        TextView zoomIn = (TextView) ((ViewGroup) overlay.getView()).getChildAt(2);
        assertEquals(mApp.getString(R.string.msg_map_zoom), zoomIn.getText().toString());
    }

    @Test
    public void withNoNetworkTheScreenSaysSo() throws Exception {
        // The returned object controls the network setting; StandIns.start() here follows the call
        // already made in setUp.
        StandIns standIns = StandIns.start();
        standIns.setOnline(false);
        try {
            final TextView message = mController.get().findViewById(R.id.message_network);
            assertEquals(true, await(true, () -> message.getVisibility() == View.VISIBLE));
            assertEquals(mApp.getString(R.string.message_network), message.getText().toString());

            // back on the network, the next check hides it
            standIns.setOnline(true);
            assertEquals(true, await(true, () -> message.getVisibility() == View.GONE));
        } finally {
            // Runs even when an assertion fails, so the setting is never left offline after this
            // test.
            standIns.setOnline(true);
        }
    }
}

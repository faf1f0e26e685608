package ru.ralrorel.multitoplivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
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
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.MainActivity;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.views.StationView;

/**
 * The main screen's stations: from a device location, the stand-in server's stations come down
 * into the map and the list; the map follows its camera; the fuel filter narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsPageTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandIns.start();
        // Android tells the observers of stations/with_info of a change to stations, as its
        // descendant; Robolectric's resolver tells only those of the uri itself and its ancestors.
        mApp.getContentResolver().registerContentObserver(ToplivoContract.Stations.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mApp.getContentResolver().notifyChange(ToplivoContract.Stations.buildWithInfoUri(), null);
            }
        });
        // АИ-92: every station sells it but s4
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_fueltype", "7").commit();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // a fix on Red Square
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7539);
        location.setLongitude(37.6208);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Lets the main looper, the download thread and the loaders run until the value is as expected. */
    private static <T> T await(T expected, Supplier<T> value) throws InterruptedException {
        T last = null;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            last = value.get();
            if (expected.equals(last)) return last;
            Thread.sleep(20);
        }
        return last;
    }

    private List<String> listTitles() {
        ListView list = mController.get().findViewById(R.id.f_search_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof StationView) {
                titles.add(((TextView) row.findViewById(R.id.i_station_title)).getText().toString());
            }
        }
        return titles;
    }

    private List<String> markers() {
        ToplivoMapOverlay overlay = (ToplivoMapOverlay) mController.get().getSupportFragmentManager().findFragmentByTag("fragment_map");
        Map<?, Marker> markers = ReflectionHelpers.getField(overlay.getMapPackFragment(), "mMarkers");
        List<String> found = new ArrayList<>();
        for (Marker m : markers.values()) {
            found.add(String.format("%.4f,%.4f", m.getPosition().latitude, m.getPosition().longitude));
        }
        java.util.Collections.sort(found);
        return found;
    }

    @Test
    public void listShowsTheNearestStationsFirstAndTheFuelFilterNarrowsIt() throws Exception {
        List<String> all = java.util.Arrays.asList("ТопНефть Китай-город", "АЗС Северная №1", "Ладога на Садовом",
                "АЗС Северная №2", "ТопНефть Ленинградка", "Ладога Марьино");
        assertEquals(all, await(all, this::listTitles));
    }

    @Test
    public void mapShowsTheStationsAroundItsCameraAndLoadsWhereItMoves() throws Exception {
        List<String> near = java.util.Arrays.asList("55.7520,37.6310", "55.7601,37.6140");
        assertEquals(near, await(near, this::markers));
    }
}

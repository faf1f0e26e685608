package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.views.StationView;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** What the search box asks ToplivoProvider, as xml/searchable sets it up. */
    private static final Uri SUGGEST = Uri.parse("content://ru.ralrorel.multitoplivo.provider/"
            + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private ActivityController<MainActivity> mMain;
    private int mRunning;

    @After
    public void tearDown() throws Exception {
        // no download the screen started outlives the test
        for (int i = 0; i < 300 && mRunning > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        mMain.pause().stop().destroy();
        MtLocationManager.getInstance().setUseProvider(true);
        MtLocationManager.getInstance().setActivePlace(null);
    }

    @Test
    public void aTypedAddressIsSuggestedFromTheServerAndThePickedPlaceMovesTheListAndGoesToHistory() throws Exception {
        StandIns.start();
        // Android tells the observers of stations/with_info of a change to stations, as its
        // descendant; Robolectric's resolver tells only those of the uri itself and its ancestors.
        mResolver.registerContentObserver(ToplivoContract.Stations.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mResolver.notifyChange(ToplivoContract.Stations.buildWithInfoUri(), null);
            }
        });
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_fueltype", "7").commit();
        StationFetcher.getInstance(mApp).fuelChanged();
        IntentFilter tasks = new IntentFilter("task_started");
        tasks.addAction("task_finished");
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mRunning += "task_started".equals(intent.getAction()) ? 1 : -1;
            }
        }, tasks);
        // The stations list, from the drawer.
        mMain = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getIntent(mApp).putExtra("extra_menu_id", R.id.menu_stations)).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7539);
        fix.setLongitude(37.6208);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(awaitFirstStation("ТопНефть Китай-город"));

        shadowOf(mMain.get()).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(mMain.get()).getNextStartedActivity();
        mMain.pause().stop();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search).setup();

        // The suggestions are read again when the found places come in, as the search box does.
        final boolean[] changed = {false};
        mResolver.registerContentObserver(SUGGEST, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        suggestions("ленинградский");
        for (int i = 0; i < 200 && !changed[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        List<String[]> rows = suggestions("ленинградский");
        assertEquals(1, rows.size());
        assertEquals("Москва, Ленинградский пр-т, 60", rows.get(0)[0]);

        // A picked suggestion opens places/{suggest_intent_data_id} in the search screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://ru.ralrorel.multitoplivo.provider/places/" + rows.get(0)[1])));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        mMain.restart().resume();
        assertTrue(awaitFirstStation("ТопНефть Ленинградка"));
        List<String> history = new ArrayList<>();
        for (String[] row : suggestions("")) history.add(row[0]);
        assertTrue(history.toString(), history.contains("Москва, Ленинградский пр-т, 60"));
    }

    private boolean awaitFirstStation(String name) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            ListView list = mMain.get().findViewById(R.id.f_search_list);
            ListAdapter adapter = list.getAdapter();
            for (int j = 0; j < adapter.getCount(); j++) {
                if (adapter.getItem(j) instanceof ru.ralrorel.model.Station) {
                    StationView row = (StationView) adapter.getView(j, null, list);
                    String title = ((TextView) row.findViewById(R.id.i_station_title)).getText().toString();
                    if (title.endsWith(name)) return true;
                    break;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    private List<String[]> suggestions(String text) {
        Cursor c = mResolver.query(SUGGEST, null, " ?", new String[]{text}, null);
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(new String[]{c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))});
        }
        c.close();
        return rows;
    }
}

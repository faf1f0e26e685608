/*
 * Opens MainActivity's station list on a fix on Red Square, follows the search menu to
 * SearchActivity, and queries ToplivoProvider's suggestion URI the way the search box does. A
 * picked suggestion goes back as a VIEW intent, and the test checks that the list moves to the
 * place and that the place appears in the empty-query history. mRunning counts the downloads the
 * screen started; tearDown waits for it to reach zero before destroying MainActivity and resetting
 * MtLocationManager's shared state.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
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
import java.util.concurrent.atomic.AtomicInteger;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.ui.StationsPageTest;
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
    /**
     * Handed to StationsPageTest.openOnRedSquare, which keeps the count of downloads the screen
     * has running.
     */
    private final AtomicInteger mRunning = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        // no download the screen started outlives the test
        StationsPageTest.await(0, mRunning::get);
        mMain.pause().stop().destroy();
        // MtLocationManager is a single shared instance, so the provider setting and the active
        // place are reset here or the next test would start on this test's place.
        MtLocationManager.getInstance().setUseProvider(true);
        MtLocationManager.getInstance().setActivePlace(null);
    }

    @Test
    public void aTypedAddressIsSuggestedFromTheServerAndThePickedPlaceMovesTheListAndGoesToHistory() throws Exception {
        // Starting the server is enough; nothing here needs to reach the returned instance.
        StandIns.start();
        // The stations list, from the drawer, on a fix on Red Square.
        mMain = StationsPageTest.openOnRedSquare(mApp, mRunning);
        assertTrue(awaitFirstStation("ТопНефть Китай-город"));

        shadowOf(mMain.get()).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(mMain.get()).getNextStartedActivity();
        // Stopped as the system stops a screen covered by another, so that restart can be called
        // after the search screen closes.
        mMain.pause().stop();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search).setup();

        // The suggestions are read again when the found places come in, as the search box does.
        final boolean[] changed = {false};
        // The null handler makes onChange run on the thread that sends the notification, so the
        // flag is set without idling the looper.
        mResolver.registerContentObserver(SUGGEST, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // The first query starts the lookup on the server and returns before the places arrive;
        // the loop waits up to 200 passes for the provider's change notice.
        suggestions("ленинградский");
        for (int i = 0; i < 200 && !changed[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Read again after the notice, this query returns the places the server found.
        List<String[]> rows = suggestions("ленинградский");
        assertEquals(1, rows.size());
        assertEquals("Москва, Ленинградский пр-т, 60", rows.get(0)[0]);

        // A picked suggestion opens places/{suggest_intent_data_id} in the search screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://ru.ralrorel.multitoplivo.provider/places/" + rows.get(0)[1])));
        // Opening a picked place finishes the search screen, which hands control back to the
        // station list.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        mMain.restart().resume();
        assertTrue(awaitFirstStation("ТопНефть Ленинградка"));
        List<String> history = new ArrayList<>();
        // An empty query returns the history instead of a server search.
        for (String[] row : suggestions("")) history.add(row[0]);
        assertTrue(history.toString(), history.contains("Москва, Ленинградский пр-т, 60"));
    }

    /**
     * Up to 300 passes, each moving the looper clock on by 200 ms; only the first Station item is
     * checked, and the loop stops at it either way.
     */
    private boolean awaitFirstStation(String name) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            ListView list = mMain.get().findViewById(R.id.f_search_list);
            ListAdapter adapter = list.getAdapter();
            for (int j = 0; j < adapter.getCount(); j++) {
                if (adapter.getItem(j) instanceof ru.ralrorel.model.Station) {
                    StationView row = (StationView) adapter.getView(j, null, list);
                    String title = ((TextView) row.findViewById(R.id.i_station_title)).getText().toString();
                    // endsWith because the row title may carry text before the station's name.
                    if (title.endsWith(name)) return true;
                    break;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    private List<String[]> suggestions(String text) {
        // The query text goes in the selection arguments against the selection " ?", which is how
        // the suggestion query passes it.
        Cursor c = mResolver.query(SUGGEST, null, " ?", new String[]{text}, null);
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // Column 0 is the shown text and column 1 the data id, which the test uses to build
            // the places/{id} address.
            rows.add(new String[]{c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))});
        }
        c.close();
        return rows;
    }
}

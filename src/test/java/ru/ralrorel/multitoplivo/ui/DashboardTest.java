/*
 * Drives the main-screen dashboard from the first start, and separately checks NewsLoader.
 * Activities are built through build(), which records each controller so that tearDown can pause,
 * stop and destroy them after every test. waitFor polls by idling the main looper and sleeping,
 * which lets responses from other threads reach the main thread. The first test picks a fuel on
 * StartActivity, follows the started intents to MainActivity, gives it a location and waits for
 * the price and the news. The second test requests news and a price, stops the loader and requests
 * again, then expects both listener callbacks.
 */
package ru.ralrorel.multitoplivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.News;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.MainActivity;
import ru.ralrorel.multitoplivo.activities.NewsListActivity;
import ru.ralrorel.multitoplivo.activities.StartActivity;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.model.AvgPrice;
import ru.ralrorel.multitoplivo.network.fetcher.NewsLoader;

/**
 * The dashboard on the main screen, from the first start: the average price of the chosen fuel
 * around the user and the news from the stand-in server, and the news list it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every controller built in the current test, in build order; tearDown walks this list.
     */
    private final List<ActivityController<?>> mBuilt = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Every controller here was resumed by setup() in build(), so the full pause, stop,
        // destroy sequence applies to each one.
        for (ActivityController<?> c : mBuilt) c.pause().stop().destroy();
    }

    private <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views can
        // be looked up right away.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mBuilt.add(controller);
        return controller.get();
    }

    /** Lets the main looper run (Volley delivers there) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each of 10 ms of looper time plus a 10 ms real sleep, so the wait is
        // about five real seconds. The sleep gives threads outside the looper time to post their
        // results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails with "timed out" if the condition still does not hold after the last round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The activity the app started last. */
    private Intent started() {
        // Idles first so that any start posted to the looper has happened. getNextStartedActivity
        // then removes and returns the oldest recorded intent, or null when none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** A GPS fix near the centre of Moscow, where the stand-in's stations are. */
    static void locate(Context context) {
        // Shared with other tests as a package-level helper: it simulates the location, then runs
        // ten seconds of looper time so listeners receive it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7539);
        location.setLongitude(37.6208);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void dashboardShowsTheAveragePriceOfTheChosenFuelAndTheNewsWhichOpensTheNewsList() throws Exception {
        StartActivity start = build(StartActivity.class, new Intent(mApp, StartActivity.class));
        start.findViewById(R.id.start_fuel_type).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks position 5 of the fuel dialog's list, passing the adapter's own id for that
        // position.
        list.performItemClick(null, 5, list.getItemIdAtPosition(5)); // Газ, id 1
        start.findViewById(R.id.start_submit).performClick();
        Intent mainIntent = started();
        // StartActivity may start other activities first, so recorded intents are taken until
        // MainActivity's appears. If none appears, started() returns null and getComponent throws.
        while (!mainIntent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            mainIntent = started();
        }

        final MainActivity main = build(MainActivity.class, mainIntent);
        locate(main);
        // the stand-in's stations with gas: 29.5 and 28.9
        waitFor(() -> main.findViewById(R.id.stat_price) != null
                && main.findViewById(R.id.stat_price).getVisibility() == View.VISIBLE
                && ((ViewGroup) main.findViewById(R.id.news_group)).getChildCount() > 0);
        ViewGroup top = main.findViewById(R.id.dashboard_top_container);
        // The profile item must be the first child of the top container.
        assertEquals(R.id.menu_profile, top.getChildAt(0).getId());
        // The average of 29.5 and 28.9 is 29.2, shown with two decimals.
        assertEquals("29.20", ((TextView) main.findViewById(R.id.stat_price)).getText().toString());
        assertEquals("Газ", ((TextView) main.findViewById(R.id.block_title_type)).getText().toString());
        ViewGroup news = main.findViewById(R.id.news_group);
        assertEquals("Цены на топливо", ((TextView) news.findViewById(R.id.news_title)).getText().toString());

        news.getChildAt(0).performClick();
        Intent newsIntent = started();
        assertEquals(NewsListActivity.class.getName(), newsIntent.getComponent().getClassName());
        final NewsListActivity newsList = build(NewsListActivity.class, newsIntent);
        final ViewGroup items = newsList.findViewById(R.id.news_list);
        // the opened item, then the stand-in's next one; then there is no more
        waitFor(() -> items.getChildCount() == 2);
        assertEquals("Цены на топливо", ((TextView) items.getChildAt(0).findViewById(R.id.news_title)).getText().toString());
        assertEquals("Новые станции", ((TextView) items.getChildAt(1).findViewById(R.id.news_title)).getText().toString());
    }

    @Test
    public void newsAndPricesLoadAgainAfterALoaderStoppedWhileTheyWereOnTheirWay() throws Exception {
        final List<News> news = new ArrayList<>();
        final List<AvgPrice> prices = new ArrayList<>();
        // Bypasses the UI: the listener collects results into the two lists that waitFor checks.
        NewsLoader loader = new NewsLoader(ApiFactory.getOrCreateInstance(mApp), new NewsLoader.Listener() {
            @Override
            public void newsLoaded(List<News> loaded) {
                news.addAll(loaded);
            }

            @Override
            public void avgPriceLoaded(AvgPrice avgPrice) {
                prices.add(avgPrice);
            }
        });
        MapPoint moscow = new MapPoint(55.7539, 37.6208);
        loader.getNews(moscow, 0);
        loader.getAvgPrice(moscow, (byte) 1);
        // the dashboard stops before either answer comes, then starts again
        loader.onStop();
        loader.getNews(moscow, 0);
        loader.getAvgPrice(moscow, (byte) 1);
        waitFor(() -> !news.isEmpty() && !prices.isEmpty());
        // The first news item delivered after the restart.
        assertEquals("Цены на топливо", news.get(0).getTitle());
    }
}

/*
 * Checks how location fixes and activity-recognition reports reach the app. fix() hands a GPS fix
 * to the shadowed LocationManager and runs the main looper for 10 s. The first test watches the
 * local location broadcast and MtLocationManager's last and active places. The second sends
 * recogniser results through the PendingIntent the resumed main screen registered and watches the
 * activity broadcasts. MtLocationManager is a singleton that lives across tests, so tearDown turns
 * provider use back on and clears the active place.
 */
package ru.ralrorel.multitoplivo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.services.ActivityRecognitionIntentService;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BaseLocationActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Each test must assign this field, because tearDown destroys it unconditionally.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
        MtLocationManager.getInstance().setUseProvider(true);
        MtLocationManager.getInstance().setActivePlace(null);
    }

    @Test
    public void fixesReachTheAppAndOnceTheCurrentPlaceIsPickedMovesOver50mMoveTheActivePlace() throws Exception {
        ActivityController<MainActivity> main = mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MtLocationManager locationManager = MtLocationManager.getInstance();
        final List<Location> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast location is collected, but only the latest one is checked.
                broadcast.add((Location) intent.getParcelableExtra("ru.ralrorel.extra.location"));
            }
        }, new IntentFilter("ru.ralrorel.location_update"));
        fix(55.7601, 37.614);
        assertPlace(55.7601, 37.614, locationManager.getLastPlaceOrThrow());
        assertEquals(55.7601, broadcast.get(broadcast.size() - 1).getLatitude(), 1e-9);

        // In search the user picks the current place: the lists are measured from it and follow
        // the device's moves of more than 50 m.
        main.pause();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        // The suggestion query with selection " ?" and an empty argument returns the current place
        // as its first row, which is checked by its label.
        Cursor current = mApp.getContentResolver().query(
                ToplivoContract.Places.SUGGEST_URI, null, " ?", new String[]{""}, null);
        current.moveToFirst();
        assertEquals(mApp.getString(R.string.places_current), current.getString(current.getColumnIndex("suggest_text_1")));
        // Viewing that row's item uri, built from its first column, is how search picks the
        // current place.
        search.newIntent(new Intent(Intent.ACTION_VIEW, ToplivoContract.Places.buildItemUri(current.getString(0))));
        current.close();
        search.pause().stop().destroy();
        // main is resumed before the next fixes, so its updates arrive while it is in front.
        main.resume();
        // 0.0002° of latitude is about 22 m, under the 50 m step, so the active place stays at the
        // first fix.
        fix(55.7603, 37.614); // 22 m north
        assertPlace(55.7601, 37.614, locationManager.getActivePlace());
        // This move is far over 50 m, so the active place moves to this fix.
        fix(55.7539, 37.6208); // 850 m away
        assertPlace(55.7539, 37.6208, locationManager.getActivePlace());
    }

    @Test
    public void theRecognisersStillAndMovingReportsReachTheApp() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        final List<Integer> reports = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getIntExtra("user_activity", -1));
            }
        }, new IntentFilter("ru.ralrorel.activity_update"));

        // What the resumed screen handed the recogniser.
        PendingIntent updates = PendingIntent.getService(mApp, 0,
                new Intent(mApp, ActivityRecognitionIntentService.class), PendingIntent.FLAG_NO_CREATE);
        report(updates, 2 /* ON_FOOT */);
        report(updates, 5 /* TILTING */);
        report(updates, 3 /* STILL */);
        report(updates, 0 /* IN_VEHICLE */);
        // Four reports give three broadcasts, so one of them is not passed on, and the values sent
        // are only 1 and 0.
        assertEquals("[1, 0, 1]", reports.toString());
    }

    /** The recogniser's report, as Play services sends it. */
    private void report(PendingIntent updates, int type) throws Exception {
        // The extras carry the detected type with a confidence of 40, under the keys the
        // recogniser's result uses.
        Intent result = new Intent()
                .putExtra("com.google.android.gms.location.activity_type", type)
                .putExtra("com.google.android.gms.location.activity_confidence", 40);
        updates.send(mApp, 0, result);
        Intent started = shadowOf(mApp).getNextStartedService();
        // Services started in the meantime by other parts of the app are skipped until the
        // recognition service's intent comes up.
        while (!ActivityRecognitionIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(mApp).getNextStartedService();
        }
        ActivityRecognitionIntentService service = Robolectric.buildService(ActivityRecognitionIntentService.class,
                started).create().startCommand(0, 1).get();
        // The main looper advances in 20 ms steps until the service has stopped itself after
        // handling the intent; one more idle then delivers what it queued.
        while (!shadowOf(service).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // 10 s of looper time lets the app's handlers process the fix and send their broadcast
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static void assertPlace(double lat, double lng, Mappable place) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude, far below the 22 m and 850 m
        // moves the test tells apart.
        assertEquals(lat, place.getLat(), 1e-4);
        assertEquals(lng, place.getLng(), 1e-4);
    }
}

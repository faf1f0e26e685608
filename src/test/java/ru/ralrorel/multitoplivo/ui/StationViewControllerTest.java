/*
 * Checks that the device's rotation-vector sensor turns the direction arrows on the stations list,
 * and that the sensor listener is removed on pause. The test registers a rotation-vector sensor
 * with the shadow SensorManager, stores fuel "7" and counts running downloads through the local
 * broadcasts task_started and task_finished. It then opens MainActivity on the stations item and
 * sets a location. After the rows settle, it reads each row's last arrow angle from a view tag,
 * sends a -90 degree turn about the vertical axis, and expects every angle to change by 90 modulo
 * 360.
 */
package ru.ralrorel.multitoplivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.MainActivity;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.views.StationView;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StationViewControllerTest {

    @Test
    public void theDevicesHeadingTurnsTheArrowsOfTheListedStations() throws Exception {
        StandIns.start();
        final Application app = RuntimeEnvironment.getApplication();
        // Android tells the observers of stations/with_info of a change to stations, as its
        // descendant; Robolectric's resolver tells only those of the uri itself and its ancestors.
        app.getContentResolver().registerContentObserver(ToplivoContract.Stations.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                app.getContentResolver().notifyChange(ToplivoContract.Stations.buildWithInfoUri(), null);
            }
        });
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_fueltype", "7").commit();
        // Called after commit() so that the new fuel value is already stored when StationFetcher
        // is told it changed.
        StationFetcher.getInstance(app).fuelChanged();
        // A one-element array so the anonymous receiver can change it. It goes up by 1 for each
        // task_started and down by 1 for any other action, which the filter limits to
        // task_finished.
        final int[] running = {0};
        IntentFilter tasks = new IntentFilter("task_started");
        tasks.addAction("task_finished");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                running[0] += "task_started".equals(intent.getAction()) ? 1 : -1;
            }
        }, tasks);
        // The stations list, from the drawer.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getIntent(app).putExtra("extra_menu_id", R.id.menu_stations)).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7539);
        fix.setLongitude(37.6208);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ListView list = main.get().findViewById(R.id.f_search_list);
        List<Integer> before = arrows(list);
        // Up to 300 rounds of 200 ms of looper time until at least one row has an angle.
        for (int i = 0; i < 300 && before.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            before = arrows(list);
        }
        assertTrue(before.toString(), !before.isEmpty());
        // the rows settle once the fix is taken and the downloads the screen started are done
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        waitForDownloads(running);
        before = arrows(list);

        // The device turns to the east: each arrow turns back by 90 degrees.
        float half = (float) Math.toRadians(-45);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> after = arrows(list);
        for (int i = 0; i < before.size(); i++) {
            // Adding 360 before the modulo keeps the result non-negative. For example, 10 before
            // and 280 after gives (10 - 280 + 360) % 360 = 90. The tolerance is one degree, and
            // after must have at least as many entries as before.
            assertEquals(90, (before.get(i) - after.get(i) + 360) % 360, 1);
        }

        // no download the screen started outlives the test
        waitForDownloads(running);
        main.pause();
        // Pausing the activity must unregister every sensor listener.
        assertEquals(0, shadowOf(sensors).getListeners().size());
        main.stop().destroy();
    }

    /** The angles of the arrows on the list's rows. */
    private static List<Integer> arrows(ListView list) {
        List<Integer> angles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof StationView) {
                // Rows whose arrow has no tag_last_angle yet are skipped, so the list may be
                // shorter than the number of rows.
                Integer angle = (Integer) row.findViewById(R.id.i_station_direction).getTag(R.id.tag_last_angle);
                if (angle != null) angles.add(angle);
            }
        }
        return angles;
    }

    private static void waitForDownloads(int[] running) throws InterruptedException {
        // Waits while any download counted by the receiver is running, up to 300 rounds. The final
        // idle delivers whatever the last finished task posted.
        for (int i = 0; i < 300 && running[0] > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

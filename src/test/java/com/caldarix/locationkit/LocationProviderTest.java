/*
 * Robolectric test of LocationProvider's static API: a one-shot request gets only the first GPS
 * fix, and a subscriber gets every fix until it unsubscribes. Fixes are fed in through the shadow
 * LocationManager, and the main looper is advanced so that the provider's callbacks run. FAIL
 * turns any exception the provider reports into a test failure. tearDown pauses the provider so
 * its static state does not carry over into other tests.
 */
package com.caldarix.locationkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.caldarix.locationkit.utils.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationProviderTest {

    private static final CrashHandler FAIL = new CrashHandler() {
        @Override
        public void logException(Throwable throwable) {
            throw new AssertionError(throwable);
        }

        @Override
        public void logNotFatalException(Throwable throwable) {
            throw new AssertionError(throwable);
        }
    };

    @After
    public void tearDown() {
        LocationProvider.onPause();
    }

    /** A GPS fix, then time past the provider's minimum time between updates. */
    private static void deliver(ShadowLocationManager locationManager, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries current timestamps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void subscribersGetEveryFixUntilUnsubscribedAndARequestGetsOne() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        final List<Location> subscribed = new ArrayList<>();
        final List<Location> requested = new ArrayList<>();
        // Method references to each list's add, so each list records what its receiver was given.
        LocationReceiver subscriber = subscribed::add;
        LocationReceiver request = requested::add;

        // the one-shot request may come before the provider starts (AdViewFragment's onStart)
        assertSame(request, LocationProvider.requestLocation(request));
        // Robolectric's host enables GPS only, so it is the best provider for any accuracy
        LocationProvider.onResume(app, FAIL, Criteria.ACCURACY_COARSE);
        LocationProvider.subscribeForUpdates(subscriber);

        deliver(locationManager, 55.75, 37.62);
        assertEquals(1, subscribed.size());
        assertEquals(55.75, subscribed.get(0).getLatitude(), 1e-9);
        // The one-shot request has now had its single fix.
        assertEquals(1, requested.size());

        deliver(locationManager, 55.80, 37.70);
        assertEquals(2, subscribed.size());
        // The second fix reaches only the subscriber, so requested stays at 1.
        assertEquals(1, requested.size());

        LocationProvider.unsubscribeFromUpdates(subscriber);
        deliver(locationManager, 55.90, 37.80);
        // After unsubscribing, the third fix leaves subscribed at 2.
        assertEquals(2, subscribed.size());
    }
}

/*
 * Checks that the search screen, opened from the main screen's menu, shows the street address of
 * the device's position and can share it. The DeviceGeocoder shadow resolves only the point
 * 55.7601, 37.614 to a two-line address. The test puts a GPS location at that point into the
 * shadow LocationManager and clicks the search menu item. It then builds SearchActivity from the
 * intent the main activity recorded and waits for the address view to appear. Last, it registers a
 * share target and checks the ACTION_SEND intent that the share button starts.
 */
package ru.ralrorel.multitoplivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.MainActivity;
import ru.ralrorel.multitoplivo.activities.SearchActivity;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CurrentPlaceFragmentTest.DeviceGeocoder.class)
public class CurrentPlaceFragmentTest {

    /** The device's geocoder: it knows one address, the one of the test's position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent() goes on to
         * call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(new Locale("ru"));
            address.setAddressLine(0, "Тверская ул., 8");
            address.setAddressLine(1, "Москва");
            // Answers only within 0.001 degrees of both coordinates, and max is not consulted. For
            // example, a query at 55.7539, 37.6208 is 0.0062 off in latitude and gets an empty
            // list.
            return Math.abs(lat - 55.7601) < 1e-3 && Math.abs(lng - 37.614) < 1e-3
                    ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }
    }

    @Test
    public void searchScreenShowsTheAddressOfTheDevicesPositionAndSharesIt() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainController.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7601);
        fix.setLongitude(37.614);
        // Stamps the location with the current wall and elapsed time so it carries present-day
        // timestamps rather than zeros.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs ten seconds of main-looper time so listeners registered by MainActivity receive the
        // location before search opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        shadowOf(main).clickMenuItem(R.id.menu_search);
        // The click only records the intent; the test pauses the main activity and builds
        // SearchActivity from that intent itself.
        Intent search = shadowOf(main).getNextStartedActivity();
        mainController.pause();
        ActivityController<SearchActivity> searchController = Robolectric.buildActivity(SearchActivity.class, search).setup();
        Activity activity = searchController.get();
        TextView address = (TextView) activity.findViewById(R.id.current_place_address);
        // Polls in 50 ms steps of looper time until the address view is visible or ten real
        // seconds pass. The looper must be idled because the view changes through work posted to
        // it.
        long deadline = System.currentTimeMillis() + 10000;
        while (address.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Both address lines of the shadow geocoder, joined with a comma and a space.
        assertEquals("Тверская ул., 8, Москва", address.getText().toString());

        // Some app takes text to share.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.messenger";
        sharer.activityInfo.name = "Share";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers an activity for a text/plain ACTION_SEND, so the package manager can resolve
        // the share intent that the button builds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, sharer);
        activity.findViewById(R.id.current_place_share).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the address followed by the latitude, and ends with a maps
        // query carrying both coordinates separated by a comma.
        assertTrue(text, text.startsWith("Я здесь: Тверская ул., 8, Москва 55.7601"));
        assertTrue(text, text.endsWith("http://maps.google.com/maps?f=q&t=m&q=55.7601,37.614"));
        // Tears down both activities so neither outlives the test.
        searchController.pause().stop().destroy();
        mainController.stop().destroy();
    }
}

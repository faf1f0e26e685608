/*
 * Keeps static sets of receivers and one LocationManager listener that is registered between
 * onResume and onPause. Each fix goes to a snapshot of subscribers, then to the pending one-shot
 * requests, which are cleared before any receiver is called. Subscribers stay across pause, and
 * requests wait for the first fix after the next onResume. The sets are unsynchronized and updates
 * arrive on the main looper, so all calls belong on the main thread.
 */
package com.caldarix.locationkit;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.caldarix.locationkit.utils.CrashHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Device location for the whole app, over Android's LocationManager. Between onResume and onPause
 * it listens to the best provider for the given accuracy and hands each fix to every subscribed
 * receiver, and once to each receiver waiting in requestLocation. Call it on the main thread.
 */
public class LocationProvider {
    private static final String TAG = LocationProvider.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The minimum interval and distance passed to requestLocationUpdates: 5000 ms and 10 m between
     * updates.
     */
    private static final long MIN_TIME_MILLIS = 5000;
    private static final float MIN_DISTANCE_METERS = 10;

    /**
     * LinkedHashSet drops duplicate receivers and calls the rest in the order they joined.
     */
    private static final Set<LocationReceiver> sSubscribers = new LinkedHashSet<LocationReceiver>();
    private static final Set<LocationReceiver> sRequests = new LinkedHashSet<LocationReceiver>();
    private static LocationManager sLocationManager;

    private static final LocationListener sListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (DEBUG) Log.d(TAG, "onLocationChanged " + location);
            // A copy is walked, so receivers may subscribe, unsubscribe or request again from
            // inside their callback without ConcurrentModificationException.
            List<LocationReceiver> receivers = new ArrayList<LocationReceiver>(sSubscribers);
            // one-shot requests are dropped before they are called, so they may request again
            receivers.addAll(sRequests);
            sRequests.clear();
            // A receiver that is both subscribed and requesting appears in the list twice, so it
            // is called twice for this fix.
            for (LocationReceiver receiver : receivers) {
                receiver.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Starts listening.
     *
     * @param priority the accuracy wanted, as Criteria.ACCURACY_FINE (1) or ACCURACY_COARSE (2)
     * @param crashHandler hears why updates could not start (no permission or no provider)
     */
    public static void onResume(Context context, CrashHandler crashHandler, int priority) {
        // Unregisters any earlier listener first, so calling onResume twice never leaves two
        // registrations.
        onPause();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(priority);
        try {
            // Fixes are delivered on the main looper whatever thread onResume runs on.
            manager.requestLocationUpdates(MIN_TIME_MILLIS, MIN_DISTANCE_METERS, criteria, sListener,
                    Looper.getMainLooper());
            // Stored only after a successful start, so after a failure onPause has nothing to
            // unregister.
            sLocationManager = manager;
        } catch (SecurityException | IllegalArgumentException e) {
            crashHandler.logNotFatalException(e);
        }
    }

    /**
     * Stops listening; receivers stay subscribed, and requests wait, for the next onResume.
     */
    public static void onPause() {
        if (sLocationManager != null) {
            sLocationManager.removeUpdates(sListener);
            sLocationManager = null;
        }
    }

    public static void subscribeForUpdates(LocationReceiver receiver) {
        sSubscribers.add(receiver);
    }

    public static void unsubscribeFromUpdates(LocationReceiver receiver) {
        sSubscribers.remove(receiver);
    }

    /**
     * Hands the next fix to receiver, once.
     *
     * @return receiver, to cancel the request with
     */
    public static LocationReceiver requestLocation(LocationReceiver receiver) {
        // Requesting twice before a fix still gives one call, as the set keeps one entry.
        sRequests.add(receiver);
        return receiver;
    }

    public static void cancelRequest(LocationReceiver receiver) {
        sRequests.remove(receiver);
    }
}

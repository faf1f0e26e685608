/*
 * Receives each fix LocationProvider hands out, on the main looper.
 */
package com.caldarix.locationkit;

import android.location.Location;

/**
 * Gets the fixes LocationProvider hands out.
 */
public interface LocationReceiver {
    void onLocationChanged(Location location);
}

/*
 * Returns the distance between two locations in whole meters, truncated by the int cast.
 */
package ru.ralrorel.utils;

import android.location.Location;

public class LocationUtils {

    public static int distanceTo(Location current, Location destination) {
        return (int) current.distanceTo(destination);
    }

}

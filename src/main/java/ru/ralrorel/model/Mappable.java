/*
 * Identified point with float coordinates that measures distance to other points.
 */
package ru.ralrorel.model;

import android.location.Location;

public interface Mappable {
    String getId();
    float getLat();
    float getLng();
    int distanceTo(Mappable dest);
    int distanceTo(Location loc);
}

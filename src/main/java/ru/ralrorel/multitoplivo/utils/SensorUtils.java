/*
 * Distance and bearing helpers for map points. Each distanceTo overload builds a MapPoint from the
 * start and delegates to MapPoint.distanceTo. Only the Mappable-to-Mappable overload checks for
 * null, and it returns 0 in that case. getAzimuth gives the initial great-circle bearing from
 * start to end in whole degrees 0–359. getAngle turns a device heading and a target bearing into a
 * relative angle in the same range.
 */
package ru.ralrorel.multitoplivo.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.RoutePoint;

public class SensorUtils {
    public static int distanceTo(Mappable currentLocation, Location destination) {
        MapPoint current = new MapPoint(currentLocation.getLat(), currentLocation.getLng());
        return current.distanceTo(destination);
    }

    public static int distanceTo(Mappable currentLocation, LatLng destination) {
        MapPoint current = new MapPoint(currentLocation.getLat(), currentLocation.getLng());
        MapPoint latLng = new MapPoint(destination.latitude, destination.longitude);
        return current.distanceTo(latLng);
    }

    public static int distanceTo(RoutePoint currentLocation, Mappable destination) {
        MapPoint current = new MapPoint(currentLocation.getLat(), currentLocation.getLng());
        return current.distanceTo(destination);
    }

    public static int distanceTo(Mappable currentLocation, Mappable destination) {
        int dist = 0;

        if (currentLocation != null && destination != null) {
            MapPoint current = new MapPoint(currentLocation.getLat(), currentLocation.getLng());
            MapPoint mappable = new MapPoint(destination.getLat(), destination.getLng());
            dist = current.distanceTo(mappable);
        }
        return dist;
    }

    private static double RADIANS_TO_DEGREES (double radians) { return radians * (180 / Math.PI); }
    private static double DEGREES_TO_RADIANS (double degrees) { return degrees * (Math.PI / 180); }

    public static int getAzimuth(Mappable startLocation, Mappable endLocation) {
        int grad;

        double radStartLat = DEGREES_TO_RADIANS(startLocation.getLat());
        double radStartLng = DEGREES_TO_RADIANS(startLocation.getLng());
        double radEndLat = DEGREES_TO_RADIANS(endLocation.getLat());
        double radEndLng = DEGREES_TO_RADIANS(endLocation.getLng());

        double X = (Math.sin(radEndLng - radStartLng) *
                Math.cos(radEndLat));
        double Y = Math.cos(radStartLat) * Math.sin(radEndLat) -
                Math.sin(radStartLat) * Math.cos(radEndLat) * Math.cos(radEndLng - radStartLng);
        // atan2(X, Y) measures from north and returns -π..π, so a point due east gives π/2, which
        // is 90 degrees.
        double FI = (Math.atan2(X, Y));

        // The cast truncates toward zero, so -90.7 becomes -90. Adding 360 before % 360 then maps
        // -90 to 270 and leaves 90 at 90.
        grad = (int) RADIANS_TO_DEGREES(FI);
        return (grad + 360) % 360;
    }

    public static int getAngle(int deviceAzimuth, int pointAzimuth){
        int angle;
        angle = pointAzimuth - deviceAzimuth;
        // Example: device at 350 and point at 10 give 10 - 350 = -340, then +360 = 20. Inputs in
        // 0–359 keep the result in 0–359.
        if(angle < 0) angle = angle + 360;
        return angle;
    }
}

/*
 * A latitude and longitude pair, set once in the constructor.
 */
package ru.ralrorel.model;

/**
 * A point of a route's geometry.
 */
public class RoutePoint {
    private double lat;
    private double lng;

    public RoutePoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}

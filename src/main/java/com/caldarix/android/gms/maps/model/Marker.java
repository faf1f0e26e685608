/*
 * Wraps a MapView pin together with the view that drew it, and points the pin back at the wrapper
 * through pin.tag so code holding only a pin can find its Marker. Every call forwards to that
 * view.
 */
package com.caldarix.android.gms.maps.model;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

/**
 * A marker on the map renderer.
 */
public class Marker {
    private final MapView mMapView;
    private final MapView.Pin mPin;

    public Marker(MapView mapView, MapView.Pin pin) {
        mMapView = mapView;
        mPin = pin;
        // dataOf in WithMarkersMapPackFragment compares this tag by identity; a second Marker
        // built on the same pin would take the tag over.
        pin.tag = this;
    }

    public void showInfoWindow() {
        mMapView.showInfoWindow(mPin);
    }

    public LatLng getPosition() {
        return mPin.position;
    }

    public void remove() {
        mMapView.removePin(mPin);
    }
}

/*
 * Gives callers a map object that outlives the fragment's view by sending every call through
 * view(). view() throws MapException while no MapView is attached and otherwise returns the
 * current one. MapPackFragment sets the view in onCreateView and clears it in onDestroyView, so
 * any reference held across that gap must handle the exception. Queries that need a camera or a
 * size also throw while the view hasn't got them.
 */
package com.caldarix.android.gms.maps.map;

import android.graphics.Bitmap;

import com.caldarix.android.gms.maps.model.Marker;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map a MapPackFragment hands out. It works on the fragment's map view while that view exists;
 * before and after, every call throws MapException.
 */
public class GoogleMap {

    /**
     * The map can't answer yet: it has no view, or no camera position, or no size.
     */
    public static class MapException extends Exception {
        public MapException(String message) {
            super(message);
        }
    }

    /**
     * Null before the fragment's first view and after each onDestroyView.
     */
    private MapView mMapView;

    /**
     * Called by the fragment with its new map view, and with null when the view goes.
     */
    public void setMapView(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * The single gate for every public method, so all of them fail the same way without a view.
     */
    private MapView view() throws MapException {
        if (mMapView == null) {
            throw new MapException("map view is not created");
        }
        return mMapView;
    }

    /**
     * The map view shows no buttons, so there is none to enable.
     */
    public void setMyLocationButtonEnabled(boolean enabled) throws MapException {
        // Still checks for the view, so it throws without one like the other methods.
        view();
    }

    /**
     * The map view shows no buttons, so there is none to enable.
     */
    public void setZoomControlsEnabled(boolean enabled) throws MapException {
        view();
    }

    /**
     * Removes all markers and tile overlays.
     */
    public void clear() throws MapException {
        view().clear();
    }

    public void setMapType(int type) throws MapException {
        view().setMapType(type);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) throws MapException {
        return view().addTileOverlay(options);
    }

    public void animateCamera(CameraPosition position) throws MapException {
        view().moveCamera(position);
    }

    /**
     * @param icon the marker's image; null draws a plain pin
     */
    public Marker addMarker(MarkerOptions options, Bitmap icon) throws MapException {
        MapView view = view();
        // Markers made here are not in WithMarkersMapPackFragment's map, so its dataOf returns
        // null for them and its marker listeners never hear about them.
        return new Marker(view, view.addPin(options, icon));
    }

    public CameraPosition getCameraPosition() throws MapException {
        CameraPosition position = view().getCamera();
        // The view has no camera until one is first set, so this case is turned into an exception
        // rather than a null return.
        if (position == null) {
            throw new MapException("camera position is not set yet");
        }
        return position;
    }

    public VisibleRegion getVisibleRegion() throws MapException {
        LatLngBounds bounds = view().getVisibleBounds();
        // Null bounds mean no position or no size yet; the two cases aren't told apart.
        if (bounds == null) {
            throw new MapException("map has no position or size yet");
        }
        return new VisibleRegion(bounds);
    }

    public void setOnMapClickListener(com.google.android.gms.maps.GoogleMap.OnMapClickListener listener)
            throws MapException {
        view().setOnMapClickListener(listener);
    }

    public void setOnMapLongClickListener(com.google.android.gms.maps.GoogleMap.OnMapLongClickListener listener)
            throws MapException {
        view().setOnMapLongClickListener(listener);
    }
}

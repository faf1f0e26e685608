// Stand-in for Google Play services' maps MarkerOptions: where a new marker goes and whether it
// can be dragged.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    private boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}

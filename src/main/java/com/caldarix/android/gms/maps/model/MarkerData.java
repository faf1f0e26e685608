package com.caldarix.android.gms.maps.model;

/**
 * What a marker of WithMarkersMapPackFragment stands for. Equal data means the same marker, so
 * adding equal data again replaces the marker.
 */
public interface MarkerData {
}

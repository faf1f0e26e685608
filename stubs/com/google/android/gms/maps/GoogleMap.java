// Stand-in for Google Play services' maps GoogleMap: only the listener interfaces the code uses.
// (The served 17.0.0 maps AAR has them, but only over Google's renderer; see README, Stand-ins.)
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    /**
     * Only listener types exist here; the library's GoogleMap also moves the camera and adds
     * markers.
     */
    private GoogleMap() {
    }

    /** Called when the camera has moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Called on a tap on the map, away from markers. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Called on a long press on the map, away from draggable markers. */
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }
}

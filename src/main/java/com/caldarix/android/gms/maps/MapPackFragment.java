/*
 * Hosts a MapView in a support Fragment and ties it to one GoogleMap object that lives as long as
 * the fragment. onCreateView builds the view, moves it to any camera saved in the state bundle and
 * hands it to the GoogleMap. onSaveInstanceState writes the current camera under STATE_CAMERA for
 * the next onCreateView. onDestroyView detaches the view from the GoogleMap before dropping it, so
 * GoogleMap calls made between views throw MapException.
 */
package com.caldarix.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldarix.android.gms.maps.map.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * A fragment showing a map. Its GoogleMap exists from the start and works while the fragment's
 * view does; the camera position is kept across recreation.
 */
public class MapPackFragment extends Fragment {
    private static final String STATE_CAMERA = "map_pack_camera";

    /**
     * Made with the fragment rather than the view, so callers may keep it across view recreation;
     * only the MapView inside it changes.
     */
    private final GoogleMap mGoogleMap = new GoogleMap();

    /** The map view, while it exists. */
    MapView mMapView;

    /** Whether the camera came back from a saved state when the view was made. */
    boolean mCameraRestored;

    public static MapPackFragment newInstance() {
        return new MapPackFragment();
    }

    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        CameraPosition camera = savedInstanceState == null ? null
                : (CameraPosition) savedInstanceState.getParcelable(STATE_CAMERA);
        // Set before setMapView and the return, so subclasses can read it as soon as
        // super.onCreateView returns.
        mCameraRestored = camera != null;
        if (mCameraRestored) {
            mMapView.moveCamera(camera);
        }
        mGoogleMap.setMapView(mMapView);
        return mMapView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written while there is no view or no camera yet, so the next onCreateView
        // reads null and mCameraRestored becomes false.
        if (mMapView != null && mMapView.getCamera() != null) {
            outState.putParcelable(STATE_CAMERA, mMapView.getCamera());
        }
    }

    @Override
    public void onDestroyView() {
        // Detached first, so GoogleMap calls made from here on throw instead of reaching a view
        // that is going away.
        mGoogleMap.setMapView(null);
        mMapView = null;
        super.onDestroyView();
    }
}

/*
 * Extends MapPackFragment with markers kept in an insertion-ordered map keyed by MarkerData, so
 * callers find, replace and remove markers by what they stand for. Each new view clears that map
 * and installs PinEvents plus camera and touch forwarders. The forwarders read the listener fields
 * when an event fires, so listeners set before or after the view exists both work. PinEvents finds
 * a pin's data by matching pin.tag, which the Marker constructor sets, against the stored markers.
 * The Callback hears onMapCreate from onActivityCreated with the restored-camera flag, and
 * onMapDestroy before the markers are dropped.
 */
package com.caldarix.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caldarix.android.gms.maps.map.GoogleMap;
import com.caldarix.android.gms.maps.model.Marker;
import com.caldarix.android.gms.maps.model.MarkerData;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map fragment whose markers are looked up by the data they stand for. It tells its Callback when
 * the map is made and destroyed and when a touch starts and ends, and hands marker events to the
 * listeners with the marker's data. The listeners may be set before the map is made.
 */
public class WithMarkersMapPackFragment extends MapPackFragment {
    private static final String TAG = WithMarkersMapPackFragment.class.getSimpleName();
    /**
     * Static, so one call switches logging for every instance.
     */
    private static boolean sDebug = false;

    /**
     * Keys match by their own equals, so equal data maps to one marker; insertion order is the
     * order removeInvisible and dataOf walk.
     */
    private final Map<MarkerData, Marker> mMarkers = new LinkedHashMap<MarkerData, Marker>();

    private Callback mCallback;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private com.google.android.gms.maps.GoogleMap.OnCameraChangeListener mCameraChangeListener;

    public static void enableDebugLogging(boolean enabled) {
        sDebug = enabled;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Markers left from an earlier view point at that view's pins, so they are dropped before
        // this view gets any.
        mMarkers.clear();
        mMapView.setPinListener(new PinEvents());
        // A forwarder is installed even with no listener set, so a listener set later still hears
        // camera changes on this view.
        mMapView.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (mCameraChangeListener != null) mCameraChangeListener.onCameraChange(position);
            }
        });
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Down, up and cancel go to the Callback only when one is set; other actions such
                // as moves are not reported.
                if (mCallback != null && action == MotionEvent.ACTION_DOWN) {
                    mCallback.onTouchActionDown();
                } else if (mCallback != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    mCallback.onTouchActionUp();
                }
                // Returning false leaves the event to the map view, so panning and zooming still
                // work; the callback only watches.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (sDebug) Log.d(TAG, "onMapCreate cameraRestored=" + mCameraRestored);
        // onActivityCreated runs after onCreateView, so mCameraRestored already describes the view
        // just made.
        if (mCallback != null) mCallback.onMapCreate(mCameraRestored);
    }

    @Override
    public void onDestroyView() {
        // The Callback hears this while markers and the view still exist, before either is
        // dropped.
        if (mCallback != null) mCallback.onMapDestroy();
        // Only the map entries are cleared; the pins go away with the view itself.
        mMarkers.clear();
        super.onDestroyView();
    }

    /**
     * Moves the camera at once.
     *
     * @return false when the map view doesn't exist
     */
    public boolean changeCamera(double lat, double lng, float zoom, float bearing, float tilt, boolean animate) {
        if (mMapView == null) {
            return false;
        }
        // CameraPosition takes tilt before bearing, so the two arguments swap places here.
        mMapView.moveCamera(new CameraPosition(new LatLng(lat, lng), zoom, tilt, bearing));
        return true;
    }

    public boolean hasPosition() {
        return mMapView != null && mMapView.getCamera() != null;
    }

    /**
     * The camera target that puts point below the centre of the padded map, fraction of the way
     * to its bottom edge, at the present zoom.
     */
    public LatLng interpolateToBottom(LatLng point, float fraction) throws GoogleMap.MapException {
        // A height of zero means the view isn't laid out yet, so screen projections would give
        // nothing meaningful.
        if (!hasPosition() || mMapView.getHeight() == 0) {
            throw new GoogleMap.MapException("map has no position or size yet");
        }
        PointF p = mMapView.toScreenLocation(point);
        // Example: height 1000 with padding top 100 and bottom 0 gives halfHeight 450; fraction
        // 0.5 returns the spot 225 px above point, so centring the camera there leaves point 225
        // px below the padded centre.
        float halfHeight = (mMapView.getHeight() - mMapView.getPaddingTop() - mMapView.getPaddingBottom()) / 2f;
        return mMapView.fromScreenLocation(p.x, p.y - fraction * halfHeight);
    }

    /**
     * Keeps the camera target at the centre of the map inside this padding.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        if (mMapView != null) mMapView.setPadding(left, top, right, bottom);
    }

    /**
     * Adds the marker for data, replacing the one equal data already has.
     *
     * @return the marker, or null when the map view doesn't exist
     */
    public Marker addMarker(MarkerData data, MarkerOptions options, Bitmap icon) {
        if (mMapView == null) {
            return null;
        }
        // The old pin of equal data is taken off the map first, so no pin is left on screen
        // without an entry; nothing is removed when the view is missing.
        removeMarker(data);
        // The Marker constructor sets the pin's tag to the new marker, which is what dataOf
        // matches against.
        Marker marker = new Marker(mMapView, mMapView.addPin(options, icon));
        mMarkers.put(data, marker);
        return marker;
    }

    /**
     * @return the marker for data, or null
     */
    public Marker getMarker(MarkerData data) {
        return mMarkers.get(data);
    }

    public void removeMarker(MarkerData data) {
        Marker marker = mMarkers.remove(data);
        // Unknown data has no entry, so nothing happens.
        if (marker != null) marker.remove();
    }

    /**
     * Removes the markers outside bounds; null bounds remove them all.
     */
    public void removeInvisible(LatLngBounds bounds) {
        Iterator<Marker> markers = mMarkers.values().iterator();
        while (markers.hasNext()) {
            Marker marker = markers.next();
            // Example: null bounds take this branch for every marker, leaving the map of markers
            // empty.
            if (bounds == null || !bounds.contains(marker.getPosition())) {
                marker.remove();
                // Removing through the iterator keeps the walk valid; removing from the map
                // directly here would throw ConcurrentModificationException.
                markers.remove();
            }
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(com.google.android.gms.maps.GoogleMap.OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * The data of the marker drawn as pin, or null when it isn't one of this fragment's markers.
     */
    private MarkerData dataOf(MapView.Pin pin) {
        // A linear walk per event, comparing the stored marker by identity with the pin's tag.
        for (Map.Entry<MarkerData, Marker> entry : mMarkers.entrySet()) {
            if (entry.getValue() == pin.tag) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Turns the map view's pin events into marker events with their data.
     */
    private class PinEvents implements MapView.PinListener {

        @Override
        public boolean onPinClick(MapView.Pin pin) {
            MarkerData data = dataOf(pin);
            // False when the pin has no data here, or no listener is set, or the listener
            // declines; per OnMarkerClickListener the info window then opens.
            return data != null && mMarkerClickListener != null
                    && mMarkerClickListener.onMarkerClick(data, (Marker) pin.tag);
        }

        @Override
        public void onPinDragStart(MapView.Pin pin) {
            MarkerData data = dataOf(pin);
            if (data != null && mMarkerDragListener != null) mMarkerDragListener.onMarkerDragStart(data, (Marker) pin.tag);
        }

        @Override
        public void onPinDrag(MapView.Pin pin) {
            MarkerData data = dataOf(pin);
            if (data != null && mMarkerDragListener != null) mMarkerDragListener.onMarkerDrag(data, (Marker) pin.tag);
        }

        @Override
        public void onPinDragEnd(MapView.Pin pin) {
            MarkerData data = dataOf(pin);
            if (data != null && mMarkerDragListener != null) mMarkerDragListener.onMarkerDragEnd(data, (Marker) pin.tag);
        }

        @Override
        public View getInfoView(MapView.Pin pin) {
            MarkerData data = dataOf(pin);
            // Pins without data here, or no adapter, return null.
            if (data == null || mInfoWindowAdapter == null) {
                return null;
            }
            View view = mInfoWindowAdapter.getInfoWindow(data, (Marker) pin.tag);
            // The whole window wins; contents are asked for only when getInfoWindow gives null,
            // and both null give null.
            return view != null ? view : mInfoWindowAdapter.getInfoContents(data, (Marker) pin.tag);
        }

        @Override
        public void onInfoViewClick(MapView.Pin pin) {
            MarkerData data = dataOf(pin);
            if (data != null && mInfoWindowClickListener != null) mInfoWindowClickListener.onInfoWindowClick(data, (Marker) pin.tag);
        }
    }

    /**
     * Hears the map's life and the start and end of touches; methods run only while a callback is
     * set.
     */
    public interface Callback {
        /**
         * @param skipLastPosition true when the map got its camera back from a saved state
         */
        void onMapCreate(boolean skipLastPosition);

        void onMapDestroy();

        void onTouchActionDown();

        void onTouchActionUp();
    }

    public interface OnMarkerClickListener {
        /**
         * @return true when handled; otherwise the marker's info window opens
         */
        boolean onMarkerClick(MarkerData data, Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(MarkerData data, Marker marker);

        void onMarkerDrag(MarkerData data, Marker marker);

        void onMarkerDragEnd(MarkerData data, Marker marker);
    }

    public interface InfoWindowAdapter {
        /**
         * @return the whole window, or null to use getInfoContents
         */
        View getInfoWindow(MarkerData data, Marker marker);

        View getInfoContents(MarkerData data, Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MarkerData data, Marker marker);
    }
}

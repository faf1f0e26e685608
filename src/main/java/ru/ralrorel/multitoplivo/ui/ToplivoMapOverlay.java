/*
 * Shows fuel stations as map markers and moves the map camera with location updates, following a
 * mode that a button cycles through. A camera change above the loading zoom schedules a delayed
 * read of the visible region. A background handler widens that region into a load area and shrinks
 * it into a restart area, then posts the loader restart back to the UI thread. Each loaded station
 * gets an icon request, and the icon callback adds the marker and completes any pending focus on
 * that station. Camera moves for modes, focus, places and padding all go through changeCamera,
 * which picks zoom, bearing and tilt by flag. onActivityCreated must have created the child map
 * fragment and the background thread before map callbacks or loader restarts arrive.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldarix.android.gms.maps.WithMarkersMapPackFragment;
import com.caldarix.android.gms.maps.map.GoogleMap;
import com.caldarix.android.gms.maps.model.Marker;
import com.caldarix.android.gms.maps.model.MarkerData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.IconBuilder;
import ru.ralrorel.multitoplivo.controllers.IconTask;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.error.NotValidCenterException;
import ru.ralrorel.multitoplivo.loaders.ObjectCursorLoader;
import ru.ralrorel.multitoplivo.map.FuelMapInteractionListener;
import ru.ralrorel.multitoplivo.map.FuelMapPackFragment;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.views.StationView;

/**
 * Serves as the callback target of its child FuelMapPackFragment and overrides the
 * filtered-fragment hooks for loader building, loader results and data changes.
 */
public class ToplivoMapOverlay extends ToplivoFilteredFragment implements FuelMapInteractionListener {

    /**
     * Tag used to find an existing child map fragment before adding a new one, so a restored
     * fragment is reused rather than added a second time.
     */
    private static final String FRAGMENT_MAP_INTERNAL = "fragment_map_internal";

    /**
     * Bundle keys that carry the load-area corners from RestartLoader to buildLoader.
     */
    private static final String NORTH_EAST = "north_east";
    private static final String SOUTH_WEST = "south_west";

    /**
     * Marks that no bearing is stored; a stored bearing counts for LAST_BEARING_LIFETIME ms, one
     * minute, after the fix it came from.
     */
    private static final int LAST_BEARING_UNKNOWN = -1;
    private static final long LAST_BEARING_LIFETIME = 60000;

    /**
     * Flags for changeCamera. 0 keeps zoom, bearing and tilt; 1 keeps zoom and tilt but takes the
     * given bearing; 4 uses zoom 14 with no bearing and no tilt. Any other value makes
     * changeCamera return false without moving.
     */
    private static final int FLAG_KEEP_ALL = 0;
    private static final int FLAG_KEEP_ZOOM_AND_TILT = 1;
    private static final int FLAG_USE_DEFAULTS = 4;

    /**
     * Fractions passed to the map fragment's interpolateToBottom: 0.9 for the point followed in
     * ROUTE mode, 0.35 for a focused station marker.
     */
    private static final float FRACTION_ROUTE = 0.9f;
    private static final float FRACTION_MARKER = 0.35f;

    /**
     * The position is optional. When it is null the arguments stay empty, and tileProviderChanged
     * falls back to the active place.
     */
    public static ToplivoMapOverlay newInstance(CameraPosition position) {
        ToplivoMapOverlay fragment = new ToplivoMapOverlay();

        Bundle args = new Bundle();
        if (position != null) {
            args.putParcelable("extras_camera_position", position);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marker payload that pairs a station with its icon. Equality and hash use the station alone,
     * so two payloads for the same station with different icons are equal.
     */
    private static class StationData implements MarkerData {

        private Station mStation;

        private Bitmap mIcon;

        private StationData(Station station, Bitmap icon) {
            mStation = station;
            mIcon = icon;
        }

        public Station getStation() {
            return mStation;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            StationData that = (StationData) o;

            // mStation must be non-null: equals and hashCode both call it directly.
            return mStation.equals(that.mStation);

        }

        @Override
        public int hashCode() {
            return mStation.hashCode();
        }

        @Override
        public String toString() {
            return "StationData{" +
                    "mStation=" + mStation +
                    '}';
        }
    }

    /**
     * Receives each finished station icon, drops the finished task, adds the marker and, for the
     * focused station, opens its info window and moves the camera once.
     */
    private class IconCallback implements IconBuilder.Callback {

        @Override
        public void markerFetched(IconTask task, Station station, Bitmap icon) {
            if (DEBUG) {
                Log.v(TAG, String.format("markerFetched station=%s", station.getId()));
            }

            // Only logs here; the marker is still added below even when the fragment is not in the
            // foreground.
            if (!isInForeground()) {
                if (DEBUG) {
                    String msg = String.format("markerFetched %s this method should not been called due to isInForeground={%b}",
                            station.getId(), isInForeground());
                    Log.w(TAG, msg);
                }
            }

            // Removing the finished task keeps cancelFetchTasks from cancelling a task that has
            // already delivered its icon.
            mFetchTask.remove(task);

            LatLng position = new LatLng(station.getLat(), station.getLng());
            StationData data = new StationData(station, icon);
            addMarker(data);
            // The focus check compares station ids, so any icon for the focused station finishes
            // the focus that focusOnObject started with drawStation.
            if (hasFocus(station.getId())) {
                if (mFocusedStation.mWithInfoWindow) {
                    // The lookup uses the data just added, so the marker exists when its info
                    // window is shown.
                    Marker marker = mMapPackFragment.getMarker(data);
                    marker.showInfoWindow();
                }
                // mIsFocused makes the camera move happen only for the first icon of this focus.
                // Later redraws of the same station, for example from a new loader result, leave
                // the camera alone. If the move throws MapException, the flag stays false and the
                // next icon for the station tries again.
                if (!mFocusedStation.isFocused()) {
                    try {
                        LatLng target = mMapPackFragment.interpolateToBottom(position, FRACTION_MARKER);
                        // With FLAG_KEEP_ALL the bearing argument is ignored; zoom, bearing and
                        // tilt stay as they are and only the target shifts.
                        changeCamera(target, MapParams.NO_BEARING, FLAG_KEEP_ALL, true);
                        mFocusedStation.setFocused(true);
                    } catch (GoogleMap.MapException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every camera change. It ends a mode change, remembers the target for scrollTo, shows
     * or hides the zoom message, and either schedules a load or clears the map.
     */
    private class CameraChangeListener implements com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition position) {
            if (DEBUG) {
                Log.d(TAG, String.format("onCameraDidChange"));
            }
            // Ends the window opened by changePositionForMode during which location updates are
            // ignored.
            mIsChangePositionForMode = false;
            // scrollTo re-applies this target after changing the padding.
            mLastCameraTarget = new LatLng(position.target.latitude, position.target.longitude);
            Context context = getActivity();
            if (context == null) {
                if (DEBUG) {
                    Log.v(TAG, "onCameraChange context == null");
                }
                return;
            }

            // The comparison is strict: at zoom exactly 12.0 no stations load and the map is
            // cleared.
            final boolean couldLoadStationWithZoom = position.zoom > MapParams.ZOOM_LOAD_STATIONS;

            setupTooSmallZoomMessage(context, couldLoadStationWithZoom == false);
            if (couldLoadStationWithZoom) {
                if (shouldRestartLoader(position)) {
                    restartLoaderInternal();
                    // The zoom is recorded only when a restart is scheduled, so
                    // shouldRestartLoader measures later zoom changes from the last scheduled
                    // load.
                    mLoaderZoom = position.zoom;
                }
            } else {
                // Below the loading zoom, icon requests are cancelled and markers removed.
                // mLoaderZoom and mLoaderRestartBounds are left as they are.
                clearMap();
            }
        }
    }

    /**
     * Runs on the bgHandler thread. It computes the load and restart areas and hands the loader
     * restart back to the UI thread.
     */
    private class RestartLoader implements Runnable {

        /**
         * Visible region read on the UI thread by restartLoaderInternal.
         */
        private LatLngBounds mBounds;

        public RestartLoader(LatLngBounds bounds) {
            mBounds = bounds;
        }

        @Override
        public void run() {
            // Checked on the background thread because the fragment can detach between the post
            // and this run.
            if (getActivity() == null) {
                return;
            }

            // The load area grows each side by a quarter of the span, and the restart area shrinks
            // each side by a tenth. For a visible box 0.1 degrees tall, the load box is 0.15 tall
            // and the restart box 0.08 tall. The camera target has to leave that inner box, or the
            // zoom has to change by more than 1, before the next load.
            mLoaderVisibleBounds = calcBounds(mBounds, 0.25);
            mLoaderRestartBounds = calcBounds(mBounds, -0.1f);

            final LatLng northEast = mLoaderVisibleBounds.northeast;
            final LatLng southWest = mLoaderVisibleBounds.southwest;

            final Bundle args = new Bundle();
            args.putParcelable(NORTH_EAST, new MapPoint(northEast.latitude, northEast.longitude));
            args.putParcelable(SOUTH_WEST, new MapPoint(southWest.latitude, southWest.longitude));

            if (DEBUG) {
                Log.d(TAG, String.format("RestartLoader north_east %s south_west %s", northEast, southWest));
            }

            // Set before the post so that the loader finish that follows also fetches objects for
            // the map center.
            mShouldFetchObjectsWhenLoaderFinished = true;

            // restartLoader runs on the UI thread. getActivity is checked again because the
            // fragment can detach between the two posts.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        restartLoader(args);
                    }
                }
            });
        }

        /**
         * Grows the box for a positive fraction or shrinks it for a negative one, on each side by
         * that fraction of its height and width. Latitudes clamp at plus or minus 90 and
         * longitudes wrap past plus or minus 180.
         */
        private LatLngBounds calcBounds(LatLngBounds bounds, double extraFraction) {
            final double neLng = bounds.northeast.longitude;
            final double neLat = bounds.northeast.latitude;
            final double swLng = bounds.southwest.longitude;
            final double swLat = bounds.southwest.latitude;

            final double height = neLat - swLat;
            double width;
            // A negative east edge with a positive west edge means the box crosses the 180th
            // meridian. For example, sw 170 and ne -170 give width 360 - 170 - 170 = 20.
            if (neLng < 0 && swLng > 0) {
                width = 180 + 180 + neLng - swLng;
            } else {
                width = neLng - swLng;
            }

            double extNeLat = neLat + extraFraction * height;
            // Latitude cannot wrap, so it is clamped at the pole.
            if (extNeLat > 90) {
                extNeLat = 90;
            }

            double extSwLat = swLat - extraFraction * height;
            if (extSwLat < -90) {
                extSwLat = -90;
            }

            double extNeLng = neLng + extraFraction * width;
            // Longitude wraps instead: an east edge of 179 widened by 2 becomes 181 - 360 = -179.
            if (extNeLng > 180) {
                extNeLng = extNeLng - 360;
            }

            double extSwLng = swLng - extraFraction * width;
            if (extSwLng < -180) {
                extSwLng = extSwLng + 360;
            }

            // LatLngBounds takes the southwest corner first, then the northeast.
            return new LatLngBounds(new LatLng(extSwLat, extSwLng), new LatLng(extNeLat, extNeLng));
        }
    }

    private MtLocationManager mLocationController;

    private FuelMapPackFragment mMapPackFragment;
    private GoogleMap mMap;

    private IconCallback mIconCallback;
    private CameraChangeListener mCameraChangeListener;

    /**
     * Requests a fetch for the map center after the next loader finish. RestartLoader and
     * setWithFilter set it; loaderFinished clears it once the fetch runs.
     */
    private boolean mShouldFetchObjectsWhenLoaderFinished;
    /**
     * True from changePositionForMode until the next onCameraChange. While it is true, location
     * updates are skipped so they do not override the mode's zoom and tilt change.
     */
    private boolean mIsChangePositionForMode;

    /**
     * The zoom message view is non-null only while it is attached to the fragment's root view.
     */
    private View mMsgMapZoom;

    private ImageButton mMapModeView;

    private MapMode mCurrentMapMode;
    private OnFragmentInteractionListener mInteractionListener;
    /**
     * Zoom of the last scheduled load; null until then, which makes the first valid camera change
     * restart the loader.
     */
    private Float mLoaderZoom;

    /**
     * A place whose camera change was not accepted; tileProviderChanged applies it and clears it.
     */
    private Mappable mPlaceForStart;

    /**
     * Read from settings in each onStart. When true, location updates that show movement start the
     * timer back to ROUTE mode.
     */
    private boolean isAutoTrackMode;

    /**
     * Set from the activity_update broadcast; true only when the user_activity extra is 1.
     */
    private boolean isUserActivityMoving = false;
    /**
     * Last bearing from a fix faster than the driving speed, with the time it was stored.
     */
    private int mLastBearing;
    private long mLastBearingTick;

    private CountDownTimer mTimer;
    /**
     * Icon requests in flight: drawStation adds them, the icon callback removes them, and
     * cancelFetchTasks cancels and clears the rest.
     */
    private List<IconTask> mFetchTask = new LinkedList<IconTask>();

    /**
     * Written by RestartLoader. loaderFinished keeps only the markers inside the visible load
     * bounds, and shouldRestartLoader tests the camera target against the restart bounds.
     */
    private LatLngBounds mLoaderVisibleBounds;
    private LatLngBounds mLoaderRestartBounds;

    /**
     * mFocusedStation is the station currently focused. mNextFocusableStation holds a focus
     * request made while not in the foreground, and onResume applies it.
     */
    private FocusableObject mFocusedStation;
    private FocusableObject mNextFocusableStation;

    /**
     * Bound to the looper of the thread that creates the fragment. restartLoaderInternal removes
     * every pending message on it, which also drops a pending post-back from RestartLoader.
     */
    private Handler uiHandler = new Handler();

    private HandlerThread bgThread;
    private Handler bgHandler;

    /**
     * Updated on each camera change; null until the first one.
     */
    private LatLng mLastCameraTarget;

    /**
     * mInteractionListener is assigned only here, and only for a fragment hosted directly by a
     * listening activity. A nested fragment runs with a null listener, and the uses below check
     * for that.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (DEBUG) {
            Log.d(TAG, "onAttach");
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment == null && activity instanceof OnFragmentInteractionListener) {
            mInteractionListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_overlay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The mode button cycles OFF or BACK_TO_ROUTE to TRACK, TRACK to ROUTE, and ROUTE back to
        // TRACK. Any focus is cleared before the switch.
        mMapModeView = (ImageButton) view.findViewById(R.id.map_mode);
        mMapModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapMode next;
                switch (mCurrentMapMode) {
                    case OFF:
                    case BACK_TO_ROUTE:
                        next = MapMode.TRACK;
                        break;
                    case TRACK:
                        next = MapMode.ROUTE;
                        break;
                    case ROUTE:
                        next = MapMode.TRACK;
                        break;
                    default:
                        next = MapMode.OFF;
                        break;
                }

                resetFocusOnObject();
                changeMapMode(next);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIconCallback = new IconCallback();
        mCameraChangeListener = new CameraChangeListener();

        // The tag lookup reuses an existing map fragment. executePendingTransactions adds a new
        // one at once, so setCallback reaches an attached fragment.
        mMapPackFragment = (FuelMapPackFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_MAP_INTERNAL);
        if (mMapPackFragment == null) {
            Fragment fragment = FuelMapPackFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map_container, fragment, FRAGMENT_MAP_INTERNAL).commit();
            getChildFragmentManager().executePendingTransactions();
            mMapPackFragment = (FuelMapPackFragment) fragment;
        }
        mMapPackFragment.setCallback(this);
        // Every activity creation starts with following off.
        mCurrentMapMode = MapMode.OFF;

        mLocationController = MtLocationManager.getInstance();

        // Bounds for loader restarts are computed on this thread. It is quit in onDestroyView.
        bgThread = new HandlerThread("markers loader");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());

        // Tick 0 together with the unknown marker makes isValidLastBearing false until a driving
        // fix arrives.
        setLastBearing(LAST_BEARING_UNKNOWN, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preference is re-read on each start, so a changed setting takes effect the next time
        // the fragment starts.
        SettingsPrefs prefs = new SettingsPrefs(getActivity());
        isAutoTrackMode = prefs.isAutoTrackMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The base class delivers these actions to onBroadcastReceive.
        registerReceiverOnResume(new IntentFilter("ru.ralrorel.location_update"));
        registerReceiverOnResume(new IntentFilter("ru.ralrorel.activity_update"));

        // Applies the focus that was requested while the fragment was not in the foreground.
        if (mNextFocusableStation != null) {
            focusOnObject(mNextFocusableStation);
            mNextFocusableStation = null;
        }
    }

    @Override
    public void onPause() {
        // Cancels outstanding icon requests, because icons delivered while paused would only be
        // logged and still added.
        cancelFetchTasks();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mMapModeView.setOnClickListener(null);
        // Nothing returns to ROUTE on a view that is gone; a new view starts in mode OFF.
        stopBackToRouteTimer();
        // The zoom message belongs to this view; a new view inflates its own.
        mMsgMapZoom = null;
        // Each new view starts its own loader thread in onActivityCreated.
        bgThread.quit();

        // Detaches this fragment from the map fragment's callbacks once its view is gone.
        mMapPackFragment.setCallback(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        bgThread.quit();
        super.onDestroy();
    }

    @Override
    public void onBroadcastReceive(String action, Intent intent) {
        if (getActivity() == null) {
            return;
        }

        if (action.equals("ru.ralrorel.location_update")) {
            // Skipped while a mode change is animating the camera; onCameraChange clears the flag.
            if (mIsChangePositionForMode) {
                return;
            }
            Location location = intent.getParcelableExtra("ru.ralrorel.extra.location");
            if (DEBUG) {
                Log.v(TAG, String.format("receiver LOCATION_UPDATE %s", location));
            }

            // Location speed is in metres per second, so driving mode starts above 7 m/s, about 25
            // km/h.
            final boolean enableDrivingMode = location.hasSpeed() && location.getSpeed() > MapParams.ENABLE_ROUTE_MODE_WITH_SPEED;

            // Only bearings from driving fixes are remembered, for fixes that later arrive without
            // a bearing.
            if (location.hasBearing() && enableDrivingMode) {
                setLastBearing((int) location.getBearing(), System.currentTimeMillis());
            }

            final boolean isTrackMode = mCurrentMapMode.equals(MapMode.TRACK);
            final boolean isRouteMode = mCurrentMapMode.equals(MapMode.ROUTE);

            // Outside ROUTE mode with auto-track on, each moving update restarts the 5000 ms
            // timer. With updates every second the timer keeps restarting, and ROUTE starts 5 s
            // after the last moving update.
            if (!isRouteMode && isAutoTrackMode) {
                if (isUserActivityMoving || enableDrivingMode) {
                    startBackToRouteTimer();
                }
            }

            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            if (isTrackMode || isRouteMode) {
                float bearing;
                // Bearing order: the fix's own bearing, then a remembered one less than a minute
                // old, then 0.
                if (location.hasBearing()) {
                    bearing = location.getBearing();
                } else {
                    if (isValidLastBearing()) {
                        bearing = mLastBearing;
                    } else {
                        bearing = MapParams.NO_BEARING;
                    }
                }

                if (isRouteMode) {
                    try {
                        // The followed point is shifted for ROUTE mode; on MapException the
                        // unshifted point is used.
                        point = mMapPackFragment.interpolateToBottom(point, FRACTION_ROUTE);
                    } catch (GoogleMap.MapException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
                // Zoom and tilt stay as changePositionForMode set them; only target and bearing
                // follow the fix.
                changeCamera(point, bearing, FLAG_KEEP_ZOOM_AND_TILT, true);
            } else {
                try {
                    // In OFF and BACK_TO_ROUTE the camera moves only when it has no valid center,
                    // that is no position yet or one near (0, 0). It then jumps to the fix with
                    // default zoom and no animation.
                    getMapCenter();
                    // map has center. Do nothing, just show it
                } catch (NotValidCenterException e) {
                    // map has not center. Changing it to active location center
                    changeCamera(point, MapParams.NO_BEARING, FLAG_USE_DEFAULTS, false);
                }
            }
        } else if (action.equals("ru.ralrorel.activity_update")) {
            // A missing extra defaults to 0, which counts as not moving.
            isUserActivityMoving = intent.getIntExtra("user_activity", 0) == 1;
        } else {
            super.onBroadcastReceive(action, intent);
        }
    }

    private void setLastBearing(int bearing, long timeTick) {
        mLastBearing = bearing;
        mLastBearingTick = timeTick;
    }

    /**
     * A bearing stored at time t is valid up to t + 59999 ms and invalid from t + 60000.
     */
    private boolean isValidLastBearing() {
        long diff = System.currentTimeMillis() - mLastBearingTick;
        return mLastBearing != LAST_BEARING_UNKNOWN && diff < LAST_BEARING_LIFETIME;
    }

    /**
     * The visible height is taken as -y, so y = -600 means 600 px of map remain visible, and y = 0
     * returns early. With a map height of 1800 and an action bar of 150, the bottom padding is
     * 1800 - 150 - 600 = 1050. The last target is then re-applied with zoom, bearing and tilt
     * unchanged.
     */
    public void scrollTo(int x, int y) {
        if (getActivity() == null) {
            return;
        }
        final int visibleHeight = -y;
        if (visibleHeight == 0) {
            if (DEBUG) {
                Log.d(TAG, "scrollTo visibleHeight == 0");
            }
            return;
        }

        final int left = 0;
        final int top = getPaddingTop();
        final int right = 0;
        final int bottom = getPaddingBottom(visibleHeight);

        if (DEBUG) {
            Log.d(TAG, String.format("scrollTo x %d y %d padding top: %d bottom %d", x, y, top, bottom));
        }
        
        setPadding(left, top, right, bottom);
        if (mLastCameraTarget != null) {
            changeCamera(mLastCameraTarget, MapParams.NO_BEARING, FLAG_KEEP_ALL, true);
        }
    }

    /**
     * The left and right arguments are ignored; the horizontal padding is always 0. map_controls
     * gets the same bottom padding as the map.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mMapPackFragment.setPadding(0, top, 0, bottom);
        View view = getView(R.id.map_controls);
        view.setPadding(0, 0, 0, bottom);
    }

    private int getPaddingTop() {
        final int paddingTop = actionBarHeight();
        if (DEBUG) {
            Log.d(TAG, String.format("getPaddingTop paddingTop={%d}", paddingTop));
        }
        return paddingTop;
    }

    /**
     * The map view must be laid out: a height of 0 gives a negative padding for any positive
     * visible height.
     */
    private int getPaddingBottom(int visibleHeight) {
        final View mapView = mMapPackFragment.getView();
        final int mapViewHeight = mapView.getHeight();
        final int mapOffsetTop = actionBarHeight();
        final int paddingBottom = mapViewHeight - mapOffsetTop - visibleHeight;
        if (DEBUG) {
            Log.d(TAG, String.format("getPaddingBottom paddingBottom={%d}", paddingBottom));
        }
        return paddingBottom;
    }

    private int actionBarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.action_bar_size);
    }

    /**
     * Does nothing when the mode stays the same. The timer is stopped unless the next mode is
     * BACK_TO_ROUTE, which keeps the countdown that onTouchActionDown started. TRACK and ROUTE
     * switch on the location provider before the camera is adjusted.
     */
    private void changeMapMode(MapMode nextMapMode) {
        if (DEBUG) {
            Log.v(TAG, String.format("changeMapMode current=%s next=%s", mCurrentMapMode.name(), nextMapMode.name()));
        }
        
        if (mCurrentMapMode.equals(nextMapMode)) {
            return;
        }

        if (!nextMapMode.equals(MapMode.BACK_TO_ROUTE)) {
            stopBackToRouteTimer();
        }

        if (nextMapMode.equals(MapMode.TRACK) || nextMapMode.equals(MapMode.ROUTE)) {
            mLocationController.setUseProvider(true);
        }

        changePositionForMode(nextMapMode);
        
        int resId;
        switch (nextMapMode) {
            case OFF:
            case BACK_TO_ROUTE:
                resId = R.drawable.map_mode_off;
                break;
            case TRACK:
                resId = R.drawable.map_mode_track;
                break;
            case ROUTE:
                resId = R.drawable.map_mode_route;
                break;
            default:
                if (DEBUG) {
                    Log.e(TAG, "setMapMode default value");
                }
                // -1 fails the resId > 0 check, so the button image is left unchanged.
                resId = -1;
                break;
        }

        if (resId > 0) {
            mMapModeView.setImageResource(resId);
        }

        // The mode is stored last, so a synchronous onCameraChange from changePositionForMode runs
        // while the old mode is still current.
        mCurrentMapMode = nextMapMode;
    }

    /**
     * BACK_TO_ROUTE keeps the current zoom and tilt. ROUTE uses zoom 17 and tilt 67.5. TRACK, OFF
     * and any other mode use zoom 14 and no tilt. The target and bearing always stay as they are.
     */
    private void changePositionForMode(MapMode nextMode) {
        CameraPosition cp;
        try {
            cp = mMap.getCameraPosition();
        } catch (GoogleMap.MapException e) {
            if (DEBUG) {
                Log.w(TAG, "changePositionForMode position has not been set yet");
            }
            // Without a camera position the flag is not set, so location updates keep being
            // handled.
            return;
        }

        float toZoom;
        float toTilt;

        switch (nextMode) {
            case BACK_TO_ROUTE:
                toZoom = cp.zoom;
                toTilt = cp.tilt;
                break;
            case ROUTE:
                toZoom = MapParams.DEFAULT_ROUTE_ZOOM;
                toTilt = MapParams.ROUTE_TILT;
                break;
            case TRACK:
            default:
                toZoom = MapParams.DEFAULT_ZOOM;
                toTilt = MapParams.NO_TILT;
                break;
        }

        // A 0.01 tolerance: going from zoom 14.004 to 14 counts as no change.
        final boolean zoomChanged = Math.abs(toZoom - cp.zoom) > 0.01f;
        final boolean tiltChanged = Math.abs(toTilt - cp.tilt) > 0.01f;
        if (DEBUG) {
            Log.v(TAG, String.format("changePositionForMode zoomChanged %b tiltChanged %b", zoomChanged, tiltChanged));
        }

        // Cleared in onCameraChange, either by the camera change from the animation or by the
        // direct call in the else branch.
        mIsChangePositionForMode = true;

        if (zoomChanged || tiltChanged) {
            mMapPackFragment.changeCamera(cp.target.latitude, cp.target.longitude, toZoom,
                cp.bearing, toTilt, true);
        } else {
            // if zoom not changed then CameraListener will not be called
            mCameraChangeListener.onCameraChange(cp);
        }
    }

    /**
     * Returns what the map fragment's changeCamera returns, or false for an unknown flag. Before
     * the first camera position the flag is forced to defaults, so cp is never read while null.
     * For example, FLAG_KEEP_ALL on a new map still gives zoom 14.
     */
    private boolean changeCamera(LatLng target, float newBearing, int flag, boolean animate) {
        boolean result = false;

        float zoom;
        float bearing;
        float tilt;

        CameraPosition cp = null;
        try {
            cp = mMap.getCameraPosition();
        } catch (GoogleMap.MapException e) {
            // first camera update
            flag = FLAG_USE_DEFAULTS;
        }
        switch (flag) {
            case FLAG_KEEP_ALL:
                zoom = cp.zoom;
                bearing = cp.bearing;
                tilt = cp.tilt;
                break;
            case FLAG_KEEP_ZOOM_AND_TILT:
                zoom = cp.zoom;
                bearing = newBearing;
                tilt = cp.tilt;
                break;
            case FLAG_USE_DEFAULTS:
                zoom = MapParams.DEFAULT_ZOOM;
                bearing = MapParams.NO_BEARING;
                tilt = MapParams.NO_TILT;
                break;
            default:
                if (DEBUG) {
                    Log.w(TAG, String.format("changeCamera unknown flag %d", flag));
                }
                return result;
        }
        if (DEBUG) {
            Log.d(TAG, String.format("changeCamera target %s zoom %f bearing %f tilt %f",target,zoom, bearing, tilt));
        }
        result = mMapPackFragment.changeCamera(target.latitude, target.longitude, zoom, bearing, tilt, animate);

        return result;
    }

    @Override
    public int getMapProvider() {
        // The provider is read from settings on each call.
        SettingsPrefs prefs = new SettingsPrefs(getActivity());
        return prefs.getMapProvider();
    }

    @Override
    public void onMapCreate(boolean skipLastPosition) {
        // If a MapException is thrown below, the listeners after the failing call are not
        // registered.
        mMap = mMapPackFragment.getGoogleMap();

        try {
            mMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (DEBUG) {
                        Log.d(TAG, "onMapClick");
                    }
                    // A tap on the map away from markers clears the focused station.
                    resetFocusOnObject();
                }
            });

            mMap.setOnMapLongClickListener(new com.google.android.gms.maps.GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // A long press on the map opens the dialog without a station id, which offers
                    // adding a station.
                    showContextDialog(latLng.latitude, latLng.longitude, null);
                }
            });

            mMapPackFragment.setOnMarkerClickListener(new WithMarkersMapPackFragment.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(MarkerData markerData, Marker marker) {
                    if (DEBUG) {
                        Log.d(TAG, "onMarkerClick");
                    }
                    // Markers are added only through addMarker, so every payload is a StationData.
                    StationData data = (StationData) markerData;
                    // A marker tap focuses its station with the info window. Returning true
                    // reports the click as handled.
                    setFocusedStation(data.getStation(), true);
                    return true;
                }
            });

            mMapPackFragment.setOnMarkerDragListener(new WithMarkersMapPackFragment.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(MarkerData markerData, Marker marker) {
                    if (DEBUG) {
                        Log.d(TAG, "onMarkerDragStart");
                    }

                    // The drag serves as a long press on the marker: removing and re-adding puts
                    // the marker back at the station's stored coordinates before the station
                    // dialog opens.
                    StationData data = (StationData) markerData;
                    mMapPackFragment.removeMarker(data);
                    addMarker(data);
                    Station station = data.getStation();
                    showContextDialog(station.getLat(), station.getLng(), station.getId());
                }

                @Override
                public void onMarkerDrag(MarkerData markerData, Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(MarkerData markerData, Marker marker) {
                }
            });

            // Camera changes load the stations and end mode changes, whoever hosts the map.
            mMapPackFragment.setOnCameraChangeListener(mCameraChangeListener);

            // The info window adapter and the info window click are registered only in this
            // branch.
            if (mInteractionListener != null && mInteractionListener.handleOnStationClick()) {
                mMapPackFragment.setInfoWindowAdapter(new WithMarkersMapPackFragment.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(MarkerData markerData, Marker marker) {
                        // not use custom window
                        return null;
                    }

                    @Override
                    public View getInfoContents(MarkerData markerData, Marker marker) {
                        View view;

                        Context context = getActivity();
                        // When detached, no view is returned for the contents.
                        if (context == null) {
                            view = null;
                        } else {
                            StationData data = (StationData) markerData;
                            Station station = data.getStation();

                            if (DEBUG) {
                                Log.d(TAG, String.format("getInfoContents stations %s", station.getId()));
                            }

                            // A new StationView is built for each request and filled by the base
                            // class's mStationViewController.
                            view = new StationView(getActivity(), R.layout.item_station_map_info);
                            mStationViewController.setupView((StationView) view, station);
                        }
                        return view;
                    }
                });

                mMapPackFragment.setOnInfoWindowClickListener(new WithMarkersMapPackFragment.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(MarkerData markerData, Marker marker) {
                        StationData data = (StationData) markerData;

                        String stationId = data.getStation().getId();
                        if (DEBUG) {
                            Log.d(TAG, String.format("onInfoWindowClick stationId=%s", stationId));
                        }
                        // This listener is registered only when mInteractionListener was non-null.
                        mInteractionListener.selectStation(stationId);
                    }
                });
            }
        } catch (GoogleMap.MapException e) {
            // listeners could not be set on the map
        }
    }

    @Override
    public void onMapDestroy() {
        // Later calls on mMap need a new onMapCreate first.
        mMap = null;
    }

    /**
     * A touch clears focus. In TRACK mode it stops following. In ROUTE mode it starts the 5 s
     * timer and switches to BACK_TO_ROUTE; starting the timer first works because changeMapMode
     * does not stop it for that mode. In BACK_TO_ROUTE each touch restarts the countdown.
     */
    @Override
    public void onTouchActionDown() {
        if (DEBUG) {
            Log.d(TAG, "onTouchActionDown");
        }
        resetFocusOnObject();
        switch (mCurrentMapMode) {
            case BACK_TO_ROUTE:
                startBackToRouteTimer();
                break;
            case TRACK:
                changeMapMode(MapMode.OFF);
                break;
            case ROUTE:
                startBackToRouteTimer();
                changeMapMode(MapMode.BACK_TO_ROUTE);
                break;
            default:
                break;
        }

        if (mInteractionListener != null) {
            mInteractionListener.onTouchActionDown();
        }
    }

    @Override
    public void onTouchActionUp() {
        if (DEBUG) {
            Log.d(TAG, "onTouchActionUp");
        }

        if (mInteractionListener != null) {
            mInteractionListener.onTouchActionUp();
        }
    }

    /**
     * Order of choices: a pending place, then a reload if the map already has a position, then the
     * saved argument position, then the active place with default zoom. If no active place is
     * found, the camera stays unset.
     */
    @Override
    public void tileProviderChanged() {

        if (mPlaceForStart != null) {
            setPlace(mPlaceForStart, false);
            mPlaceForStart = null;
        } else {
            boolean hasPosition = mMapPackFragment.hasPosition();
            if (DEBUG) {
                Log.d(TAG, String.format("tileProviderChanged hasPosition %b", hasPosition));
            }
            if (hasPosition) {
                dataChanged();
            } else {
                Bundle arguments = getArguments();
                if (arguments != null && arguments.containsKey("extras_camera_position")) {
                    CameraPosition position = arguments.getParcelable("extras_camera_position");
                    // A saved zoom of 1 or less is treated as no saved position.
                    if (position.zoom > 1) {
                        mMapPackFragment.changeCamera(position.target.latitude, position.target.longitude, position.zoom,
                                position.bearing, position.tilt, false);
                        hasPosition = true;
                    }
                }

                if (!hasPosition) {
                    // position not restored, try to use active place
                    try {
                        Mappable place = mLocationController.getActivePlace();
                        LatLng target = new LatLng(place.getLat(), place.getLng());
                        changeCamera(target, MapParams.NO_BEARING, FLAG_USE_DEFAULTS, false);
                    } catch (NotFoundException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * The message is inflated once into the root view and removed and nulled when hidden; repeated
     * calls with the same flag do nothing. The root view must be a ViewGroup.
     */
    private void setupTooSmallZoomMessage(Context context, boolean showMessage) {
        if (showMessage) {
            if (mMsgMapZoom == null) {
                ViewGroup parent = (ViewGroup) getView();
                mMsgMapZoom = LayoutInflater.from(context).inflate(R.layout.view_msg_map_zoom, parent, false);
                parent.addView(mMsgMapZoom);
            }
        } else if (mMsgMapZoom != null) {
            ((ViewGroup) getView()).removeView(mMsgMapZoom);
            mMsgMapZoom = null;
        }
    }

    /**
     * After a load at zoom 13, zoom 14.5 (difference 1.5) restarts the loader, while 13.8 restarts
     * only if the target has left the restart bounds. A target within 0.0001 degrees of (0, 0)
     * never restarts.
     */
    private boolean shouldRestartLoader(CameraPosition position) {
        final LatLng target = position.target;
        final boolean validPoint = isValidPoint(target);
        final boolean zoomChanged = mLoaderZoom == null
                || Math.abs(mLoaderZoom - position.zoom) > MapParams.LOADER_RESTART_ZOOM_DELTA;

        final boolean areaChanged = mLoaderRestartBounds == null || !mLoaderRestartBounds.contains(target);

        if (DEBUG) {
            Log.d(TAG, String.format("shouldRestartLoader validPoint %b zoomChanged %b areaChanged %b",
                    validPoint, zoomChanged, areaChanged));
        }
        return (validPoint && (zoomChanged || areaChanged));
    }

    @Override
    protected StationFetcher.Source fetchSource() {
        return StationFetcher.Source.MAP;
    }

    /**
     * Any data change in the base class also schedules a reload of the visible area.
     */
    @Override
    protected void dataChanged() {
        super.dataChanged();
        restartLoaderInternal();
    }

    /**
     * Debounces reloads: every pending callback is removed and one run is posted 1000 ms later.
     * Camera changes at 0, 400 and 900 ms lead to a single read of the visible region, at 1900 ms.
     */
    private void restartLoaderInternal() {
        if (DEBUG) {
            Log.d(TAG, String.format("restartLoaderInternal"));
        }
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                LatLngBounds bounds;
                try {
                    bounds = mMap.getVisibleRegion().latLngBounds;
                } catch (GoogleMap.MapException e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Both corners must be valid points before the work moves to the background
                // thread.
                if (isValidPoint(bounds.northeast) && isValidPoint(bounds.southwest)) {
                    bgHandler.post(new RestartLoader(bounds));
                }
            }
        }, MapParams.LOADER_RESTART_DELAY);
    }

    @Override
    protected ObjectCursorLoader<Station> buildLoader(int id, Bundle bundle) {
        // The corners are those written by RestartLoader into the loader arguments.
        MapPoint northEast = bundle.getParcelable(NORTH_EAST);
        MapPoint southWest = bundle.getParcelable(SOUTH_WEST);
        return mStationsStore.getLoaderForMap(getActivity(), northEast, southWest);
    }

    @Override
    protected void loaderFinished(ArrayList<Station> stations) {
        // Results that arrive while not in the foreground are dropped; markers stay as they were.
        if (!isInForeground()) {
            return;
        }
        final boolean hasStations = stations.size() > 0;
        if (hasStations) {
            // Markers outside the widened load bounds are removed. New ones appear only as their
            // icons arrive through IconCallback.
            removeInvisible(mLoaderVisibleBounds);
            for (Station s : stations) {
                drawStation(s);
            }
        } else {
            removeMarkers();
        }

        // If the map center is not valid, the flag stays set, so the next loader finish tries the
        // fetch again.
        if (mShouldFetchObjectsWhenLoaderFinished) {
            LatLng nowCenter;
            try {
                nowCenter = getMapCenter();
            } catch (NotValidCenterException e) {
                if (DEBUG) {
                    Log.e(TAG, "onLoadFinished", e);
                }
                return;
            }
            fetch(nowCenter.latitude, nowCenter.longitude, 0);
            mShouldFetchObjectsWhenLoaderFinished = false;
        }
    }

    @Override
    protected void loaderReset() {
        Activity act = getActivity();
        // Clears the map only while attached to an activity.
        if (act != null) {
            if (DEBUG) {
                Log.v(TAG, String.format("onLoaderReset parent activity %s", act.getClass().getSimpleName()));
            }
            clearMap();
        }
    }

    private void clearMap() {
        cancelFetchTasks();
        removeMarkers();
    }

    /**
     * Rejects null and points within 0.0001 degrees of (0, 0) on both axes. (0.00005, 10) is
     * valid, but (0.00005, -0.00009) is not.
     */
    private boolean isValidPoint(LatLng latLng) {
        boolean result = false;
        if (latLng == null) {
            if (DEBUG) {
                Log.w(TAG, "isValidPoint false: latLng == null");
            }
        } else if (Math.abs(latLng.latitude) < 0.0001 && Math.abs(latLng.longitude) < 0.0001) {
            if (DEBUG) {
                Log.w(TAG, "isValidPoint false: point (0;0)");
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Determines the center of a map
     *
     * @return center position
     * @throws NotValidCenterException if position is not set or center point is not valid
     */
    public LatLng getMapCenter() throws NotValidCenterException {
        CameraPosition cp;
        try {
            cp = mMap.getCameraPosition();
        } catch (GoogleMap.MapException e) {
            if (DEBUG) {
                Log.w(TAG, "getMapCenter position has not been set yet");
            }
            throw new NotValidCenterException("getMapCenter");
        }

        LatLng mapCenter = new LatLng(cp.target.latitude, cp.target.longitude);
        if (!isValidPoint(mapCenter)) {
            throw new NotValidCenterException("map center not valid");
        }
        return mapCenter;
    }

    /**
     * Each call starts the full countdown again, cancelling any earlier one.
     */
    private void startBackToRouteTimer() {
        stopBackToRouteTimer();
        mTimer = getBackToRouteTimer();
        mTimer.start();
    }

    private void stopBackToRouteTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private CountDownTimer getBackToRouteTimer() {
        // The tick interval equals the duration, so only onFinish does work. It switches to ROUTE
        // only if location provider use is on.
        return new CountDownTimer(MapParams.BACK_TO_ROUTE_MODE, MapParams.BACK_TO_ROUTE_MODE) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (mLocationController.isUseProvider()) {
                    if (DEBUG) {
                        Log.d(TAG, "getBackToRouteTimer onFinish");
                    }
                    changeMapMode(MapMode.ROUTE);
                }
            }
        };
    }

    /**
     * Applies the focus at once in the foreground; otherwise it is kept for onResume, and the
     * latest request replaces earlier ones.
     */
    public void setFocusedStation(Station station, boolean withInfoWindow) {
        if (DEBUG) {
            Log.d(TAG, String.format("setFocusedStation %s isResumed %b", station.getId(), isResumed()));
        }
        FocusableObject focusableStation = new FocusableObject(station, withInfoWindow);
        if (isInForeground()) {
            focusOnObject(focusableStation);
        } else {
            mNextFocusableStation = focusableStation;
        }
    }

    /**
     * Following is turned off so location updates stop moving the camera. The camera move and the
     * info window happen in IconCallback when the station's icon arrives.
     */
    private void focusOnObject(FocusableObject station) {
        mFocusedStation = station;
        changeMapMode(MapMode.OFF);
        drawStation(station.mStation);
    }

    private void resetFocusOnObject() {
        mFocusedStation = null;
        if (mInteractionListener != null) {
            mInteractionListener.setStationFocused(null);
        }
    }

    private void cancelFetchTasks() {
        for (IconTask task : mFetchTask) {
            IconBuilder.cancelTask(task);
        }
        mFetchTask.clear();
    }

    /**
     * Outside the foreground nothing is drawn and an exception is logged to analytics; the result
     * is true in both cases.
     */
    private boolean drawStation(Station station) {

        if (isInForeground()) {
            Context context = getActivity();
            mFetchTask.add(IconBuilder.getMapBitmap(context, station, mIconCallback));
        } else {
            Exception e = new Exception(String.format("drawStation %s this method should not been called due to isInForeground={%b}",
                    station.getId(), isInForeground()));
            FuelAnalytics.logException(e);
        }
        return true;
    }

    /**
     * Foreground means the map fragment exists and this fragment is resumed.
     */
    private boolean isInForeground() {
        final boolean hasMap = mMapPackFragment != null;
        return hasMap && isResumed();
    }

    public boolean hasFocus(String stationId) {
        return mFocusedStation != null && mFocusedStation.mStation.getId().equals(stationId);
    }

    /**
     * Shown only when a listener exists and allows it. Choose place is always offered. Without a
     * station id the dialog offers adding a station; with one it shows the station title, or a
     * fallback string when the store has no such station, and offers route and fault items.
     */
    private void showContextDialog(final double lat, final double lng, final String stationId) {
        if (DEBUG) {
            Log.v(TAG, String.format("showContextDialog"));
        }
        if (mInteractionListener == null) {
            if (DEBUG) {
                Log.v(TAG, "showContextDialog mInteractionListener == null");
            }
            return;
        } else if (!mInteractionListener.isShowContextDialog()) {
            if (DEBUG) {
                Log.v(TAG, "showContextDialog mInteractionListener.isShowContextDialog() == false");
            }
            return;
        }

        Context context = getActivity();
        View dialogView= LayoutInflater.from(context).inflate(R.layout.dialog_map_context, null);

        final AlertDialog dialog = BaseAlertDialog.newInstance(context).create();

        View choosePlaceView = dialogView.findViewById(R.id.context_choose_place);
        choosePlaceView.setVisibility(View.VISIBLE);
        View.OnClickListener choosePlaceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractionListener.choosePlace(lat, lng);
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        };
        choosePlaceView.setOnClickListener(choosePlaceListener);

        View addStationView = dialogView.findViewById(R.id.context_add_station);
        View buildRouteView = dialogView.findViewById(R.id.context_build_route);
        View sendFaultView = dialogView.findViewById(R.id.context_send_fault);

        if (stationId == null) {
            addStationView.setVisibility(View.VISIBLE);
            buildRouteView.setVisibility(View.GONE);
            sendFaultView.setVisibility(View.GONE);

            View.OnClickListener addStationListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraPosition position;
                    try {
                        position = mMap.getCameraPosition();
                    } catch (GoogleMap.MapException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                        LatLng latLng = new LatLng(lat, lng);
                        // If the camera has no position, the tapped point is passed with zoom 0.
                        position = CameraPosition.fromLatLngZoom(latLng, 0);
                    }
                    mInteractionListener.addStation(position);

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            };
            addStationView.setOnClickListener(addStationListener);
        } else {
            String title;
            try {
                Station station = mStationsStore.getStation(stationId);
                title = station.getTitle();
            } catch (NotFoundException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
                title = getString(R.string.station);
            }
            dialog.setTitle(title);

            addStationView.setVisibility(View.GONE);
            buildRouteView.setVisibility(View.VISIBLE);
            sendFaultView.setVisibility(View.VISIBLE);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getActivity();
                    // Route and fault share this listener; the clicked view id picks the
                    // broadcast, and each carries the station id.
                    switch (view.getId()) {
                        case R.id.context_build_route:
                            Intent intent = new Intent("action_show_route");
                            intent.putExtra("extras_station_id", stationId);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            break;
                        case R.id.context_send_fault:
                            Intent faultIntent = new Intent("ru.ralrorel.create_station_fault");
                            faultIntent.putExtra("extras_station_id", stationId);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(faultIntent);
                            break;
                    }
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            };
            buildRouteView.setOnClickListener(listener);
            sendFaultView.setOnClickListener(listener);
        }

        dialog.setView(dialogView);
        dialog.show();
    }

    @Override
    public void placeChanged(Mappable place) {
        super.placeChanged(place);
        setPlaceSelected(place, true);
    }

    /**
     * If the camera change is not accepted, the place is kept for tileProviderChanged.
     */
    public void setPlaceSelected(Mappable place, boolean animated) {
        if (DEBUG) {
            Log.d(TAG, String.format("setPlaceSelected animated %b", animated));
        }
        boolean result = setPlace(place, animated);
        if (!result) {
            mPlaceForStart = place;
        }
    }

    private boolean setPlace(Mappable place, boolean animate) {
        // Following is turned off first so location updates do not pull the camera away from the
        // place.
        changeMapMode(MapMode.OFF);
        LatLng target = new LatLng(place.getLat(), place.getLng());
        return changeCamera(target, MapParams.NO_BEARING, FLAG_USE_DEFAULTS, animate);
    }

    private void removeMarkers() {
        // Passes null bounds to the map fragment's removeInvisible; clearMap and empty loader
        // results use this.
        removeInvisible(null);
    }

    private void removeInvisible(LatLngBounds bounds) {
        mMapPackFragment.removeInvisible(bounds);
    }

    @Override
    public void setWithFilter(boolean filter, boolean selectedByUser) {
        super.setWithFilter(filter, selectedByUser);
        // After a filter change, the next loader finish also fetches objects for the map center.
        mShouldFetchObjectsWhenLoaderFinished = true;
    }

    private void addMarker(StationData data) {
        Station station = data.getStation();
        // Markers are draggable so that a long press starts a drag, which onMarkerDragStart turns
        // into the station dialog.
        MarkerOptions options = new MarkerOptions().draggable(true).position(
                new LatLng(station.getLat(), station.getLng()));
        mMapPackFragment.addMarker(data, options, data.getIcon());
    }

    public FuelMapPackFragment getMapPackFragment() {
        return mMapPackFragment;
    }

    /**
     * Zooms are map zoom levels and tilts are in degrees. The speed is compared with Location
     * speed in m/s, BACK_TO_ROUTE_MODE and LOADER_RESTART_DELAY are in milliseconds, and the zoom
     * delta is in zoom levels.
     */
    public interface MapParams {
        float NO_BEARING = 0.0f;
        float NO_TILT = 0.0f;
        float DEFAULT_ZOOM = 14.0f;
        int ZOOM_LOAD_STATIONS = 12;
        float DEFAULT_ROUTE_ZOOM = 17.0f;
        float ENABLE_ROUTE_MODE_WITH_SPEED = 7;
        float ROUTE_TILT = 67.5f;
        long BACK_TO_ROUTE_MODE = 5000;
        int LOADER_RESTART_DELAY = 1000;
        int LOADER_RESTART_ZOOM_DELTA = 1;
    }

    /**
     * OFF does not follow. TRACK follows fixes at zoom 14 with no tilt. ROUTE follows a shifted
     * point at zoom 17 with tilt 67.5. BACK_TO_ROUTE waits for the timer after a touch interrupted
     * ROUTE.
     */
    public static enum MapMode {
        OFF, BACK_TO_ROUTE, TRACK, ROUTE
    }

    /**
     * Implemented by the host activity; onAttach uses it only when the fragment is not nested.
     */
    public static interface OnFragmentInteractionListener {

        public void onTouchActionDown();

        public void onTouchActionUp();

        public void setStationFocused(String stationId);

        public boolean isShowContextDialog();

        public void choosePlace(double lat, double lng);

        public void addStation(CameraPosition position);

        public boolean handleOnStationClick();

        public void selectStation(String stationId);
    }

    /**
     * A focus request. mIsFocused turns true once the camera has moved to the station, and
     * mWithInfoWindow decides whether its info window opens.
     */
    private static class FocusableObject {

        private boolean mIsFocused = false;
        private Station mStation;
        private boolean mWithInfoWindow;

        public FocusableObject(Station station, boolean withInfoWindow) {
            mStation = station;
            mWithInfoWindow = withInfoWindow;
        }

        public boolean isFocused() {
            return mIsFocused;
        }

        public void setFocused(boolean focused) {
            mIsFocused = focused;
        }
    }
}

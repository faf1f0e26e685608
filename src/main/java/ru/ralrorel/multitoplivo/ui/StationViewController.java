/*
 * Fills StationView rows with a station's data and keeps their distance, rating, direction arrow
 * and marker icon up to date, as a fragment with no view of its own. setupView records each view's
 * station in mVisibleViews and sets the basic fields. It then runs a MyAsyncTask that formats
 * rating, review count and distance, after cancelling any earlier task for the same view held in
 * mInitTasks. Broadcasts with action "action_sensor_changed" re-point the direction of every
 * recorded view. Marker icons come from IconBuilder and are drawn only if the view still shows the
 * station they were built for. A setupView call made before the fragment is added is parked and
 * replayed in onActivityCreated; only the latest such call is kept.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.text.NumberFormat;
import java.util.HashMap;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.IconBuilder;
import ru.ralrorel.multitoplivo.controllers.IconTask;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.SensorUtils;
import ru.ralrorel.multitoplivo.utils.UiUtils;
import ru.ralrorel.multitoplivo.views.StationView;

public class StationViewController extends NoViewFragment {
    private MtLocationManager mLocationManager;
    /**
     * Maps each view set up so far to the station it now shows. Entries are only added or replaced
     * here, never removed, and sensor broadcasts update every view in the map.
     */
    private HashMap<StationView, Station> mVisibleViews;
    /**
     * Latest init task per view, kept so that rebinding a view can cancel the task still running
     * for its previous station.
     */
    private HashMap<StationView, MyAsyncTask<Station, Void>> mInitTasks;
    /**
     * Holds a single setupView call made before the fragment was added; a later early call
     * overwrites an earlier one.
     */
    private SetupView mSetupView;
    private FuelPrefs mFuelPrefs;

    public static StationViewController newInstance() {
        return new StationViewController();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        mFuelPrefs = FuelPrefs.newInstance(context);
        mLocationManager = MtLocationManager.getInstance();
        mVisibleViews = new HashMap<>();
        // Both maps exist only from this point, which is why setupView parks calls until the
        // fragment is added.
        mInitTasks = new HashMap<>();

        // Replays the parked call now that the preferences, location manager and maps are ready,
        // then clears it so it runs once.
        if (mSetupView != null) {
            setupView(mSetupView.mView, mSetupView.mStation);
            mSetupView = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Azimuth broadcasts are listened for from resume onward and arrive in onBroadcastReceive.
        registerReceiverOnResume(new IntentFilter(
            "action_sensor_changed"
        ));
    }

    @Override
    public void onBroadcastReceive(String action, Intent intent) {
        if (getActivity() == null) {
            return;
        }

        if (action.equals("action_sensor_changed")) {
            // A broadcast without the extra is treated as azimuth 0.
            int azimuth = intent.getIntExtra("extra_azimuth", 0);

            Mappable place = null;
            try {
                // With no known place, place stays null and updateDirection leaves every arrow
                // unchanged.
                place = mLocationManager.getLastPlaceOrThrow();
            } catch (NotFoundException ignored) {
            }
            if (DEBUG) {
                Log.v(TAG, String.format("updateDirection mVisibleViews.size()=%d azimuth=%d", mVisibleViews.size(), azimuth));
            }
            for (StationView view : mVisibleViews.keySet()) {
                updateDirection(view, place, azimuth);
            }
        } else {
            // Any other action is passed to the base class.
            super.onBroadcastReceive(action, intent);
        }
    }

    /**
     * Инициализировать содержимое view с информацией о бензоколонке.
     *
     * @param view    представление
     * @param station АЗС
     */
    public void setupView(StationView view, Station station) {
        // While the fragment is not added, the call is stored instead of run, replacing any call
        // stored earlier.
        if (!isAdded()) {
            mSetupView = new SetupView(view, station);
        } else {
            setupView(view, station, false);
        }
    }

    /**
     * Инициализировать содержимое view с информацией о бензоколонке.
     * @param view представление
     * @param station АЗС
     */
    public void setupViewInAdapter(StationView view, Station station) {
        // The adapter path runs the formatting task through execute, while setupView uses
        // executeOnCurrentThread.
        setupView(view, station, true);
    }

    private void setupView(StationView view, Station station, boolean useBackThread) {
        // A null station is logged to analytics and dropped, leaving the view as it was.
        if (station == null) {
            IllegalStateException exception = new IllegalStateException("station == null");
            FuelAnalytics.logException(exception);
            return;
        }

        // Recorded first, so marker callbacks and direction updates match this view to its new
        // station.
        mVisibleViews.put(view, station);

        byte[] fuels = mFuelPrefs.getSelectedFuelIds();
        boolean showExtraInfo = station.hasEmphasis();
        view.setStation(station, fuels, showExtraInfo);

        MyAsyncTask<Station, Void> previousTask = mInitTasks.get(view);
        // cancel(false) asks the earlier task for this view to stop without interrupting its
        // thread.
        if (previousTask != null) {
            // Отменить предудущий execute
            previousTask.cancel(false);
        }

        // The place is read once and shared by the distance text and the direction arrow, so both
        // use the same position.
        final Mappable currentPlace = mLocationManager.getLastPlaceOrNull();

        // The fields below are filled in doInBackground and read in onPostExecute, which applies
        // them to the view.
        MyAsyncTask<Station, Void> initTask = new MyAsyncTask<Station, Void>() {

            private boolean mHasRating;
            private String mRatingString;
            private float mRating;
            private boolean mHasReviews;
            private String mReviewsString;

            private CharSequence mDistance;

            @Override
            protected Integer doInBackground(Station[] params) {
                Station station = params[0];
                Context context = getActivity();
                if (context == null) {
                    return TASK_ERROR;
                }

                // Рейтинг
                mHasRating = station.hasRating();
                if (mHasRating) {
                    mRating = station.getRatingTotal();
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMinimumFractionDigits(1);
                    nf.setMaximumFractionDigits(1);
                    // With one fixed fraction digit, a rating of 4 becomes "4.0", or "4,0" in
                    // locales that use a comma.
                    mRatingString = nf.format(mRating);
                }

                // Отзыв
                int reviewsCount = station.getReviewsCount();
                mHasReviews = reviewsCount > 0;
                if (mHasReviews) {
                    // For example, 12 reviews give the text "(12)"; with no reviews the string
                    // stays null.
                    mReviewsString = String.format("(%d)", reviewsCount);
                }

                // Дистанция
                int distance = SensorUtils.distanceTo(currentPlace, station);
                // With no known place the distance text is empty, even though a distance value was
                // computed.
                mDistance = currentPlace == null ? "" : UiUtils.formatDistance(context, distance, true);

                return TASK_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Only TASK_OK updates the view; a task that ended because the activity was gone
                // changes nothing.
                if (result.equals(TASK_OK)) {
                    view.setupRating(mHasRating, mHasReviews, mRatingString, mRating, mReviewsString);
                    view.updateDistance(mDistance);
                }
            }
        };

        if (useBackThread) {
            initTask.execute(station);
        } else {
            initTask.executeOnCurrentThread(station);
        }
        // Stored after starting, so the next setup of the same view can cancel it.
        mInitTasks.put(view, initTask);

        // направление
        updateDirection(view, currentPlace, 0);

        // маркер
        fetchMarker(view, station);
    }

    private void fetchMarker(StationView view, Station station) {
        // Only views that draw markers request an icon.
        if (view.shouldDrawMarker()) {
            IconBuilder.getListBitmap(view.getContext(), station, new IconCallback(view));
        }
    }

    /**
     * Remembers which view asked for the icon, so the result can be checked against that view's
     * current station.
     */
    private class IconCallback implements IconBuilder.Callback {
        private StationView mView;

        private IconCallback(StationView view) {
            mView = view;
        }

        @Override
        public void markerFetched(IconTask task, Station station, Bitmap icon) {
            Station visibleStation = mVisibleViews.get(mView);
            // The view is in mVisibleViews because setupView records it before calling
            // fetchMarker. Comparing with its current station discards icons that arrive after the
            // view was rebound to another station.
            if (visibleStation.equals(station)) {
                mView.drawMarker(icon);
            }
        }
    }

    /**
     * The angle combines the device azimuth with the bearing from the current place to the
     * station. At setup the device azimuth is passed as 0 until a sensor broadcast supplies the
     * real value.
     */
    private void updateDirection(StationView view, Mappable currentPlace, int azimuthDevice) {
        Station station = view.getStation();
        if (DEBUG) {
            Log.v(TAG, String.format("updateDirection azimuth %d", azimuthDevice));
        }
        if (currentPlace != null) {
            int azimuthStation = SensorUtils.getAzimuth(currentPlace, station);
            int angle = SensorUtils.getAngle(azimuthDevice, azimuthStation);
            view.updateDirection(angle);
        }
    }

    /**
     * Holds the arguments of a setupView call parked until onActivityCreated.
     */
    private static class SetupView {
        private StationView mView;
        private Station mStation;

        private SetupView(StationView view, Station station) {
            mView = view;
            mStation = station;
        }
    }
}

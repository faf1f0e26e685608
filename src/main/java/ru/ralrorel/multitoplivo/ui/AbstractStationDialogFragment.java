/*
 * Base for dialog fragments that show one station. When the activity is created it reads the
 * station id from the fragment arguments and asks the shared StationsStore to load that station
 * through this fragment's LoaderManager. The store's two callbacks are forwarded to
 * onStationLoadFinished and onStationNotFound, which subclasses override; by default they only
 * log. Without an id no load starts, and the missing argument is reported to analytics.
 */
package ru.ralrorel.multitoplivo.ui;

import android.os.Bundle;
import android.util.Log;

import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public abstract class AbstractStationDialogFragment extends BaseDialogFragment {

    /**
     * Argument key under which callers must store the station id before the fragment is shown.
     */
    protected static final String EXTRA_STATION_ID = "ru.ralrorel.multitoplivo.EXTRA_STATION_ID";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        String stationId = null;
        if (arguments != null) {
            stationId = arguments.getString(EXTRA_STATION_ID);
        }
        if (DEBUG) {
            Log.v(TAG, String.format("onActivityCreated stationId=%s", stationId));
        }
        if (stationId != null) {
            getStationFromStore(stationId);
        } else {
            FuelAnalytics.logException(new IllegalStateException("stationId should be passed in fragment arguments"));
        }
    }

    /**
     * The anonymous callback is tied to this fragment's LoaderManager, so its results arrive
     * through the loader lifecycle of this fragment.
     */
    private void getStationFromStore(String stationId) {
        StationsStore stationsStore = MultiToplivo.getStationsStore();
        stationsStore.getStation(getLoaderManager(), stationId, new StationsStore.GetStationCallback() {
            @Override
            public void onLoadFinished(Station station) {
                AbstractStationDialogFragment.this.onStationLoadFinished(station);
            }

            @Override
            public void onNotFound(String stationId) {
                AbstractStationDialogFragment.this.onStationNotFound(stationId);
            }
        });
    }

    /**
     * Hook for subclasses; the base version only logs the loaded station when DEBUG is on.
     */
    protected void onStationLoadFinished(Station station) {
        if (DEBUG) {
            Log.v(TAG, String.format("onStationLoadFinished station=%s", station));
        }
    }

    /**
     * Hook for subclasses; the base version only logs the id that the store could not find.
     */
    protected void onStationNotFound(String stationId) {
        if (DEBUG) {
            Log.v(TAG, String.format("onStationNotFound stationId=%s", stationId));
        }
    }
}

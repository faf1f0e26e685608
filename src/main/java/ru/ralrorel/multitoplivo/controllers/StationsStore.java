/*
 * Builds cursor loaders for stations and keeps the stored station rows and their distances up to
 * date. List and map requests build a SQL selection (an optional fuel filter, a latitude/longitude
 * box, or both) over the stations-with-info URI, sorted by stored distance and capped at 60 rows.
 * Fetched results arrive through handleTaskComplete or insert and are bulk-inserted. Distances are
 * then recomputed from the active place, or from the fetch point if there is none. mParamsChanged,
 * set by resetStations, makes handleTaskComplete drop results from tasks started before the reset.
 * The place the distances were computed from is saved in AppPrefs, so activeVenueChanged can skip
 * small moves.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.app.Params;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.loaders.ObjectCursor;
import ru.ralrorel.multitoplivo.loaders.ObjectCursorLoader;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;
import ru.ralrorel.multitoplivo.storage.StationStorage;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.utils.SensorUtils;
import ru.ralrorel.parsers.StationParser;

public class StationsStore {

    private static final String TAG = "StationsStore";

    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    /**
     * Loader id for getStation, shared by all instances and raised after each call, so each
     * request uses a new id starting from 0.
     */
    private static int sGetStationLoaderId = 0;

    private Context mContext;

    private AppPrefs mPrefs;

    private MtLocationManager mLocationController;

    /**
     * Time in ms of the last resetStations call. It stays 0 until then, so any positive task time
     * counts as valid before the first reset.
     */
    private long mParamsChanged = 0;

    private StationStorage mStationStorage;

    /**
     * Builds its own AppPrefs, ServiceStorage and StationStorage from the context; the location
     * manager is the shared instance.
     */
    public StationsStore(Context context) {
        this.mContext = context;
        mPrefs = new AppPrefs(context);
        mLocationController = MtLocationManager.getInstance();
        ServiceStorage serviceStorage = ServiceStorage.newInstance(context);
        mStationStorage = new StationStorage(context, serviceStorage);
    }

    /**
     * Clears stored stations and stamps the reset time, so handleTaskComplete discards results of
     * any task whose time is not later than this moment.
     */
    public void resetStations() {
        if (DEBUG) {
            Log.v(TAG, String.format("resetStations"));
        }

        mStationStorage.delete();
        mParamsChanged = System.currentTimeMillis();
    }

    /**
     * Starts with no condition, so with filterFuel false or no fuels selected the loader returns
     * the 60 nearest stations with no other filter.
     */
    public ObjectCursorLoader<Station> getLoaderForList(Context context, boolean filterFuel) {
        StringBuilder sel = new StringBuilder();
        List<String> args = new ArrayList<String>();

        return buildLoader(context, sel, args, filterFuel);
    }

    /**
     * Keeps stations strictly inside the box between southWest and northEast; the fuel filter is
     * never applied to map queries.
     */
    public ObjectCursorLoader<Station> getLoaderForMap(Context context, Mappable northEast, Mappable southWest) {
        StringBuilder sel = new StringBuilder();
        List<String> args = new ArrayList<String>();

        sel.append("station_lat > ?")
                .append(" AND ")
                .append("station_lat < ?")
                .append(" AND ")
                .append("station_lng > ?")
                .append(" AND ")
                .append("station_lng < ?");
        // Argument order must match the four placeholders: lower latitude, upper latitude, lower
        // longitude, upper longitude.
        args.add(String.valueOf(southWest.getLat()));
        args.add(String.valueOf(northEast.getLat()));
        args.add(String.valueOf(southWest.getLng()));
        args.add(String.valueOf(northEast.getLng()));

        return buildLoader(context, sel, args, false);
    }

    /**
     * Appends the fuel condition to the caller's selection and args, changing both, then creates
     * the loader with the fixed projection and the distance sort.
     */
    private ObjectCursorLoader<Station> buildLoader(Context context, StringBuilder sel, List<String> args, boolean filterFuel) {
        // получение выбранных видов топлива из преференсов
        FuelPrefs fuelPrefs = FuelPrefs.newInstance(context);
        // Byte ids of fuels chosen in preferences; an empty array skips the fuel filter even when
        // filterFuel is true.
        byte[] ids = fuelPrefs.getSelectedFuelIds();
        // selection (station_fuels)
        if (filterFuel && (ids.length > 0)) {
            // station_fuels is matched as text holding a bracketed, comma-separated id list, and
            // the four patterns cover the id as the only, first, last or a middle element. For id
            // 3 they are "%[3]%", "%[3,%", "%,3]%" and "%,3,%", which match "[3]", "[3,5]",
            // "[1,3]" and "[1,3,5]". They do not match "[13,5]", because each pattern requires a
            // bracket or comma right before the digits.
            List<String> fuelArgs = new ArrayList<String>();
            // получение списка значений arg для station_fuels
            for (byte b : ids) {
                fuelArgs.add("%[" + b + "]%");
                fuelArgs.add("%[" + b + ",%");
                fuelArgs.add("%," + b + "]%");
                fuelArgs.add("%," + b + ",%");
            }

            // AND is added only when a box condition already exists, so a list query's selection
            // does not begin with AND.
            if (sel.length() > 0) {
                sel.append(" AND ");
            }
            // The parentheses keep the OR chain from binding to the preceding AND terms.
            sel.append('(');

            // The flag puts " OR " between terms but not before the first. Each term adds one
            // placeholder and its argument in the same order.
            boolean first = true;
            for (String s : fuelArgs) {
                if (DEBUG) {
                    Log.v(TAG, String.format("buildLoader arg %s", s));
                }

                if (first) {
                    first = false;
                } else {
                    sel.append(" OR ");
                }

                sel.append("station_fuels like ?");
                args.add(s);
            }
            sel.append(')');
        }

        Uri uri = ToplivoContract.Stations.buildWithInfoUri();
        if (DEBUG) {
            Log.d(TAG, String.format("buildLoader uri: %s, selection: %s, args: %s", uri, sel, args));
        }

        String selection = sel.toString();
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);
        // The sort string also carries LIMIT 60, capping the rows at the 60 smallest
        // station_distance values.
        String sortOrder = "station_distance ASC LIMIT 60";

        return new ObjectCursorLoader<Station>(context
                , uri, StationStorage.Query.PROJECTION
                , selection
                , selectionArgs
                , sortOrder
                , mStationStorage);
    }

    /**
     * Synchronous lookup passed straight to storage; it throws NotFoundException as declared.
     */
    public Station getStation(String stationId) throws NotFoundException {
        return mStationStorage.getStation(stationId);
    }

    /**
     * Asynchronous lookup: restarting a loader under a new id each time keeps earlier requests
     * from being replaced, and the result reaches the callback through GetStationLoaderCallbacks.
     */
    public void getStation(LoaderManager lm, String stationId, GetStationCallback callback) {
        if (DEBUG) {
            Log.v(TAG, String.format("getStation id=%d stationId=%s", sGetStationLoaderId, stationId));
        }

        lm.restartLoader(sGetStationLoaderId, null,
                new GetStationLoaderCallbacks(stationId, mContext, callback));

        sGetStationLoaderId++;
    }

    /**
     * Inserts only when the task started after the last reset, using lat/lng as the fallback place
     * for distances. Example: reset at 1000 and task time 900 means isValid is false and the
     * results are dropped.
     */
    public void handleTaskComplete(long taskTime, double lat, double lng, List<StationParser.Contract> results) {
        boolean isValid = isDataValid(taskTime);

        if (DEBUG) {
            Log.d(TAG, String.format("handleTaskComplete before exec isValid=%b", isValid));
        }

        if (isValid) {
            insertInternal(results, new MapPoint(lat, lng));
        }
    }

    /**
     * Passes a null default point, so distances are recomputed only if the location manager has an
     * active place.
     */
    public void insert(StationParser.Contract stationContract) {
        List<StationParser.Contract> stations = new ArrayList<StationParser.Contract>();
        stations.add(stationContract);
        insertInternal(stations, null);
    }

    /**
     * Bulk-inserts, then recomputes distances from the active place or the default point. With
     * neither, the stored distances are left as they are.
     */
    private void insertInternal(List<StationParser.Contract> stations, Mappable defaultPoint) {
        final long insertStarted = System.currentTimeMillis();

        mStationStorage.bulkInsert(stations);

        // если задан пользователем - использовать его. Если нет - который определил
        Mappable point;
        // getActivePlace signals that there is no place by throwing NotFoundException rather than
        // returning null.
        try {
            point = mLocationController.getActivePlace();
        } catch (NotFoundException e) {
            point = defaultPoint;
        }

        if (point != null) {
            updateDistanceInStorage(point);
        }

        if (DEBUG) {
            Log.d(TAG, String.format("insertInternal finished stations=%d in %d millis",
                    stations.size(), System.currentTimeMillis() - insertStarted));
        }
    }

    /**
     * The comparison is strict, so a task stamped in the same millisecond as the reset counts as
     * stale.
     */
    public boolean isDataValid(long timeInMillis) {
        return (timeInMillis > mParamsChanged);

    }

    /**
     * Recomputes distances only when the place has moved far enough from the saved dataset place,
     * or when none is saved.
     */
    public void activeVenueChanged(Mappable place) {
        if (shouldUpdateDistanceInStorage(place)) {
            updateDistanceInStorage(place);
        }
    }

    /**
     * Returns true when no dataset place is saved. Otherwise the integer distance must exceed
     * Params.UPDATE_DISTANCE, so a distance exactly equal to it triggers no update.
     */
    private boolean shouldUpdateDistanceInStorage(Mappable place) {
        Mappable datasetPlace = mPrefs.getDatasetPlace();
        boolean shouldUpdate = true;
        if (datasetPlace != null) {
            int distance = SensorUtils.distanceTo(datasetPlace, place);
            shouldUpdate = distance > Params.UPDATE_DISTANCE ? true : false;

            if (DEBUG) {
                Log.d(TAG, String.format("shouldUpdateDistanceInStorage %b distance %d", shouldUpdate, distance));
            }
        }

        return shouldUpdate;
    }

    /**
     * The point saved here is the reference that shouldUpdateDistanceInStorage measures later
     * moves from.
     */
    private void updateDistanceInStorage(Mappable selectedPoint) {
        // сохраняем точку, для которой считаем расстояние, и вносим в БД значения дистанции
        final long updateStarted = System.currentTimeMillis();
        mPrefs.setDatasetPlace(selectedPoint);
        mStationStorage.updateDistanceInStorage(selectedPoint);
        if (DEBUG) {
            Log.v(TAG, String.format("updateDistanceInStorage selectedPoint=%s updated stations in %d millis",
                    selectedPoint, System.currentTimeMillis() - updateStarted));
        }
    }

    /**
     * Updates the local row now, then refetches the station from the network after 10 s in debug
     * builds or 60 s otherwise. Each call starts its own Timer, which ends after its one run.
     */
    public void updateStation(final Station station) {
        // изменяем запись в базе
        mStationStorage.update(station);

        // запускаем TimerTask
        long delay = DEBUG ? 10*1000 : 60*1000;

        if(DEBUG) {
            Log.d(TAG, String.format("updateStation %d", delay));
        }

        // Each Timer has its own thread, so updates scheduled close together run their fetches
        // independently.
        final Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if(DEBUG) {
                    Log.w(TAG, "TimerTask run");
                }
                // run async task
                MyAsyncTask<String, Void> task = new MyAsyncTask<String, Void>() {

                    // Runs the network fetch for the station id on the async task's background
                    // thread; the Integer result is always null.
                    @Override
                    protected Integer doInBackground(String... params) {
                        String stationId = params[0];
                        StationFetcher stationFetcher = StationFetcher.getInstance(mContext);
                        stationFetcher.fetchItem(stationId);
                        return null;
                    }
                };

                // The id comes from the station captured when updateStation was called.
                task.execute(station.getId());

                // Cancels the timer after its first run, so the 1000 ms period never repeats and
                // its thread ends.
                myTimer.cancel();
            }
        },
                delay, 1000);
    }

    /**
     * Holds one request's station id and callback, queries the stations-with-info URI by _id, and
     * reports the first row or not-found. Being an inner class, it passes the outer
     * mStationStorage to the loader.
     */
    private class GetStationLoaderCallbacks implements LoaderManager.LoaderCallbacks<ObjectCursor<Station>> {

        private String mStationId;

        /**
         * Shadows the outer mContext; getStation passes the outer one in, so both refer to the
         * same context.
         */
        private Context mContext;

        private GetStationCallback mCallback;

        private GetStationLoaderCallbacks(String stationId, Context context, GetStationCallback callback) {
            this.mStationId = stationId;
            this.mContext = context;
            this.mCallback = callback;
        }

        @Override
        public Loader<ObjectCursor<Station>> onCreateLoader(int id, Bundle args) {
            // Selects by _id and passes no sort order.
            String selection = "_id =? ";
            String[] selectionArgs = new String[] {mStationId};
            return new ObjectCursorLoader<Station>(mContext
                    , ToplivoContract.Stations.buildWithInfoUri(), StationStorage.Query.PROJECTION
                    , selection
                    , selectionArgs
                    , null, mStationStorage);

        }

        @Override
        public void onLoadFinished(Loader<ObjectCursor<Station>> loader, ObjectCursor<Station> data) {
            // A null cursor or an empty one both lead to onNotFound with the requested id. When
            // there are several rows, only the first is reported.
            if (data != null && data.moveToFirst()) {
                int count = data.getCount();
                Station s = data.getModel();

                if (DEBUG) {
                    Log.v(TAG, String.format("onLoadFinished count=%d", count));
                }

                mCallback.onLoadFinished(s);
            } else {
                mCallback.onNotFound(mStationId);
            }
        }

        /**
         * Only logs; the callback is handed a Station, not the cursor, so nothing here needs
         * releasing.
         */
        @Override
        public void onLoaderReset(Loader<ObjectCursor<Station>> loader) {
            if (DEBUG) {
                Log.v(TAG, "onLoaderReset");
            }
        }
    }

    /**
     * Each load result calls exactly one method: onLoadFinished with the first matching station,
     * or onNotFound with the requested id.
     */
    public interface GetStationCallback {
        public void onLoadFinished(Station station);

        public void onNotFound(String stationId);
    }

}

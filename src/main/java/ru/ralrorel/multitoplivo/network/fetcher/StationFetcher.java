/*
 * Keeps one fetcher per application context that turns the user's fuel, brand, card and service
 * preferences into named station filters and queues station downloads on a background download
 * thread. Each queued task carries the shared fields filter plus one of four content filters
 * chosen by the caller's flags. When a task finishes, the listener parses the JSON list and passes
 * it to the stations store, but only if the store still accepts the task's timestamp.
 * setDownloadThread must be called before fetch, or fetch only reports an error. fetchItem fetches
 * one station synchronously.
 */
package ru.ralrorel.multitoplivo.network.fetcher;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.FilterBuilder;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.StationFilter;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.network.PipelineRunnable;
import ru.ralrorel.multitoplivo.network.PipelineThread;
import ru.ralrorel.multitoplivo.network.StationsDownloadTask;
import ru.ralrorel.multitoplivo.network.StationsDownloadThread;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.parsers.StationParser;
import ru.ralrorel.utils.ObjectHolder;

public class StationFetcher {

    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;
    private static final String TAG = "StationFetcher";
    /**
     * Map key of the fields filter; it shares mFilters with the ContentFilter names and differs
     * from all four, so the entries never overwrite each other.
     */
    private static final String FIELDS_FILTER = "fields_filter";
    private static StationFetcher sInstance;

    public static StationFetcher getInstance(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        // A new Application (each run of a test host makes one) gets a fetcher of its own.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) sInstance = new StationFetcher(context.getApplicationContext());
        return sInstance;
    }

    /**
     * One constant per combination of the withFilter and withFuel flags; each name is also a key
     * in mFilters.
     */
    private enum ContentFilter {FILTER_AND_FUEL, FILTER, FUEL, ALL}

    /**
     * The ordinal is used as the download thread's message code, so LIST (0) and MAP (1) requests
     * are queued and cleared separately.
     */
    public enum Source {LIST, MAP}

    private Context mContext;
    private StationsDownloadThread mDownloadThread;
    private HashMap<String, StationFilter> mFilters;
    private FuelPrefs mFuelPrefs;
    private Api mApi;
    private StationsStore mStationsStore;

    private StationFetcher(Context context) {
        mContext = context;
        mStationsStore = MultiToplivo.getStationsStore();
        mFuelPrefs = FuelPrefs.newInstance(context);
        mApi = ApiFactory.getInstance();
        // Sized for the four content filters plus the fields filter.
        mFilters = new HashMap<String, StationFilter>(ContentFilter.values().length + 1);
        // Filters are built up front so fetch can read them before any preference callback has
        // run.
        rebuildFilters();
    }

    /**
     * A non-null thread gets a listener that writes finished results into the store; passing null
     * detaches the listener from the current thread and forgets it.
     */
    public void setDownloadThread(StationsDownloadThread downloadThread) {
        if (downloadThread != null) {
            downloadThread.setListener(new PipelineThread.PipelineListener<JSONObject>() {
                @Override
                public void handleTaskComplete(PipelineRunnable<JSONObject> task) {
                    StationsDownloadTask downloadTask = (StationsDownloadTask) task;
                    final double lat = downloadTask.getLat();
                    final double lng = downloadTask.getLng();
                    final long taskMillis = downloadTask.getTimestamp();
                    // Asks the store whether data stamped with the task's creation time is still
                    // current; results it rejects are dropped without being parsed.
                    boolean isValid = mStationsStore.isDataValid(taskMillis);
                    if (DEBUG) Log.d(TAG, String.format("handleTaskComplete isValid=%b", isValid));
                    if (isValid) {
                        int resultCode = downloadTask.getResultCode();
                        // Only RESULT_OK is handled; any other result code is ignored.
                        switch (resultCode) {
                            // download succeeded
                            case PipelineRunnable.RESULT_OK:
                                JSONObject obj = task.getResult();
                                final ArrayList<StationParser.Contract> stationsList = parseStationsList(obj);
                                // Null means the response had no "list" array, so the store is
                                // left unchanged.
                                if (stationsList != null) {
                                    mStationsStore.handleTaskComplete(taskMillis, lat, lng, stationsList);
                                }
                                break;
                        }
                    }
                }
            });
        } else if (mDownloadThread != null) {
            mDownloadThread.setListener(null);
        }
        mDownloadThread = downloadThread;
    }

    public void fetch(final double lat, final double lng, final int skip, boolean withFilter, boolean withFuel, Source source) {
        final boolean hasDownloadThread = mDownloadThread != null;
        if (!hasDownloadThread) {
            // With no thread, nothing is downloaded; the problem is only reported to analytics.
            FuelAnalytics.logException(new NullPointerException("hasDownloadThread == false"));
        } else {
            if (DEBUG) {
                Log.v(TAG, String.format("fetch lat %f lng %f skip %d withFilter %b withFuel %b source={%s}", lat, lng, skip, withFilter, withFuel, source.name()));
            }
            final int what = source.ordinal();
            boolean isEnqueue = true;
            // A MAP request replaces any MAP request still queued, so the newest map position
            // wins. For example, two quick map moves leave only the second queued. A LIST request
            // is dropped while another LIST request is pending.
            if (mDownloadThread.hasPendingMsg(what)) {
                switch (source) {
                    case MAP:
                        mDownloadThread.clearQueue(what);
                        break;
                    case LIST:
                        isEnqueue = false;
                        break;
                }
            }

            if (isEnqueue) {
                final StationFilter fieldsFilter = mFilters.get(FIELDS_FILTER);
                final StationFilter contentFilter;
                final ContentFilter contentFilterKey;
                // For example, withFilter=true and withFuel=false selects FILTER, which is the map
                // key "FILTER".
                if (withFilter && withFuel) contentFilterKey = ContentFilter.FILTER_AND_FUEL;
                else if (withFilter) contentFilterKey = ContentFilter.FILTER;
                else if (withFuel) contentFilterKey = ContentFilter.FUEL;
                else contentFilterKey = ContentFilter.ALL;
                contentFilter = mFilters.get(contentFilterKey.name());
                // The fields filter is the same for every combination; only the content filter
                // varies.
                final StationsDownloadTask task = new StationsDownloadTask(mContext, what, lat, lng, skip, fieldsFilter, contentFilter);
                mDownloadThread.enqueueDownload(task);
            }
        }
    }

    /**
     * Runs the network call on the calling thread; the Api fills the code and obj holders as
     * out-parameters. The station is read from the response's "obj" object, saved to the store,
     * and observers of the stations URI are notified. Returns null on a JSON, network or
     * result-error failure.
     */
    public StationParser.Contract fetchItem(String stationId) {
        ObjectHolder<Integer> code = new ObjectHolder<>(null);
        ObjectHolder<JSONObject> obj = new ObjectHolder<>(null);
        try {
            mApi.getStation(stationId, code, obj);
            JSONObject jsonObject = obj.param.getJSONObject("obj");
            StationParser parser = new StationParser();
            StationParser.Contract contract = parser.parse(jsonObject);
            mStationsStore.insert(contract);
            // Wakes any cursors or loaders observing the stations URI so they re-query and show
            // the inserted station.
            mContext.getContentResolver().notifyChange(ToplivoContract.Stations.CONTENT_URI, null);
            return contract;
        } catch (JSONException e) {
            if (DEBUG) e.printStackTrace();
        } catch (NetworkException e) {
            if (DEBUG) e.printStackTrace();
        } catch (ResultWithErrorException e) {
            if (DEBUG) e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null only when "list" is missing. Elements that fail to parse are skipped, so the
     * result can be shorter than the array, or empty.
     */
    private ArrayList<StationParser.Contract> parseStationsList(JSONObject obj) {
        JSONArray rawStations;
        try {
            rawStations = obj.getJSONArray("list");
        } catch (JSONException e) {
            return null;
        }

        StationParser parser = new StationParser();
        ArrayList<StationParser.Contract> list = new ArrayList<StationParser.Contract>();
        for (int i = 0; i < rawStations.length(); i++) {
            try {
                list.add(parser.parse(rawStations.getJSONObject(i)));
            } catch (JSONException e) {
                if (DEBUG) Log.d(TAG, "run parser", e);
            }
        }
        return list;
    }

    public void brandsChanged() {
        rebuildFilters();
    }

    public void cardsChanged() {
        rebuildFilters();
    }

    public void servicesChanged() {
        rebuildFilters();
    }

    /**
     * The selected fuel group is reported to analytics before the filters are rebuilt.
     */
    public void fuelChanged() {
        int abstractId = mFuelPrefs.getSelectedGroupId();
        FuelAnalytics.fuelIdDidSet(abstractId);
        rebuildFilters();
    }

    /**
     * Reads the preferences fresh on each call and replaces all five filters under their fixed
     * names, so the map always holds exactly five entries.
     */
    private void rebuildFilters() {
        if (DEBUG) Log.v(TAG, "rebuildFilters");
        SettingsPrefs settingsPrefs = new SettingsPrefs(mContext);
        byte[] fuelIds = mFuelPrefs.getSelectedFuelIds();
        Set<String> brands = settingsPrefs.getFavBrands();
        Set<String> cards = settingsPrefs.getFavCards();
        Set<String> services = settingsPrefs.getFilterServices();
        // The fields filter depends only on the selected fuel ids, not on brands, cards or
        // services.
        StationFilter fieldsFilter = new StationFilter(FIELDS_FILTER, FilterBuilder.buildFields(fuelIds));
        putFilter(fieldsFilter);
        for (ContentFilter code : ContentFilter.values()) {
            String content = buildFilter(code, fuelIds, brands, cards, services);
            StationFilter filter = new StationFilter(code.name(), content);
            if (DEBUG) Log.v(TAG, String.format("rebuildFilters code=%s b=%d c=%d s=%d filter=%s",
                    code.name(), brands.size(), cards.size(), services.size(), filter));
            putFilter(filter);
        }
    }

    private void putFilter(StationFilter filter) {
        mFilters.put(filter.getName(), filter);
    }

    /**
     * ALL leaves both flags false; each other constant sets the flags its name lists.
     */
    private String buildFilter(ContentFilter contentCode, byte[] fuelIds, Set<String> brands, Set<String> cards, Set<String> services) {
        boolean withFilter = false;
        boolean withFuel = false;
        switch (contentCode) {
            case FILTER_AND_FUEL:
                withFilter = true;
                withFuel = true;
                break;
            case FILTER:
                withFilter = true;
                break;
            case FUEL:
                withFuel = true;
                break;
        }
        Set<String> fuelIdsSet = new HashSet<String>();
        // Each fuel id byte becomes its decimal string, for example 5 becomes "5" and -3 becomes
        // "-3"; repeated ids collapse into one set entry.
        for (byte b : fuelIds) {
            fuelIdsSet.add(String.valueOf(b));
        }
        return FilterBuilder.buildFilter(fuelIdsSet, brands, cards, services, withFilter, withFuel);
    }
}

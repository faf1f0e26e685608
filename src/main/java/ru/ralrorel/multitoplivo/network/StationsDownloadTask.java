/*
 * Downloads one page of stations near a point as JSON, the page chosen by the skip offset. run
 * sends "task_started", sets the content and fields filters on the api only when hasFilter reports
 * them missing, then fetches stations using both filter names. Each of the three calls gets three
 * attempts with a back-off between them; running out sets RESULT_ERROR_CONNECTION and returns
 * early. Every finishing path stores the result code before sending "task_finished".
 */
package ru.ralrorel.multitoplivo.network;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.StationFilter;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.utils.ObjectHolder;

public class StationsDownloadTask implements PipelineRunnable<JSONObject> {

    private static final String TAG = StationsDownloadTask.class.getSimpleName();
    
    private int mResultCode = RESULT_UNKNOWN;
    private JSONObject mJsonResponse;
    private int mId;
    private double mLat;
    private double mLng;
    private int mSkip;
    private StationFilter mContentFilter;
    private StationFilter mFieldsFilter;
    /**
     * Set when run begins, so it stays 0 until the task has started.
     */
    private long mTimestamp = 0;
    /**
     * Both constants are passed to backOff as a number of seconds.
     */
    private static final int CONNECTION_DELAY = 1;
    private static final int FILTERS_DELAY = 1;
	private Context mContext;

    public StationsDownloadTask(Context context, int id, double lat, double lng, int skip, StationFilter fieldsFilter, StationFilter contentFilter) {
        mContext = context;
        mId = id;
        mLat = lat;
        mLng = lng;
        mSkip = skip;
        mFieldsFilter = fieldsFilter;
        mContentFilter = contentFilter;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
    
    @Override
    public JSONObject getResult() {
        return mJsonResponse;
    }
    
    @Override
    public List<JSONObject> getResults() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getContentId() {
        return mId;
    }
    
    @Override
    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public void run() {
        
        logDebug(String.format("run start skip %d", mSkip));
        
        Intent intent = new Intent("task_started");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        
        mTimestamp = System.currentTimeMillis();
        
        Integer resultCode;
        Api api = ApiFactory.getInstance();
        // Holders passed to the api calls; after the loops obj.param becomes the response, and
        // code.param is used as the result code when the api throws ResultWithErrorException.
        ObjectHolder<Integer> code = new ObjectHolder<Integer>(null);
        ObjectHolder<JSONObject> obj = new ObjectHolder<JSONObject>(null);
        
        try {
            
            // When hasFilter already reports a filter, its stage below is skipped and no call is
            // made for it.
            boolean withoutContentFilter = !api.hasFilter(mContentFilter);
            boolean withoutFieldsFilter = !api.hasFilter(mFieldsFilter);
            
            if (DEBUG) Log.v(TAG, String.format("run withoutContentFilter=%b filter=%s",
                                  withoutContentFilter, mContentFilter));
            if (DEBUG) Log.v(TAG, String.format("run withoutFieldsFilter=%b filter=%s",
                                  withoutFieldsFilter, mFieldsFilter));
            
            if (withoutContentFilter) {
                // With NetworkException every time: 3 goes to 2 with a back-off, 2 to 1 with a
                // back-off, 1 to 0 and the task ends with a connection error, so three tries and
                // two waits in all.
                int attempts = 3;
                while (attempts > 0) {
                    try {
                        api.addContentFilter(mContentFilter, code, obj);
                        attempts = 0;
                        // Unlike the other two stages, a successful call here still waits one
                        // back-off before moving on.
                        backOff(CONNECTION_DELAY);
                    } catch (NetworkException e) {
                        attempts--;
                        if (attempts == 0) {
                            // Returning inside the try skips the willReturn at the end, so
                            // "task_finished" is sent just once, from logErrorConnection.
                            logErrorConnection("setFilter", e); return;
                        }
                        backOff(CONNECTION_DELAY);
                    }
                }
            }

            if (withoutFieldsFilter) {
                int attempts = 3;
                while (attempts > 0) {
                    try {
                        api.setFieldsFilter(mFieldsFilter);
                        attempts = 0;
                    } catch (NetworkException e) {
                        attempts--;
                        if (attempts == 0) {
                            logErrorConnection("setFieldsFilter", e); return;
                        }
                        backOff(FILTERS_DELAY);
                    }
                }
            }

            logDebug(String.format("getStations skip %d", mSkip));
            {
                int attempts = 3;
                while (attempts > 0) {
                    try {
                        // Reached only after both filter stages succeeded or were skipped; both
                        // filters must be non-null since their names are read here.
                        api.getStations(mLat, mLng, mSkip,
                                mContentFilter.getName(), mFieldsFilter.getName(),
                                code, obj);
                        attempts = 0;
                    } catch (NetworkException e) {
                        attempts--;
                        if (DEBUG) Log.e(TAG, "getStations left attempts: " + attempts, e);
                        if (attempts == 0) {
                            logErrorConnection("getStations", e); return;
                        }
                        backOff(CONNECTION_DELAY);
                    }
                }
            }

            mJsonResponse = obj.param;
            // A request that completes without a JSON object counts as a parse error.
            resultCode = mJsonResponse != null ? RESULT_OK : RESULT_ERROR_PARSE;
            if (DEBUG) Log.d(TAG, String.format("run parse json finished %d",
                    System.currentTimeMillis()));
            
        } catch (ResultWithErrorException e) {
            // code.param may still be null here; willReturn turns null into RESULT_UNKNOWN.
            logError("run", e); resultCode = code.param;
        }
        catch (Throwable t) {
            logError("run", t); resultCode = RESULT_UNKNOWN;
        }

        willReturn(resultCode);
        logDebug(String.format("run finish skip %d", mSkip));
    }

    private void backOff(int seconds) {
        LogUtils.backOff(seconds);
    }

    private void willReturn(Integer resultCode) {
        mResultCode = resultCode != null ? resultCode : RESULT_UNKNOWN;
        
        // store the result before sending the broadcast
        Intent intent = new Intent("task_finished");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void logDebug(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
    
    private void logErrorConnection(String tag, Throwable t) {
        logError("run " + tag, t);
        // Sets RESULT_ERROR_CONNECTION and sends "task_finished" before the separate
        // connection-error broadcast.
        willReturn(PipelineRunnable.RESULT_ERROR_CONNECTION);
        Intent errorIntent = new Intent("ru.ralrorel.error.connection");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(errorIntent);
    }
    
    private void logError(String msg, Throwable e) {
        if (DEBUG) Log.e(TAG, msg, e);
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }
}

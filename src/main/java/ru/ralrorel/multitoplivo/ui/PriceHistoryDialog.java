/*
 * Shows the price history of one fuel at one station in an alert dialog. createDialog reads the
 * station and fuel ids from the arguments and keeps the progress, list and empty views.
 * onActivityCreated starts a background download that calls Api.getPriceLog, parses the JSON with
 * Gson, sorts the entries and then fills the list with one inflated row per entry. A pause cancels
 * a running download and clears the views, and the next resume starts the download again;
 * mLogDownloadTask is held only while a download runs.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.utils.UiUtils;
import ru.ralrorel.parsers.PriceLogResponse;

public class PriceHistoryDialog extends BaseDialogFragment {

    /**
     * Argument keys: newInstance writes them and createDialog reads them back.
     */
    private static final String EXTRA_STATION_ID = "extra_station_id";
    private static final String EXTRA_FUEL_ID = "extra_fuel_id";

    private String mStationId;
    private byte mFuelId;

    private LinearLayout mLogView;
    private View mLogEmptyView;
    private ProgressBar mLogProgressView;
    /**
     * Non-null only while a download is running; loadPricelogAsync and the pause handling both use
     * this to decide what to do.
     */
    private MyAsyncTask<Void, Void> mLogDownloadTask;

    /**
     * Set when a pause drops a running download, so the next resume starts it again.
     */
    private boolean mLogReloadOnResume;

    public static PriceHistoryDialog newInstance(String stationId, byte fuelId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_STATION_ID, stationId);
        args.putByte(EXTRA_FUEL_ID, fuelId);

        PriceHistoryDialog dialog = new PriceHistoryDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        // The ids must be read here, before any download starts, because doInBackground reads
        // them.
        mStationId = args.getString(EXTRA_STATION_ID);
        mFuelId = args.getByte(EXTRA_FUEL_ID);

        View view = createDialogView(savedInstanceState);

        mLogProgressView = (ProgressBar) view.findViewById(R.id.price_log_progress);

        mLogView = (LinearLayout) view.findViewById(R.id.price_log);
        mLogEmptyView = view.findViewById(R.id.price_log_empty);

        return BaseAlertDialog.newInstance(context)
                .setTitle(R.string.price_history_title)
                .setView(view)
                .setNeutralButton(R.string.ok, null)
                .create();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_price_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The download starts only after createDialog has set up the views, since onPreExecute and
        // onPostExecute change their visibility.
        loadPricelogAsync();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mLogReloadOnResume) {
            // The flag is reset before loading, so a later resume without a new pause does not
            // start another download.
            mLogReloadOnResume = false;
            loadPricelogAsync();
        }
    }

    @Override
    public void onPauseBeforeSaveState() {
        // Cancel the download, and reset the views, before state is saved while pausing; the
        // next resume downloads again.
        mLogReloadOnResume = mLogDownloadTask != null;
        cancelLogDownloadTask();

        super.onPauseBeforeSaveState();
    }

    /**
     * Does nothing when no task is held; otherwise it cancels the task, drops the reference so
     * later calls see no task, and resets the views.
     */
    private void cancelLogDownloadTask() {
        if (mLogDownloadTask != null) {
            mLogDownloadTask.cancel(true);
            mLogDownloadTask = null;

            logDownloadTaskCancelled();
        }
    }

    /**
     * A call while a download is still held cancels it rather than starting another one; only a
     * call with no task held starts a new download.
     */
    private void loadPricelogAsync() {
        if (mLogDownloadTask != null) {
            cancelLogDownloadTask();
        } else {
            mLogDownloadTask = new MyAsyncTask<Void, Void>() {
                // Written by doInBackground just before it returns TASK_OK, and read by
                // onPostExecute only for that result, so it is always set when it is used.
                private PriceLogResponse.PriceLog[] mPriceLog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Hides the empty text and shows the progress bar before the background work
                    // runs.
                    mLogEmptyView.setVisibility(View.GONE);
                    mLogProgressView.setVisibility(View.VISIBLE);
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    Api api = ApiFactory.getInstance();

                    JSONObject jsonResults;
                    try {
                        jsonResults = api.getPriceLog(mStationId, mFuelId);
                    } catch (NetworkException e) {
                        if (BaseDialogFragment.DEBUG) Log.e(PriceHistoryDialog.this.TAG, "loadLogAsync", e);

                        // connection failure
                        return TASK_ERROR_NETWORK;

                    } catch (ResultWithErrorException e) {
                        if (BaseDialogFragment.DEBUG) Log.e(PriceHistoryDialog.this.TAG, "loadLogAsync", e);

                        // server returned an error
                        return TASK_ERROR;
                    }
                    // The JSONObject is turned back into text so Gson can map it onto
                    // PriceLogResponse.
                    Gson gson = new Gson();
                    PriceLogResponse priceLogResponse =
                            gson.fromJson(jsonResults.toString(), PriceLogResponse.class);
                    mPriceLog = priceLogResponse.getList();
                    // Sorting uses PriceLog's natural ordering, and the rows are shown in that
                    // order.
                    Arrays.sort(mPriceLog);

                    // success
                    return TASK_OK;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // Finished: no longer held, so a pause does not clear the shown log.
                    mLogDownloadTask = null;

                    Context context = getActivity();

                    mLogProgressView.setVisibility(View.GONE);

                    // On an error result only the progress bar is hidden, so neither rows nor the
                    // empty text appear. A non-empty log replaces any earlier rows; an empty one
                    // shows the empty text.
                    if (result == TASK_OK) {
                        if (mPriceLog.length > 0) {
                            mLogEmptyView.setVisibility(View.GONE);

                            // Earlier rows are removed first so a repeated download does not show
                            // them twice.
                            mLogView.removeAllViews();

                            LayoutInflater inflater = LayoutInflater.from(context);

                            for (PriceLogResponse.PriceLog p : mPriceLog) {
                                View v = getPriceUserView(inflater, mLogView, p);

                                mLogView.addView(v);
                            }
                        } else {

                            mLogEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            mLogDownloadTask.execute();
        }
    }

    /**
     * Inflates one row from item_price_log. A value of zero or less shows the fuel_no_short string
     * instead of a formatted price.
     */
    private View getPriceUserView(LayoutInflater inflater, ViewGroup container, PriceLogResponse.PriceLog priceUser) {
        View inflatedView = inflater.inflate(R.layout.item_price_log, container, false);

        TextView dateView = (TextView) inflatedView.findViewById(R.id.log_date);
        TextView userView = (TextView) inflatedView.findViewById(R.id.log_user);
        TextView priceView = (TextView) inflatedView.findViewById(R.id.log_price);

        dateView.setText(UiUtils.formatDateFromMillis(dateView.getContext(),
            priceUser.getDate()));

        userView.setText(priceUser.getUserName());

        if (priceUser.getValue() > 0) {
            priceView.setText(UiUtils.formatPrice(priceUser.getValue()));

        } else {
            priceView.setText(getString(R.string.fuel_no_short));
        }

        return inflatedView;
    }

    /**
     * Resets the views after a cancel, hiding the progress bar and empty text and removing all
     * rows, so the next download starts from a blank list.
     */
    private void logDownloadTaskCancelled() {
        mLogProgressView.setVisibility(View.GONE);
        mLogEmptyView.setVisibility(View.GONE);

        mLogView.removeAllViews();
    }
}

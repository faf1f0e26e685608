/*
 * Shows one fuel price inside a recycled list item: a value coloured by price level, plus an info
 * line that holds either the update date or a state message. initPriceView cancels the previous
 * task, records the station id and price, sets the click listener, and starts a task that fills
 * the texts, colour and size before applying them. The task writes the station id into the view's
 * tag before its work, and its post step shows the result only if that tag still equals
 * mStationId. A click sends an "edit_price" local broadcast with the bound station id and price.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.utils.UiUtils;

/**
 * This class updates price value asynchronously.
 * In some scenarios, for example, when user quickly scrolls ListView
 * there is a chance that one view object could be assigned as a view
 * for different price values, so the result of a task is only shown
 * if the view still belongs to the same station.
 */
public class PriceView extends FrameLayout {

    /**
     * Read from LogUtils once, when the class loads; it gates the warning in initPriceView.
     */
    private static boolean DEBUG = LogUtils.DEBUG;

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    private TextView mValueView;
    private TextView mInfoView;

    /**
     * Station and price of the latest binding; the click listener and the task's post step read
     * these fields when they run, so they see the newest binding.
     */
    private String mStationId;
    private Price mPrice;
    /**
     * Kept only so the next initPriceView call can cancel the task that is still running.
     */
    private MyAsyncTask<Price, Void> mInitPriceTask;

    /**
     * The layout is inflated with attachToRoot true, so the price value and info views are
     * children of this frame and are found through the returned view.
     */
    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.item_price, this, true);
        setBackgroundResource(R.drawable.back_price_view);
        mValueView = (TextView) view.findViewById(R.id.price_value);
        mInfoView = (TextView) view.findViewById(R.id.price_info);
    }

    public void initPriceView(final Price price, final Station station) {
        // If the layout has no price_value view, nothing is bound: no task is started and no click
        // listener is set.
        if (mValueView == null) {
            if (DEBUG) {
                Log.w(TAG, "PriceView not set");
            }
            return;
        }

        // Asks the task started for the previous binding to stop, so a recycled view is less
        // likely to show a stale price; the tag check in onPostExecute covers results that still
        // arrive.
        if (mInitPriceTask != null) {
            mInitPriceTask.cancel(true);
        }

        mStationId = station.getId();
        mPrice = price;
        setOnClickListener(mOnClickListener);
        // These fields pass values from the background step to onPostExecute; valueColor is set
        // only in the STATE_WITH_VALUE branch.
        mInitPriceTask = new MyAsyncTask<Price, Void>() {

            private String valueText;
            private int valueColor;
            private String infoText;
            private int infoSize;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setTag(R.id.tag_station_id, mStationId);
            }

            @Override
            protected Integer doInBackground(Price... params) {
                // Without a context the step returns null and leaves the fields unfilled.
                final Context context = getContext();
                if (context == null) {
                    return null;
                }

                // Only the first argument is used; execute below passes exactly the bound price.
                Price price = params[0];

                final int state = price.getState();
                // STATE_WITH_VALUE fills all four fields, and STATE_WITHOUT_VALUE shows a "without
                // value" message. Any other state is treated as "no fuel", so new states fall into
                // the default branch.
                switch(state) {
                    case Price.STATE_WITH_VALUE:
                        valueText = UiUtils.formatPrice(price.getValue());
                        valueColor = getPriceColor(price.getColor());
                        long priceUpdateMillis = price.getDateMillis();
                        // A stored time of 0 gives an empty info string, not a date.
                        infoText = formatPriceUpdate(priceUpdateMillis);
                        infoSize = getResources().getDimensionPixelSize(R.dimen.text_body);
                        break;
                    case Price.STATE_WITHOUT_VALUE:
                        valueText = null;
                        infoText = getResources().getString(R.string.price_state_without_value);
                        infoSize = getResources().getDimensionPixelSize(R.dimen.text_no_price);
                        break;
                    default:
                        valueText = null;
                        infoText = getResources().getString(R.string.price_state_no_fuel);
                        infoSize = getResources().getDimensionPixelSize(R.dimen.text_caption);
                        break;
                }
                return TASK_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A result of TASK_OK means the fields above were filled in.
                if (result.equals(TASK_OK)) {
                    String id = (String) getTag(R.id.tag_station_id);
                    if (id.equals(mStationId)) {
                        //  show value
                        if (valueText != null) {
                            mValueView.setText(valueText);
                            mValueView.setTextColor(valueColor);
                            mValueView.setVisibility(VISIBLE);
                        } else {
                            mValueView.setVisibility(GONE);
                        }
                        // show info about price state
                        mInfoView.setText(infoText);
                        // infoSize came from getDimensionPixelSize, so it is already in pixels;
                        // COMPLEX_UNIT_PX keeps it from being scaled a second time.
                        mInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                    }
                }
            }

        };

        mInitPriceTask.execute(price);
    }

    /**
     * Returns "" for 0, which marks a missing time. Before API 18 it uses the fixed pattern "d
     * MMM". From API 18 on it asks for the default locale's best pattern for month and day, so the
     * order and separators follow the locale.
     */
    private String formatPriceUpdate(long priceUpdateMillis) {
        String result = "";
        if (priceUpdateMillis == 0) {
            return result;
        }

        String format;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            format = "d MMM";
        } else {
            format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
        }
        // The SimpleDateFormat(String) constructor uses the default locale for month names; a new
        // formatter is built on each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        result = dateFormat.format(new Date(priceUpdateMillis));
        return result;
    }

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent("edit_price");
            i.putExtra("extras_station_id", mStationId);
            i.putExtra("extra_price", mPrice);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
        }
    };

    /**
     * COLOR_PRICE_LOW maps to green and COLOR_PRICE_HIGH to red; any other value, including
     * unknown ones, maps to price_default.
     */
    private int getPriceColor(int priceColor) {
        int resource;
        switch(priceColor) {
            case Price.COLOR_PRICE_LOW:
                resource = R.color.price_green;
                break;
            case Price.COLOR_PRICE_HIGH:
                resource = R.color.price_red;
                break;
            default:
                resource = R.color.price_default;
                break;
        }
        return getResources().getColor(resource);
    }
}

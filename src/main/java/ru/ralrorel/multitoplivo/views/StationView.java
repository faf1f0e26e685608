/*
 * Shows one fuel station as an item: title, address, lowest price for the chosen fuels (through
 * PriceView), rating, distance, a direction arrow, a marker icon and, when selected, a row of
 * service icons. The layout comes from the caller, either as a constructor argument or as the
 * required stationLayout XML attribute. Child views may be missing from a layout, so most setters
 * check them for null. setStation must run before the marker, distance, direction and gesture
 * methods, because they read mStation. Gestures come from outside the view. The touch listener
 * from setupViewForAdapter records the pressed child in mTouchId, and the tap, scroll and fling
 * methods act only while that id is set and a Listener is attached.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import ru.ralrorel.model.Price;
import ru.ralrorel.model.Service;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.ServiceAdapter;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.GraphicsUtils;
import ru.ralrorel.multitoplivo.utils.LogUtils;

/**
 * void setStation(Station station, byte[] fuelIds, boolean selected)
 * !! IMPORTANT please pay attention that fuelIds must be valid !!
 *
 * boolean shouldDrawMarker() should be called to check if drawMarker need to be called
 * void drawMarker(Bitmap marker) should be called to set the marker for this station view
 *
 * void updateDistance(CharSequence distance)
 * void updateDirection(int angle)
 *
 * boolean onSingleTapUp(MotionEvent e) should be called to handle tap events
 * boolean onScroll(float distanceX, float distanceY) should be called to handle scroll
 * boolean onFlingLeftToRight() should be called to handle fling
 * boolean onFlingRightToLeft() should be called to handle fling
 *
 * void setupViewForAdapter(Listener listener) should be called
 * to use this view in adapters
 */
public class StationView extends FrameLayout {

    private static final String TAG = "StationView";
    private static final boolean DEBUG = LogUtils.DEBUG;

    /**
     * Zero does two jobs: it is the default for a missing stationLayout attribute and it means "no
     * touch in progress" in mTouchId. Both rely on 0 never being a valid resource id.
     */
    private static final int NO_ID = 0;

    /**
     * Each callback receives the id of the bound station.
     */
    public interface Listener {
        void selectStation(String stationId);

        void setFocus(String stationId);

        void buildRouteToStation(String stationId);
    }


    private LinearLayout mColorGroup;
    private View mScrollGroup;
    private View mClickGroup;

    private ImageView markerView;
    private TextView mTitleView;
    
    private TextView mAddressView;
    private TextView ratingValueView;
    private RatingBar ratingBarView;
    private TextView mReviewsCountView;
    
    private TextView mDistanceView;
    private ImageView mDirectionView;
    
    private PriceView mPriceView;
    
    
    private LinearLayout mServicesContainer;

    private Station mStation;

    /**
     * Cleared in onDetachedFromWindow; after that every gesture method returns false until
     * setupViewForAdapter is called again.
     */
    private Listener mListener;
    /**
     * Id of the view that received ACTION_DOWN, or NO_ID once the touch ends with up or cancel.
     */
    private int mTouchId;


    public StationView(Context context, int layoutResId) {
        super(context);

        setLayout(context, layoutResId);
    }

    public StationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The XML constructor requires stationLayout and throws a RuntimeException when it is
        // missing. The TypedArray is recycled right after the id is read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.StationView);

        int layoutId = typedArray.getResourceId(R.styleable.StationView_stationLayout, NO_ID);

        // Recycle the TypedArray
        typedArray.recycle();

        if (layoutId == NO_ID) {
            throw new RuntimeException(
                    "StationView you have not set layout when declared this view in XML");
        }

        setLayout(context, layoutId);
    }

    /**
     * Inflates the layout into this frame and looks up the optional children; any of them may come
     * back null. It then sets this view's id to station_view, replacing any id given in XML.
     */
    private void setLayout(Context context, final int layoutResId) {
        LayoutInflater li = LayoutInflater.from(context);
        View root = li.inflate(layoutResId, this);

        mScrollGroup = root.findViewById(R.id.i_station_scroll_group);
        mColorGroup = (LinearLayout) root.findViewById(R.id.i_station_color_group);
        mClickGroup = root.findViewById(R.id.i_station_click_group);
        markerView = (ImageView) root.findViewById(R.id.i_station_icon);

        // Looking up from this gives the same result as from root, because inflating with a parent
        // returns that parent.
        mTitleView = (TextView) findViewById(R.id.i_station_title);
        mAddressView = (TextView) root.findViewById(R.id.i_station_address);
        
        ratingValueView = (TextView) root.findViewById(R.id.i_station_rating_value);
        ratingBarView = (RatingBar) root.findViewById(R.id.i_station_rating);
        mReviewsCountView = (TextView) root.findViewById(R.id.i_station_reviews_count);

        mDirectionView = (ImageView) root.findViewById(R.id.i_station_direction);
        mDistanceView = (TextView) root.findViewById(R.id.i_station_distance);

        mPriceView = (PriceView) root.findViewById(R.id.i_station_price);

        mServicesContainer = (LinearLayout) root.findViewById(R.id.i_station_services_container);

        setId(R.id.station_view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (DEBUG) {
            Log.v(TAG, "onAttachedToWindow");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (DEBUG) {
            Log.v(TAG, "onDetachedFromWindow");
        }
        // The listener is dropped on detach, so a detached view cannot forward gestures.
        mListener = null;

        super.onDetachedFromWindow();
    }

    /**
     * Rebinds a possibly recycled view. The scroll is reset first so a swipe offset left from the
     * previous station does not carry over. The class comment requires valid selectedFuelIds.
     */
    public void setStation(final Station station,
                           byte[] selectedFuelIds,
                           boolean selected) {

        resetScroll();

        mStation = station;

        if (mTitleView != null) {
            mTitleView.setText(station.getTitle());
        }

        if (mAddressView != null) {
            mAddressView.setText(station.getAddress());
        }


        // init price
        if (mPriceView != null) {
            // The lowest price among the selected fuels is handed to PriceView, which cancels any
            // price task still pending for this view.
            Price price = station.getMinPrice(selectedFuelIds);
            mPriceView.initPriceView(price, station);
        }

        // services
        int colorBackgroundRes;
        int shadowHorizontalMargin;
        int backPaddingTop;
        int servicesVisibility;
        int smallPadding = getResources().getDimensionPixelSize(R.dimen.padding_small);
        // Selected: tinted background, full-width shadow, small top padding, and the service icons
        // rebuilt and shown. Not selected: transparent background, shadow inset by smallPadding on
        // both sides, no top padding, and the services hidden but not cleared.
        if (selected) {
            colorBackgroundRes = R.color.station_back_with_extra;
            shadowHorizontalMargin = 0;
            backPaddingTop = smallPadding;
            servicesVisibility = VISIBLE;

            if (mServicesContainer != null) {
                // showServices only appends, so the old icons are removed first to avoid
                // duplicates when a recycled view is selected again.
                mServicesContainer.removeAllViews();
                List<Service> serviceList = station.getServiceList();
                ServiceAdapter adapter = new ServiceAdapter(getContext(), serviceList);
                showServices(adapter);
            }
        } else {
            colorBackgroundRes = R.color.transparent;
            shadowHorizontalMargin = smallPadding;
            backPaddingTop = 0;
            servicesVisibility = GONE;
        }

        int backgroundColor = getResources().getColor(colorBackgroundRes);
        if (mColorGroup != null) {
            mColorGroup.setBackgroundColor(backgroundColor);
            mColorGroup.setPadding(smallPadding, backPaddingTop, smallPadding, 0);
        }

        View bottomShadow = findViewById(R.id.bottom_shadow);
        if (bottomShadow != null) {
            LinearLayout.LayoutParams shadowParams
                    = (LinearLayout.LayoutParams) bottomShadow.getLayoutParams();
            // The margins are changed on the existing LayoutParams object; the cast requires the
            // shadow's parent to be a LinearLayout.
            shadowParams.setMargins(shadowHorizontalMargin, 0, shadowHorizontalMargin, 0);
        }

        if (mServicesContainer != null) {
            mServicesContainer.setBackgroundColor(backgroundColor);
            mServicesContainer.setVisibility(servicesVisibility);
        }
    }

    /**
     * Uses the adapter only as a source of items and icons, not as a list adapter: each service
     * becomes one disabled ImageView with small horizontal padding, added in adapter order.
     */
    private void showServices(ServiceAdapter adapter) {
        Context context = mServicesContainer.getContext();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_small);

        for (int position = 0; position < adapter.getCount(); position++) {
            Service s = adapter.getItem(position);

            ImageView iv = new ImageView(context);
            iv.setPadding(padding, 0, padding, 0);
            Drawable icon = adapter.getServiceIcon(s);
            iv.setImageDrawable(icon);
            iv.setEnabled(false);

            mServicesContainer.addView(iv);
        }
    }



    public Station getStation() {
        return mStation;
    }

    /**
     * Changes nothing unless all three rating views exist. Hidden parts use INVISIBLE, so the row
     * keeps its layout space whether or not a rating is present.
     */
    public void setupRating(boolean hasRating,
                            boolean hasReviews,
                            String ratingStringValue,
                            float ratingFloatValue,
                            String reviewsCountString) {

        boolean areAllViewsFound = (ratingValueView != null) && (ratingBarView != null) &&
                (mReviewsCountView != null);

        if (!areAllViewsFound) {
            if (DEBUG) {
                Log.w(TAG, "setupRating not all views were found");
            }
        } else {
            if (hasRating) {
                ratingValueView.setText(ratingStringValue);
                ratingBarView.setRating(ratingFloatValue);

                ratingValueView.setVisibility(VISIBLE);
                ratingBarView.setVisibility(VISIBLE);
            } else {
                ratingValueView.setVisibility(INVISIBLE);
                ratingBarView.setVisibility(INVISIBLE);
            }

            if (hasReviews) {
                mReviewsCountView.setText(reviewsCountString);

                mReviewsCountView.setVisibility(VISIBLE);
            } else {
                mReviewsCountView.setVisibility(INVISIBLE);
            }
        }
    }


    private void resetScroll() {
        if (mScrollGroup != null) {
            mScrollGroup.scrollTo(0, 0);
        }
    }
    
    /**
     * Logs an error and returns false when no station is bound; the distance and direction updates
     * are skipped in that case.
     */
    private boolean isSetup() {
        boolean result = false;
        if (mStation == null) {
            Log.e(TAG, String.format("isSetup mStation == null"));
        } else {
            result = true;
        }
        return result;
    }

    public void updateDistance(CharSequence distance) {
        if (DEBUG) {
            Log.v(TAG, String.format("updateDistance distance=%s", distance));
        }

        if (isSetup() && (mDistanceView != null)) {
            // A null distance hides the view; any other value shows it with that text.
            if (distance == null) {
                mDistanceView.setVisibility(View.GONE);
            } else {
                mDistanceView.setVisibility(View.VISIBLE);
                mDistanceView.setText(distance);
            }
        }
    }

    public void updateDirection(int angle) {
        if (DEBUG) {
            Log.v(TAG, String.format("updateDirection angle=%d", angle));
        }

        // Animates from the last angle stored in the view's tag to the new angle, with 0 as the
        // start when no angle is stored. For example, a first call with 90 animates from 0 to 90,
        // and a next call with 120 animates from 90 to 120.
        if (isSetup() && (mDirectionView != null)) {
            mDirectionView.setVisibility(View.VISIBLE);

            int lastKnownAngle;
            Integer v = (Integer) mDirectionView.getTag(R.id.tag_last_angle);
            if (v == null) {
                lastKnownAngle = 0;
            } else {
                lastKnownAngle = v;
            }

            Animation animation = GraphicsUtils.direction(lastKnownAngle, angle);
            mDirectionView.startAnimation(animation);
            // remember the angle as the start of the next animation
            mDirectionView.setTag(R.id.tag_last_angle, angle);
        }
    }

    /**
     * Returns true when the marker view exists and its tag does not match the bound station,
     * meaning it shows no bitmap or another station's bitmap. It returns false when there is no
     * marker view. It requires mStation to be set.
     */
    public boolean shouldDrawMarker() {
        boolean result = false;

        if (markerView != null) {
            String markerId = (String) markerView.getTag(R.id.tag_station_id);
            if ((markerId == null) || (!markerId.equals(mStation.getId()))) {
                result = true;
            }
        }

        return result;
    }
    
    /**
     * Stamps the station id on the marker so shouldDrawMarker returns false until the view is
     * bound to another station. It expects the marker view to exist, which shouldDrawMarker
     * checks.
     */
    public void drawMarker(final Bitmap marker) {
        markerView.setTag(R.id.tag_station_id, mStation.getId());
        markerView.setImageBitmap(marker);
    }

    public void setupViewForAdapter(Listener listener) {
        if (DEBUG) {
            Log.v(TAG, String.format("setupViewForAdapter"));
        }

        mListener = listener;

        // Only records and clears the pressed view. It returns false so the touch is not consumed
        // and the click group still gets its normal events.
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (DEBUG) {
                    Log.v(TAG, String.format("onTouch event %s", event));
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mTouchId = v.getId();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // cancelFling acts only while mTouchId is set, so it must run before the
                        // id is reset.
                        cancelFling();
                        // reset touchId
                        mTouchId = NO_ID;
                        break;
                    }
                }
                return false;
            }
        };
        setTouchListenerForView(mClickGroup, touchListener);
    }

    /**
     * A missing view is reported to analytics rather than thrown. A non-null listener also makes
     * the view clickable and focusable, and a null listener turns both off.
     */
    private void setTouchListenerForView(View view, OnTouchListener touchListener) {
        if (view == null) {
            FuelAnalytics.logException(new NullPointerException("view == null"));
        } else {
            boolean shouldEnable = touchListener != null;
            view.setClickable(shouldEnable);
            view.setFocusable(shouldEnable);
            view.setOnTouchListener(touchListener);
        }
    }

    /**
     * Runs only during a touch: it scrolls the row back to 0 and hides the route hint if it was
     * inflated. It returns whether a touch was active.
     */
    private boolean cancelFling() {
        boolean result;

        if (mTouchId == NO_ID) {
            result = false;
        } else {
            if (DEBUG) {
                Log.d(TAG, "cancelFling");
            }
            resetScroll();

            View showRouteView = findViewById(R.id.show_route);
            if (showRouteView != null) {
                showRouteView.setVisibility(INVISIBLE);
            }
            result = true;
        }

        return result;
    }

    /**
     * Calls selectStation only when the press began on the click group. It still returns true for
     * any active touch, which marks the tap as handled.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result;

        // click?
        if (!handleTouchEvents()) {
            result = false;
        } else {
            String stationId = mStation.getId();
            if (mTouchId == mClickGroup.getId()) {
                mListener.selectStation(stationId);
            }
            result = true;
        }

        return result;
    }

    /**
     * The first scroll inflates the route hint from its stub; the stub then replaces itself, so
     * later lookups find show_route directly. Only horizontal distance scrolls the row, and the
     * int cast truncates it, so 12.7 scrolls 12 px. Offsets add up until cancelFling resets them.
     */
    public boolean onScroll(float distanceX, float distanceY) {
        boolean result;

        // scroll?
        if (!handleTouchEvents()) {
            result = false;
        } else {
            if (mTouchId == mClickGroup.getId()) {
                View routeView = findViewById(R.id.show_route);

                if (routeView == null) {
                    ViewStub stubView = (ViewStub) findViewById(R.id.show_route_stub);
                    routeView = stubView.inflate();
                }
                routeView.setVisibility(View.VISIBLE);

                mScrollGroup.scrollBy((int) distanceX, 0);
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Unlike tap and scroll, the flings do not check which child was pressed; any active touch
     * with a listener triggers them.
     */
    public boolean onFlingLeftToRight() {
        boolean result;

        // fling?
        if (!handleTouchEvents()) {
            result = false;
        } else {
            String stationId = mStation.getId();
            mListener.setFocus(stationId);
            result = true;
        }

        return result;
    }

    public boolean onFlingRightToLeft() {
        boolean result;

        // fling?
        if (!handleTouchEvents()) {
            result = false;
        } else {
            String stationId = mStation.getId();
            mListener.buildRouteToStation(stationId);
            result = true;
        }

        return result;
    }

    /**
     * Gestures are handled only while a touch is recorded and a Listener is attached; otherwise
     * every gesture method returns false.
     */
    private boolean handleTouchEvents() {
        return (mTouchId != NO_ID) && (mListener != null);
    }

}

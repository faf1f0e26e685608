/*
 * Shows one station's reviews in a dialog-style fragment. When the superclass reports the station
 * loaded, it sets up two child fragments: a StationViewController, added with no container, that
 * fills the StationView, and a ReviewsListFragment placed in the list container. Both children are
 * found by tag before being created, so a restored or reused instance is not added twice. The add
 * button opens ReviewAddDialog as a child fragment, and onReviewSent puts the sent review at the
 * head of the existing list.
 */
package ru.ralrorel.multitoplivo.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralrorel.model.Review;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.views.StationView;

public class ReviewsFragment extends AbstractStationDialogFragment implements View.OnClickListener, ReviewAddDialog.ReviewAddListener {
    /**
     * Fixed tags let initViewWithStation and onReviewSent find the same child fragments, including
     * ones the child manager restored.
     */
    private static final String FRAGMENT_REVIEWS_LIST = "fragment_review_list";
    private static final String FRAGMENT_STATION_VIEW_CONTROLLER = "fragment_station_view_controller";
    /**
     * Stays null until the station has loaded; onClick depends on this to ignore early taps.
     */
    private Station mStation;

    /**
     * The station id travels in the arguments bundle, so it is still there when the system
     * recreates the fragment.
     */
    public static ReviewsFragment newInstance(String stationId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_STATION_ID, stationId);
        ReviewsFragment frag = new ReviewsFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void setCustomStyle() {
        if (DEBUG) Log.v(TAG, "setCustomStyle");
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppDialog_ReviewsList);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) Log.v(TAG, "createView");
        return inflater.inflate(R.layout.fragment_reviews, container, false);
    }

    @Override
    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);

        // The add button's click goes to this fragment's onClick, which switches on the view id.
        view.findViewById(R.id.reviews_add).setOnClickListener(this);
    }

    @Override
    protected void onStationLoadFinished(Station station) {
        super.onStationLoadFinished(station);
        // Kept so that the add dialog can later be opened for this station's id.
        mStation = station;
        initViewWithStation(mStation);
    }

    private void initViewWithStation(Station station) {
        if (DEBUG) Log.v(TAG, "initViewWithStation");
        StationViewController stationViewController = (StationViewController) getChildFragmentManager().findFragmentByTag(FRAGMENT_STATION_VIEW_CONTROLLER);
        // This fragment has no view of its own, so it is added by tag only. The StationView is
        // passed to it directly below.
        if (stationViewController == null) {
            stationViewController = StationViewController.newInstance();
            getChildFragmentManager().beginTransaction().add(stationViewController, FRAGMENT_STATION_VIEW_CONTROLLER).commit();
        }
        StationView stationView = (StationView) getView(R.id.station_view);
        // Runs on every load, including when the controller already existed, so the view always
        // shows the current station.
        stationViewController.setupView(stationView, station);

        ReviewsListFragment listFragment = (ReviewsListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_REVIEWS_LIST);
        // An existing list is kept as it is, with the reviews it has already loaded, instead of
        // being replaced.
        if (listFragment == null) {
            listFragment = ReviewsListFragment.newInstance(station.getId());
            getChildFragmentManager().beginTransaction().replace(R.id.reviews_list_container, listFragment, FRAGMENT_REVIEWS_LIST).commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reviews_add:
                // If the station has not loaded yet, the tap does nothing.
                if (mStation != null) {
                    ReviewAddDialog dialog = ReviewAddDialog.newInstance(mStation.getId());
                    dialog.show(getChildFragmentManager(), "review_add_dialog");
                }
                break;
        }
    }

    @Override
    public void onReviewSent(Review review) {
        if (DEBUG)
            Log.d(TAG, String.format("tokenReceived review sent rating %f, review %s", review.getRating(), review.getText()));
        showToast(R.string.msg_review_send_success);

        ReviewsListFragment listFragment = (ReviewsListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_REVIEWS_LIST);
        // There is no list if the station never loaded. In that case only the toast is shown.
        if (listFragment != null) {
            listFragment.addReview(review);
        }
    }
}

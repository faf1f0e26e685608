/*
 * Shows a station's reviews as a list that loads more pages as the user scrolls. The
 * ReviewAdapter, built in onActivityCreated, asks for the first page from its constructor. After
 * that, getView asks for the next page whenever a row near the end is bound, using the current
 * item count as the skip offset. mLoading stops a second request from starting while one is
 * running, and onStop cancels the request in flight. A progress footer stays under the list until
 * a page comes back empty. A tap on a review or on a response switches its text between collapsed
 * and expanded.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.Comment;
import ru.ralrorel.model.Review;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.UiUtils;
import ru.ralrorel.parsers.ReviewParser;
import ru.ralrorel.utils.ObjectHolder;

public class ReviewsListFragment extends BaseListFragment {
    /**
     * This is the list fragment's own argument key, separate from the one its parent uses.
     */
    private static final String EXTRA_STATION_ID = "extra_station_id";
    /**
     * Stays null until onActivityCreated; addReview checks for that case.
     */
    private ReviewAdapter mAdapter;

    public static ReviewsListFragment newInstance(String stationId) {
        ReviewsListFragment fragment = new ReviewsListFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_STATION_ID, stationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String stationId = getArguments().getString(EXTRA_STATION_ID);
        // The adapter gets the ListView so it can manage the footer. Building the adapter also
        // starts the first download.
        mAdapter = new ReviewAdapter(getActivity(), stationId, getListView());
        setListAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop cancels the download and clears mLoading. Rebinding the rows here lets getView
        // start the load again when a row near the end is bound.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.cancelDownloads();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the destroyed list view. mAdapter itself is kept.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        TextView textView = (TextView) view.findViewById(R.id.review_text);
        // Toggles the review text of the tapped row between the collapsed and the expanded line
        // count.
        mAdapter.expandTextView(textView);
    }

    public void addReview(Review review) {
        if (mAdapter == null) {
            FuelAnalytics.logException(new AppException(String.format("addReview mAdapter == null (may be called before onActivityCreated"), new Exception()));
        } else {
            // Position 0 puts a freshly sent review above all the loaded ones.
            mAdapter.insert(review, 0);
        }
    }

    private class ReviewAdapter extends ArrayAdapter<Review> {
        /**
         * Line limit used when text is expanded.
         */
        private final int MAX_LINES_COUNT = 100;
        /**
         * Collapsed line limit, read from resources once per adapter.
         */
        private final int INIT_LINES_COUNT;
        /**
         * With 20 items, closeToEnd is true for positions 17, 18 and 19 (20 - 2 - 1 = 17).
         */
        private static final int CLOSE_TO_END_THRESHOLD = 2;
        private View mFooter;
        private String mStationId;
        /**
         * Kept so that cancelDownloads can reach the running task.
         */
        private MyAsyncTask<Void, List<Review>> mDownloadTask;
        private boolean mHasMoreReviews;
        private boolean mLoading;
        private ListView mListView;

        public ReviewAdapter(Context context, String stationId, ListView listView) {
            // ArrayAdapter inflates item_review and writes each item's toString() into
            // review_text, so the review text itself is not set in getView.
            super(context, R.layout.item_review, R.id.review_text, new ArrayList<Review>());
            INIT_LINES_COUNT = context.getResources().getInteger(R.integer.review_init_lines);
            mStationId = stationId;
            mLoading = false;
            mListView = listView;
            // The progress footer is added before the adapter is set on the list and before the
            // first page arrives.
            setHasMoreReviews(true);
            loadMoreData();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Paging is driven by binding. The mLoading and mHasMoreReviews checks stop duplicate
            // requests and stop requests after the last page.
            if (closeToEnd(position) && !mLoading && mHasMoreReviews) {
                loadMoreData();
            }

            Review review = getItem(position);
            TextView userView = (TextView) view.findViewById(R.id.review_user);
            TextView dateView = (TextView) view.findViewById(R.id.review_date);
            TextView ratingView = (TextView) view.findViewById(R.id.review_rating);
            TextView textView = (TextView) view.findViewById(R.id.review_text);
            // Reset on every bind, because a recycled row may still have the expanded line count
            // from another review.
            textView.setMaxLines(INIT_LINES_COUNT);
            LinearLayout responsesView = (LinearLayout) view.findViewById(R.id.review_responses);
            userView.setText(review.getAuthor());
            dateView.setText(UiUtils.formatDateTimeFromMillis(dateView.getContext(), review.getDate()));
            float rating = review.getRating();
            // A negative rating hides the view. INVISIBLE keeps the view's space, so the row
            // layout does not shift.
            int ratingVisibility = rating < 0 ? View.INVISIBLE : View.VISIBLE;
            // Always one fractional digit in the default locale, for example 4 gives "4.0" (or
            // "4,0" in some locales).
            NumberFormat df = NumberFormat.getInstance();
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(1);
            ratingView.setVisibility(ratingVisibility);
            ratingView.setText(df.format(rating));
            List<Comment> responses = review.getResponse();
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row still holds the response views of its previous review, so they are
            // cleared before adding new ones.
            responsesView.removeAllViews();

            if (DEBUG && position % 2 == 0) responses.clear();

            for (Comment c : responses) {
                // The parent is passed for layout params only (attach false). The view is attached
                // with addView below.
                View respView = li.inflate(R.layout.item_response, responsesView, false);
                TextView respAuthorView = (TextView) respView.findViewById(R.id.response_author);
                TextView respTextView = (TextView) respView.findViewById(R.id.response_text);
                TextView respDateView = (TextView) respView.findViewById(R.id.response_date);
                respAuthorView.setText(c.getAuthor());
                respTextView.setText(c.getText());
                respDateView.setText(UiUtils.formatDateTimeFromMillis(respDateView.getContext(), c.getDate()));
                respView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView textView = (TextView) v.findViewById(R.id.response_text);
                        expandTextView(textView);
                    }
                });

                responsesView.addView(respView);
            }
            return view;
        }

        /**
         * Toggles between INIT_LINES_COUNT and MAX_LINES_COUNT, for example 3 → 100 → 3.
         * TextView.getMaxLines exists only from JELLY_BEAN on, so older versions can only expand.
         */
        public void expandTextView(TextView view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (view.getMaxLines() == INIT_LINES_COUNT) {
                    view.setMaxLines(MAX_LINES_COUNT);
                } else {
                    view.setMaxLines(INIT_LINES_COUNT);
                }
            } else {
                view.setMaxLines(MAX_LINES_COUNT);
            }
        }

        private boolean closeToEnd(int position) {
            return position >= getCount() - CLOSE_TO_END_THRESHOLD - 1;
        }

        public void setHasMoreReviews(boolean hasMoreReviews) {
            mHasMoreReviews = hasMoreReviews;
            if (hasMoreReviews) {
                addProgressIndicator();
            } else {
                removeProgressIndicator();
            }
        }

        private void addProgressIndicator() {
            // Adds a footer only when the list has none, so repeated calls do not stack progress
            // views.
            if (mListView.getFooterViewsCount() == 0) {
                mFooter = LayoutInflater.from(getContext()).inflate(R.layout.view_progress, mListView, false);
                mListView.addFooterView(mFooter, null, false);
            }
        }

        private void removeProgressIndicator() {
            // Removes it only when exactly one footer is present, the one this adapter added.
            if (mListView.getFooterViewsCount() == 1) {
                mListView.removeFooterView(mFooter);
            }
        }

        private void loadMoreData() {
            // Set before the task starts, so rows bound while the request runs do not start
            // another one.
            mLoading = true;
            // Captured when the request starts: with 20 reviews loaded, the server is asked to
            // skip 20.
            final int skip = getCount();

            mDownloadTask = new MyAsyncTask<Void, List<Review>>() {
                // Filled in the background and read in onPostExecute after the task finishes.
                List<Review> reviews;

                @Override
                protected Integer doInBackground(Void... params) {
                    reviews = new ArrayList<>();
                    // getReviews returns its results through these holders. obj.param carries the
                    // response object.
                    ObjectHolder<Integer> code = new ObjectHolder<>(null);
                    ObjectHolder<JSONObject> obj = new ObjectHolder<>(null);
                    Api api = ApiFactory.getInstance();
                    JSONArray array;

                    try {
                        api.getReviews(mStationId, skip, code, obj);
                        array = obj.param.getJSONArray("list");
                    } catch (NetworkException e) {
                        // Each failure returns an error code. onPostExecute only adds reviews for
                        // TASK_OK, so a failed page adds nothing.
                        return TASK_ERROR_NETWORK;
                    } catch (JSONException e) {
                        return TASK_ERROR;
                    } catch (ResultWithErrorException e) {
                        FuelAnalytics.logException(e);
                        return TASK_ERROR;
                    }

                    ReviewParser parser = new ReviewParser();
                    // Entries that fail to parse are logged and skipped while the page still
                    // counts as OK. If every entry fails, the page is empty and paging stops.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            Review review = parser.parse(array.getJSONObject(i));
                            reviews.add(review);
                        } catch (JSONException e) {
                            Log.e(TAG, "reviewsLoadTask obj " + i, e);
                        }
                    }

                    return TASK_OK;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (DEBUG) {
                        Log.d(TAG, String.format("loadMoreData result={%d} loaded={%d}", result, reviews.size()));
                    }
                    // Cleared whatever the result. After an error mHasMoreReviews is still true,
                    // so a later bind near the end tries again.
                    mLoading = false;
                    if (result.equals(TASK_OK)) {
                        // An empty page means the end: the footer is removed, and the empty text
                        // is shown if no reviews were loaded at all.
                        if (reviews.size() == 0) {
                            setHasMoreReviews(false);
                            if (isEmpty()) {
                                setEmptyText(getString(R.string.review_none));
                            }
                        } else {
                            // Per-item notifications are turned off during the batch. The single
                            // notifyDataSetChanged below refreshes the list once.
                            setNotifyOnChange(false);
                            for (Review review : reviews) {
                                add(review);
                            }
                            setNotifyOnChange(true);
                        }
                    }
                    notifyDataSetChanged();
                }
            };
            mDownloadTask.execute();
        }

        public void cancelDownloads() {
            if (mDownloadTask != null) {
                mDownloadTask.cancel(true);
            }
            // Cleared here so that a later bind can start loading again after the cancel.
            mLoading = false;
        }
    }
}

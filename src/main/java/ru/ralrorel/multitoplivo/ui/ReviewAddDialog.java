/*
 * Lets the user rate a station and write a review in an alert dialog. On start it fetches the
 * user's earlier rating for the station in the background, but only if the bar is still empty.
 * Tapping Send checks that both a rating and text are present, then disables the button and asks
 * the host activity for a user token. When tokenReceived answers, the station's review count goes
 * up, the review is queued in UploadsStorage and SyncService starts the upload. A local Review is
 * then passed to ReviewAddListener and the dialog is dismissed, at once if it is in the
 * foreground, or otherwise in onResume through mReviewSend.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.Codes;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.Review;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.app.RequestCodes;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.controllers.UserTokenReceiver;
import ru.ralrorel.multitoplivo.controllers.UserTokenSource;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.utils.ObjectHolder;

/**
 * Добавление оценки или отзыва
 */
public class ReviewAddDialog extends BaseDialogFragment implements UserTokenReceiver {
    /**
     * A rating below this counts as none; an untouched RatingBar reports 0, which fails the check,
     * while half a star (0.5) passes.
     */
    private static final float NO_RATING = 0.1f;

    private String mStationId;
	private Api api;

    private EditText 	reviewTextView;
    private RatingBar 	ratingBarView;
    private TextView 	limitView;

    /**
     * The rating and text are copied on the Send tap; tokenReceived queues these copies, not the
     * current contents of the views.
     */
    private float 		tempRating;
    private String 		tempReview;

    private AlertDialog mDialog;

    private ReviewAddListener mCallback;

    public interface ReviewAddListener {
        public void onReviewSent( Review review );
    }

    /**
     * Holds a review that was sent while the dialog was not in the foreground; onResume delivers
     * it once and clears it.
     */
    private Review mReviewSend;

    public static ReviewAddDialog newInstance(String stationId) {
        Bundle args = new Bundle();
        args.putString("extras_station_id", stationId);

        final ReviewAddDialog dialog = new ReviewAddDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from newInstance, or getArguments() is null.
        mStationId = getArguments().getString("extras_station_id");
        api = ApiFactory.getInstance();
        // mBaseCallback comes from the base class; a host that is not a ReviewAddListener makes
        // this cast throw ClassCastException.
        mCallback = ( ReviewAddListener )mBaseCallback;
        mReviewSend = null;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState)
    {
        // The positive button gets a null listener here; its real handler is attached in onShow.
        mDialog = BaseAlertDialog.newInstance( getActivity() ).setTitle(R.string.reviews_add)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .create();

        final View view = createDialogView(savedInstanceState);

        reviewTextView = (EditText) view.findViewById(R.id.review_add_text);
        ratingBarView = (RatingBar) view.findViewById(R.id.review_add_rating);
        limitView = (TextView) view.findViewById(R.id.review_add_limit);

        reviewTextView.addTextChangedListener(textWatcher);
        // Any rating change re-enables Send, so a button disabled by an earlier tap becomes usable
        // again.
        ratingBarView.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                getPositiveButton().setEnabled(true);
            }
        });

        mDialog.setView(view);

        // Обработчик на onClick для того, чтобы диалог не скрывался
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog creates its buttons only once it is shown, which is why the handler
                // is attached in onShow rather than at creation.
                Button positiveButton = getPositiveButton();

                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.isEnabled()){
                                tempRating = ratingBarView.getRating();
                                tempReview = reviewTextView.getText().toString();

                                // The rating is checked before the text, so a dialog with neither
                                // filled in shows only the rating message.
                                if (tempRating < NO_RATING) {
                                    showToast(R.string.reviews_should_add_rating);
                                } else
                                if (tempReview.length() == 0) {
                                    showToast(R.string.reviews_should_add_review);
                                } else {
                                    // Disabled so repeated taps can't request several tokens;
                                    // tokenCancelled, a text edit or a rating change enables it
                                    // again.
                                    v.setEnabled(false);
                                    // The host must implement UserTokenSource. The answer returns
                                    // through tokenReceived with the same request code,
                                    // TOKEN_REVIEW_ADD.
                                    final UserTokenSource tokenSource = (UserTokenSource) getActivity();
                                    tokenSource.getUserToken( RequestCodes.TOKEN_REVIEW_ADD, ReviewAddDialog.this, null );
                                }
                            }
                        }
                    });
                } else {
                    FuelAnalytics.logException(new NullPointerException("positiveButton == null"));
                }
            }
        });

        return mDialog;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_reviews_add, container, false);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // Only an empty bar is filled from the server, so a rating already on the bar is not
        // overwritten.
        if(ratingBarView.getRating() < NO_RATING) {
            loadUserRating(mStationId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers a review that was completed while the dialog was paused; clearing the field
        // stops it from being delivered twice.
        if ( mReviewSend != null ) {
            reviewDidSend( mReviewSend );
            mReviewSend = null;
        }
    }

    // Завершение отправки отзыва
    private void reviewDidSend( Review review ) {
        mCallback.onReviewSent( review );
        // The listener is told before the dialog is dismissed.
        dismiss();
    }

    private Button getPositiveButton()
    {
        return mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();
            final int limit = getResources().getInteger(R.integer.review_text_limit);
            // With a limit of 100 and 30 characters typed, the counter shows "70" followed by the
            // limit text.
            if(text.length() <= limit) {
                final int remaining = limit - s.length();
                final String limitText = getString(R.string.f_station_comments_limit);
                limitView.setText(remaining + " " + limitText);
            } else {
				CharSequence clippedReviewText = s.subSequence(0, limit);
                // Text longer than the limit is cut to the first limit characters; setText fires
                // this watcher again with the shorter text, and that pass updates the counter.
                reviewTextView.setText(clippedReviewText);
            }
            // Any edit re-enables Send.
            getPositiveButton().setEnabled(true);
        }
    };

    private void loadUserRating(final String stationId){

        final AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
            final int TASK_OK = 1;
            final int TASK_ERROR = 0;

            float ratingUser;

            @Override
            protected Integer doInBackground(Void... params) {
                final ObjectHolder<Integer> code = new ObjectHolder<Integer>(null);
                final ObjectHolder<JSONObject> obj = new ObjectHolder<JSONObject>(null);
                try {
                    api.getUserRating(stationId, code, obj);
                    // obj.param is filled by getUserRating; if "user_rating" is missing,
                    // getJSONObject throws JSONException and the task ends with TASK_ERROR.
                    final JSONObject userRatingJson = obj.param.getJSONObject("user_rating");
                    if (userRatingJson != null) {
                        // "val" is read as a double and narrowed to float for the RatingBar.
                        ratingUser = (float)userRatingJson.getDouble("val");
                        return TASK_OK;
                    }

                } catch (JSONException e) {
                    // json of server is not compatible
                } catch (NetworkException e) {
                    if (DEBUG)
                        Log.e(TAG, "loadUserRating", e);
                } catch (ResultWithErrorException e) {
                    // Server error code USER_RATING_UNAUTHORIZED is not logged; any other server error
                    // is logged in debug builds.
                    if (code.param != Codes.USER_RATING_UNAUTHORIZED) {
                        if (DEBUG)
                            Log.e(TAG, "loadUserRating", e);
                    }
                }

                return TASK_ERROR;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The bar is changed in onPostExecute, on the main thread, and only when a rating
                // was read; on any error it stays empty.
                if (result == TASK_OK)
                    ratingBarView.setRating(ratingUser);
            }
        };

        asyncTask.execute();
    }

    // Получение токена
    @Override
    public void tokenReceived(int requestCode, Bundle args) {
        // Answers for other request codes, or after the fragment is detached, are ignored.
        if (requestCode == RequestCodes.TOKEN_REVIEW_ADD && getActivity() != null) {
            final StationsStore stationsStore =   MultiToplivo.getStationsStore();
            String stationName = "";
            try
            {
                // If the station is not in the store, the exception is swallowed: the review is
                // still queued, with an empty station name, and no count is bumped.
                final Station station = stationsStore.getStation(mStationId);
                station.reviewAdded();
                stationsStore.updateStation(station);
                stationName = station.getTitle();
            } catch (NotFoundException e) {
                if (DEBUG)
                    e.printStackTrace();
            }

            final UploadsStorage uploadsStorage = new UploadsStorage(getActivity());
            // The review is stored locally first, and SyncService.UploadData then starts sending
            // the queue.
            uploadsStorage.postReview(mStationId, tempRating, tempReview, stationName);
            SyncService.UploadData(getActivity());

            // Built locally, with the "me" string as author and the current time in milliseconds,
            // so the listener can show the review before the upload finishes.
            final Review review = new Review( getString(R.string.me), System.currentTimeMillis(), tempRating, tempReview );
            if ( isViewInForeground() ) {
                reviewDidSend( review );
            } else {
                mReviewSend = review;
            }
        }
    }

    @Override
    public void tokenCancelled(int requestCode) {
        // The send button, disabled on the tap, takes a new tap again.
        getPositiveButton().setEnabled(true);
    }
}

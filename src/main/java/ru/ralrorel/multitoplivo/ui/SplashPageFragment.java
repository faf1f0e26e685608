/*
 * Shows a splash ad read from AdStore on a coloured background, crops its image to the screen size
 * on a background task, and reports completion to the host activity through
 * SplashPageListener.onSplashTimeUp. onAttach stores the host as the listener. onActivityCreated
 * reads the splash, works out the display duration and starts the image load. onStart starts a
 * one-shot CountDownTimer when the duration is positive, and onStop cancels it. onSplashTimeUp is
 * called when the splash is missing, when its image is missing, when the timer expires, or when
 * the close button is tapped; tapping the image instead broadcasts its redirect URL.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.ralrorel.model.Ad;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.storage.AdStore;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class SplashPageFragment extends BaseDialogFragment {

    /**
     * This listener is attached to views only in onPostExecute, after the bitmap has been shown,
     * so neither case can run before a successful image load.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.splash_image: {
                    // The tag is set only when the redirect URL is non-empty, and only then does
                    // the image get this listener, so the cast reads a non-empty string.
                    String redirectUrl = (String) view.getTag(R.id.tag_redirect_url);
                    Context context = getActivity();
                    // The URL is sent as a local broadcast with action "ru.ralrorel.open_url" and
                    // extra "url". Only receivers registered with LocalBroadcastManager in this
                    // process get it.
                    Intent intent = new Intent("ru.ralrorel.open_url");
                    intent.putExtra("url", redirectUrl);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
                case R.id.splash_close:
                    mCallback.onSplashTimeUp();
                    break;
            }
        }
    };
    /**
     * Set in onAttach by casting the host activity, so the host must implement SplashPageListener
     * or onAttach throws ClassCastException.
     */
    private SplashPageListener mCallback;
    /**
     * Non-null only from onStart to onStop while a countdown is pending.
     */
    private CountDownTimer timer;
    /**
     * Display time in milliseconds; it stays 0 when the host is not time bound, and 0 means
     * onStart creates no timer at all.
     */
    private long duration;
    private Ad mSplash;
    private AdStore mStore;

    public static SplashPageFragment newInstance() {
        final SplashPageFragment fragment = new SplashPageFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (SplashPageListener) activity;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mStore = new AdStore(getActivity());
        mSplash = mStore.getSplash();
        if (mSplash == null) {
            AppException exception = new AppException("onActivityCreated mSplash == null");
            FuelAnalytics.logException(exception);
            mCallback.onSplashTimeUp();
        } else {
            // A host that is not time bound gets no automatic close, so the splash ends only
            // through the close button or a failed image load.
            duration = mCallback.isTimeBound() ? mSplash.getDelay() : 0;
            View root = getView(R.id.splash_container);
            try {
                // getBgcolor is expected without the leading '#', for example "FF0000" becomes
                // "#FF0000". An unparseable value throws IllegalArgumentException, which is only
                // logged in debug builds and leaves the layout's default background.
                int color = Color.parseColor("#" + mSplash.getBgcolor());
                root.setBackgroundColor(color);
            } catch (IllegalArgumentException e) {
                if (DEBUG) {
                    Log.e(TAG, String.format("setColor"), e);
                }
            }
            readSplashImage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because onStop cancels the timer and nulls this field, coming back to the foreground
        // starts a fresh countdown of the full duration rather than resuming the old one.
        if (timer == null && duration > 0) {
            // The tick interval equals the total duration, so onTick does no useful work and only
            // onFinish matters.
            timer = new CountDownTimer(duration, duration) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    mCallback.onSplashTimeUp();
                }
            }.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) {
            // Cancelling here keeps onSplashTimeUp from firing while the fragment is stopped.
            timer.cancel();
            timer = null;
        }
    }

    private void readSplashImage() {
        // The screen metrics come from the activity's window manager, so nothing can be measured
        // once the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The full screen size, not the view size, bounds the crop.
        final int viewWidth = metrics.widthPixels;
        final int viewHeight = metrics.heightPixels;

        new MyAsyncTask<Void, Void>() {
            private Bitmap mSplashBitmap = null;

            @Override
            protected Integer doInBackground(Void... params) {
                Context context = getActivity();
                if (context == null) {
                    // mSplashBitmap stays null on this path, and onPostExecute returns early when
                    // the activity is gone.
                    return null;
                }

                Bitmap bitmap = mStore.getSplashImage();
                if (bitmap == null) {
                    return TASK_ERROR;
                }

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                int x = 0;
                int y = 0;
                int width = viewWidth;
                int height = viewHeight;

                // Crop the centre of the image to the screen size
                if (bitmapWidth > viewWidth) {
                    // Worked example: a 1200×900 bitmap on a 1080×1920 screen gives x = (1200 -
                    // 1080) / 2 = 60 and width 1080. Since 900 ≤ 1920, y = 0 and height 900, so
                    // the result is the horizontal centre strip, 1080×900.
                    x = (bitmapWidth - viewWidth) / 2;
                } else {
                    width = bitmapWidth;
                }
                if (bitmapHeight > viewHeight) {
                    y = (bitmapHeight - viewHeight) / 2;
                } else {
                    height = bitmapHeight;
                }

                // A null matrix with filtering off copies the region as it is, without scaling.
                mSplashBitmap = Bitmap.createBitmap(bitmap, x, y, width, height, null, false);
                return TASK_OK;
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                if (getActivity() == null) {
                    return;
                }
                if (mSplashBitmap == null) {
                    // With no image there is nothing to show, so the host is told to move on at
                    // once.
                    mCallback.onSplashTimeUp();
                } else {
                    ImageView imageView = (ImageView) getView(R.id.splash_image);
                    imageView.setImageBitmap(mSplashBitmap);

                    String url = mSplash.getRedirectUrl();
                    if (url != null && url.length() > 0) {
                        imageView.setTag(R.id.tag_redirect_url, url);
                        imageView.setOnClickListener(mClickListener);
                    }

                    // The close button is wired only after a successful load; before that, the
                    // splash can end only through the timer.
                    getView(R.id.splash_close).setOnClickListener(mClickListener);
                }
            }
        }.execute();
    }

    /**
     * Callbacks the host activity must provide: whether the splash runs on a timer, and what
     * happens when it ends.
     */
    public interface SplashPageListener {
        boolean isTimeBound();

        void onSplashTimeUp();
    }

}

/*
 * Shows a sign-in web page inside a dialog and turns the page navigation into a success or failure
 * callback. newInstance stores the start URL and provider number as arguments. onCreate reads them
 * back and builds the loading spinner, and onActivityCreated configures the WebView and loads the
 * URL unless a restored page had already finished. The private WebViewClient watches each page
 * start: a URL beginning with the API's success prefix calls onAuthComplete, and one beginning
 * with the error prefix, or any load error, calls onAuthFailed, after which the dialog dismisses
 * itself. hasSavedState is set on state save and cleared on resume, and it keeps these callbacks
 * from running while the fragment state is saved.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ru.ralrorel.api.RalroRelHttpApi;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class SigninDialog extends BaseDialogFragment {

    /**
     * Bundle keys: the first is written to the saved instance state, the other two to the fragment
     * arguments.
     */
    private static final String STATE_PAGE_LOADED = "state_page_loaded";
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_AUTH_PROVIDER = "extra_auth_provider";

    private ViewGroup mContainer;
    private ImageView mCrossImage;
    private WebView mWebView;
    private ProgressDialog mSpinner;
    /**
     * Set when a page finishes while the dialog is live, and saved with the instance state so a
     * recreated dialog keeps the restored WebView page instead of reloading mUrl.
     */
    private boolean hasPageLoaded = false;
    /**
     * True from onSaveInstanceState until the next onResume; isDialogDismissed treats that window
     * as dismissed, so no listener call or dismiss happens then.
     */
    private boolean hasSavedState;
    private SigninListener mCallback;
    private String mUrl;
    /**
     * Provider number taken from the arguments and handed back unchanged to onAuthComplete.
     */
    private int mAuthProvider;

    /**
     * Puts url and authProvider into the arguments bundle rather than into fields, so onCreate can
     * read them again after the system recreates the fragment.
     */
    public static SigninDialog newInstance(String url, int authProvider) {
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        args.putInt(EXTRA_AUTH_PROVIDER, authProvider);
        SigninDialog fragment = new SigninDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts the callback held by the base class; a ClassCastException is thrown here if that
        // object does not implement SigninListener.
        mCallback = (SigninListener) mBaseCallback;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One spinner per fragment instance; the WebView client shows it when a page starts and
        // hides it when a page finishes or a result is reported.
        mSpinner = new ProgressDialog(getActivity());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getString(R.string.progress_sign_up));
        Bundle args = getArguments();
        mUrl = args.getString(EXTRA_URL);
        mAuthProvider = args.getInt(EXTRA_AUTH_PROVIDER);
    }

    @Override
    protected void setCustomStyle() {
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppDialog);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_signin, container, false);
    }

    @Override
    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);

        mContainer = (ViewGroup) view.findViewById(R.id.signin_container);
        mCrossImage = (ImageView) view.findViewById(R.id.signin_cancel);
        mWebView = (WebView) view.findViewById(R.id.signin_webView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        hasSavedState = true;
        outState.putBoolean(STATE_PAGE_LOADED, hasPageLoaded);
        // Writes the WebView history and current page into the same bundle that onActivityCreated
        // later passes to restoreState.
        mWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // hasPageLoaded is read back here because the load decision below depends on it.
        if (savedInstanceState != null) {
            hasPageLoaded = savedInstanceState.getBoolean(STATE_PAGE_LOADED);
            mWebView.restoreState(savedInstanceState);
        }

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new SigninWebViewClient());
        // Loads the start URL on a fresh start, or after recreation when no page had finished yet;
        // a restored, finished page is left as it is.
        if (savedInstanceState == null || !hasPageLoaded) {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hasSavedState = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Closes the spinner window and releases the WebView before the fragment itself is
        // destroyed.
        mSpinner.dismiss();
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Receives the outcome of the web flow; the provider number given to newInstance comes back in
     * onAuthComplete.
     */
    public interface SigninListener {
        void onAuthComplete(int authProvider);

        void onAuthFailed();
    }

    private class SigninWebViewClient extends WebViewClient {

        /**
         * While false the WebView follows every navigation itself; authComplete and authFailed set
         * it true so later navigations are refused once a result has been reported.
         */
        private boolean mShouldOverrideUrlLoading = false;

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            if (DEBUG) {
                Log.e(TAG, "onReceivedSslError " + error.toString());
            }
            // Cancels the load on any SSL error instead of proceeding to the page.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (DEBUG) {
                Log.e(TAG, String.format("onReceiveError code %d, desc %s", errorCode, description));
            }
            // Any load error while the dialog is live ends the flow as a failure.
            if (!isDialogDismissed()) {
                authFailed();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url == null) {
                if (DEBUG) {
                    Log.e(TAG, "onPageStarted url == null");
                }
                return;
            } else if (DEBUG) {
                Log.d(TAG, "onPageStarted " + url);
            }
            if (!isDialogDismissed()) {
                if (!mSpinner.isShowing()) {
                    mSpinner.show();
                }

                // Success and error are recognised by URL prefix as soon as the page starts
                // loading, and either one ends the dialog.
                if (url.startsWith(RalroRelHttpApi.Auth.getAuthSuccess())) {
                    authComplete();

                } else if (url.startsWith(RalroRelHttpApi.Auth.getAuthError())) {
                    authFailed();
                } else {
                    // Worked example: with a 30-character API base, a 36-character URL under that
                    // base is reported and a 37-character one is not.
                    int baseLength = RalroRelHttpApi.Auth.getApiUnsecured().length();
                    int urlLength = url.length();

                    if (DEBUG) {
                        Log.d(TAG, String.format("onPageStarted base %d, url %d", baseLength, urlLength));
                    }

                    // an API url that is too short to be a known page is reported
                    if (url.startsWith(RalroRelHttpApi.Auth.getApiUnsecured()) && urlLength < (baseLength + 7)) {
                        FuelAnalytics.logException(new IllegalStateException(String.format("onPageStarted unknown url=%s", url)));
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return mShouldOverrideUrlLoading;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url == null) {
                if (DEBUG) {
                    Log.e(TAG, "onPageFinished url == null");
                }
                return;
            } else if (DEBUG) {
                Log.d(TAG, "onPageFinished " + url);
            }
            if (!isDialogDismissed()) {
                // The container is made visible only once a page has finished loading, after the
                // spinner is hidden.
                hasPageLoaded = true;
                if (mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }
                mContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Treats the dialog as gone when the fragment has no activity or its state has been saved;
         * the page callbacks check it before touching the spinner, views or listener.
         */
        private boolean isDialogDismissed() {
            Activity activity = getActivity();
            boolean dismissed = false;
            if (activity == null) {
                if (DEBUG) {
                    Log.w(TAG, "isDialogDismissed getActivity() == null");
                }
                dismissed = true;
            } else if (hasSavedState) {
                if (DEBUG) {
                    Log.w(TAG, "isDialogDismissed hasSavedState == true");
                }
                dismissed = true;
            }
            return dismissed;
        }

        /**
         * Blocks further navigation first, then hides the spinner, reports success with the stored
         * provider number and dismisses; authFailed follows the same order.
         */
        private void authComplete() {
            mShouldOverrideUrlLoading = true;
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
            mCallback.onAuthComplete(mAuthProvider);

            dismiss();
        }

        private void authFailed() {
            mShouldOverrideUrlLoading = true;
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
            mCallback.onAuthFailed();

            dismiss();
        }
    }
}

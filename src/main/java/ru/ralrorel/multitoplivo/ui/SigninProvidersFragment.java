/*
 * Lists every sign-in provider and runs the flow for the one the user taps, reporting success to
 * the hosting activity through SingInProvidersListener. A tap logs an analytics event and
 * branches: the Android account provider opens the Google account picker and exchanges a token in
 * a background task, SMS starts SigninSmsActivity, and any other provider fetches its web sign-in
 * URI in the background and opens SigninDialog. The dialog's outcome arrives through this
 * fragment's SigninListener methods. Results of started activities are only recorded in
 * onActivityResult and are acted on in the next onResume. Each success path ends in
 * onAuthComplete, which logs a success event before notifying the activity, and the failure paths
 * show an alert dialog.
 */
package ru.ralrorel.multitoplivo.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.AuthProvider;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.SigninSmsActivity;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.Lists;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.utils.CompatUtils;
import ru.ralrorel.utils.ObjectHolder;

public class SigninProvidersFragment extends BaseListFragment implements SigninDialog.SigninListener {

    /**
     * Request codes for the account picker and the SMS activity; NO_REQUEST_CODE marks that no
     * stored result is pending.
     */
    private static final int REQUEST_ACCOUNT = 1;
    private static final int REQUEST_SMS = 2;
    private static final int NO_REQUEST_CODE = -1;

    /**
     * OAuth2 scope string passed to GoogleAuthUtil.getToken for the picked account.
     */
    private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private Api mApi;
    /**
     * The running account token task, kept so onPause can cancel it and close its progress dialog.
     */
    private AsyncTask<Void, Void, Integer> mAccountTask;
    private ProgressDialog mProgressDialog;
    private SingInProvidersListener mCallback;
    /**
     * The running provider URI request; a new tap cancels the previous one before starting
     * another.
     */
    private MyAsyncTask<AuthProvider, Void> request;
    /**
     * Set on the first recoverable Google auth error, so the consent screen is started at most
     * once per fragment instance.
     */
    private boolean mSecondTry = false;
    /**
     * Allows one IOException retry per fragment instance; cleared on first use and never set back.
     */
    private boolean mShouldRetry = true;
    /**
     * Result code waiting for onResume; it starts at 0, which matches neither request code, and
     * onResume resets it to NO_REQUEST_CODE.
     */
    private int mRequestCode;
    /**
     * Data intent of the pending result; only the REQUEST_ACCOUNT branch reads it.
     */
    private Intent mResultIntent;

    public static SigninProvidersFragment newInstance() {
        return new SigninProvidersFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // SingInProvidersListener.
        mCallback = (SingInProvidersListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin_providers, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApi = ApiFactory.getInstance();
        // The adapter fills itself with every AuthProvider value, so each provider starts as a
        // row.
        ProvidersAdapter adapter = new ProvidersAdapter(getActivity());
        setListAdapter(adapter);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is recorded; a cancelled picker or SMS activity leaves nothing pending,
        // so the next onResume does nothing.
        switch (requestCode) {
            case REQUEST_ACCOUNT:
            case REQUEST_SMS:
                // the result is handled in onResume
                if (resultCode == Activity.RESULT_OK) {
                    mRequestCode = requestCode;
                    mResultIntent = data;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles the result recorded by onActivityResult, such as the picked account name under
        // KEY_ACCOUNT_NAME, then clears it so a later resume does not handle it again.
        switch (mRequestCode) {
            case REQUEST_ACCOUNT:
                String accountName = mResultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                accountResultReceived(accountName);
                break;
            case REQUEST_SMS:
                smsResultReceived();
                break;
        }
        mRequestCode = NO_REQUEST_CODE;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the task with interruption also drops the field and closes its progress
        // dialog.
        if (mAccountTask != null) {
            mAccountTask.cancel(true);
            mAccountTask = null;
            dismissProgressDialog();
        }
    }

    @SuppressWarnings("deprecation")
    private void accountResultReceived(final String accountName) {
        if (DEBUG) {
            Log.d(TAG, "accountResultReceived " + accountName);
        }
        // Status codes are local ints: onPostExecute shows an error for errorPostToken, errorIO
        // and errorGoogleAuth, signs in on ok, and for errorRec only closes the progress dialog.
        mAccountTask = new AsyncTask<Void, Void, Integer>() {

            String googleAuthMsg;
            final int ok = 0;
            final int errorRec = 1;
            final int errorIO = 2;
            final int errorGoogleAuth = 3;
            final int errorPostToken = 4;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Context context = getActivity();
                if (context != null) {
                    showProgressDialog(context);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Context context = getActivity();
                if (context == null) {
                    return errorRec;
                }
                try {
                    // getToken blocks on the network, which is why it runs in doInBackground.
                    String token = GoogleAuthUtil.getToken(context, accountName, GOOGLE_SCOPE);
                    if (DEBUG) {
                        Log.d(TAG, "doInBackground token received");
                    }
                    ObjectHolder<Integer> code = new ObjectHolder<>(null);
                    ObjectHolder<JSONObject> obj = new ObjectHolder<>(null);
                    try {
                        // A NetworkException or ResultWithErrorException from posting the token
                        // falls through to errorPostToken.
                        mApi.postAndroidToken(token, accountName, code, obj);
                        return ok;

                    } catch (NetworkException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }

                    } catch (ResultWithErrorException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    return errorPostToken;

                } catch (UserRecoverableAuthException userAuthEx) {
                    if (DEBUG) {
                        Log.e(TAG, "onActivityResult", userAuthEx);
                    }

                    // On the first recoverable error the intent it carries is started with
                    // REQUEST_ACCOUNT, so its result comes back through the same onActivityResult
                    // and onResume path.
                    if (!mSecondTry) {
                        mSecondTry = true;
                        startActivityForResult(userAuthEx.getIntent(), REQUEST_ACCOUNT);
                    }
                    return errorRec;

                } catch (IOException ioEx) {
                    if (DEBUG) {
                        Log.e(TAG, "onActivityResult", ioEx);
                    }

                    // retry once after a back-off
                    if (mShouldRetry) {
                        mShouldRetry = false;
                        LogUtils.backOff(1);
                        // The retry calls doInBackground again on the same worker thread; since
                        // mShouldRetry is now false, a second IOException returns errorIO.
                        return doInBackground();

                    } else {
                        return errorIO;
                    }

                } catch (GoogleAuthException fatalAuthEx) {
                    if (DEBUG) {
                        Log.e(TAG, "onActivityResult", fatalAuthEx);
                    }
                    // Keeps the exception's message so onPostExecute can show it in the error
                    // dialog.
                    googleAuthMsg = fatalAuthEx.getLocalizedMessage();
                    return errorGoogleAuth;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                Context context = getActivity();
                // When the fragment is detached, the result is dropped without touching the dialog
                // or listener.
                if (context == null) {
                    return;
                }
                dismissProgressDialog();
                switch (result) {
                    case errorPostToken:
                    case errorIO:
                        showErrorSignIn(context);
                        break;
                    case ok:
                        onAuthComplete(AuthProvider.ANDROID.ordinal());
                        break;

                    case errorGoogleAuth:
                        showErrorSignInWithMsg(context, googleAuthMsg);
                        break;
                }
            }
        };
        // Runs only the task just built; accountResultReceived replaces mAccountTask on each call.
        mAccountTask.execute();
    }

    private void smsResultReceived() {
        // Needs only RESULT_OK from SigninSmsActivity; no data is read from its intent.
        onAuthComplete(AuthProvider.SMS.ordinal());
    }

    /**
     * Creates a new dialog on each call and keeps it in mProgressDialog so dismissProgressDialog
     * can close it.
     */
    private void showProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(getString(R.string.progress_sign_in));
        mProgressDialog.show();

    }

    /**
     * Safe to call when no dialog was ever created or it is already hidden.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Context context = l.getContext();
        // The list items are AuthProvider values, so the clicked row's item is cast back directly.
        AuthProvider provider = (AuthProvider) l.getItemAtPosition(position);

        HashMap<String, String> eventParams = new HashMap<>();
        // The provider's enum name identifies it in the started event, and the same key is used
        // for the success event.
        eventParams.put("param_auth_provider", provider.name());
        FuelAnalytics.logEvent("event_sign_in_started", eventParams);

        switch (provider) {
            case ANDROID:
                chooseAccount(context);
                break;

            case SMS:
                chooseSms(context);
                break;

            default:
                requestUserToken(provider);
                break;
        }
    }

    private void chooseAccount(Context context) {
        // The picker is limited to Google accounts.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);

        // If no activity can handle the picker, the Android provider row is removed from the
        // adapter instead, so it cannot be picked again.
        if (IntentHandler.couldResolveIntent(context, intent)) {
            startActivityForResult(intent, REQUEST_ACCOUNT);
        } else {
            //hide unresolved intent
            ProvidersAdapter adapter = (ProvidersAdapter) getListAdapter();
            adapter.remove(AuthProvider.ANDROID);
            adapter.notifyDataSetChanged();
        }
    }

    private void chooseSms(Context context) {
        // The result returns as REQUEST_SMS and is handled in onResume through smsResultReceived.
        Intent intent = SigninSmsActivity.getIntent(context);
        startActivityForResult(intent, REQUEST_SMS);
    }

    private void requestUserToken(AuthProvider provider) {
        // Only the most recent tap's request is meant to open a sign-in dialog.
        if (request != null) {
            request.cancel(true);
        }
        request = new MyAsyncTask<AuthProvider, Void>() {

            AuthProvider chosenProvider;
            Uri uri;

            @Override
            protected Integer doInBackground(AuthProvider... params) {
                try {
                    // The task keeps the provider and URI in its own fields so onPostExecute can
                    // build the dialog.
                    chosenProvider = params[0];
                    uri = mApi.uriForProvider(chosenProvider);
                    return TASK_OK;

                } catch (NetworkException e) {
                    // In DEBUG builds errors are rethrown as RuntimeException; otherwise a network
                    // error maps to TASK_ERROR_NETWORK and a result error falls through to
                    // TASK_ERROR.
                    if (DEBUG) {
                        throw new RuntimeException("requestUserToken", e);
                    }
                    return TASK_ERROR_NETWORK;

                } catch (ResultWithErrorException e) {
                    if (DEBUG) {
                        throw new RuntimeException("requestUserToken", e);
                    }
                }
                return TASK_ERROR;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                Context context = getActivity();

                if (context == null) {
                    return;
                }
                switch (result) {
                    case TASK_OK:
                        // Passes the URI and the provider's ordinal, shown as a child fragment;
                        // this fragment implements SigninDialog.SigninListener for the dialog's
                        // outcome.
                        DialogFragment fragment = SigninDialog.newInstance(uri.toString(), chosenProvider.ordinal());
                        fragment.show(getChildFragmentManager(), "DialogSignin");
                        break;

                    case TASK_ERROR_NETWORK:
                        showError(context, R.string.msg_network_title, getText(R.string.msg_network_message));
                        break;

                    case TASK_ERROR:
                    default:
                        showErrorSignIn(context);
                        break;
                }
            }
        };
        request.execute(provider);
    }

    @Override
    public void onAuthComplete(int authProvider) {
        // Turns the ordinal back into the provider, so AuthProvider.SMS.ordinal() gives SMS again;
        // a number outside the enum's range throws ArrayIndexOutOfBoundsException.
        AuthProvider provider = AuthProvider.values()[authProvider];

        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("param_auth_provider", provider.name());
        FuelAnalytics.logEvent("event_sign_in_success", eventParams);

        // The activity receives the same ordinal that came in.
        mCallback.onAuthComplete(authProvider);
    }

    @Override
    public void onAuthFailed() {
        // The alert is shown only while the fragment is attached.
        Context context = getActivity();
        if (context != null) {
            showErrorSignIn(context);
        }
    }

    /**
     * Uses the general failure text under the sign-in failed title.
     */
    private void showErrorSignIn(Context context) {
        showErrorSignInWithMsg(context, getText(R.string.msg_sign_in_failed_general));
    }

    private void showErrorSignInWithMsg(Context context, CharSequence msg) {
        showError(context, R.string.msg_sign_in_failed_title, msg);
    }

    /**
     * Each error becomes a one-button alert whose button only closes it.
     */
    private void showError(Context context, int titleResId, CharSequence msg) {
        BaseAlertDialog.newInstance(context)
                .setTitle(titleResId)
                .setMessage(msg)
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    public interface SingInProvidersListener {
        void onAuthComplete(int authProvider);
    }

    /**
     * Holds one row per AuthProvider value in declaration order, added in the constructor.
     */
    private static class ProvidersAdapter extends ArrayAdapter<AuthProvider> {

        private List<AuthProvider> mAvailableProviders = Lists.newArrayList(AuthProvider.values());

        public ProvidersAdapter(Context context) {
            super(context, R.layout.item_provider, R.id.i_provider_name);
            CompatUtils.ArrayAdapterAddAll(this, mAvailableProviders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates item_provider and writes the provider's toString into
            // i_provider_name; the title set below replaces that text.
            View view = super.getView(position, convertView, parent);

            ImageView iconView = (ImageView) view.findViewById(R.id.i_provider_icon);
            TextView nameView = (TextView) view.findViewById(R.id.i_provider_name);

            AuthProvider provider = getItem(position);

            // The row is enabled while its provider is still in mAvailableProviders.
            view.setEnabled(mAvailableProviders.contains(provider));

            // A provider missing from the switch keeps 0 for both the icon and the title.
            int iconResId = 0;
            int titleResId = 0;
            switch (provider) {
                case ANDROID:
                    iconResId = R.drawable.ic_google_account;
                    titleResId = R.string.provider_android;
                    break;
                case SMS:
                    iconResId = R.drawable.ic_sms;
                    titleResId = R.string.provider_sms;
                    break;

                case FACEBOOK:
                    iconResId = R.drawable.ic_facebook;
                    titleResId = R.string.provider_facebook;
                    break;
                case VK:
                    iconResId = R.drawable.ic_vkontakte;
                    titleResId = R.string.provider_vk;
                    break;
                case TWITTER:
                    iconResId = R.drawable.ic_twitter;
                    titleResId = R.string.provider_twitter;
                    break;
                case GOOGLE:
                    iconResId = R.drawable.ic_google;
                    titleResId = R.string.provider_google;
                    break;
                case GITHUB:
                    iconResId = R.drawable.ic_github;
                    titleResId = R.string.provider_github;
                    break;
            }
            iconView.setImageResource(iconResId);
            nameView.setText(titleResId);

            return view;
        }
    }
}

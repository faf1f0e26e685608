/*
 * Signs the user in with a phone number and an SMS code in two fragment steps: PhoneNumberFragment
 * (tag FRAGMENT_REQUEST) takes the number, the button posts it to the server in a background task,
 * and SigninSmsCodeFragment (tag FRAGMENT_CODE) is then pushed on the back stack to take the code.
 * The move to the code step goes through onRequestFinished, which is reached from a timeout
 * runnable, from a local "action_code_received" broadcast carrying the code, or from
 * onResumeFragments when isCodeRequested is set. code, phone and isCodeRequested are saved in
 * instance state so a recreated activity returns to the right step. When the code fragment reports
 * success, the activity returns RESULT_OK and finishes.
 */
package ru.ralrorel.multitoplivo.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.Codes;
import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.Phone;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.ui.BaseAlertDialog;
import ru.ralrorel.multitoplivo.ui.PhoneNumberFragment;
import ru.ralrorel.multitoplivo.ui.SigninSmsCodeFragment;
import ru.ralrorel.utils.ObjectHolder;

public class SigninSmsActivity extends BaseActivity implements SigninSmsCodeFragment.SmsCodeListener {

    private static final String STATE_CODE = "arg_code";
    private static final String STATE_PHONE = "arg_phone";
    private static final String STATE_CODE_REQUESTED = "state_code_requested";
    /**
     * Milliseconds for Handler.postDelayed: if no code broadcast arrives within 10000 ms of the
     * request, the code screen is shown without a code.
     */
    private static final long CODE_RECEIVE_TIMEOUT = 10000l;
    private static final String FRAGMENT_REQUEST = "fragment_request";
    private static final String FRAGMENT_CODE = "fragment_code";

    private UserAuthenticator mUserAuthenticator;

    private Handler mHandler;
    /**
     * Kept as a field so removeCallbacks in cancelTimer matches the same instance that
     * requestSmsCode posted.
     */
    private Runnable mCodeReceiveRunnable;
    private ProgressDialog mRequestSmsCodeProgressDialog;
    private MyAsyncTask<String, Void> mRequestSmsCodeTask;
    private View mGetSmsCodeView;

    /**
     * Stays null until a broadcast delivers a code; when set it is handed to the code fragment.
     */
    private String code;
    private String phone;

    /**
     * Set when the server accepts the request and cleared on return to phone entry;
     * onResumeFragments uses it to re-enter the code step.
     */
    private boolean isCodeRequested;

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, SigninSmsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_sms);

        mHandler = new Handler();
        mCodeReceiveRunnable = new Runnable() {
            @Override
            public void run() {
                onRequestFinished();
            }
        };

        mUserAuthenticator = new UserAuthenticator(this);

        // sms request

        mGetSmsCodeView = findViewById(R.id.signin_get_sms_code);
        mGetSmsCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone fragment is found only during phone entry; on the code step the lookup
                // returns null and a click does nothing.
                PhoneNumberFragment fragment = (PhoneNumberFragment) getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_REQUEST);
                if (fragment != null) {
                    Phone phone = null;
                    try {
                        // An AppException from getPhone leaves phone null, so the toast is shown
                        // and no request is sent.
                        phone = fragment.getPhone();
                    } catch (AppException e) {
                        if (DEBUG) e.printStackTrace();
                        Toast.makeText(v.getContext(), R.string.error_phone, Toast.LENGTH_SHORT).show();
                    }

                    if (phone != null) {
                        // Stays disabled while the request runs. It is re-enabled in the default
                        // result branch of onPostExecute, when the request is dropped on pause,
                        // and on the way back to phone entry.
                        mGetSmsCodeView.setEnabled(false);
                        // The same authenticator's getPhone feeds PhoneNumberFragment.newInstance
                        // when the activity starts fresh.
                        mUserAuthenticator.setPhone(phone);
                        requestSmsCode(phone.toString());
                    }
                }
            }
        });

        // Back from the code screen returns to phone entry, where a new code can be requested.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of zero means the code fragment, the only entry ever added to the back
                // stack, has been popped.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    isCodeRequested = false;
                    mGetSmsCodeView.setVisibility(View.VISIBLE);
                    enableGetSmsCode();
                }
            }
        });

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them and the fields come from the saved bundle.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_signin_sms,
                            PhoneNumberFragment.newInstance(mUserAuthenticator.getPhone()),
                            FRAGMENT_REQUEST)
                    .commit();
            isCodeRequested = false;
            mGetSmsCodeView.setVisibility(View.VISIBLE);
        } else {
            code = savedInstanceState.getString(STATE_CODE);
            phone = savedInstanceState.getString(STATE_PHONE);
            isCodeRequested = savedInstanceState.getBoolean(STATE_CODE_REQUESTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so only a code broadcast
        // that arrives while resumed is handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("action_code_received"));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragment transactions are allowed again at this point, so a code step pending from
        // before recreation or a pause is re-entered here.
        if (isCodeRequested) {
            onRequestFinished();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_CODE, code);
        outState.putString(STATE_PHONE, phone);
        outState.putBoolean(STATE_CODE_REQUESTED, isCodeRequested);
        super.onSaveInstanceState(outState);
    }

    /**
     * Drops the pending timeout and request so that neither can commit a fragment transaction
     * after state is saved. A dropped request can be made again on return.
     */
    @Override
    public void onPauseBeforeSaveState() {
        super.onPauseBeforeSaveState();
        cancelTimer();
        cancelRequestSmsCode();
        enableGetSmsCode();
    }

    @Override
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
        // Other actions fall through to the base handler; a broadcast with no "extra_code" is
        // ignored and the timer keeps running.
        if (intent.getAction().equals("action_code_received")) {
            code = intent.getStringExtra("extra_code");
            if (code != null) {
                if (DEBUG) Log.d(TAG, "receiver code: " + code);
                // Stopping the timer first keeps the timeout from calling onRequestFinished a
                // second time for the same request.
                cancelTimer();
                onRequestFinished();
            }
        } else {
            super.onLocalBroadcastReceive(context, intent);
        }
    }

    // sms request

    private void requestSmsCode(String phone) {
        // Kept for the code fragment and for instance state.
        this.phone = phone;

        // The timer runs alongside the request; if it fires before the server answers,
        // onRequestFinished dismisses the dialog and cancels the task.
        mHandler.postDelayed(mCodeReceiveRunnable, CODE_RECEIVE_TIMEOUT);

        mRequestSmsCodeTask = new MyAsyncTask<String, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A new dialog per request; the field lets cancelRequestSmsCode dismiss it from
                // outside the task.
                mRequestSmsCodeProgressDialog = new ProgressDialog(SigninSmsActivity.this);
                mRequestSmsCodeProgressDialog.setMessage(getString(R.string.progress_sms));
                mRequestSmsCodeProgressDialog.show();
            }

            @Override
            protected Integer doInBackground(String... params) {
                String phone = params[0];

                // Out-parameters that postRegBySms fills with the server's error code and
                // response.
                ObjectHolder<Integer> error = new ObjectHolder<>(null);
                ObjectHolder<JSONObject> result = new ObjectHolder<>(null);

                Api api = ApiFactory.getInstance();
                try {
                    api.postRegBySms(phone, error, result);
                } catch (NetworkException e) {
                    if (DEBUG) e.printStackTrace();
                    // Result codes: TASK_OK is success, TASK_ERROR a network failure, any other
                    // value is the server's code. A null server code is ignored in onPostExecute.
                    return TASK_ERROR;
                } catch (ResultWithErrorException e) {
                    if (DEBUG) Log.e(SigninSmsActivity.this.TAG, String.format("requestSmsCode code={%d}", error.param));
                    return error.param;
                }

                return TASK_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != null) {
                    final Context context = SigninSmsActivity.this;

                    switch (result) {
                        case TASK_OK:
                            // Success only sets the flag; the progress dialog stays up and the
                            // code screen appears when the timer fires or the code broadcast
                            // arrives.
                            isCodeRequested = true;
                            break;
                        // The request step ends here: pressing OK finishes the activity.
                        case Codes.SMS_UNAVAILABLE:
                            BaseAlertDialog.newInstance(context)
                                    .setTitle(R.string.msg_sign_in_failed_title)
                                    .setMessage(R.string.msg_sign_in_failed_sms)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                            break;
                        default:
                            // Any other code, including TASK_ERROR, stops the timer and lets the user
                            // request again.
                            cancelTimer();
                            cancelRequestSmsCode();
                            enableGetSmsCode();
                            break;
                    }
                }
            }
        };
        mRequestSmsCodeTask.execute(phone);
    }

    private void cancelTimer() {
        // Removing a runnable that was never posted does nothing, so this can be called at any
        // time.
        mHandler.removeCallbacks(mCodeReceiveRunnable);
    }

    private void cancelRequestSmsCode() {
        // Both checks guard against the case where no request has been made yet.
        if (mRequestSmsCodeProgressDialog != null
                && mRequestSmsCodeProgressDialog.isShowing()) {
            mRequestSmsCodeProgressDialog.dismiss();
        }

        if (mRequestSmsCodeTask != null) {
            mRequestSmsCodeTask.cancel(true);
        }
    }

    /**
     * Ends the request step: dismisses progress, hides the request button and either passes a code
     * to an already shown code fragment or pushes a new one, so Back returns to phone entry.
     */
    private void onRequestFinished() {
        if (DEBUG) Log.d(TAG, "onRequestFinished");
        cancelRequestSmsCode();

        mGetSmsCodeView.setVisibility(View.GONE);

        SigninSmsCodeFragment fragment = (SigninSmsCodeFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_CODE);
        // The code fragment already exists when the timeout showed it first and the code arrives
        // later; the code is then set into it.
        if (fragment != null) {
            if (code != null) {
                fragment.setSmsCode(code);
            }
        } else {
            if (code != null) {
                fragment = SigninSmsCodeFragment.newInstance(phone, code);
            } else {
                fragment = SigninSmsCodeFragment.newInstance(phone);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_signin_sms, fragment, FRAGMENT_CODE)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onSigninSuccess() {
        // Reports success to the caller that started this activity for a result.
        setResult(RESULT_OK);
        finish();
    }

    private void enableGetSmsCode() {
        // Counterpart of the setEnabled(false) in the click handler.
        mGetSmsCodeView.setEnabled(true);
    }
}

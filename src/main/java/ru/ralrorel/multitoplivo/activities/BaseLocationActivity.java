/*
 * Base activity that ties the screen lifecycle to location, sensor and activity-recognition
 * sources. It also gives subclasses three shared services: routing to a station, a network retry
 * loop and getting a user token. Location fixes arrive from LocationProvider in
 * LocationSubscriber, go to MtLocationManager and are re-broadcast locally.
 * onLocalBroadcastReceive then updates the active place and StationsStore when the fix has moved
 * far enough. A connection-error broadcast starts a connectivity check whose failures retry on a
 * timer with a doubling delay. onResume registers receivers, subscribes and connects, and onPause
 * undoes each of these and cancels any pending check or timer.
 */
package ru.ralrorel.multitoplivo.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.caldarix.locationkit.LocationProvider;
import com.caldarix.locationkit.LocationReceiver;
import com.caldarix.locationkit.utils.CrashHandler;
import com.caldarix.locationkit.utils.GooglePlayUtils;

import java.util.HashMap;
import java.util.Map;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.ApiCallback;
import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.app.RequestCodes;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.controllers.MtSensorManager;
import ru.ralrorel.multitoplivo.controllers.StationsStore;
import ru.ralrorel.multitoplivo.controllers.UserTokenReceiver;
import ru.ralrorel.multitoplivo.controllers.UserTokenSource;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.services.ActivityRecognitionIntentService;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.ui.BaseAlertDialog;
import ru.ralrorel.multitoplivo.ui.NaviChooseDialog;
import ru.ralrorel.multitoplivo.ui.PlayServicesHost;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.utils.NaviUtils;

public class BaseLocationActivity extends BaseActivity
        implements NaviChooseDialog.NaviChooseListener, PlayServicesHost, UserTokenSource {

    /**
     * Distance in meters that a new fix must exceed from the active place before it replaces it;
     * shouldHandleLocationUpdate applies it.
     */
    private static final int LOCATION_UPDATE_METERS = 50;
    /**
     * Interval in milliseconds passed to requestActivityUpdates once the recognition client
     * connects.
     */
    private static final long DETECTION_INTERVAL_MILLISECONDS = 20000;
    /**
     * Starting and maximum retry waits in milliseconds: mNetworkDelay starts at 2000, doubles on
     * each failed check and is capped at 30000.
     */
    private static final long NETWORK_DELAY = 2000;
    private static final long NETWORK_DELAY_MAX = 30000;

    /**
     * Request code for Play services availability errors raised in checkPlayServicesAvailable;
     * onActivityResult calls googlePlayInstalled when this request returns RESULT_OK.
     */
    private static final int GOOGLE_PLAY_FAILURE_RESOLUTION_REQUEST = 9000;
    /*
     * Define a request code to send to Google Play services This code is
     * returned in Activity.onActivityResult
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9001;


    /**
     * Shared manager obtained in onCreate; it holds the active place that location updates are
     * compared against and then replace.
     */
    protected MtLocationManager mLocationManager;
    /** The heading for the stations' arrows (StationViewController), while resumed. */
    private MtSensorManager mSensorManager = new MtSensorManager();
    protected StationsStore mStationsStore;

    /**
     * Pending intent that sends detected activities to ActivityRecognitionIntentService. It is
     * rebuilt by each enableActivityRecognition call and passed to both requestActivityUpdates and
     * removeActivityUpdates.
     */
    private PendingIntent mActivityRecognitionPendingIntent;
    /**
     * Set by enableActivityRecognition; onDisconnected clears it, and onPause disconnects it if it
     * is still set.
     */
    private ActivityRecognitionClient mActivityRecognitionClient;
    private LocationSubscriber mLocationSubscriber;

    private Api mApi;
    /**
     * Receiver waiting for the sign-in result that getUserToken started. Only one is held, so a
     * later call replaces it, and onActivityResult clears it after delivering.
     */
    private UserTokenReceiver mTokenReceiver;
    /**
     * In-flight connectivity request, or null; while it is set, createNetworkCheck starts no other
     * check.
     */
    private Request<String> mNetworkCheck;
    /**
     * Pending retry timer, or null; while it is set, createNetworkCheck also starts no new check.
     */
    private CountDownTimer mNextCheckTimer;
    private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener;
    /**
     * Current retry wait in milliseconds; a successful check resets it, and it keeps its value
     * across pause and resume.
     */
    private long mNetworkDelay = NETWORK_DELAY;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocationManager = MtLocationManager.getInstance();
        mStationsStore = MultiToplivo.getStationsStore();
        mApi = ApiFactory.getInstance();

        // One listener shared by every recognition client that enableActivityRecognition creates.
        mConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                /*
                 * Google Play services can resolve some errors it detects. If
				 * the error has a resolution, try sending an Intent to start a
				 * Google Play services activity that can resolve error.
				 */
                if (result.hasResolution()) {
                    try {
                        result.startResolutionForResult(BaseLocationActivity.this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                        /*
                         * Thrown if Google Play services canceled the original
						 * PendingIntent
						 */
                    } catch (IntentSender.SendIntentException e) {
                        if (DEBUG) Log.e(TAG, "onConnectionFailed", e);
                    }
                } else {
                    // With no resolution, the error code goes to GooglePlayUtils.handleError with
                    // the same request code, and onActivityResult takes no action for that code.
                    int errorCode = result.getErrorCode();
                    GooglePlayUtils.handleError(errorCode, BaseLocationActivity.this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                }
            }
        };

        mLocationSubscriber = new LocationSubscriber();
    }

    /**
     * Receives fixes from LocationProvider between the subscribe in onResume and the unsubscribe
     * in onPause.
     */
    private class LocationSubscriber
            implements LocationReceiver {

        @Override
        public void onLocationChanged(Location location) {
            if (DEBUG) Log.v(TAG, String.format("onLocationChanged l=%s", location));
            // The manager is updated on every fix; whether the active place changes is decided
            // separately when the broadcast comes back through onLocalBroadcastReceive.
            mLocationManager.onLocationChanged(location);

            // re-broadcast the location locally so in-app listeners receive it
            Intent intent = new Intent("ru.ralrorel.location_update");
            intent.putExtra("ru.ralrorel.extra.location", location);
            LocalBroadcastManager.getInstance(BaseLocationActivity.this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in results for the token request codes go to the receiver saved by getUserToken,
        // which started ProfileActivity with that code. Codes not listed here go to the
        // superclass.
        switch (requestCode) {
            case RequestCodes.TOKEN_SUBMIT_PRICE:
            case RequestCodes.TOKEN_STATION_ADD:
            case RequestCodes.TOKEN_RATING_ADD:
            case RequestCodes.TOKEN_REVIEW_ADD:
            case RequestCodes.TOKEN_STATION_FAULT:
            case RequestCodes.TOKEN_STATION_FAVORITE:
                if (mTokenReceiver != null) {
                    // RESULT_OK passes the returned extras on as the token arguments; any other
                    // result counts as cancelled.
                    if (resultCode == RESULT_OK) {
                        mTokenReceiver.tokenReceived(requestCode, data.getExtras());
                    } else {
                        mTokenReceiver.tokenCancelled(requestCode);
                    }
                    // Cleared so that each request delivers its result at most once.
                    mTokenReceiver = null;
                }
                break;
            case GOOGLE_PLAY_FAILURE_RESOLUTION_REQUEST:
                if (resultCode == RESULT_OK) {
                    googlePlayInstalled();
                }
                break;
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // One receiver is registered for all four actions, and onPause unregisters it from all of
        // them at once.
        lbm.registerReceiver(mReceiver, new IntentFilter("ru.ralrorel.error.connection"));
        lbm.registerReceiver(mReceiver, new IntentFilter("action_show_route"));
        lbm.registerReceiver(mReceiver, new IntentFilter("ru.ralrorel.create_station_fault"));
        lbm.registerReceiver(mReceiver, new IntentFilter("ru.ralrorel.location_update"));

        // The priority comes from getLocationAccuracy so subclasses can override it before
        // LocationProvider resumes.
        int priority = getLocationAccuracy();
        // Forwards the location library's crash reports to the app's own CrashHandler.
        LocationProvider.onResume(this, new CrashHandler() {
            @Override
            public void logException(Throwable t) {
                ru.ralrorel.multitoplivo.common.utils.CrashHandler.logException(t);
            }

            @Override
            public void logNotFatalException(Throwable t) {
                ru.ralrorel.multitoplivo.common.utils.CrashHandler.logNotFatalException(t);
            }
        }, priority);

        // Subscribed after LocationProvider.onResume; onPause unsubscribes before calling
        // LocationProvider.onPause.
        LocationProvider.subscribeForUpdates(mLocationSubscriber);
        mSensorManager.resume(this);

        // When Play services are missing, checkPlayServicesAvailable prompts the user and activity
        // recognition is skipped for this resume.
        boolean playServicesAvailable = checkPlayServicesAvailable();
        if (playServicesAvailable) {
            // Each resume creates a new client and pending intent; onPause disconnects the
            // previous client.
            enableActivityRecognition(this);
        }
    }

    @Override
    protected void onPause() {
        // Updates are removed only while connected; a client still connecting is disconnected too,
        // so it never connects later. An IllegalStateException from the client is logged in debug
        // and otherwise ignored.
        if (mActivityRecognitionClient != null) {
            if (DEBUG) {
                logLocationListeners(String.format("onPause will disconnect recognition client"));
            }
            try {
                if (mActivityRecognitionClient.isConnected()) {
                    mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
                }
                mActivityRecognitionClient.disconnect();
            } catch (IllegalStateException e) {
                if (DEBUG) {
                    Log.v(TAG, "onPause", e);
                }
            }
        }

        // Runs in the reverse order of onResume: unsubscribe first, then pause the provider and
        // the heading sensor.
        LocationProvider.unsubscribeFromUpdates(mLocationSubscriber);
        LocationProvider.onPause();
        mSensorManager.pause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Cancels a running check and any pending timer. The retry delay itself is not reset here,
        // so the next failure continues the backoff from its current value.
        cancelNetworkCheck();
        cancelNextCheckTimer();
        super.onPause();
    }

    /**
     * Receives callbacks for local send broadcast
     */
    @Override
    protected void onLocalBroadcastReceive(Context context, Intent intent) {
        // A null action is ignored, and actions not matched below go to the superclass.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("ru.ralrorel.location_update")) {
                // Location broadcasts are acted on only when the manager reports that it uses the
                // provider; otherwise the active place is left as it is.
                if (mLocationManager.isUseProvider()) {
                    Location location = intent.getParcelableExtra("ru.ralrorel.extra.location");
                    if (shouldHandleLocationUpdate(location)) {
                        onLocationChanged(new MapPoint(location));
                    }
                }
            } else if (action.equals("ru.ralrorel.error.connection")) {
                // Starts a connectivity check unless a check or its retry timer is already
                // pending.
                createNetworkCheck();
            } else if (action.equals("action_show_route")) {
                String stationId = intent.getStringExtra("extras_station_id");
                showRoute(stationId);
            } else if (action.equals("ru.ralrorel.create_station_fault")) {
                String stationId = intent.getStringExtra("extras_station_id");
                // Opens the fault screen for result, passing the station id from the broadcast.
                startActivityForResult(FaultsActivity.getIntent(this, stationId), RequestCodes.FAULTS_ACTIVITY);
            } else {
                super.onLocalBroadcastReceive(context, intent);
            }
        }
    }

    /**
     * Returns true if the location moved more than LOCATION_UPDATE_METERS away from the active place,
     * or if there is no active place yet.
     */
    private boolean shouldHandleLocationUpdate(Location location) {
        // Defaults to true, so when getActivePlace throws NotFoundException the fix is always
        // accepted.
        boolean handle = true;
        try {
            Mappable place = mLocationManager.getActivePlace();
            int distance = place.distanceTo(location);
            // Example: a fix exactly 50 m from the active place is ignored, while one 51 m away is
            // handled.
            if (distance <= LOCATION_UPDATE_METERS) {
                handle = false;
            }
        } catch (NotFoundException e) {
        }

        return handle;
    }

    /**
     * Subclasses can override this to react to a new position; this version stores the point as
     * the active place and tells StationsStore the venue changed.
     */
    protected void onLocationChanged(MapPoint location) {
        mLocationManager.setActivePlace(location);
        mStationsStore.activeVenueChanged(location);
    }

    /**
     * Only logs, and only when DEBUG is set; onActivityResult calls it when the Play services
     * resolution returns RESULT_OK.
     */
    private void googlePlayInstalled() {
        if (DEBUG) {
            Log.w(TAG, "googlePlayInstalled");
        }
    }

    private void enableActivityRecognition(Context context) {
        /*
         * Instantiate a new activity recognition client. Store the client in a field for later use.
        */
        Intent detectedActivitiesIntent = new Intent(context, ActivityRecognitionIntentService.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code, so
        // only the newest one stays valid.
        mActivityRecognitionPendingIntent = PendingIntent.getService(context, 0, detectedActivitiesIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        GooglePlayServicesClient.ConnectionCallbacks activityRecognitionConnectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Updates are requested only if the client reports that it is connected at this
                // point.
                boolean isArConnected = mActivityRecognitionClient.isConnected();
                if (DEBUG) {
                    logLocationListeners(String.format("ActivityRecognitionClient onConnected isConnected={%b}", isArConnected));
                }

                if (isArConnected) {
                    mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);
                }
            }

            @Override
            public void onDisconnected() {
                if (DEBUG) {
                    logLocationListeners(String.format("activityRecognitionConnectionCallbacks onDisconnected"));
                }
                // Clearing the field makes onPause skip the disconnect for this client.
                mActivityRecognitionClient = null;
            }
        };
        mActivityRecognitionClient = new ActivityRecognitionClient(context, activityRecognitionConnectionCallbacks, mConnectionFailedListener);
        mActivityRecognitionClient.connect();
    }

    private void logLocationListeners(String message) {
        Log.d(TAG, "#location " + message);
    }

    /**
     * Priority handed to LocationProvider.onResume; subclasses may override it.
     */
    protected int getLocationAccuracy() {
        return 2;
    }

    protected void showRoute(String stationId) {
        Station station;
        // If StationsStore has no station with this id, the route request ends without any message
        // to the user.
        try {
            station = mStationsStore.getStation(stationId);
        } catch (NotFoundException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return;
        }

        SettingsPrefs settingsStore = new SettingsPrefs(this);
        MapPoint destination = new MapPoint(station.getLat(), station.getLng());

        // A stored value of 0 shows the chooser dialog, which reports back through onChosen; any
        // other stored value goes straight to onChosen.
        int navigationApp = settingsStore.getNavigationApp();
        if (navigationApp == 0) {
            NaviChooseDialog dialog = NaviChooseDialog.newInstance(destination);
            dialog.show(getSupportFragmentManager(), "dialog_navi_choose");
        } else {
            onChosen(navigationApp, destination);
        }
    }

    /**
     * Callback method to receive dialog.
     *
     * Called after a navigation has been chosen.
     */
    @Override
    public void onChosen(int nav, MapPoint destination) {

        Intent intent = null;
        // Values 1, 2 and 3 select the Google, Yandex or Waze intent from NaviUtils; any other
        // value leaves intent null and nothing starts.
        switch (nav) {
            case 1:
                intent = NaviUtils.googleIntent(destination);
                break;
            case 2:
                intent = NaviUtils.yandexIntent(destination);
                break;
            case 3:
                intent = NaviUtils.wazeIntent(destination);
                break;
        }

        // The intent starts only when NaviUtils.hasPackage finds an app for it; otherwise the call
        // does nothing.
        if ((intent != null) && NaviUtils.hasPackage(this, intent)) {
            startActivity(intent);
        }
    }

    // network check

    private class NetworkCheckTimer extends CountDownTimer {

        private TextView mMessageView;

        /**
         * Counts down the current retry delay in one-second ticks, refreshing the network message
         * text, and runs a new check when it finishes. Tapping the message cancels the wait and
         * checks at once.
         */
        public NetworkCheckTimer(long delay) {
            super(delay, 1000);

            mMessageView = (TextView) findViewById(R.id.message_network);
            if (mMessageView != null) {
                mMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the message, then drops the timer so that createNetworkCheck is
                        // not blocked by it.
                        v.setVisibility(View.GONE);
                        cancelNextCheckTimer();
                        createNetworkCheck();
                    }
                });
            }
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMessageView != null) {
                        // In debug builds the seconds left are appended; for example, 3990 ms left
                        // becomes 3980 ms and shows 3.
                        StringBuilder sb = new StringBuilder(getString(R.string.message_network));
                        if (DEBUG) {
                            long ms = millisUntilFinished - 10;
                            long sec = ms / 1000;
                            Log.d(TAG, String.format("onTimerTick millis %d sec %d", ms, sec));
                            sb.append(' ');
                            sb.append(sec);
                        }
                        mMessageView.setText(sb);
                    }
                }
            });
        }

        @Override
        public void onFinish() {
            // The field is cleared first because createNetworkCheck refuses to start while a timer
            // is recorded.
            mNextCheckTimer = null;
            createNetworkCheck();
        }
    }

    /**
     * Handles the result of one connectivity check. Success hides the network message and resets
     * the delay; failure shows the message, doubles the delay and schedules a retry.
     */
    private class NetworkCheckResponse implements ApiCallback<Integer, String> {

        private TextView mMessageView;

        private NetworkCheckResponse() {
            mMessageView = (TextView) findViewById(R.id.message_network);
        }

        @Override
        public void onComplete(Integer requestCode, String result) {
            if (mMessageView != null) {
                mMessageView.setVisibility(View.GONE);
            }
            mNetworkDelay = NETWORK_DELAY;
            mNetworkCheck = null;
        }

        @Override
        public void onError(Integer requestCode, Throwable error) {
            if (mMessageView != null) {
                mMessageView.setVisibility(View.VISIBLE);
            }

            // Doubling happens before the timer starts, so successive failures wait 4000, 8000,
            // 16000 and then 30000 ms (32000 capped), staying at 30000 after that.
            mNetworkDelay *= 2;
            if (mNetworkDelay > NETWORK_DELAY_MAX) {
                mNetworkDelay = NETWORK_DELAY_MAX;
            }

            // Cleared before createNextCheckTimer runs; the new timer then blocks further checks
            // until it finishes or is cancelled.
            mNetworkCheck = null;
            createNextCheckTimer();
        }
    }


    /**
     * Keeps at most one check going: it does nothing while a check is in flight or a retry timer
     * is pending. It is called from the connection-error broadcast, when the timer finishes and
     * when the message is tapped.
     */
    private void createNetworkCheck() {
        if (DEBUG) {
            Log.v(TAG, "createNetworkCheck");
        }
        boolean isCheckInProgress = (mNetworkCheck != null);
        if (isCheckInProgress) {
            if (DEBUG) {
                Log.v(TAG, String.format("createNetworkCheck isCheckInProgress=%b", isCheckInProgress));
            }
        } else {
            boolean isTimerInProgress = (mNextCheckTimer != null);
            if (isTimerInProgress) {
                if (DEBUG) {
                    Log.v(TAG, String.format("createNetworkCheck isTimerInProgress=%b", isTimerInProgress));
                }
            } else {
                mNetworkCheck = mApi.checkConnection(new NetworkCheckResponse());
            }
        }
    }

    private void cancelNetworkCheck() {
        if (mNetworkCheck != null) {
            // Cancels the Volley request and clears the field so that a later createNetworkCheck
            // can start a new one.
            mNetworkCheck.cancel();
            mNetworkCheck = null;
        }
    }

    private void createNextCheckTimer() {
        if (DEBUG) {
            Log.v(TAG, "createNextCheckTimer");
        }
        // Uses mNetworkDelay as already doubled by onError.
        mNextCheckTimer = new NetworkCheckTimer(mNetworkDelay);
        mNextCheckTimer.start();
    }

    private void cancelNextCheckTimer() {
        if (mNextCheckTimer != null) {
            mNextCheckTimer.cancel();
            mNextCheckTimer = null;
        }
    }

    // play services

    private boolean checkPlayServicesAvailable() {
        // Returns the plain availability even after a prompt is shown, so onResume skips activity
        // recognition until a later resume finds services available.
        boolean isAvailable = isPlayServicesAvailable();
        if (DEBUG) {
            Log.v(TAG, String.format("checkPlayServicesAvailable isAvailable=%b", isAvailable));
        }
        if (!isAvailable) {
            int status = GooglePlayUtils.getPlayServicesStatus(this);
            // handleError gets the first chance to show a resolution. If it reports the error as
            // not handled, a fallback alert offers to open the Play Store page for Google Play
            // services.
            boolean isErrorHandled = GooglePlayUtils.handleError(status, this, GOOGLE_PLAY_FAILURE_RESOLUTION_REQUEST);
            if (!isErrorHandled) {
                //noinspection ConstantConditions
                BaseAlertDialog.newInstance(this)
                        .setMessage(R.string.play_services_error)
                        .setPositiveButton(R.string.play_services_install, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewIntent("market://details?id=com.google.android.gms");
                            }
                        })
                        .show();
            }
        }

        return isAvailable;
    }

    @Override
    public boolean isPlayServicesAvailable() {
        return GooglePlayUtils.isAvailable(this);
    }

    @Override
    public void getUserToken(int requestType, UserTokenReceiver userTokenReceiver, Bundle args) {

        UserAuthenticator userAuthenticator = new UserAuthenticator(this);
        boolean isRegistered = userAuthenticator.isAuthorized();
        if (DEBUG) {
            Log.v(TAG, String.format("getUserToken requestCode=%d isAuthorized=%b", requestType, isRegistered));
        }

        Map<String, String> analyticsParams = new HashMap<String, String>();
        analyticsParams.put("param_is_registered", String.valueOf(isRegistered));
        // Only price submissions and station additions are logged, each with whether the user was
        // registered.
        switch (requestType) {
            case RequestCodes.TOKEN_SUBMIT_PRICE:
                FuelAnalytics.logEvent("add_price", analyticsParams);
                break;
            case RequestCodes.TOKEN_STATION_ADD:
                FuelAnalytics.logEvent("add_station", analyticsParams);
                break;
        }

        if (isRegistered) {
            userTokenReceiver.tokenReceived(requestType, args);
        } else {
            mTokenReceiver = userTokenReceiver;

            Intent intent = ProfileActivity.getIntent(this);
            // A null args gets a new Bundle; a Bundle passed in by the caller is changed in place
            // by the flag below.
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("user_token_close_after_signup", true);
            intent.putExtras(args);
            // The result reaches the receiver only if requestType is one of the token codes that
            // onActivityResult matches.
            startActivityForResult(intent, requestType);
        }
    }
}

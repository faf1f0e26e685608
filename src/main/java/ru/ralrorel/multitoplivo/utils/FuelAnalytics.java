/*
 * Puts Google Analytics event reporting and Crashlytics start-up behind static methods that share
 * one instance. createInstance must run before any logEvent call, because each of them reads the
 * tracker from sInstance. When sendData is false, analytics runs in dry-run mode and CrashHandler
 * is told to crash on exceptions.
 */
package ru.ralrorel.multitoplivo.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.common.utils.CrashHandler;

public class FuelAnalytics extends CrashHandler {
    private static final boolean DEBUG = MultiToplivo.SHOW_LOGS;
    private static final String TAG = "FuelAnalytics";

    /**
     * Only createInstance sets this; calling logEvent while it is still null throws
     * NullPointerException.
     */
    private static FuelAnalytics sInstance;

    private Tracker mTracker;

    public static void onStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void onStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    @Deprecated
    public static void logEvent(final String event) {
        // The deprecated overloads file events under the default category "android".
        logEvent(FuelAnalyticsParams.category_default, event);
    }

    @Deprecated
    public static void logEvent(final String event, Map<String, String> params) {
        logEvent(FuelAnalyticsParams.category_default, event, params);
    }

    public static void logEvent(String category, String event) {
        sInstance.mTracker.send(new HitBuilders.EventBuilder(category, event).build());
    }

    public static void logEvent(String category, String event, Map<String, String> params) {
        sInstance.mTracker.send(new HitBuilders.EventBuilder(category, event).setAll(params).build());
    }

    public static void fuelIdDidSet(final int fuelId) {
        Map<String, String> params = new HashMap<>();
        // The id goes in as a string, so fuel id 3 is sent as fuel_type_id=3 on a choose_fuel
        // event in the default category.
        params.put(FuelAnalyticsParams.PARAM_FUEL_TYPE_ID, String.valueOf(fuelId));
        logEvent(FuelAnalyticsParams.EVENT_CHOOSE_FUEL, params);
    }

    public static void createInstance(Context context, boolean sendData) {
        if (DEBUG) Log.v(TAG, String.format("createInstance sendData=%b", sendData));
        sInstance = new FuelAnalytics(context, sendData);
        Crashlytics.start(context);
    }

    private FuelAnalytics(Context context, final boolean sendData) {
        // debug is the inverse of sendData: when true, hits are built but not sent, and exceptions
        // crash.
        final boolean debug = !sendData;
        CrashHandler.setIsCrashOnException(debug);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.setDryRun(debug);
        mTracker = createTracker(analytics);
    }

    private synchronized Tracker createTracker(GoogleAnalytics analytics) {
        // The tracker's settings come from the analytics XML resource, not from code.
        return analytics.newTracker(R.xml.analytics);
    }
}

// Stand-in for Crashlytics (crash reporting; not served): reports go to the log, with the keys
// set before them.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Integer> sKeys = new TreeMap<>();
    private static boolean sStarted;

    private Crashlytics() {
    }

    public static void start(Context context) {
        // The context is ignored; the library's start uses it to set up reporting.
        sStarted = true;
    }

    public static synchronized void setInt(String key, int value) {
        sKeys.put(key, value);
    }

    /** Logged only once started, as the real reporter sends nothing before. */
    public static synchronized void logException(Throwable throwable) {
        if (sStarted) Log.w(TAG, "keys " + sKeys, throwable);
    }
}

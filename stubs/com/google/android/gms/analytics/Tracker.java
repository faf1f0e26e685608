// Stand-in for Google Play services' analytics Tracker: sends hits to the log (none in dry run).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private static final String TAG = "Analytics";

    private final GoogleAnalytics mAnalytics;
    private final int mConfigResId;

    Tracker(GoogleAnalytics analytics, int configResId) {
        mAnalytics = analytics;
        mConfigResId = configResId;
    }

    public void send(Map<String, String> hit) {
        // Nothing leaves the device; the library queues hits for upload.
        if (!mAnalytics.isDryRun()) Log.i(TAG, "tracker " + mConfigResId + " hit " + hit);
    }
}

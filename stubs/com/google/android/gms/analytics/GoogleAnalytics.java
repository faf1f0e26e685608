// Stand-in for Google Play services' GoogleAnalytics (analytics; the served 17.0.0 part is only a
// shell). Hits go to the log, unless dry run is on; the activities in view are counted.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private boolean mDryRun;
    private int mActivitiesStarted;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public void reportActivityStart(Activity activity) {
        mActivitiesStarted++;
    }

    public void reportActivityStop(Activity activity) {
        mActivitiesStarted--;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    /** A tracker for the configuration in the given XML resource. */
    public Tracker newTracker(int configResId) {
        // The resource is never read; the library loads the tracker's settings from it.
        return new Tracker(this, configResId);
    }
}

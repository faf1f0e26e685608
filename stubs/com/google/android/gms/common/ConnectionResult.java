// Stand-in for Google Play services' ConnectionResult (common): why a services client could not
// connect, and the PendingIntent that may fix it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public boolean hasResolution() {
        // Any attached intent counts here, even with SUCCESS; the library also requires a nonzero
        // error code.
        return mResolution != null;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** Starts the resolution, whose result comes back to the activity under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}

// Stand-in for Google Play services' old ActivityRecognitionClient (location), which the served
// 17.0.0 part replaced with another API. The stand-in connects at once; it has no recogniser, so
// the PendingIntent it is given is kept and never sent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient implements GooglePlayServicesClient {
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private boolean mConnected;
    private PendingIntent mUpdates;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // The failure listener is dropped, since connecting never fails here.
        mCallbacks = callbacks;
    }

    public void connect() {
        mConnected = true;
        // The callback runs before connect returns; the library calls it later, once connected.
        mCallbacks.onConnected(null);
    }

    public void disconnect() {
        mConnected = false;
        mUpdates = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** @throws IllegalStateException when not connected */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        checkConnected();
        mUpdates = callbackIntent;
    }

    /** @throws IllegalStateException when not connected */
    public void removeActivityUpdates(PendingIntent callbackIntent) {
        checkConnected();
        if (callbackIntent.equals(mUpdates)) mUpdates = null;
    }

    private void checkConnected() {
        if (!mConnected) throw new IllegalStateException("not connected");
    }
}

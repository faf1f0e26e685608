// Stand-in for Google Play services' ActivityRecognitionResult (location): the activity a
// recognition update carries in its Intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

public final class ActivityRecognitionResult {
    static final String EXTRA_TYPE = "com.google.android.gms.location.activity_type";
    static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.activity_confidence";

    private final DetectedActivity mMostProbable;

    private ActivityRecognitionResult(DetectedActivity mostProbable) {
        mMostProbable = mostProbable;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    /** The result in intent, or null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        // Built from two int extras; the library reads a parcelled result that lists several
        // probable activities.
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_TYPE, -1), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mMostProbable;
    }
}

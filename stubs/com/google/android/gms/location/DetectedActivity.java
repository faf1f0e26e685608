// Stand-in for Google Play services' DetectedActivity (location): what the user is doing, and how
// sure the recogniser is (0-100).
package com.google.android.gms.location;

public final class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    /**
     * The library's UNKNOWN, 4, has no constant here.
     */
    public static final int TILTING = 5;

    private final int mType;
    private final int mConfidence;

    public DetectedActivity(int type, int confidence) {
        mType = type;
        mConfidence = confidence;
    }

    public int getType() {
        return mType;
    }

    public int getConfidence() {
        return mConfidence;
    }
}

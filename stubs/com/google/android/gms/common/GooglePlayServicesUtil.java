// Stand-in for Google Play services' GooglePlayServicesUtil (common). The stand-in services are
// always present, so the check answers SUCCESS; the served 17.0.0 part lacks
// getOpenSourceSoftwareLicenseInfo.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog naming the error, or null for SUCCESS. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // requestCode is ignored and only an OK button is offered; the library's dialog can start
        // an update or a settings screen.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The stand-in carries no third-party code, so it names itself only. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services stand-in: no third-party software.";
    }
}

/*
 * Wraps GooglePlayServicesUtil to check whether Google Play services can be used and, when they
 * can't, to show the library's error dialog. getPlayServicesStatus returns the raw status code,
 * isAvailable reduces it to yes or no, and handleError takes such a status and decides how to
 * react.
 */
package com.caldarix.locationkit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.here.Util;

/**
 * Utils for work with Google play services
 */
public class GooglePlayUtils {

    /**
     * Get status of google play services
     *
     * @param context Context
     * @return Status of google play services represented by one of GooglePlayServicesUtil constants.
     */
    public static int getPlayServicesStatus(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * Whether google play services are available on the device
     */
    public static boolean isAvailable(Context context) {
        int status = getPlayServicesStatus(context);
        // Any status other than ConnectionResult.SUCCESS counts as unavailable, including states
        // the user might be able to resolve.
        switch (status) {
            case ConnectionResult.SUCCESS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Handle result of google play services availability check
     *
     * @param status Status of google play services
     * @param activity Activity
     * @param requestCode Code of request
     * @return True if user is able to fix issue, false otherwise
     */
    public static boolean handleError(int status, Activity activity, int requestCode) {
        // When Util.isHereMapsAvailable() is true, the method reports true without showing any
        // dialog.
        if (Util.isHereMapsAvailable()) {
            return true;
        }
        // getErrorDialog gives null when the status has no dialog, and that is the only path that
        // returns false.
        final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode);
        if (errorDialog != null) {
            errorDialog.show();
            return true;
        }
        return false;
    }
}

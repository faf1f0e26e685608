/*
 * Static helpers that build and check intents for other apps.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.ralrorel.utils.NaviUtils;

public class IntentHandler {

    /**
     * True when an installed activity handles the intent.
     */
    public static boolean couldResolveIntent(Context context, Intent intent) {
        return NaviUtils.hasPackage(context, intent);
    }

    /**
     * Opens the dialler with the number; the user places the call.
     */
    public static Intent callPhoneIntent(String phone) {
        // ACTION_DIAL only opens the dialler, so no call permission is needed. The number is put
        // after "tel:" as given, without encoding.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
    }
}

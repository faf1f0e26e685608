/*
 * Creates AlertDialog builders with the inverse background forced on, as used for the ads-off
 * prompt.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.AlertDialog;
import android.content.Context;

public class BaseAlertDialog {

    public static AlertDialog.Builder newInstance(Context context) {
        return new AlertDialog.Builder(context)
                .setInverseBackgroundForced(true);
    }

}

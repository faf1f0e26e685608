/*
 * Wraps the system vibrator. success plays a pattern of 0 ms delay then 50 ms vibration, and -1
 * means it does not repeat.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {

    private Vibrator mVibrator;

    public VibratorHelper(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void success() {
        long[] pattern = { 0, 50 };
        mVibrator.vibrate(pattern, -1);
    }


}

/*
 * Log switches and sleep helpers. delay sleeps only when DEBUG, which comes from SHOW_LOGS, is on.
 * An interrupted sleep is printed and swallowed, so the caller simply resumes early with the
 * interrupt flag cleared.
 */
package ru.ralrorel.multitoplivo.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import ru.ralrorel.multitoplivo.app.MultiToplivo;

public class LogUtils {
    public static final boolean BUILD_CONFIG_DEBUG = false;
    public static final boolean DEBUG = MultiToplivo.SHOW_LOGS;

    private static final String TAG = LogUtils.class.getSimpleName();

    public static void startMethodTracing(final String trackName) {
    }

    public static void startMethodTracing(final String trackName, final int sizeBytes) {
    }

    public static void stopMethodTracing() {
    }

    public static void delay(final int seconds) {
        if (DEBUG) Log.v(TAG, String.format("delay seconds=%d", seconds));

        if (DEBUG) {
            try {
                TimeUnit.SECONDS.sleep(seconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public static void backOff(final int seconds) {
        if (DEBUG) Log.v(TAG, String.format("back off seconds=%d", seconds));

        // Unlike delay, backOff blocks the calling thread for the whole interval whatever DEBUG
        // is.
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

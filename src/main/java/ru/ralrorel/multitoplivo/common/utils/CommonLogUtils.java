package ru.ralrorel.multitoplivo.common.utils;

import android.os.Debug;

import java.util.concurrent.TimeUnit;

public class CommonLogUtils {
    public static final boolean DEBUG = false;

    private static final String TAG = CommonLogUtils.class.getSimpleName();

    private static boolean sIsTraceStarted = false;

    /**
     * 32,000,000 bytes, counted in decimal megabytes rather than 32 × 1024 × 1024.
     */
    private static final int TRACE_SIZE_IN_BYTES = 32 * 1000 * 1000;

    /**
     * Does nothing; the argument is ignored.
     */
    @SuppressWarnings("UnusedParameters")
    public static void delay(int seconds) {
    }

    public static void backOff(int seconds) {
        // Blocks the calling thread. An interrupt is printed and the thread's interrupted flag is
        // set again, so the caller can stop.
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public static void startTracing(String traceName) {
        sIsTraceStarted = true;
        Debug.startMethodTracing(traceName, TRACE_SIZE_IN_BYTES);
    }

    public static void stopTracing() {
        Debug.stopMethodTracing();
        sIsTraceStarted = false;
    }

}

/*
 * Thin wrapper over Crashlytics whose static switch changes how errors surface. logException
 * always reports and then, when the switch is on, rethrows the error wrapped in a
 * RuntimeException. logNotFatalException only prints the stack trace when the switch is on, and
 * reports to Crashlytics only when it is off.
 */
package ru.ralrorel.multitoplivo.common.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class CrashHandler {

    private static boolean sIsCrashOnException = false;

    public static void setIsCrashOnException(boolean isCrashOnException) {
        sIsCrashOnException = isCrashOnException;
    }

    public static void start(Context context) {
        Crashlytics.start(context);
    }

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);

        if (sIsCrashOnException) {
            throw new RuntimeException(throwable);
        }
    }

    public static void logNotFatalException(Throwable throwable) {
        if (sIsCrashOnException) {
            throwable.printStackTrace();
        } else {
            Crashlytics.logException(throwable);
        }
    }
}

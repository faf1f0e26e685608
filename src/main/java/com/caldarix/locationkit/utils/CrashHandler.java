package com.caldarix.locationkit.utils;

/**
 * Interface that wraps a crash reporting library, so the implementation can be swapped.
 */
public interface CrashHandler {

    /**
     * Log a fatal throwable
     *
     * @param throwable throwable that happened
     */
    void logException(Throwable throwable);

    /**
     * Log throwable for exceptions that happened but you're not required to handle
     *
     * @param throwable throwable that happened
     */
    void logNotFatalException(Throwable throwable);
}

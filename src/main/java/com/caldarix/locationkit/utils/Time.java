/*
 * Millisecond durations built up from SECOND; MONTH is a fixed thirty days, not a calendar month.
 */
package com.caldarix.locationkit.utils;

public class Time {

    public interface MILLISECONDS {
        long SECOND = 1000;
        long MINUTE = 60 * SECOND;
        long HOUR = 60 * MINUTE;
        long DAY = 24 * HOUR;
        long MONTH = 30 * DAY;
    }
}

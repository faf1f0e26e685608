/*
 * Millisecond lengths of standard time units, each built from the one before it using long
 * arithmetic.
 */
package ru.ralrorel.multitoplivo.common.utils;

public class Time {

    public interface MILLISECONDS {
        long SECOND = 1000L;

        long MINUTE = 60L * SECOND;
        
        long HOUR = 60L * MINUTE;
        
        long DAY = 24L * HOUR;
        
        /**
         * A flat 30 days, which is 2 592 000 000 ms; this exceeds int's maximum, so the L suffixes
         * are needed.
         */
        long MONTH = 30L * DAY;
    }

}

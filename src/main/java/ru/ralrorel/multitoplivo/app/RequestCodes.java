/*
 * Integer request codes used to tell results apart. The values 4, 5 and 11 to 16 are distinct, so
 * each result can be matched to its request.
 */
package ru.ralrorel.multitoplivo.app;

public interface RequestCodes {

    public static final int FROM_STATION_FRAGMENT = 4;
    public static final int FAULTS_ACTIVITY = 5;
    public static final int TOKEN_SUBMIT_PRICE = 11;
    public static final int TOKEN_STATION_ADD = 12;
    public static final int TOKEN_RATING_ADD = 13;
    /**
     * Interface fields are implicitly public static final, so this one is public like the rest.
     */
    static final int TOKEN_REVIEW_ADD = 14;
    public static final int TOKEN_STATION_FAULT = 15;
    public static final int TOKEN_STATION_FAVORITE = 16;
};

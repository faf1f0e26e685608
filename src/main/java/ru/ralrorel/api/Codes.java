/*
 * Error codes found in the err field of API responses, where 0 means success. ApiRequest sends
 * every nonzero code to the callback's onError, and WRONG_CLIENT also resets the controller's
 * tokens. The token code copies a failing rand or init code into the caller's ObjectHolder.
 */
package ru.ralrorel.api;

public interface Codes {

    /**
     * No error
     */
    public static final int OK = 0;

    /**
     * Unknown error
     */
    public static final int UNKNOWN_ERROR = -1;


    /**
     * Wrong client
     */
    public static final int WRONG_CLIENT = 7003;

    /**
     * Wrong client_hash
     */
    public static final int WRONG_HASH = 7004;

    /**
     * Wrong params count
     */
    public static final int WRONG_PARAMS = 7007;

    /**
     * Requested object not found
     */
    public static final int NO_OBJECT = 7009;

    /**
     * No filter
     */
    public static final int NO_FILTER = 7101;

    /**
     * Not logged
     */
    public static final int USER_RATING_UNAUTHORIZED = 7203;

    /**
     * Geocoding failed
     */
    public static final int GEOCODE_FAILED = 7020;

    /**
     * Routing failed
     */
    public static final int ROUTE_FAILED = 7022;

    /**
     * Sms rates are disabled
     */
    public static final int SMS_UNAVAILABLE = 7027;
}

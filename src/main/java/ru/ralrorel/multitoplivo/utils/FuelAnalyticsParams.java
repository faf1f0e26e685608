/*
 * String keys for analytics categories, event names and event parameters, passed to
 * FuelAnalytics.logEvent. Interface fields are implicitly public static final, so the fields
 * written without final are constants too.
 */
package ru.ralrorel.multitoplivo.utils;

public interface FuelAnalyticsParams {
    public static String category_default = "android";
    public static String category_emergency = "Emergency";

    // EVENTS
    public static String EVENT_CHOOSE_FUEL = "choose_fuel";
    public static String EVENT_ADD_STATION = "add_station";
    public static String EVENT_ADD_PRICE = "add_price";
    public final static String EVENT_SOS_SENT = "sos_sent";
    public final static String EVENT_TOWING_CALL = "evacuator_call";
    public final static String EVENT_TOWING_REQUEST = "evacuator_request";
    public final static String EVENT_TOWING_REQUEST_SUCCESS = "evacuator_request_success";
    public static String EVENT_OPEN_SETTINGS = "open_settings";

    // PARAMS
    public static String PARAM_FUEL_TYPE_ID = "fuel_type_id";
    public static String PARAM_FRIENDS_COUNT = "friends_count";

    // AUTHORIZATION
    public static String event_sign_in_started = "event_sign_in_started";
    public static String event_sign_in_success = "event_sign_in_success";
    public static String param_auth_provider = "param_auth_provider";
    public static String param_is_registered = "param_is_registered";

}

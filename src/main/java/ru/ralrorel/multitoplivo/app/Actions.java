/*
 * String constants shared as intent actions and extra keys, so a sender and its receiver only
 * match when both use the same value from here. Most values carry a "ru.ralrorel" prefix, but
 * EDIT_PRICE, SHOW_ROUTE and the two download task values are short bare strings.
 */
package ru.ralrorel.multitoplivo.app;

public interface Actions {

	public String SMS_SENT = "ru.ralrorel.action.SMS_SENT";
	public String SMS_DELIVERED = "ru.ralrorel.action.SMS_DELIVERED";
	public String LOCATION_UPDATE = "ru.ralrorel.location_update";
	public String ACTIVITY_UPDATE = "ru.ralrorel.activity_update";
	public String CREATE_STATION_FAULT = "ru.ralrorel.create_station_fault";
	public String USER_INFO_CHANGED = "toplivo.user_info_changed";
	public String ROUTE_BUILT = "ru.ralrorel.route_built";
	public String EDIT_PRICE = "edit_price";
	public String AD_LOADED = "ru.ralrorel.action.AD_LOADED";
	public String QUERY_FOR_PLACES = "ru.ralrorel.multitoplivo.query_for_places";
	/**
	 * The EXTRA_ values sit beside the action values here but are keys for data carried inside an
	 * intent.
	 */
	public String EXTRA_VENUE = "ru.ralrorel.extra.venue";
	public String EXTRA_LOCATION = "ru.ralrorel.extra.location";
	public String ERROR_CONNECTION = "ru.ralrorel.error.connection";
	public String SYNC_SERVICE_FINISHED = "ru.ralrorel.action.sync_service_finished";
	public String SHOW_ROUTE = "action_show_route";
	/**
	 * The download start and finish values share no prefix with the rest.
	 */
	public String DOWNLOAD_TASK_STARTED = "task_started";
	public String DOWNLOAD_TASK_FINISHED = "task_finished";
    public String OPEN_URL = "ru.ralrorel.open_url";
    public String SHOW_PROFILE = "ru.ralrorel.show_profile";
}

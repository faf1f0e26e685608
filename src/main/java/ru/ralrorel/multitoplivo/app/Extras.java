/*
 * Key strings for values passed between screens and components. Most start with "extras_" or
 * "extra_", while several are bare words.
 */
package ru.ralrorel.multitoplivo.app;

public interface Extras {

	public String MAP_POINT = "extras_map_point";
	public String CAMERA_POSITION = "extras_camera_position";
	/**
	 * This key has no extras prefix.
	 */
	public String USER_TOKEN_CLOSE_AFTER_SIGNUP = "user_token_close_after_signup";
	public String NEWS = "extras_news";
	public String USER_ACTIVITY = "user_activity";
	public String STATION_ID = "extras_station_id";
	public String PRICE = "extra_price";
    public String SKU = "sku";
    public String URL = "url";
}

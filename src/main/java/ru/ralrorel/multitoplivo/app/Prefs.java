/*
 * Preference key names gathered in one place.
 */
package ru.ralrorel.multitoplivo.app;

public interface Prefs {

	static final String FUEL_TYPE = "pref_fueltype";
	static final String TRACK_MODE = "pref_track_mode";
	static final String MAP = "pref_map";
	static final String NAVIGATION_APP = "pref_navigation_app";
	static final String FAV_STATIONS = "pref_fav_stations";
	static final String FAV_CARDS = "pref_fav_cards";
	static final String FAV_BRANDS = "pref_fav_brands";
	static final String FILTER_SERVICES = "pref_filter_services";
    /**
     * Unlike the other keys, this value has no "pref_" prefix and reads "ad_purshased"; any stored
     * value is found only under this exact spelling.
     */
    static final String DISABLE_AD = "ad_purshased";
}

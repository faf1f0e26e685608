/*
 * Wraps two preference stores: a private file named after the package, for app state such as
 * version info, ad-offer counters, SOS options and favourite sets, and the default shared
 * preferences, read for keys such as map provider, fuel type and navigation app. One instance is
 * made by createInstance and returned by getInstance, which gives null until createInstance has
 * run. Writes to the private file go through one editor kept for the object's life, each finished
 * by apply through CompatUtils. String sets use native set storage on Honeycomb and later and a
 * single string encoded by PreHoneycombUtils before that.
 */
package ru.ralrorel.multitoplivo.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.LogUtils;
import ru.ralrorel.multitoplivo.utils.PreHoneycombUtils;
import ru.ralrorel.utils.CompatUtils;

public class AppPrefs {

    private static final String SOS_MESSAGE = "sos_message";
    private static final String SOS_QUICK_SEND = "sos_quick_send";
    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String FIRST_START = "first_start";
    private static final String GPS_LAST_SHOWN = "gps_last_shown";
    private static final String AD_COUNT = "ads_count";
    private static final String AD_LAST_SHOWN = "ads_last_shown";
    private static final String APP_VERSION = "appVersion";
    private static final String PLAY_VERSION_CODE = "play_version_code";
    private static final String PLAY_VERSION_NAME = "play_version_name";
    private static final String PLAY_VERSION_NOTIFICATION = "play_version_notification";
    private static final String SOS_CONFIRM = "sos_confirm";

    /**
     * Default returned by getAppVersion when no version key exists.
     */
    public static final int NEW_INSTALLATION = 1;

    private static final String TAG = AppPrefs.class.getSimpleName();

    /**
     * Replaced each time createInstance is called.
     */
    private static AppPrefs sInstance;

    /**
     * Default shared preferences, holding keys such as pref_map, pref_fueltype and pref_fav_cards.
     */
    private SharedPreferences mSettingsPrefs;

    /**
     * Private file named after the package; prefsEditor is its editor and is reused by the setters
     * for this file.
     */
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;

    private static final String LAST_CALL_TO_ACTION_DATE = "last_call_to_action_date";

    private static final String DATASET_PLACE_LAT = "dataset_place_lat";
    private static final String DATASET_PLACE_LNG = "dataset_place_lng";

    private static final String SOS_INCLUDE_NAME = "sos_include_name";
    private static final String SOS_INCLUDE_ADDRESS = "sos_include_address";
    private static final String SOS_INCLUDE_COORDINATES = "sos_include_coordinates";
    private static final String SOS_INCLUDE_MAPLINK = "sos_include_maplink";

    private static final String INIT_SUCCESS = "init_success";

    public static void createInstance(Context context) {
        sInstance = new AppPrefs(context);
    }

    public static AppPrefs getInstance() {
        return sInstance;
    }

    /**
     * The sentinel "default" marks a missing key, so a stored value literally equal to "default"
     * is also returned as null.
     */
    private static String getValueOrNull(SharedPreferences sp, String key) {
        String value = sp.getString(key, "default");
        if (value.equals("default"))
            value = null;
        return value;
    }

    /**
     * An empty-string entry is removed from the result whichever path read the value.
     */
    private static Set<String> getStringSet(SharedPreferences sharedPref, String key) {
        Set<String> result;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                result = sharedPref.getStringSet(key, new HashSet<String>());
            } else {
                String value = sharedPref.getString(key, "");
                result = PreHoneycombUtils.stringToSet(value);
            }
            result.remove("");
        } catch (ClassCastException e) {
            // Stored value has a different type: drop it and start from an empty set
            FuelAnalytics.logException(e);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(key);
            apply(editor);

            result = new HashSet<String>();
        }

        return result;
    }

    /**
     * Uses the same API-level test as getStringSet, so a value is read back in the form it was
     * written.
     */
    private static void setStringSet(SharedPreferences sharedPref, String key, Set<String> values) {
        SharedPreferences.Editor editor = sharedPref.edit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(key, values);
        } else {
            editor.putString(key, PreHoneycombUtils.setToString(values));
        }
        apply(editor);

    }

    /**
     * Every write in this class is finished through this helper.
     */
    private static void apply(SharedPreferences.Editor editor) {
        CompatUtils.SharedPreferencesApply(editor);
    }

    @Deprecated
    public AppPrefs(Context context) {
        mSettingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        appSharedPrefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Storing 0 as the notification time makes the next getPlayVersionName call return the new
     * name at once.
     */
    public void setAppInfo(int versionCode, String versionName) {
        prefsEditor.putInt(PLAY_VERSION_CODE, versionCode);
        prefsEditor.putString(PLAY_VERSION_NAME, versionName);
        prefsEditor.putLong(PLAY_VERSION_NOTIFICATION, 0L);
        apply(prefsEditor);
    }

    public int getAppVersion() {
        // Returns NEW_INSTALLATION when no version has been stored.
        return appSharedPrefs.getInt(APP_VERSION, NEW_INSTALLATION);
    }

    public void setAppVersion(int appVersion) {
        prefsEditor.putInt(APP_VERSION, appVersion);
        apply(prefsEditor);
    }

    public int getPlayVersionCode() {
        return appSharedPrefs.getInt(PLAY_VERSION_CODE, -1);
    }

    /**
     * Returns the stored name at most once per day and records when it did: with a stored time of
     * 0, notification becomes now minus two days, which is before now minus one day, so the name
     * is returned and now is saved; a call within the next 24 hours finds notification after the
     * one-day mark and gets null. With no name stored, null is returned and the time is left
     * alone.
     */
    public String getPlayVersionName() {

        String versionName = null;

        Calendar lastshown = Calendar.getInstance();
        lastshown.add(Calendar.DAY_OF_YEAR, -1);

        Calendar notification = Calendar.getInstance();
        long timeInMillis = appSharedPrefs.getLong(PLAY_VERSION_NOTIFICATION, 0);

        if (timeInMillis != 0) {
            notification.setTimeInMillis(timeInMillis);
        } else {
            // Shift a little bit to earlier than lastshown
            notification.add(Calendar.DAY_OF_YEAR, -2);
        }

        if (notification.before(lastshown)) {
            versionName = appSharedPrefs.getString(PLAY_VERSION_NAME, null);

            if (versionName != null) {
                prefsEditor.putLong(PLAY_VERSION_NOTIFICATION,
                        Calendar.getInstance().getTimeInMillis());
                apply(prefsEditor);
            }
        }

        return versionName;
    }

    public boolean isFirstStart() {
        // Reads true until setFirstStart has stored false.
        return appSharedPrefs.getBoolean(FIRST_START, true);
    }

    public void setFirstStart() {
        prefsEditor.putBoolean(FIRST_START, false);
        apply(prefsEditor);
    }

    public void setAdPurchased(boolean isAdPurchased) {
        if (DEBUG) {
            Log.v(TAG, String.format("setAdPurchased isAdPurchased=%b", isAdPurchased));
        }
        prefsEditor.putBoolean("ad_purshased", isAdPurchased);
        apply(prefsEditor);
    }

    public boolean isAdPurchased() {
        // Reads true when the key was never written.
        boolean isPurchased = appSharedPrefs.getBoolean("ad_purshased", true);
        if (DEBUG) {
            Log.v(TAG, String.format("isAdPurchased isPurchased=%b", isPurchased));
        }
        return isPurchased;
    }

    /**
     * Calling this counts as a show: when it returns true it increments the count and stores now
     * as the last show time. Example: never shown, so lastShown is the epoch plus two days, which
     * is before now; it returns true and stores count 1, and a call one day later returns false.
     */
    public boolean isShowAdOffer() {
        int adCount = appSharedPrefs.getInt(AD_COUNT, 0);
        Calendar lastShown = millisToCalendar(appSharedPrefs.getLong(AD_LAST_SHOWN, 0));

        // adCount is the number of earlier offers: counts 0 to 4 give two days' spacing, 5 and
        // above seven days.
        if (adCount < 5) {
            lastShown.add(Calendar.DAY_OF_MONTH, 2);
        } else {
            lastShown.add(Calendar.DAY_OF_MONTH, 7);
        }

        if (DEBUG) {
            Log.v(TAG, String.format("isShowAdOffer adCount=%d lastShown=%s", adCount, lastShown));
        }

        Calendar now = Calendar.getInstance();
        boolean isShowAdOffer = lastShown.before(now);
        if (isShowAdOffer) {
            adCount++;
            int count = adCount;
            long timeInMillis = now.getTimeInMillis();
            prefsEditor.putInt(AD_COUNT, count);
            prefsEditor.putLong(AD_LAST_SHOWN, timeInMillis);
            if (DEBUG) {
                Log.v(TAG, String.format("isShowAdOffer put count=%d timeInMillis=%d",
                        count, timeInMillis));
            }
            apply(prefsEditor);
        }
        return isShowAdOffer;
    }

    public void resetAdOffer() {
        // Zeroing both values makes the next isShowAdOffer return true and restarts the two-day
        // spacing.
        prefsEditor.putInt(AD_COUNT, 0);
        prefsEditor.putLong(AD_LAST_SHOWN, 0);
        apply(prefsEditor);
    }

    public Calendar getGpsShown() {
        // With nothing stored the calendar is set to the epoch.
        long millis = appSharedPrefs.getLong(GPS_LAST_SHOWN, 0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public void setGpsShown(long millis) {
        prefsEditor.putLong(GPS_LAST_SHOWN, millis);
        apply(prefsEditor);
    }

    private Calendar millisToCalendar(long timeInMillis) {
        Calendar lastShown = Calendar.getInstance();
        lastShown.setTimeInMillis(timeInMillis);
        return lastShown;
    }

    public void setLastSplashAd(long lastShown) {
        prefsEditor.putLong(LAST_CALL_TO_ACTION_DATE, lastShown);
        apply(prefsEditor);
    }

    public long getLastSplashAd() {
        return appSharedPrefs.getLong(LAST_CALL_TO_ACTION_DATE, 0);
    }

    public Mappable getDatasetPlace() {
        MapPoint place = null;
        // Returns null unless both coordinates are stored; the -1 defaults are never used because
        // both keys are checked first.
        if (appSharedPrefs.contains(DATASET_PLACE_LAT) && appSharedPrefs.contains(DATASET_PLACE_LNG)) {
            float lat = appSharedPrefs.getFloat(DATASET_PLACE_LAT, -1);
            float lng = appSharedPrefs.getFloat(DATASET_PLACE_LNG, -1);
            place = new MapPoint(lat, lng);
        }
        return place;
    }

    public void setDatasetPlace(Mappable place) {
        // Null clears both keys so getDatasetPlace returns null afterwards; otherwise both
        // coordinates are written together in one apply.
        if (place == null) {
            prefsEditor.remove(DATASET_PLACE_LAT);
            prefsEditor.remove(DATASET_PLACE_LNG);
        } else {
            prefsEditor.putFloat(DATASET_PLACE_LAT, place.getLat());
            prefsEditor.putFloat(DATASET_PLACE_LNG, place.getLng());
        }
        apply(prefsEditor);
    }

    public String getSosMessage() {
        return appSharedPrefs.getString(SOS_MESSAGE, null);
    }

    public void setSosMessage(String sosMessage) {
        prefsEditor.putString(SOS_MESSAGE, sosMessage);
        apply(prefsEditor);
    }

    /**
     * This flag, the quick-send flag and the four include flags below all read true until a value
     * is stored.
     */
    public boolean getSosConfirm() {
        return appSharedPrefs.getBoolean(SOS_CONFIRM, true);
    }

    public void setSosConfirm(boolean value) {
        prefsEditor.putBoolean(SOS_CONFIRM, value);
        apply(prefsEditor);
    }

    public boolean getSosQuickSend() {
        return appSharedPrefs.getBoolean(SOS_QUICK_SEND, true);
    }

    public void setSosQuickSend(boolean value) {
        prefsEditor.putBoolean(SOS_QUICK_SEND, value);
        apply(prefsEditor);
    }

    /**
     * Overwrites the whole favourite-station set with ids.
     */
    public void replaceStationsFav(Set<String> ids) {
        setStationsFav(ids);
    }

    private static final String FAV_STATIONS = "pref_fav_stations";

    private Set<String> getStationsFav() {
        // Stored in the private file; see getStringSet for the empty-entry and wrong-type
        // handling.
        return getStringSet(appSharedPrefs, FAV_STATIONS);
    }

    private void setStationsFav(Set<String> ids) {
        setStringSet(appSharedPrefs, FAV_STATIONS, ids);
    }

    public void setIncludeName(boolean value) {
        prefsEditor.putBoolean(SOS_INCLUDE_NAME, value);
        apply(prefsEditor);
    }

    public boolean getIncludeName() {
        return appSharedPrefs.getBoolean(SOS_INCLUDE_NAME, true);
    }

    public void setIncludeAddress(boolean value) {
        prefsEditor.putBoolean(SOS_INCLUDE_ADDRESS, value);
        apply(prefsEditor);
    }

    public boolean getIncludeAddress() {
        return appSharedPrefs.getBoolean(SOS_INCLUDE_ADDRESS, true);
    }

    public void setIncludeCoordinates(boolean value) {
        prefsEditor.putBoolean(SOS_INCLUDE_COORDINATES, value);
        apply(prefsEditor);
    }

    public boolean getIncludeCoordinates() {
        return appSharedPrefs.getBoolean(SOS_INCLUDE_COORDINATES, true);
    }

    public void setIncludeMaplink(boolean value) {
        prefsEditor.putBoolean(SOS_INCLUDE_MAPLINK, value);
        apply(prefsEditor);
    }

    public boolean getIncludeMaplink() {
        return appSharedPrefs.getBoolean(SOS_INCLUDE_MAPLINK, true);
    }

    private static final String FAV_BRANDS = "pref_fav_brands";

    /**
     * Favourite brands live in the private file, while getFavCards reads the default shared
     * preferences.
     */
    public Set<String> getFavBrands() {
        return getStringSet(appSharedPrefs, FAV_BRANDS);
    }

    public void setFavBrands(Set<String> ids) {
        setStringSet(appSharedPrefs, FAV_BRANDS, ids);
    }

    public Set<String> getFavCards() {
        return getStringSet(mSettingsPrefs, "pref_fav_cards");
    }

    public String getMapProvider() {
        return getValueOrNull(mSettingsPrefs, "pref_map");
    }

    public String getFuelId() {
        // Shares the pref_fueltype key with FuelPrefs.getSelectedGroupId, which parses the value
        // as a byte.
        return getValueOrNull(mSettingsPrefs, "pref_fueltype");
    }

    public void setFuelId(String fuelId) {
        // Takes its own editor on the default preferences, since prefsEditor belongs to the
        // private file.
        SharedPreferences.Editor editor = mSettingsPrefs.edit();
        editor.putString("pref_fueltype", fuelId);
        apply(editor);
    }

    public String getNavigationApp() {
        return getValueOrNull(mSettingsPrefs, "pref_navigation_app");
    }

    public boolean isAutoTrackMode() {
        return mSettingsPrefs.getBoolean("pref_track_mode", true);
    }

}

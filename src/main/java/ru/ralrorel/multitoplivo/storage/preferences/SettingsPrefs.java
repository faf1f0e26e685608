/*
 * Reads and writes the user's settings as typed values. Favourite brands and cards, fuel type, map
 * provider, navigation app and auto-track mode go through the AppPrefs singleton, while the
 * service filter is read from the default SharedPreferences. Numeric ids are stored as strings,
 * and the fallback defaults for map, fuel and navigation app are parsed once from string resources
 * in the constructor. hasFilter combines the favourite and service sets to tell whether any
 * filtering applies.
 */
package ru.ralrorel.multitoplivo.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.PreHoneycombUtils;

public class SettingsPrefs {

    private static final String TAG = SettingsPrefs.class.getSimpleName();

    private static boolean DEBUG = MultiToplivo.SHOW_LOGS;

    private AppPrefs mPrefs;
    private SharedPreferences mSettingsPrefs;

    private int mDefaultMapProvider;
    private int mDefaultFuelId;
    private int mDefaultNavigationApp;

    /**
     * Each element from PreHoneycombUtils.stringToSet is parsed with Integer.parseInt, so a
     * non-numeric element throws NumberFormatException, and duplicate ids collapse into one entry
     * of the HashSet.
     */
    public static Set<Integer> servicesFromString(String s) {
        Set<String> ids = PreHoneycombUtils.stringToSet(s);
        Set<Integer> services = new HashSet<>();
        for (String id : ids) {
            services.add(Integer.parseInt(id));
        }
        return services;
    }

    /**
     * Does the reverse of servicesFromString: each id is turned into its decimal string, and
     * PreHoneycombUtils joins the set into one stored string.
     */
    public static String servicesToString(Set<Integer> services) {
        Set<String> ids = new HashSet<>();
        for (Integer id : services) {
            ids.add(String.valueOf(id));
        }
        return PreHoneycombUtils.setToString(ids);
    }

    /**
     * The three resource strings must hold integers, or Integer.parseInt throws here and no
     * instance is created.
     */
    public SettingsPrefs(Context context) {
        String map = context.getString(R.string.pref_map);
        String fuel = context.getString(R.string.pref_fuel_type);
        String navigationApp = context.getString(R.string.pref_navigation_app);

        mDefaultMapProvider = Integer.parseInt(map);
        mDefaultFuelId = Integer.parseInt(fuel);
        mDefaultNavigationApp = Integer.parseInt(navigationApp);

        mPrefs = AppPrefs.getInstance();
        mSettingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Set<String> getFavBrands() {
        Set<String> brands = mPrefs.getFavBrands();
        if (DEBUG) {
            String arg = Arrays.toString(brands.toArray());
            Log.v(TAG, String.format("getFavBrands brands=%s size=%d", arg, brands.size()));
        }
        return brands;
    }

    public void setFavBrands(Set<String> ids) {
        mPrefs.setFavBrands(ids);
    }

    public Set<String> getFavCards() {
        Set<String> cards = mPrefs.getFavCards();
        if (DEBUG) {
            String arg = Arrays.toString(cards.toArray());
            Log.v(TAG, String.format("getFavCards cards=%s size=%d", arg, cards.size()));
        }
        return cards;
    }

    /**
     * The round trip through servicesFromString turns the stored ids into integers and back, which
     * normalises them; for example, a stored "07" comes back as "7".
     */
    public Set<String> getFilterServices() {
        final String s = mSettingsPrefs.getString("pref_filter_services", "");
        Set<Integer> ids = servicesFromString(s);
        Set<String> services = new HashSet<>();
        for (int id : ids) {
            services.add(String.valueOf(id));
        }
        return services;
    }

    /**
     * Both a null value and a non-numeric one fall back to the resource default; for example, a
     * stored "abc" gives mDefaultMapProvider.
     */
    public int getMapProvider() {
        final String value = mPrefs.getMapProvider();
        int id;
        try {
            if (value != null) {
                id = Integer.parseInt(value);
            } else {
                id = mDefaultMapProvider;
            }
        } catch (NumberFormatException e) {
            id = mDefaultMapProvider;
        }
        return id;
    }

    /**
     * A null value means no fuel was chosen, so it is reported to analytics as an
     * IllegalStateException and the resource default is used in its place.
     */
    public int getFuelTypeId() {
        final String value = mPrefs.getFuelId();
        int id;
        if (value == null) {
            FuelAnalytics.logException(new IllegalStateException("getFuelTypeId fuel not selected value == null"));
            id = mDefaultFuelId;
        } else {
            id = Integer.parseInt(value);
        }
        return id;
    }

    public void setFuelTypeId(int fuelTypeId) {
        mPrefs.setFuelId(String.valueOf(fuelTypeId));
    }

    /**
     * Only a null value falls back to the resource default; any other value goes straight to
     * Integer.parseInt.
     */
    public int getNavigationApp() {
        final String value = mPrefs.getNavigationApp();
        int id;
        if (value != null) {
            id = Integer.parseInt(value);
        } else {
            id = mDefaultNavigationApp;
        }
        return id;
    }

    public boolean isAutoTrackMode() {
        return mPrefs.isAutoTrackMode();
    }

    public void setUpdateDefaults() {

    }

    /**
     * Returns true when at least one of the three sets is non-empty; for example, no brands, no
     * cards and one service gives true.
     */
    public boolean hasFilter() {
        Set<String> brands = getFavBrands();
        Set<String> cards = getFavCards();
        Set<String> services = getFilterServices();
        return !(brands.size() == 0 && cards.size() == 0 && services.size() == 0);
    }
}

/*
 * Turns the fuel group stored under pref_fueltype in the default shared preferences into one or
 * two fuel ids through Fuel.
 */
package ru.ralrorel.multitoplivo.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.ralrorel.model.Fuel;

public class FuelPrefs {

    private Context mContext;

    public static FuelPrefs newInstance(Context context) {
        return new FuelPrefs(context);
    }

    private FuelPrefs(Context context) {
        mContext = context;
    }

    /**
     * Gives regular and premium ids, or only the regular one when Fuel.premium throws
     * NoSuchFuelException or returns 0.
     */
    public byte[] getSelectedFuelIds() {
        byte groupId = getSelectedGroupId();
        byte regId = Fuel.regular(groupId);

        byte premiumId = 0;
        try {
            premiumId = Fuel.premium(groupId);
        } catch (Fuel.NoSuchFuelException ignored) {}

        return premiumId != 0 ? new byte[]{regId, premiumId} : new byte[]{regId};
    }

    /**
     * Falls back to Fuel.DEFAULT_GROUP_ID when unset; a stored string that is not a byte value
     * makes Byte.parseByte throw NumberFormatException.
     */
    public byte getSelectedGroupId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return Byte.parseByte(sharedPref.getString("pref_fueltype",
                String.valueOf(Fuel.DEFAULT_GROUP_ID)));
    }
}

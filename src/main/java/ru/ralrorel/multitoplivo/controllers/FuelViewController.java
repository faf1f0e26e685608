/*
 * Builds a list of FuelGroup entries from the resource arrays of fuel ids and names, pairing each
 * with a display color, and resolves a group id back to its entry. The two arrays are read in
 * parallel by index, so they must share the same order and hold at least as many names as ids. A
 * lookup of an id not in the list is reported to analytics and answered with the group whose id
 * equals Fuel.DEFAULT_GROUP_ID.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Fuel;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class FuelViewController {

    private static final byte DEFAULT_GROUP_ID = Fuel.DEFAULT_GROUP_ID;

    private Context mContext;

    private List<FuelGroup> mFuelGroups;

    private FuelGroup mDefaultFuelGroup;
    
    public static FuelViewController newInstance(Context context) {
        return new FuelViewController(context);
    }

    private FuelViewController(Context context) {
        // The application context is kept rather than the passed one, so the controller does not
        // hold an activity; resources are read once, here.
        mContext = context.getApplicationContext();
        final Resources res = context.getResources();

        mFuelGroups = new ArrayList<FuelGroup>();
        final String[] ids = res.getStringArray(R.array.fuel_type_values);
        final String[] names = res.getStringArray(R.array.fuel_type);
        for (int i = 0; i < ids.length; i++) {
            // Each id string must parse to a byte in the range -128..127; otherwise
            // NumberFormatException aborts construction.
            final byte groupId = Byte.parseByte(ids[i]);
            final int color;
            switch (groupId) {
                case Fuel.GROUP.AI_80:
                    color = res.getColor(R.color.fuel_80);
                    break;
                case Fuel.GROUP.AI_92:
                    color = res.getColor(R.color.fuel_92);
                    break;
                case Fuel.GROUP.AI_95:
                    color = res.getColor(R.color.fuel_95);
                    break;
                case Fuel.GROUP.AI_98:
                    color = res.getColor(R.color.fuel_98);
                    break;
                case Fuel.GROUP.DT:
                    color = res.getColor(R.color.fuel_dt);
                    break;
                case Fuel.GROUP.GAS:
                    color = res.getColor(R.color.fuel_gas);
                    break;
                // Ids that match no known group get a transparent color instead of failing.
                default:
                    color = res.getColor(android.R.color.transparent);
                    break;
            }
            FuelGroup group = new FuelGroup(groupId, names[i], color);

            // If several ids equal the default, the last one wins; if none does, mDefaultFuelGroup
            // stays null and group() can return null for unknown ids.
            if (groupId == DEFAULT_GROUP_ID) {
                mDefaultFuelGroup = group;
            }

            mFuelGroups.add(group);
        }
    }

    public List<FuelGroup> getFuelGroups() {
        // Returns the internal list itself, so changes made by callers alter this controller's
        // groups.
        return mFuelGroups;
    }

    public FuelGroup group(byte groupId) {
        for (FuelGroup group : mFuelGroups) {
            if (group.getId() == groupId) {
                return group;
            }
        }

        FuelAnalytics.logException(
                new IllegalStateException(String.format("group unknown groupId=%d", groupId))
        );
        return mDefaultFuelGroup;
    }

    public String flavorName(boolean isRegular) {
        return mContext.getString(isRegular ? R.string.fuel_regular_long : R.string.fuel_premium_long);
    }
}

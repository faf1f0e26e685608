/*
 * Lists the fuel groups in FuelViewController's order, one FuelGroupView per row. The selected id
 * is read from SettingsPrefs once in the constructor, so a later change in the settings shows only
 * in a new adapter.
 */
package ru.ralrorel.multitoplivo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.views.FuelGroupView;

/**
 * The fuel groups of FuelViewController, one FuelGroupView a row. With markSelected the group
 * stored in the settings is shown in bold.
 */
public class FuelTypesAdapter extends ArrayAdapter<FuelGroup> {

    private final boolean mMarkSelected;
    /**
     * Set to 0 when marking is off; mMarkSelected guards the check, so no group is marked then,
     * even one with id 0.
     */
    private final int mSelectedId;

    public FuelTypesAdapter(Context context, boolean markSelected) {
        super(context, 0, FuelViewController.newInstance(context).getFuelGroups());
        mMarkSelected = markSelected;
        mSelectedId = markSelected ? (byte) new SettingsPrefs(context).getFuelTypeId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a convertView that is a FuelGroupView is reused; anything else gets a fresh view.
        FuelGroupView view = convertView instanceof FuelGroupView
                ? (FuelGroupView) convertView : new FuelGroupView(getContext());
        FuelGroup group = getItem(position);
        view.setFuelGroup(group);
        boolean selected = mMarkSelected && group.getId() == mSelectedId;
        // Set both ways so a recycled row loses the bold.
        view.setNameTypeFace(selected ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}

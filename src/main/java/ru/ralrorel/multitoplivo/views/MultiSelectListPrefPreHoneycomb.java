/*
 * Shows a checkbox dialog over parallel entry and entry-value arrays and keeps the chosen values
 * as a set. Opening the dialog copies the committed set mValues into the working set mNewValues.
 * The checkboxes edit only the working set. Closing with OK commits it and persists it through
 * PreHoneycombUtils, while any other close leaves mValues as it was. setEntries and setEntryValues
 * must be called before the dialog opens, with arrays of equal length in the same order.
 */
package ru.ralrorel.multitoplivo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

import ru.ralrorel.multitoplivo.utils.PreHoneycombUtils;

/**
 * Multi-choice list preference for devices before HONEYCOMB, which have neither
 * MultiSelectListPreference nor string sets in SharedPreferences. The checked entry values are
 * stored as one ';'-joined string, the form AppPrefs reads there. The entries are set in code.
 */
public class MultiSelectListPrefPreHoneycomb extends DialogPreference implements MultiSelectList {

    private CharSequence[] mEntries = new CharSequence[0];
    private CharSequence[] mEntryValues = new CharSequence[0];
    /**
     * The committed choice; on commit it is replaced by a fresh copy, never edited in place.
     */
    private Set<String> mValues = new HashSet<>();
    /**
     * Working copy for the open dialog, refilled from mValues each time the dialog opens so that a
     * cancelled edit is forgotten.
     */
    private final Set<String> mNewValues = new HashSet<>();

    public MultiSelectListPrefPreHoneycomb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        mNewValues.clear();
        mNewValues.addAll(mValues);
        // One flag per entry value, with index i matching entry i; an empty value set leaves every
        // flag false.
        boolean[] checked = new boolean[mEntryValues.length];
        for (int i = 0; i < mEntryValues.length; i++) {
            checked[i] = mValues.contains(mEntryValues[i].toString());
        }
        builder.setMultiChoiceItems(mEntries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the row index in mEntries and is used to index mEntryValues, so the two
                // arrays must line up.
                String value = mEntryValues[which].toString();
                if (isChecked) {
                    mNewValues.add(value);
                } else {
                    mNewValues.remove(value);
                }
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only OK with a changed choice stores it, so listeners hear of real changes only.
        if (positiveResult && !mNewValues.equals(mValues) && callChangeListener(mNewValues)) {
            // A copy, so that later dialog edits to mNewValues cannot change the committed set.
            mValues = new HashSet<>(mNewValues);
            persistValues(mValues);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // There is no default: nothing is checked until the user picks entries.
        if (restorePersistedValue) {
            mValues = getPersistedValues();
        }
    }

    protected Set<String> getPersistedValues() {
        return PreHoneycombUtils.stringToSet(getPersistedString(""));
    }

    protected void persistValues(Set<String> values) {
        persistString(PreHoneycombUtils.setToString(values));
    }
}

package ru.ralrorel.multitoplivo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Set;

import ru.ralrorel.multitoplivo.utils.PreHoneycombUtils;

/**
 * A multi-select list for API below 11, which has no StringSet: the chosen values are stored as
 * one ';'-joined String (PreHoneycombUtils).
 */
public class MultiSelectListPrefPreHoneycomb extends DialogPreference implements MultiSelectList {

    private CharSequence[] mEntries = new CharSequence[0];
    private CharSequence[] mEntryValues = new CharSequence[0];
    private Set<String> mChosen;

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
        mChosen = PreHoneycombUtils.stringToSet(getPersistedString(""));
        boolean[] checked = new boolean[mEntryValues.length];
        for (int i = 0; i < mEntryValues.length; i++) {
            checked[i] = mChosen.contains(mEntryValues[i].toString());
        }
        builder.setMultiChoiceItems(mEntries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                String value = mEntryValues[which].toString();
                if (isChecked) mChosen.add(value); else mChosen.remove(value);
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String value = PreHoneycombUtils.setToString(mChosen);
        if (positiveResult && callChangeListener(value)) {
            persistString(value);
        }
    }
}

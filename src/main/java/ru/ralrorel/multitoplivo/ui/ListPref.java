/*
 * Exposes ListPreference's protected dialog so that code can open it.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog can also be opened from code, as the settings screens do for
 * SettingsPart.MAP.
 */
public class ListPref extends ListPreference {

    public ListPref(Context context) {
        super(context);
    }

    public ListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        // null means no saved dialog state, so the dialog opens fresh.
        showDialog(null);
    }
}

package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose dialog can also be opened from code.
 */
public class ListPref extends ListPreference {

    public ListPref(Context context) {
        super(context);
    }

    public ListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the choice dialog, as a tap on the preference does.
     */
    public void show() {
        showDialog(null);
    }
}

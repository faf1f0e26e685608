package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

/**
 * The framework multi-select list (API 11), stored as a StringSet.
 */
public class MultiSelectListPref extends MultiSelectListPreference implements MultiSelectList {

    public MultiSelectListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

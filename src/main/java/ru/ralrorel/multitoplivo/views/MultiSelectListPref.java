/*
 * Switches how the selected values are stored by API level. Before HONEYCOMB it keeps the
 * superclass's storage; from HONEYCOMB on it reads and writes a string set. getPersistedValues and
 * persistValues must branch the same way, or the values written would not be read back.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * The favourite cards preference of R.xml.preferences, which both settings screens inflate and
 * cast: SettingsFragment to this class, SettingsActivityPreHoneycomb to its superclass. From
 * HONEYCOMB the values are kept as a string set, which AppPrefs reads there; before it, as the
 * superclass's ';'-joined string.
 */
public class MultiSelectListPref extends MultiSelectListPrefPreHoneycomb {

    public MultiSelectListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Set<String> getPersistedValues() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.getPersistedValues();
        }
        // Copied, so changes to the returned set do not reach the set that getPersistedStringSet
        // returned; an empty default means nothing is selected.
        return new HashSet<>(getPersistedStringSet(new HashSet<String>()));
    }

    @Override
    protected void persistValues(Set<String> values) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.persistValues(values);
        } else {
            // The set is stored as a string set, so code that reads it from HONEYCOMB on must read
            // a string set.
            persistStringSet(values);
        }
    }
}

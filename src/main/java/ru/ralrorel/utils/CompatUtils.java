/*
 * Picks the newer API call when the running SDK supports it and falls back to an older one
 * otherwise, for bulk-adding to an ArrayAdapter and for saving SharedPreferences edits.
 */
package ru.ralrorel.utils;

import android.content.SharedPreferences;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Collection;

public class CompatUtils {

    public static <T> void ArrayAdapterAddAll(ArrayAdapter<T> arrayAdapter, Collection<T> collection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            arrayAdapter.addAll(collection);
        } else {
            // Notification is paused so the loop triggers one notifyDataSetChanged at the end
            // instead of one per added item.
            arrayAdapter.setNotifyOnChange(false);
            for (T elt : collection) {
                arrayAdapter.add(elt);
            }
            arrayAdapter.setNotifyOnChange(true);
            arrayAdapter.notifyDataSetChanged();
        }
    }

    public static void SharedPreferencesApply(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}

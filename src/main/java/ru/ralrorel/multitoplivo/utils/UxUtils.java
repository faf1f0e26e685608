/*
 * Small helpers for text joining and short toasts.
 */
package ru.ralrorel.multitoplivo.utils;

import android.content.Context;
import android.widget.Toast;

public class UxUtils {

    /**
     * Joins the texts with ", ", e.g. {"A", "B"} gives "A, B".
     */
    public static String arrayToString(String[] array) {
        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            // The separator goes before every element but the first; an empty array gives "".
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    public static void showToast(Context context, int resId) {
        // Always uses LENGTH_SHORT.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Formats prices without grouping separators, using two decimals below 100 and none from 100 up; a
 * null locale falls back to the default one, and the API variant pins the US locale.
 */
package ru.ralrorel.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtils {

    public static String formatPriceForApi(float value) {
        return formatPrice(value, Locale.US);
    }

    public static String formatPrice(float value, Locale locale) {

        NumberFormat formatter;
        if (locale != null) {
            formatter = NumberFormat.getInstance(locale);
        } else {
            formatter = NumberFormat.getInstance();
        }
        formatter.setGroupingUsed(false);
        // Example: 5.5 gives "5.50", while 1234.56 gives "1235".
        if (value < 100) {
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
        } else {
            formatter.setMinimumFractionDigits(0);
            formatter.setMaximumFractionDigits(0);
        }
        return formatter.format(value);
    }

}

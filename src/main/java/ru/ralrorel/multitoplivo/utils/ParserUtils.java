/*
 * Passes price formatting, both for the API and for display in a locale, straight to FormatUtils.
 */
package ru.ralrorel.multitoplivo.utils;

import java.util.Locale;

import ru.ralrorel.utils.FormatUtils;

public class ParserUtils {
    public static String formatPriceForApi(final float value) {
        return FormatUtils.formatPriceForApi(value);
    }

    public static String formatPrice(final float value, Locale locale) {
        return FormatUtils.formatPrice(value,  locale);
    }
}

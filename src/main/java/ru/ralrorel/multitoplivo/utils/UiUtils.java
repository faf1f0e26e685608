/*
 * Display formatting for dates, distances, prices, plural forms and promotion periods.
 * formatDistance reads its unit strings through ResCache, so ResCache.createInstance must already
 * have run. It also shares one NumberFormat whose fraction digits are set again on every call. A
 * null context is reported through FuelAnalytics.logException, and the result is then an empty
 * string.
 */
package ru.ralrorel.multitoplivo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import java.text.NumberFormat;
import java.util.Date;

import ru.ralrorel.multitoplivo.R;

public class UiUtils {
    private static final String PRICE_EMPTY = "--,--";
    /**
     * Prices at or below this threshold, including 0, count as missing and are shown as
     * PRICE_EMPTY.
     */
    private static final float NO_PRICE = 0.0001f;

    private static NumberFormat sDistanceFormat;

    public static String formatDateFromMillis(Context context, long millis) {
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        return format.format(new Date(millis));
    } public static String formatTimeFromMillis(Context context, long millis) {
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        return format.format(new Date(millis));
    }

    public static String formatDateTimeFromMillis(Context context, long millis) {
        // Date and time are joined with two spaces.
        return formatDateFromMillis(context, millis) + "  " +  formatTimeFromMillis(context, millis);
    }

    public static CharSequence formatDistance(Context context,
                                        long aDistInMeters, boolean aNeedsTextChunks) {
        CharSequence result = "";
        if (context == null) {
            FuelAnalytics.logException(new IllegalStateException("formatDistance context == null"));
        } else {
            String valueString;
            String unitString;
            if (aDistInMeters < 1000) {
                // use meters for value lesser than 1000 meter
                valueString = String.valueOf(aDistInMeters);
                unitString = ResCache.getString(R.string.unit_meter);
            } else {
                // use kilometers for value larger than 999 meters
                double km = aDistInMeters / 1000.0;
                final NumberFormat df = getDistanceFormat();
                // Example: 1234 m is 1.234 km, and with one fraction digit it shows as 1.2
                // (separator per default locale). 12345 m shows as 12 with no fraction.
                if (aDistInMeters < 10000) {
                    df.setMaximumFractionDigits(1);
                } else {
                    df.setMaximumFractionDigits(0);
                }
                valueString = df.format(km);
                unitString  = ResCache.getString(R.string.unit_kilometer);

            }

            SpannableStringBuilder builder = new SpannableStringBuilder(valueString)
                    .append(' ').append(unitString);

            // The value gets Text_DistanceValue. The second span starts right after the value, so
            // the space and the unit both get Text_DistanceUnit.
            if (aNeedsTextChunks) {
                builder.setSpan(
                        new TextAppearanceSpan(context, R.style.Text_DistanceValue),
                        0, valueString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                builder.setSpan(
                        new TextAppearanceSpan(context, R.style.Text_DistanceUnit),
                        valueString.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            result = builder;
        }
        return result;
    }

    private static NumberFormat getDistanceFormat() {
        if (sDistanceFormat == null) {
            // Created on first use in the default locale and then reused. Grouping is off, so 1234
            // km prints as 1234 rather than 1,234.
            sDistanceFormat = NumberFormat.getInstance();
            sDistanceFormat.setGroupingUsed(false);
        }
        return sDistanceFormat;
    }

    public static String formatPrice(float price) {
        // Prices above NO_PRICE go to ParserUtils with a null locale; any others print as --,--.
        return hasPrice(price) ? ParserUtils.formatPrice(price, null) : PRICE_EMPTY;
    }

    private static boolean hasPrice(float price) {
        return (price > NO_PRICE);
    }

    public static int getTextEnding(int count, int zero, int one, int two, int many) {
        int result = many;
        if (count == 0)
            result = zero;
        else {
            // Example: 112 ends in 12, which falls in 11–19, so it takes many. 21 ends in 1 and
            // takes one, 23 takes two, 25 takes many, and 0 takes zero. Negative counts give
            // negative remainders, so -1 takes many.
            int intLast2Digits = count % 100;
            if (intLast2Digits >= 11 && intLast2Digits <= 19)
                result = many;
            else {
                int last = count % 10;
                if (last == 1)
                    result = one;
                else if (last >= 2 && last <= 4)
                    result = two;
            }
        }
        return result;
    }

    public static String formatSpecialDate(Context context, long dateStart, long dateEnd) {
        String res;
        String specialDateValue = context.getResources().getString(R.string.special_date);
        String undefinedString = context.getResources().getString(R.string.date_indefinite);

        // dateStart and dateEnd are in seconds and are multiplied by 1000 into milliseconds, with
        // 0 meaning unset. When the start is 0, the end is ignored.
        if (dateStart == 0)
            //интервал действия акции не задан
            res = String.format("%s %s", specialDateValue, undefinedString);
        else {
            String fromString = context.getResources().getString(R.string.date_from);
            String untilString = context.getResources().getString(R.string.date_till);

            String dateStartString = UiUtils.formatDateFromMillis(context, dateStart * 1000);
            if (dateEnd == 0)
                //дата окончания неопределена
                res = String.format("%s %s %s %s", specialDateValue, fromString, dateStartString, undefinedString);
            else {
                String dateEndString = UiUtils.formatDateFromMillis(context, dateEnd * 1000);
                res = String.format("%s %s %s %s %s", specialDateValue, fromString, dateStartString, untilString, dateEndString);
            }
        }
        return res;
    }

}

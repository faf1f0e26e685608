/*
 * Turns a set into one string joined by ";" and back, so {a, b} becomes "a;b" in the set's
 * iteration order. stringToSet of "" returns an empty set rather than a set holding "". Elements
 * are written with toString, so any element containing ";" comes back as several elements.
 */
package ru.ralrorel.multitoplivo.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PreHoneycombUtils {
    private static final String DELIMITER = ";";

    public static <T> String setToString(final Set<T> set) {
        if (set.size() == 0) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        boolean didAppend = false;
        for (final T tag : set) {
            if (didAppend) {
                builder.append(DELIMITER);
            }

            builder.append(tag);
            didAppend = true;
        }

        return builder.toString();
    }

    public static Set<String> stringToSet(final String tagsString) {
        final Set<String> result = new HashSet<>();
        if (tagsString.length() != 0) {
            final String[] tags = tagsString.split(DELIMITER);
            result.addAll(Arrays.asList(tags));
        }
        return result;
    }
}

/*
 * A shared constant for the empty string that callers can use by name.
 */
package ru.ralrorel.utils;

public class Strings {
    public static final String EMPTY = "";
}

/*
 * Defines the string used as the signed-out token value.
 */
package ru.ralrorel.api;

public interface RalrorelContract {
    public static final String UNAUTHORIZED = "unauthorized";
}

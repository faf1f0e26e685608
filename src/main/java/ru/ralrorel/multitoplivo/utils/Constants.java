/*
 * Compile-time switches for test server, debug build and logs.
 */
package ru.ralrorel.multitoplivo.utils;

public class Constants {
    public static final boolean USE_TEST_SERVER = false;
    public static final boolean BUILD_DEBUG = false;
    public static final boolean SHOW_LOGS = false;
}

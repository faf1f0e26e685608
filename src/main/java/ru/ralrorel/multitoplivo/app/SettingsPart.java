/*
 * Selects which group of settings applies, or ALL of them.
 */
package ru.ralrorel.multitoplivo.app;

public enum SettingsPart {
    ALL,
    BRANDS,
    CAR,
    MAP
}

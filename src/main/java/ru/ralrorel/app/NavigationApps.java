/*
 * Integer codes that select a navigation app, with zero meaning none chosen.
 */
package ru.ralrorel.app;

public interface NavigationApps {
    int UNSPECIFIED = 0;
    int GOOGLE = 1;
    int YANDEX = 2;
    int WAZE = 3;
}

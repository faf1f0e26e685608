/*
 * Integer codes for the map's base layer; the Google values are passed straight on as map types.
 */
package ru.ralrorel.multitoplivo.map.model;

public interface MapProvider {
    int NONE = -1;
    int GOOGLE_TYPE_NORMAL = 1;
    int GOOGLE_TYPE_SATELLITE = 2;
    int GOOGLE_TYPE_HYBRID = 4;
    int OPENSTREET = 10;
    int BING = 20;
}

/*
 * A map point that may carry an address once one is known; the address starts null.
 */
package ru.ralrorel.model;

import java.util.Locale;

/**
 * A place on the map, with the address once it is known.
 */
public class Venue extends MapPoint {
    private String mAddress;

    public Venue(float lat, float lng) {
        super(lat, lng);
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public boolean hasAddress() {
        return mAddress != null && mAddress.length() > 0;
    }

    /**
     * The coordinates as text, e.g. "55.75580, 37.61730".
     */
    public String getCoordinates() {
        // Locale.US keeps a dot as the decimal separator on every device, and %.5f pads or rounds
        // to five places: a latitude of 55.7558 gives "55.75580".
        return String.format(Locale.US, "%.5f, %.5f", getLat(), getLng());
    }
}

/*
 * Immutable value for one search suggestion: its coordinates as floats, its category string and
 * the address shown for it. Nothing here checks that the category is one of the two named values.
 */
package ru.ralrorel.multitoplivo.model;

/**
 * A search suggestion: a point with its address, in the category "category_history" or
 * "category_query".
 */
public class Place {
    private float mLat;
    private float mLng;
    private String mCategory;
    private String mAddress;

    public Place(float lat, float lng, String category, String address) {
        mLat = lat;
        mLng = lng;
        mCategory = category;
        mAddress = address;
    }

    public float getLat() {
        return mLat;
    }

    public float getLng() {
        return mLng;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getAddress() {
        return mAddress;
    }
}

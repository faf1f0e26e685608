/*
 * A region code paired with a display name, ordered by name.
 */
package ru.ralrorel.multitoplivo.model;

public class Region implements Comparable<Region> {
    private String mRegionCode;
    private String mName;

    public Region(String regionCode, String name) {
        mRegionCode = regionCode;
        mName = name;
    }

    public String getRegionCode() {
        return mRegionCode;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int compareTo(Region another) {
        // Only the name is compared and case is ignored, so "Moscow" and "MOSCOW" rank equal even
        // with different codes; a null name throws NullPointerException.
        return mName.compareToIgnoreCase(another.getName());
    }

    @Override
    public String toString() {
        return "Region{" +
                "mRegionCode='" + mRegionCode + '\'' +
                ", mName='" + mName + '\'' +
                '}';
    }
}

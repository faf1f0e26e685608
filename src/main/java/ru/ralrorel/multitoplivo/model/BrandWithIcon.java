/*
 * A brand that also holds an icon bitmap and the time the icon was requested.
 */
package ru.ralrorel.multitoplivo.model;

import android.graphics.Bitmap;

import ru.ralrorel.model.Brand;

public class BrandWithIcon extends Brand {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, the number of milliseconds in one day.
     */
    public static final long LIFETIME = 24 * 60 * 60 * 1000;
    private long mIconRequested;
    private Bitmap mIcon;

    public BrandWithIcon(int code, String name, long iconRequested, Bitmap icon) {
        super(code, name);
        mIconRequested = iconRequested;
        mIcon = icon;
    }

    /**
     * Replaces the icon and its request time together, so the two always describe the same fetch.
     */
    public void setIcon(long requested, Bitmap icon) {
        mIconRequested = requested;
        mIcon = icon;
    }

    public long getIconRequested() {
        return mIconRequested;
    }

    public Bitmap getIcon() {
        return mIcon;
    }
}

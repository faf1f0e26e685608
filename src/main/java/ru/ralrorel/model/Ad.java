/*
 * Ad record holding image and redirect URLs, display settings and an expiry window; the load time
 * plus the lifetime decide isAlive, and a decoded bitmap can be attached in memory.
 */
package ru.ralrorel.model;

import android.graphics.Bitmap;

public class Ad {
    public static final int AD_UNDEFINED = 0;
    public static final int AD_EMPTY = -1;

    private int adsId;
    private String image;
    private String url;
    private String bgcolor;
    private int delay;
    /**
     * Stored in seconds; getLifetime and setLifetime convert to and from milliseconds.
     */
    private int lifetime;
    /**
     * Load timestamp in milliseconds, compared against System.currentTimeMillis in isAlive.
     */
    private long loaded;

    /**
     * Transient, so Java serialization and Gson both skip the bitmap.
     */
    private transient Bitmap bitmap;

    public Ad() {
    }

    public int getId() {
        return adsId;
    }

    /**
     * @return url to image or null if image is absent
     */
    public String getImageUrl() {
        return image;
    }

    public String getRedirectUrl() {
        return url;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public int getDelay() {
        return delay;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private long getLifetime() {
        return lifetime * 1000L; //mill-sec
    }

    public void setLifetime(long mills) {
        // Integer division truncates: 1500 ms stores 1 s, which reads back as 1000 ms.
        this.lifetime = (int)(mills / 1000); //sec
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public boolean isAlive() {
        // For example, loaded at 10000 with a lifetime of 60 s stays alive while the clock reads
        // below 70000 ms.
        return (loaded + getLifetime()) > System.currentTimeMillis();
    }

    public boolean hasImageUri() {
        return getImageUrl() != null;
    }

    @Override
    public String toString() {
        return "Ad{" +
                "adsId=" + adsId +
                ", image='" + image + '\'' +
                ", url='" + url + '\'' +
                ", bgcolor='" + bgcolor + '\'' +
                ", delay=" + delay +
                ", lifetime=" + lifetime +
                ", loaded=" + loaded +
                ", bitmap=" + bitmap +
                '}';
    }
}

/*
 * Process-wide cache of strings and decoded bitmaps keyed by resource id. It uses an LruCache that
 * counts entries, so it holds up to 20 items. createInstance must run before the static getters,
 * because they dereference sInstance. Strings and bitmaps share one cache, so a cached object is
 * used only when it has the expected type.
 */
package ru.ralrorel.multitoplivo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

public class ResCache {
    private static int CACHE_SIZE = 20;
    private static ResCache sInstance;

    private Resources mRes;
    private LruCache<Integer, Object> mCache;

    public static Resources get() {
        return sInstance.mRes;
    }

    public static String getString(final int aId) {
        return sInstance.string(aId);
    }

    public static Bitmap getBitmap(final int id) {
        return sInstance.bitmap(id);
    }

    public static ResCache createInstance(final Context context) {
        sInstance = new ResCache(context);
        return sInstance;
    }

    private ResCache(final Context context) {
        mRes = context.getResources();
        mCache = new LruCache<>(CACHE_SIZE);
    }

    private Bitmap bitmap(final int id) {
        // Ids of zero or below count as absent and return null without touching Resources.
        if (id <= 0) {
            return null;
        }

        Bitmap bmp = null;
        Object cachedItem = mCache.get(id);

        if (cachedItem instanceof Bitmap) {
            bmp = (Bitmap) cachedItem;
        }

        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(mRes, id);

            // A resource the decoder cannot read gives null, which the cache does not take.
            if (bmp != null) {
                mCache.put(id, bmp);
            }
        }

        return bmp;
    }

    private String string(final int aId) {
        if (aId <= 0) {
            return null;
        }

        String val = null;
        Object cachedItem = mCache.get(aId);

        // The instanceof check also treats a null from get, which is a cache miss, as not found.
        if (cachedItem instanceof String) {
            val = (String) cachedItem;
        }

        if (val == null) {
            val = mRes.getString(aId);
        }

        return val;
    }
}

/*
 * Keeps up to 20 brands with their icons in an LRU cache keyed by brand id; adding a 21st evicts
 * the least recently used entry.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.support.v4.util.LruCache;

import ru.ralrorel.multitoplivo.model.BrandWithIcon;

public class IconCache {

    private static final int MARKERS_CACHE_SIZE = 20;

    private LruCache<Integer, BrandWithIcon> mMarkersCache;

    public IconCache() {
        // With LruCache's default sizeOf each entry counts as 1, so the size of 20 means twenty
        // brands, not bytes.
        mMarkersCache = new LruCache<Integer, BrandWithIcon>(MARKERS_CACHE_SIZE);
    }

    public void put(int brandId, BrandWithIcon b) {
        mMarkersCache.put(brandId, b);
    }

    public BrandWithIcon get(int brandId) {
        return mMarkersCache.get(brandId);
    }

    public void remove(int brandId) {
        mMarkersCache.remove(brandId);
    }

}

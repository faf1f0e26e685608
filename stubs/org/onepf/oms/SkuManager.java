// Stand-in for OpenIAB's SkuManager (OpenIAB is not served): maps the app's SKUs to each store's.
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public final class SkuManager {
    private static final SkuManager sInstance = new SkuManager();

    /** store name -> (app SKU -> store SKU) */
    private final Map<String, Map<String, String>> mStoreSkus = new HashMap<>();

    private SkuManager() {
    }

    public static SkuManager getInstance() {
        return sInstance;
    }

    /**
     * OpenIAB throws SkuMappingException for an empty sku, store name or store SKU; this stub
     * stores any of them.
     */
    public synchronized SkuManager mapSku(String sku, String storeName, String storeSku) {
        Map<String, String> skus = mStoreSkus.get(storeName);
        if (skus == null) {
            skus = new HashMap<>();
            mStoreSkus.put(storeName, skus);
        }
        skus.put(sku, storeSku);
        return this;
    }

    /** The store's SKU for the app's sku; sku itself when none is mapped. */
    public synchronized String getStoreSku(String storeName, String sku) {
        Map<String, String> skus = mStoreSkus.get(storeName);
        return skus != null && skus.containsKey(sku) ? skus.get(sku) : sku;
    }
}

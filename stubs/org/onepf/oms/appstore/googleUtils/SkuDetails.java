// Stand-in for OpenIAB's SkuDetails (OpenIAB is not served): what a store sells under a SKU.
package org.onepf.oms.appstore.googleUtils;

public final class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + mSku + ": " + mPrice + "}";
    }
}

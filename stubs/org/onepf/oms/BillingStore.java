// Stand-in for the store that OpenIAB connects to (OpenIAB is not served). It answers unpaid: it
// sells what store.properties lists (SKU = price), nothing is owned, and a purchase never
// completes. Only a test's own call to setOwnedForTest marks a SKU as paid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BillingStore {
    /** The store this stand-in plays; it works only when given a key under this name. */
    public static final String NAME = "com.google.play";

    private static final Set<String> sOwned = new HashSet<>();

    private final Properties mCatalogue = new Properties();
    private final boolean mReady;

    public interface PurchaseListener {
        void onPurchaseFinished(String sku);
        void onPurchaseFailed(String message);
    }

    public BillingStore(Map<String, String> storeKeys) {
        boolean ready = storeKeys.get(NAME) != null;
        try (InputStream in = BillingStore.class.getResourceAsStream("store.properties")) {
            mCatalogue.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            ready = false;
        }
        mReady = ready;
    }

    public boolean isReady() {
        return mReady;
    }

    /** Details of the app's sku, or null when the store doesn't sell it. */
    public SkuDetails getSkuDetails(String sku) {
        String price = mCatalogue.getProperty(SkuManager.getInstance().getStoreSku(NAME, sku));
        return price == null ? null : new SkuDetails(sku, price);
    }

    public boolean isOwned(String sku) {
        synchronized (sOwned) {
            return sOwned.contains(sku);
        }
    }

    /** No payment can be taken here, so the purchase fails at once. */
    public void purchase(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        listener.onPurchaseFailed("purchase of " + sku + " did not complete");
    }

    /** The stand-in starts no store screen, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For tests only: marks sku as paid, or not. */
    public static void setOwnedForTest(String sku, boolean owned) {
        synchronized (sOwned) {
            if (owned) sOwned.add(sku);
            else sOwned.remove(sku);
        }
    }
}

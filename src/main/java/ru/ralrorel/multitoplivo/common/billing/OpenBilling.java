/*
 * Wraps a BillingStore for the app. onCreate must run before checkSKU or launchPurchaseFlow, and
 * onDestroy drops the store. With no store, or with one that is not ready, both calls answer
 * through callback.onFailure instead of throwing. The purchase flow starts an activity and tags it
 * with REQUEST_PURCHASE, so the host has to pass its onActivityResult arguments to
 * handleActivityResult for the store to finish the purchase.
 */
package ru.ralrorel.multitoplivo.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.onepf.oms.BillingStore;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.Map;

import ru.ralrorel.multitoplivo.common.utils.CommonLogUtils;

/**
 * The app's side of in-app billing: connects to the store with the store keys in onCreate and
 * turns the store's answers into QueryInventoryCallback and PurchaseFlowCallback calls.
 */
public class OpenBilling {
    private static final boolean DEBUG = CommonLogUtils.DEBUG;
    private static final String TAG = OpenBilling.class.getSimpleName();

    /**
     * Request code that the purchase flow uses for its activity result; it must not clash with the
     * host activity's other request codes.
     */
    private static final int REQUEST_PURCHASE = 10001;

    private Context mContext;
    private BillingStore mStore;

    public OpenBilling(Context context) {
        mContext = context;
    }

    /**
     * @param storeKeys public key of each store, by store name
     */
    public void onCreate(Map<String, String> storeKeys) {
        mStore = new BillingStore(storeKeys);
        if (DEBUG) Log.d(TAG, String.format("onCreate ready=%b", mStore.isReady()));
    }

    public void onDestroy() {
        // After this, handleActivityResult returns false, and the other calls fail with "billing
        // is not set up".
        mStore = null;
    }

    /**
     * @return true when the result was the store's, and is handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without asking the store when onCreate has not run or onDestroy has.
        return mStore != null && mStore.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the callback the SKU's details (null when the store doesn't sell it) and whether the
     * user owns it.
     */
    public void checkSKU(String sku, QueryInventoryCallback callback) {
        if (mStore == null || !mStore.isReady()) {
            callback.onFailure("billing is not set up");
            return;
        }
        SkuDetails details = mStore.getSkuDetails(sku);
        // Ownership is asked only when details exist, so a SKU the store does not sell is always
        // reported as not owned.
        callback.onQueryFinished(details, details != null && mStore.isOwned(sku));
    }

    public void launchPurchaseFlow(Activity activity, final String sku, final PurchaseFlowCallback callback) {
        if (mStore == null || !mStore.isReady()) {
            callback.onFailure("billing is not set up");
            return;
        }
        mStore.purchase(activity, sku, REQUEST_PURCHASE, new BillingStore.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String purchasedSku) {
                // Only the SKU that the store reports is forwarded.
                callback.onPurchaseFinished(purchasedSku);
            }

            @Override
            public void onPurchaseFailed(String message) {
                if (DEBUG) Log.d(TAG, "launchPurchaseFlow " + message);
                callback.onFailure(message);
            }
        });
    }
}

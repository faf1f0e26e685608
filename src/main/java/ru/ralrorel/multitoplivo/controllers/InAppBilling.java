/*
 * Wraps an OpenBilling instance around the single ad-removal purchase. It stores the purchased
 * flag in AppPrefs, so isAdPurchased answers from preferences without asking a store. Callers run
 * onCreate before any check or purchase, pass activity results through handleActivityResult, and
 * run onDestroy at the end. Query and purchase outcomes reach the caller through the two callback
 * interfaces declared at the bottom.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import ru.ralrorel.multitoplivo.common.billing.OpenBilling;
import ru.ralrorel.multitoplivo.common.billing.PurchaseFlowCallback;
import ru.ralrorel.multitoplivo.common.billing.QueryInventoryCallback;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.utils.LogUtils;

public class InAppBilling {

    private static final boolean DEBUG = LogUtils.DEBUG;
    private static final String TAG = InAppBilling.class.getSimpleName();

    private static final String PLAY_AD_SKU = "ru.ralrorel.toplivo.inapp.adsoff";

    //base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
    //(you can get it from the Google Play developer console web site,
    //in the Services & APIs screen for your application).
    private static final String PLAY_PUBLIC_KEY = "YOUR_PLAY_PUBLIC_KEY";

    private static final String NOKIA_TEST_1 = "1023608";
    private static final String NOKIA_AD_SKU = "1278626";

    /**
     * The DEBUG flag picks which of the two ids above is mapped to the ad SKU for the second
     * store.
     */
    private static final String NOKIA_SKU = DEBUG ? NOKIA_TEST_1 : NOKIA_AD_SKU;

    private OpenBilling mOpenBilling;
    private AppPrefs mPrefs;
    private Context mContext;

    static {
        // Runs once when the class loads, so the SKU mapping is registered before any constructor
        // creates an OpenBilling or a query uses the SKU.
        SkuManager skuManager = SkuManager.getInstance();
        // - map SKU for Nokia store
        skuManager.mapSku(PLAY_AD_SKU, "com.nokia.nstore", NOKIA_SKU);
    }

    public InAppBilling(Context context) {
        mContext = context;
        mPrefs = new AppPrefs(context);
        mOpenBilling = new OpenBilling(context);
    }

    public void onCreate() {
        // Only one store key is registered, keyed by store name, before the map goes to
        // OpenBilling.onCreate.
        Map<String, String> storeKeys = new HashMap<String, String>();
        storeKeys.put("com.google.play", PLAY_PUBLIC_KEY);

        mOpenBilling.onCreate(storeKeys);
    }

    public void onDestroy() {
        mOpenBilling.onDestroy();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result straight to OpenBilling and returns its boolean unchanged.
        return mOpenBilling.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isAdPurchased() {
        // Reads only the cached flag, which changes when checkAdPurchased gets SKU details back or
        // when a purchase finishes.
        return mPrefs.isAdPurchased();
    }

    public void checkAdPurchased(final AdQueryInventoryCallback callback) {
        mOpenBilling.checkSKU(PLAY_AD_SKU, new QueryInventoryCallback() {
            @Override
            public void onQueryFinished(SkuDetails skuDetails, boolean purchased) {
                boolean hasSku = skuDetails != null;
                if (DEBUG) {
                    Log.v(TAG, String.format("onQueryFinished hasSku=%b", hasSku));
                }

                // Preferences and the caller's callback are updated only when the query returned
                // SKU details, and the reported price comes from those details.
                if (hasSku) {
                    mPrefs.setAdPurchased(purchased);
                    callback.onQueryFinished(skuDetails.getPrice(), purchased);
                }
            }

            @Override
            public void onFailure(String s) {
                // Any failure message is dropped, and the caller gets only onFailure.
                callback.onFailure();
            }
        });
    }

    public void launchAdPurchase(Activity activity, final AdPurchaseFlowCallback callback) {
        mOpenBilling.launchPurchaseFlow(activity, PLAY_AD_SKU, new PurchaseFlowCallback() {
            @Override
            public void onPurchaseFinished(String s) {
                // Every finished purchase sets the cached flag to true before the caller is told,
                // and the string passed in is not used.
                mPrefs.setAdPurchased(true);
                callback.onPurchaseFinished();
            }

            @Override
            public void onFailure(String s) {
                callback.onFailure();
            }
        });
    }

    public interface AdQueryInventoryCallback {
        void onQueryFinished(String price, boolean purchased);
        void onFailure();
    }

    public interface AdPurchaseFlowCallback {
        void onPurchaseFinished();
        void onFailure();
    }
}

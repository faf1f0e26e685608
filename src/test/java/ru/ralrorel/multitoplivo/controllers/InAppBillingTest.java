/*
 * Checks InAppBilling against BillingStore, whose owned flag for the ad-removal SKU the tests
 * switch on. tearDown always switches it back off, so every test begins unowned. check runs
 * checkAdPurchased and returns what its callback recorded, so the callback has to run before
 * checkAdPurchased returns. The first test shows that the cached flag says purchased until a check
 * runs, then takes the store's answer and price. The second shows that launching a purchase only
 * reports failure, and that the flag turns true only when the store reports the SKU owned and a
 * new check runs.
 */
package ru.ralrorel.multitoplivo.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.BillingStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppBillingTest {
    /**
     * The SKU whose ownership BillingStore is told about; AdsTest resets the same string.
     */
    private static final String AD_SKU = "ru.ralrorel.toplivo.inapp.adsoff";

    @After
    public void tearDown() {
        // setOwnedForTest is called statically, so an owned flag set by one test would otherwise
        // still be set when the next test starts.
        BillingStore.setOwnedForTest(AD_SKU, false);
    }

    /** Runs checkAdPurchased and returns what its callback heard: the price and the flag. */
    private static List<Object> check(InAppBilling billing) {
        // The list is returned right after the call. If the callback had not run yet it would be
        // empty, and get(0) in the callers would throw. Index 0 holds the price and index 1 the
        // flag; onFailure fails the test instead.
        final List<Object> heard = new ArrayList<>();
        billing.checkAdPurchased(new InAppBilling.AdQueryInventoryCallback() {
            @Override
            public void onQueryFinished(String price, boolean purchased) {
                heard.add(price);
                heard.add(purchased);
            }

            @Override
            public void onFailure() {
                fail("the store query failed");
            }
        });
        return heard;
    }

    @Test
    public void checkAdPurchasedStoresNotPurchasedWithTheStorePrice() {
        InAppBilling billing = new InAppBilling(RuntimeEnvironment.getApplication());
        // onCreate runs before any query; both tests keep this order.
        billing.onCreate();
        // until a check has run, the cached flag says purchased
        assertTrue(billing.isAdPurchased());

        List<Object> heard = check(billing);
        assertEquals("99 руб.", heard.get(0));
        // The flag is stored boxed in the list, so it is compared to false with equals.
        assertEquals(false, heard.get(1));
        assertFalse(billing.isAdPurchased());
    }

    @Test
    public void aPurchaseDoesNotCompleteAndOnlyTheStoreCanSayPaid() {
        InAppBilling billing = new InAppBilling(RuntimeEnvironment.getApplication());
        billing.onCreate();
        check(billing);
        final List<String> outcome = new ArrayList<>();
        Activity activity = Robolectric.setupActivity(Activity.class);
        billing.launchAdPurchase(activity, new InAppBilling.AdPurchaseFlowCallback() {
            @Override
            public void onPurchaseFinished() {
                outcome.add("finished");
            }

            @Override
            public void onFailure() {
                outcome.add("failed");
            }
        });
        // Comparing the list's text checks that there was exactly one outcome and that it was a
        // failure, not a finish.
        assertEquals("[failed]", outcome.toString());
        assertFalse(billing.isAdPurchased());

        BillingStore.setOwnedForTest(AD_SKU, true);
        // Only after the store says owned does a new check report true and update the cached flag.
        assertEquals(true, check(billing).get(1));
        assertTrue(billing.isAdPurchased());
    }
}

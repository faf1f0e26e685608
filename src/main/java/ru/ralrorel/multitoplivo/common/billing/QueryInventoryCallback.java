/*
 * Callback for an inventory query, returning SKU details with a success flag, or a failure
 * message.
 */
package ru.ralrorel.multitoplivo.common.billing;

import org.onepf.oms.appstore.googleUtils.SkuDetails;

public interface QueryInventoryCallback {
    public void onQueryFinished(SkuDetails details, boolean success);
    public void onFailure(String message);
}

/*
 * Callback for the outcome of a purchase, reporting either a finished purchase or a failure
 * message.
 */
package ru.ralrorel.multitoplivo.common.billing;

public interface PurchaseFlowCallback {

    public void onPurchaseFinished(String action);

    public void onFailure(String message);
}

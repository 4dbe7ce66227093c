/*
 * Holds the outcome of a purchase flow: the Play Billing Purchase and BillingResult, an optional
 * error message and a flag asking receivers to reset data. Every field is filled through a setter
 * after construction, so any object field may still be null when read.
 */
package au.com.welriza.android.event;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public class PurchaseCompletedEvent {
    protected Purchase purchase;
    protected BillingResult billingResult;
    /**
     * Starts false, so receivers reset data only when the sender sets it.
     */
    protected boolean needsResetData = false;
    protected String errorMessage;


    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public void setBillingResult(BillingResult billingResult) {
        this.billingResult = billingResult;
    }

    public boolean getNeedsResetData() {
        return needsResetData;
    }

    public void setNeedsResetData(final boolean needsResetData) {
        this.needsResetData = needsResetData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

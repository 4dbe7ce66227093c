package au.com.welriza.android.event;

import com.android.billingclient.api.BillingClient;

/**
 * Event to signal that the billing client is ready
 */
public class BillingClientReadyEvent {

    /**
     * Stays null until setBillingClient is called, because the class declares no constructor that
     * sets it.
     */
    protected BillingClient billingClient;

    /**
     * Getters and setters
     */
    public BillingClient getBillingClient() { return billingClient; }
    public void setBillingClient(BillingClient value) { billingClient = value; }
}

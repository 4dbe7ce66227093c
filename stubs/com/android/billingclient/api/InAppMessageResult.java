// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does
// not serve; see BillingClient.java for how the stand-in behaves.
package com.android.billingclient.api;

public final class InAppMessageResult {

    public @interface InAppMessageResponseCode {
        int NO_ACTION_NEEDED = 0;
        int SUBSCRIPTION_STATUS_UPDATED = 1;
    }

    private final int responseCode;

    public InAppMessageResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

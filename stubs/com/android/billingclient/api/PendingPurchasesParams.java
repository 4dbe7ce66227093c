// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does
// not serve; see BillingClient.java for how the stand-in behaves.
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * A no-op here; Play Billing enables pending one-time purchases.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}

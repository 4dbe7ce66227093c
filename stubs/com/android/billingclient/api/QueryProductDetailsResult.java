// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does
// not serve; see BillingClient.java for how the stand-in behaves.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {

    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}

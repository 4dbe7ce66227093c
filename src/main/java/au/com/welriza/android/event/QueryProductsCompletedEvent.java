/*
 * Pairs the BillingResult with the returned ProductDetails, so that one bus event carries the
 * store's whole answer to the query.
 */
package au.com.welriza.android.event;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Carries the store's answer to a product details query, so it can be handled on the main thread.
 */
public class QueryProductsCompletedEvent {
    /**
     * Holds the query's response code and debug message; null until set.
     */
    protected BillingResult billingResult;
    /**
     * Null until setProductDetailsList runs.
     */
    protected List<ProductDetails> productDetailsList;

    public QueryProductsCompletedEvent() {
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public void setBillingResult(BillingResult billingResult) {
        this.billingResult = billingResult;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public void setProductDetailsList(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }
}

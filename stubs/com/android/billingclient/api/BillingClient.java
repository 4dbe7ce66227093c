// Stand-in for Google Play Billing (com.android.billingclient:billing), which Maven Central does
// not serve; see BillingClient.java for how the stand-in behaves.
//
// Only the classes and members the app uses. The client connects at once and answers that nothing
// has been bought: queryPurchasesAsync gives an empty list, queryProductDetailsAsync gives no
// products, and launchBillingFlow never completes a purchase (ITEM_UNAVAILABLE, reported to the
// PurchasesUpdatedListener as a failed flow would be). Only a test can change that, through the
// static addTestPurchase / setTestProductDetails / clearTestData methods.
// Listeners are called on the main thread, as the real library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignores its argument and is never required; Play Billing's build throws unless pending
         * purchases were enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    // ---- what a test has set up; empty unless a test adds to it ----

    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<ProductDetails> testProductDetails = new ArrayList<>();

    /** For tests only: the purchase is reported by queryPurchasesAsync for its product type. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only: the products queryProductDetailsAsync can answer with. */
    public static synchronized void setTestProductDetails(List<ProductDetails> productDetails) {
        testProductDetails.clear();
        testProductDetails.addAll(productDetails);
    }

    /** For tests only: back to nothing bought and no products. */
    public static synchronized void clearTestData() {
        testPurchases.clear();
        testProductDetails.clear();
    }

    // ---- the client ----

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Reconnects even after endConnection and never calls onBillingServiceDisconnected; a closed
     * Play Billing client cannot be reused.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTED;
        onMain(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    /**
     * Every feature reads as supported once connected; Play Billing answers by what the device's
     * Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Answers OK whether or not the client is connected, as do queryProductDetailsAsync and
     * acknowledgePurchase; Play Billing answers SERVICE_DISCONNECTED when not ready.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (params.getProductType().equals(purchase.getProductType())) {
                    purchases.add(purchase);
                }
            }
        }
        onMain(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (ProductDetails details : testProductDetails) {
                    if (details.getProductId().equals(product.getProductId())
                            && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
            }
        }
        onMain(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
            }
        });
    }

    /**
     * No purchase can be made in this build: the flow fails at once and the failure also goes to
     * the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult failed = result(BillingResponseCode.ITEM_UNAVAILABLE, "Purchases are not available in this build");
        if (purchasesUpdatedListener != null) {
            onMain(new Runnable() {
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(failed, null);
                }
            });
        }
        return failed;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.setAcknowledged();
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult billingResult = result(code, "");
        onMain(new Runnable() {
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    /** No message needs showing, as no subscription exists. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, final InAppMessageResponseListener listener) {
        onMain(new Runnable() {
            public void run() {
                listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void onMain(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}

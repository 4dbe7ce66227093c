/*
 * Wraps a single Play Billing client for the app: it builds and connects the client, acknowledges
 * completed purchases and records subscription purchases for the current tenant. Results leave
 * only as events: a BillingClientReadyEvent once setup finishes (and again on later
 * getBillingClient calls while the connection stays up), and a sticky PurchaseCompletedEvent for
 * each purchase outcome. A purchase goes from the client's update listener to acknowledgePurchase,
 * which checks its company code against the tenant code, and then to createSubscription once the
 * store confirms the acknowledgement. The client field and ready flag are shared between callers
 * and the connection callbacks.
 */
package au.com.welriza.android;

import android.content.Context;
import android.text.TextUtils;

import au.com.welriza.android.event.BillingClientReadyEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PurchaseCompletedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Product;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class BillingHelper {


    /**
     * Replaced by createBillingClient and set to null when the billing service disconnects, so
     * callers must expect null.
     */
    protected BillingClient billingClient;

    /**
     * Set true in onBillingSetupFinished and false on disconnect; isReady needs it together with a
     * non-null client.
     */
    protected boolean billingClientReady = false;

    private static final BillingHelper instance;

    static {
        // Built eagerly at class load, but createBillingClient builds nothing while the
        // application context is still null, which leaves creation to the first getBillingClient
        // call.
        instance = new BillingHelper();
        instance.createBillingClient();
    }

    public static BillingHelper getInstance() {
        return instance;
    }

    public synchronized BillingClient getBillingClient() {
        return getBillingClient(true);
    }

    /**
     * A new client is built whenever the current one is missing, not marked ready, or CLOSED or
     * DISCONNECTED, not only when it is null. When the client is usable, each call also posts a
     * BillingClientReadyEvent, so a subscriber that registered after setup still gets the client.
     * Passing false never creates a client, so the result may be null or not ready.
     */
    public synchronized BillingClient getBillingClient(boolean createIfNull) {
        if(billingClient != null && isReady() && billingClient.getConnectionState() != BillingClient.ConnectionState.CLOSED && billingClient.getConnectionState() != BillingClient.ConnectionState.DISCONNECTED) {
            broadcastBillingClientReady(billingClient);
        }
        else {
            if(createIfNull) {
                createBillingClient();
            }
        }

        return billingClient;
    }

    public boolean isReady() {
        return billingClient != null && billingClientReady;
    }

    protected Context getApplicationContext() {
        return WelriZaApplication.getAppContextCanBeNull();
    }

    /**
     * Does nothing without an application context; the connection is started only if the newly
     * built client is not already ready.
     */
    private void createBillingClient() {


        if(getApplicationContext() != null) {
            this.billingClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> purchases) {

                            // A non-OK result, such as a user cancel, or a null purchase list ends
                            // in a single failed completion event with no purchase attached.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                                // subscribe
                                for(Purchase purchase : purchases) {
                                    acknowledgePurchase(purchase, billingResult);
                                }
                            }
                            else {
                                broadcastPurchaseCompleted(null, billingResult, false, null);
                            }

                        }
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

            if(!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Dropping the reference makes the next getBillingClient() build and
                        // connect a fresh client.
                        billingClient = null;
                        billingClientReady = false;
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        billingClientReady = true;

                        broadcastBillingClientReady(billingClient);

                    }
                });
            }
        }
    }

    /**
     * Only unacknowledged purchases in PURCHASED state are handled; null, pending or already
     * acknowledged purchases return without posting any event. The company-code check comes before
     * acknowledging, so a purchase made for another tenant is not acknowledged here and a failed
     * completion with a message is posted instead.
     */
    protected void acknowledgePurchase(final Purchase purchase, final BillingResult billingResult) {

        if ( purchase != null && !purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {

            // check company code of purchase and if valid then acknowledge purchase
            // if not valid return error

            if(!verifyCompanyCode(purchase)) {
                broadcastPurchaseCompleted(purchase, billingResult, false, "Purchase validation failed");
            }
            else {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // getBillingClient() may post a ready event or rebuild the client first. The
                // callback's billingResult shadows the parameter, so createSubscription receives
                // the acknowledgement result, not the purchase update.
                getBillingClient().acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // create TenantProduct for company code
                                    createSubscription(purchase, billingResult);
                                }
                                else {
                                    broadcastPurchaseCompleted(null, billingResult, false, null);
                                    // unable to confirm purchase
                                }

                            }
                        });
            }

        }

    }

    /**
     * Turns an acknowledged purchase into a TenantProduct record and posts the success event. Only
     * the first product id of the purchase is used, and a product whose type is not a subscription
     * produces neither a record nor an event.
     */
    protected void createSubscription(Purchase purchase, BillingResult billingResult) {

        if(purchase != null) {

            // days left on the current subscription plus its grace period; none left means data must be reset
            int gracePeriodDays = 0;
            TenantProduct subscription = Tenant.getTenant(getApplicationContext()).getBestSubscription();
            if(subscription != null) {
                int subscriptionDaysRemaining = subscription.getSubscriptionDaysRemaining();
                Long _gracePeriodDays = subscription.getProduct() != null ? subscription.getProduct().getGracePeriodDays() : 31L;
                // Example: 5 days remaining and a product grace of 10 gives 15, so no reset; -40
                // days remaining with no product uses the default 31 and gives -9. With no current
                // subscription the total stays 0.
                gracePeriodDays = subscriptionDaysRemaining + _gracePeriodDays.intValue();
            }
            // Worked out before the new TenantProduct is created, so it describes the subscription
            // held before this purchase; zero or less means the data needs resetting.
            boolean needsResetData = gracePeriodDays <= 0;

            // find product for the purchased product id
            Product product = (Product) DomainDBEntity.getAllFor(Product.class, Product.COLUMNS.PRODUCT_ID.name, purchase.getProducts().get(0)).get(0);

            if(product != null && product.getProductType().getIsSubscription()) {

                // create a Product Subscription company tenant product
                TenantProduct.createNew(getApplicationContext(), purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getOrderId());

                broadcastPurchaseCompleted(purchase, billingResult, needsResetData, null);

            }

        }

    }

    /**
     * Takes the developer payload as the company code, falling back to the account id from the
     * purchase's account identifiers when the payload is empty; the purchase passes only if that
     * value equals the current tenant's code. With no application context it always fails.
     */
    protected boolean verifyCompanyCode(Purchase purchase) {
        if(getApplicationContext() == null)
            return false;

        String companyCode = purchase.getDeveloperPayload();

        if(TextUtils.isEmpty(companyCode) && purchase.getAccountIdentifiers() != null) {
            companyCode = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        }

        return companyCode != null && companyCode.equals(Tenant.getTenant(getApplicationContext()).getCode());
    }



    /**
     * Posted as a normal event, so only current subscribers see it; getBillingClient posts it
     * again on request.
     */
    private void broadcastBillingClientReady(BillingClient billingClient) {

        BillingClientReadyEvent event = new BillingClientReadyEvent();
        event.setBillingClient(billingClient);
        EventHelper.post(event);

    }

    private void broadcastPurchaseCompleted(Purchase purchase, BillingResult billingResult, boolean needsResetData, String errorMessage) {

        PurchaseCompletedEvent event = new PurchaseCompletedEvent();
        event.setPurchase(purchase);
        event.setBillingResult(billingResult);
        event.setNeedsResetData(needsResetData);
        event.setErrorMessage(errorMessage);

        // Posted sticky so a screen that subscribes after the purchase flow finished still
        // receives the latest outcome.
        EventHelper.postSticky(event);

    }

}

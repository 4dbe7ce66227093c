/*
 * Checks whether the tenant holds a current Android subscription and, if not, looks for Google
 * Play subscription purchases that should be recorded for it. check guards against overlapping or
 * pointless runs, may run a database sync off the UI thread, and then asks the billing client for
 * subscription purchases asynchronously. The response goes through processPurchases, which matches
 * each new purchase to the current tenant, and createTenantProduct, which stores it with an expiry
 * time fetched from the server and schedules a sync. Outcomes are reported by posting a
 * PurchasedProductsCheckedEvent carrying whether anything changed and any error message.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import au.com.welriza.android.BillingHelper;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PurchasedProductsCheckedEvent;
import au.com.welriza.android.model.ProductProvider;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Date;
import java.util.List;

public class CheckPurchasedProducts {
    protected Context context;
    /**
     * Static, so the guard is shared by every instance in the process; checkStarted holds the
     * start time of the current check in milliseconds.
     */
    protected static boolean checkRunning;
    protected static long checkStarted;

    public CheckPurchasedProducts() {
        this(null);
    }

    public CheckPurchasedProducts(Context context) {
        this.context = context;
        if (context == null) {
            // Falls back to the application context, which may itself be null, in which case check
            // posts an event without changes.
            this.context = WelriZaApplication.getAppContextCanBeNull();
        }
    }

    public void check() {
        // While a database sync is running, the check is skipped and reported as unchanged.
        if (DatabaseSynchHelper.isSyncRunning()) {
            sendBroadcast(false, null);
            return;
        }

        if (checkRunning) {
            // A flag younger than 20 seconds means another check is active: one begun at 100000 ms
            // blocks every call up to and including 120000 ms.
            if (checkStarted >= System.currentTimeMillis() - 20000L) {
                sendBroadcast(false, null);
                return;
            }

            // Looks like our last check has gone missing
            checkRunning = false;
        }

        checkStarted = System.currentTimeMillis();
        checkRunning = true;

        try {
            if (context == null || TenantHelper.isDemoCompany(context)) {
                sendBroadcast(false, null);
                return;
            }

            // First check if we already have an android subscription; if so there is nothing to do
            if (hasValidAndroidSubscription()) {
                sendBroadcast(false, null);
                return;
            }

            // Only sync when we are not on the UI thread
            if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // If we don't already have an android subscription, run a sync in case we have one on another
                // platform, then check again
                DatabaseSynchHelper.instance().runSync(context, false);

                // Check again now...
                if (hasValidAndroidSubscription()) {
                    sendBroadcast(false, null);
                    return;
                }
            }

            // The query is asynchronous, so the finally block clears checkRunning as soon as the
            // query has been started, not when its response arrives.
            queryPurchases();
        }
        catch (Throwable e) {
            // Any failure here is reported as unchanged, without an error message.
            sendBroadcast(false, null);
        }
        finally {
            checkRunning = false;
        }
    }

    /**
     * True when at least one stored TenantProduct belongs to an Android product and is not
     * expired; a product that throws while being read is skipped rather than stopping the scan.
     */
    protected boolean hasValidAndroidSubscription() {
        boolean hasAndroidSubscription = false;
        List<TenantProduct> products = TenantProduct.getAll(TenantProduct.class);

        if (products != null) {
            for (TenantProduct p : products) {
                try {
                    if (p.getProduct() != null && p.getProduct().getProductType().getProductProvider() == ProductProvider.ANDROID) {
                        if (p.getIsExpired()) {
                            continue;
                        }

                        hasAndroidSubscription = true;
                    }
                }
                catch (Exception ex) {
                }
            }
        }

        return hasAndroidSubscription;
    }

    protected void sendBroadcast(boolean anyChanges, String errorMessage) {
        PurchasedProductsCheckedEvent event = new PurchasedProductsCheckedEvent();

        event.setAnyChanges(anyChanges);
        event.setErrorMessage(errorMessage);
        EventHelper.post(event);
    }

    protected void queryPurchases() {
        try {
            // Only subscription purchases are queried.
            BillingHelper.getInstance().getBillingClient().queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            boolean anyChanges = false;

                            // A null list reaches the final post as no changes.
                            if (purchases != null) {
                                try {
                                    anyChanges = processPurchases(purchases);
                                }
                                catch (Exception ex) {
                                    sendBroadcast(false, ex.getMessage());
                                    return;
                                }
                                catch (Throwable e) {
                                    // Errors are posted first and then rethrown, so the event
                                    // still goes out.
                                    sendBroadcast(false, null);
                                    throw e;
                                }
                            }

                            sendBroadcast(anyChanges, null);
                        }
                    });
        }
        catch (Throwable e) {
            // A failure to start the query is reported with its message.
            sendBroadcast(false, e.getMessage());
            return;
        }
    }

    /**
     * Returns true when at least one purchase was handed to createTenantProduct, even if nothing
     * ended up stored, and returns false when there is no context or tenant.
     */
    protected boolean processPurchases(List<Purchase> purchases) {
        boolean anyChanges = false;

        if (context == null) {
            return false;
        }

        Tenant tenant = Tenant.getTenant(context);
        if (tenant == null) {
            return false;
        }

        for (Purchase purchase : purchases) {
            String purchaseToken = purchase.getPurchaseToken();
            if (SSUtil.empty(purchaseToken)) {
                continue;
            }

            TenantProduct tenantProduct = TenantProduct.getForPurchaseToken(context, purchaseToken);
            if (tenantProduct != null && !tenantProduct.getIsExpired()) {
                // Ignore purchase tokens we already know about
                continue;
            }

            String tenantCode = purchase.getDeveloperPayload();

            // Fall back to the obfuscated account id when there is no developer payload
            if (TextUtils.isEmpty(tenantCode) && purchase.getAccountIdentifiers() != null) {
                tenantCode = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            }

            if (TextUtils.isEmpty(tenantCode)) {
                // We don't have a tenant code on the device, so ask the server for it
                try {
                    NetworkResult tenantCodeResult = NetworkUtilitiesSpring.instance().getTenantCodeForPurchaseToken(context, purchaseToken);

                    // A missing or failed server reply ends the whole scan, returning the changes
                    // found so far and leaving later purchases unchecked.
                    if ((tenantCodeResult == null) || (tenantCodeResult.hasErrorMessage())) {
                        return anyChanges;
                    }

                    tenantCode = (String) tenantCodeResult.getResult();
                }
                catch (Exception ex) {
                    return anyChanges;
                }
            }

            // A code that is still empty after the server lookup is not treated as another
            // tenant's, so such a purchase is kept.
            if (!TextUtils.isEmpty(tenantCode) && !tenantCode.equalsIgnoreCase(tenant.getCode())) {
                // It's for another tenant, ignore the purchase
                continue;
            }

            // The purchase is valid
            if (purchase.isAcknowledged()) {
                // Only acknowledged purchases in the PURCHASED state are recorded; all others are
                // passed over without changes.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    createTenantProduct(purchase);
                    anyChanges = true;
                }
            }
        }

        return anyChanges;
    }

    /**
     * Stores one TenantProduct per product id in the purchase, each with the same token and order
     * id, and asks the server for the expiry time once per product id.
     */
    protected void createTenantProduct(Purchase purchase) {
        Date now = new Date();

        for (String skuId : purchase.getProducts()) {
            String purchaseToken = purchase.getPurchaseToken();
            if (TextUtils.isEmpty(purchaseToken)) {
                continue;
            }

            try {
                NetworkResult expiryTimeResult = NetworkUtilitiesSpring.instance().getExpiryTimeForPurchaseToken(context, purchaseToken);

                if ((expiryTimeResult == null) || (expiryTimeResult.hasErrorMessage())) {
                    continue;
                }

                Long expiryTimeLong = (Long) expiryTimeResult.getResult();

                // A missing expiry, or one at or before now, means the subscription is not
                // current, so nothing is stored for that product id.
                if ((expiryTimeLong == null) || (expiryTimeLong <= System.currentTimeMillis())) {
                    continue;
                }

                Date expiryTime = new Date(expiryTimeLong);
                TenantProduct.createNewOrUpdate(context, skuId, purchase.getPurchaseToken(), purchase.getOrderId(), expiryTime);
                // Each stored product schedules its own sync on the application's executor, so a
                // purchase covering two product ids queues two syncs.
                WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DatabaseSynchHelper.instance().runSync(context, false);
                        }
                        catch (Exception ex) {
                            // Failed syncs are ignored
                        }
                    }
                });
            }
            catch (Exception ex) {
                // Ignore errors
                continue;
            }
        }
    }
}

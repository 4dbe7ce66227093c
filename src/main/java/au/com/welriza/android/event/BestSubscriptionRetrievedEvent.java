/*
 * Pairs a Tenant with its chosen TenantProduct in one event object. The constructor stores both
 * references as given, null included, and the setters can replace either one afterwards.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;

/**
 * Event to signal that the best subscription is retrieved
 */
public class BestSubscriptionRetrievedEvent {

    protected Tenant tenant;
    protected TenantProduct bestSubscription;

    /**
     * Getters and setters
     */
    public BestSubscriptionRetrievedEvent(Tenant tenant, TenantProduct bestSubscription) {
        // No check ties the product to the tenant; both are kept exactly as passed.
        this.tenant = tenant;
        this.bestSubscription = bestSubscription;
    }

    public Tenant getTenant() { return tenant; }
    public void setTenant(Tenant value) { tenant = value; }

    public TenantProduct getBestSubscription() { return bestSubscription; }
    public void setBestSubscription(TenantProduct value) { bestSubscription = value; }
}

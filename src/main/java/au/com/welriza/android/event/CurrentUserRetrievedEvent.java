/*
 * Pairs a Tenant with an AppUser in one event object. The constructor keeps both references as
 * passed, without null checks, and the setters can swap either one later.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Tenant;

/**
 * Event to signal that the current user is retrieved
 */
public class CurrentUserRetrievedEvent {

    protected Tenant tenant;
    protected AppUser currentUser;

    /**
     * Getters and setters
     */
    public CurrentUserRetrievedEvent(Tenant tenant, AppUser currentUser) {
        // Nothing checks that the user belongs to the tenant.
        this.tenant = tenant;
        this.currentUser = currentUser;
    }

    public Tenant getTenant() { return tenant; }
    public void setTenant(Tenant value) { tenant = value; }

    public AppUser getCurrentUser() { return currentUser; }
    public void setCurrentUser(AppUser value) { currentUser = value; }
}

/*
 * Carries a checked customer change to its subscriber. It holds a flag asking for a view reload
 * and the customers before and after the change. All three are set in the constructor and can
 * still be replaced through the setters afterwards, so the event is not fixed once built.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.model.Customer;

/**
 * Outcome of checking a newly chosen document customer: either the view only needs reloading, or
 * the old and new customers are carried so their discounts can be compared.
 */
public class NewCustomerVerifiedEvent {
    protected boolean reloadView;
    protected Customer oldCustomer;
    protected Customer newCustomer;

    public NewCustomerVerifiedEvent(boolean reloadView, Customer oldCustomer, Customer newCustomer) {
        this.reloadView = reloadView;
        this.oldCustomer = oldCustomer;
        this.newCustomer = newCustomer;
    }

    public boolean getReloadView() {
        return reloadView;
    }

    public void setReloadView(boolean reloadView) {
        this.reloadView = reloadView;
    }

    public Customer getOldCustomer() {
        return oldCustomer;
    }

    public void setOldCustomer(Customer oldCustomer) {
        this.oldCustomer = oldCustomer;
    }

    public Customer getNewCustomer() {
        return newCustomer;
    }

    public void setNewCustomer(Customer newCustomer) {
        this.newCustomer = newCustomer;
    }
}

/*
 * Tells the customer edit screen which customer is now on the document. The id can be given to the
 * constructor or set afterwards.
 */
package au.com.welriza.android.event;

/**
 * Posted when the customer of the document being edited has been changed, carrying the id of the
 * customer now on the document. It is delivered to DocumentCustomerEditFragment.onCustomerUpdated.
 */
public class DocumentCustomerUpdatedEvent {
    /**
     * Null until set.
     */
    protected String customerId;

    public DocumentCustomerUpdatedEvent() {
    }

    public DocumentCustomerUpdatedEvent(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}

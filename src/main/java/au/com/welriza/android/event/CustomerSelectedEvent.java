package au.com.welriza.android.event;

/**
 * A custom event to signal that a customer has been picked/selected
 *
 */
public class CustomerSelectedEvent {

    /**
     * Carries no data; only the fact that it was posted matters.
     */
    public CustomerSelectedEvent() {

    }

}

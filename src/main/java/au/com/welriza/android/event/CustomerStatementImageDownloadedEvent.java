package au.com.welriza.android.event;

/**
 * Event to signal that the customer statement image is downloaded
 */
public class CustomerStatementImageDownloadedEvent extends DocumentImageDownloadedEvent {

    /**
     * Adds no fields; its distinct type lets listeners subscribe to statement images alone.
     */
    public CustomerStatementImageDownloadedEvent() {
    }
}

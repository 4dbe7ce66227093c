/*
 * Reports the end of the company check through its message alone; it carries no result code.
 */
package au.com.welriza.android.event;

/**
 * Posted when the stored company has been checked with the server. A null or empty message means
 * the company is valid; otherwise it holds the reason to show.
 */
public class TenantValidatedEvent {
    protected String message;

    public TenantValidatedEvent() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

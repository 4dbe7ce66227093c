/*
 * Reports to the waiting screen how the server's check of the company email ended. The poster
 * fills result and message through the setters before posting it.
 */
package au.com.welriza.android.event;

/**
 * Posted when the server has checked the company email address. The result is 0 on success and 1 on failure; it
 * starts at 0 and message stays null until the setters run.
 */
public class TenantEmailValidatedEvent {
    protected int result = 0;
    protected String message;

    public TenantEmailValidatedEvent() {
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

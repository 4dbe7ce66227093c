/*
 * Carries the outcome of a password change from the code that made the request to the screen
 * subscribed on the bus. The poster fills result and message through the setters before posting.
 */
package au.com.welriza.android.event;

/**
 * Posted when a password change request has finished. The result is 0 on success and 1 on failure; it
 * starts at 0 and message stays null until the setters run.
 */
public class ChangePasswordCompletedEvent {
    protected int result = 0;
    protected String message;

    public ChangePasswordCompletedEvent() {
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

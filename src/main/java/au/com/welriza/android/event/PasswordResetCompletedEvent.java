/*
 * Tells the waiting screen how a password reset request ended. The poster sets code and message
 * before posting.
 */
package au.com.welriza.android.event;

/**
 * Posted when a request to reset a user's password has finished. The code is 0 on success and 1
 * on failure; it starts at 0 and message stays null until the setters run.
 */
public class PasswordResetCompletedEvent {
    protected int code = 0;
    protected String message;

    public PasswordResetCompletedEvent() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

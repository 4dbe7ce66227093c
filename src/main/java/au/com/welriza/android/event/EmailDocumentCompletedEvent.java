/*
 * Reports the end of a document email to its subscriber with two codes: the app's own outcome and
 * the server's message code, so that a failure can be explained.
 */
package au.com.welriza.android.event;

/**
 * Posted when emailing a document has finished. The code is 0 when the email was sent and 1 on
 * failure; serverResponseCode holds the code of the server's message, if there was one.
 */
public class EmailDocumentCompletedEvent {
    /**
     * Both codes start at 0 until they are set.
     */
    protected int code = 0;
    protected int serverResponseCode = 0;
    /**
     * Null until setMessage runs.
     */
    protected String message;

    public EmailDocumentCompletedEvent() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getServerResponseCode() {
        return serverResponseCode;
    }

    public void setServerResponseCode(int serverResponseCode) {
        this.serverResponseCode = serverResponseCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Adds one int to the document download event. A subscriber reads that number to choose what to do
 * with the statement that has just been downloaded.
 */
package au.com.welriza.android.event;

/**
 * Event to signal that the customer statement is downloaded. The type says what the statement
 * was downloaded for (for example 1 preview, 4 print) and is passed through from the request.
 */
public class CustomerStatementDownloadedEvent extends DocumentDownloadedEvent {

    /**
     * Defaults to 0 until set.
     */
    protected int type;

    public CustomerStatementDownloadedEvent() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

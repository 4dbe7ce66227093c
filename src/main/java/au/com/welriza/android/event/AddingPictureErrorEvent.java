/*
 * Wraps the failure in an event for the bus. The exception is fixed in the constructor and has no
 * setter.
 */
package au.com.welriza.android.event;

/**
 * Posted when attaching a picture to a document failed, carrying the exception that stopped it.
 */
public class AddingPictureErrorEvent {
    protected Exception error;

    public AddingPictureErrorEvent(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}

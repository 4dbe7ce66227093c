package au.com.welriza.android.event;

/**
 * A custom event to signal that the document pictures have changed
 *
 */
public class DocumentPicturesChangedEvent {

    /**
     * Has no payload; listeners should reload the pictures themselves.
     */
    public DocumentPicturesChangedEvent() {

    }

}

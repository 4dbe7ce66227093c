package au.com.welriza.android.db.sync;

/**
 * The outgoing data sent back to the server from the client
 *
 */

public class SyncResponseOutgoingJSONWrapper {

    /**
     * The field name matches the type name, so the wrapper key equals the class name when
     * serialised.
     */
    private SyncResponseOutgoing SyncResponseOutgoing;

    /**
     * The response is stored by reference; later changes to it show through the wrapper.
     */
    public SyncResponseOutgoingJSONWrapper(SyncResponseOutgoing SyncResponseOutgoing) {
        this.SyncResponseOutgoing = SyncResponseOutgoing;
    }

    public SyncResponseOutgoing getSyncResponseOutgoing() { return SyncResponseOutgoing; }
    public void setSyncResponseOutgoing(SyncResponseOutgoing value) { SyncResponseOutgoing = value; }
}

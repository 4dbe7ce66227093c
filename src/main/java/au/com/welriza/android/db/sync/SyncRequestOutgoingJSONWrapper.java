/*
 * Wraps one SyncRequestOutgoing in an object whose only field carries the type's own name; the
 * field is public and also has a getter and setter.
 */
package au.com.welriza.android.db.sync;

/**
 * The incoming data retrieved from the server
 *
 */

public class SyncRequestOutgoingJSONWrapper {
    public SyncRequestOutgoing SyncRequestOutgoing;

    public SyncRequestOutgoingJSONWrapper(SyncRequestOutgoing SyncRequestOutgoing) {
        this.SyncRequestOutgoing = SyncRequestOutgoing;
    }

    public SyncRequestOutgoing getSyncRequestOutgoing() { return SyncRequestOutgoing; }
    public void setSyncRequestOutgoing(SyncRequestOutgoing value) { SyncRequestOutgoing = value; }
}

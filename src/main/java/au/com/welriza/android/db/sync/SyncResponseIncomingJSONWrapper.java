/*
 * Wraps one SyncResponseIncoming in an object whose single private field carries the type's own
 * name, reached only through the getter and setter.
 */
package au.com.welriza.android.db.sync;

/**
 * The incoming data retrieved from the server
 *
 */

public class SyncResponseIncomingJSONWrapper {
    private SyncResponseIncoming SyncResponseIncoming;

    public SyncResponseIncomingJSONWrapper(SyncResponseIncoming SyncResponseIncoming) {
        this.SyncResponseIncoming = SyncResponseIncoming;
    }

    public SyncResponseIncoming getSyncResponseIncoming() { return SyncResponseIncoming; }
    public void setSyncResponseIncoming(SyncResponseIncoming value) { SyncResponseIncoming = value; }
}

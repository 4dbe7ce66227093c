/*
 * Signals that a content reset finished and holds the sync result it produced.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.service.DatabaseSynchHelper;

public class ResetContentCompletedEvent {
    protected DatabaseSynchHelper.SyncResult syncResult;

    public DatabaseSynchHelper.SyncResult getSyncResult() {
        return syncResult;
    }

    public void setSyncResult(final DatabaseSynchHelper.SyncResult syncResult) {
        this.syncResult = syncResult;
    }

    /**
     * A missing result counts as success: this is false only for a non-null result whose hasError
     * returns true.
     */
    public boolean getSuccessful() {
        return syncResult == null || !syncResult.hasError();
    }
}

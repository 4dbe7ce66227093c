/*
 * Tags a finished sync with the purpose it was started for, so only the listener that asked for it
 * acts on its result.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.service.DatabaseSynchHelper;

/**
 * Posted when a sync started for a particular purpose has finished. The action names that
 * purpose, so each listener can pick out the sync it asked for; it is a separate type from
 * SyncCompletedEvent so the general sync listeners are not called for it.
 */
public class CustomSyncCompletedEvent {
    /**
     * Null until set.
     */
    protected String action;
    /**
     * Null until setSyncResult runs; what it holds is built by DatabaseSynchHelper.
     */
    protected DatabaseSynchHelper.SyncResult syncResult;

    public CustomSyncCompletedEvent() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public DatabaseSynchHelper.SyncResult getSyncResult() {
        return syncResult;
    }

    public void setSyncResult(final DatabaseSynchHelper.SyncResult syncResult) {
        this.syncResult = syncResult;
    }
}

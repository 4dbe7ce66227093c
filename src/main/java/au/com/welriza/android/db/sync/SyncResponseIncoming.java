/*
 * Holds the sync errors the server returned for the local changes it was sent. The list is created
 * on first read and then kept, so every caller can iterate it without a null check and sees the
 * same list.
 */
package au.com.welriza.android.db.sync;

import au.com.welriza.android.model.SyncError;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to the local changes sent in a sync: the errors it found in them, if any.
 */
public class SyncResponseIncoming {

    private List<SyncError> syncErrors;

    public SyncResponseIncoming() {
    }

    /**
     * Never null: an answer without the list reads as having no errors.
     */
    public List<SyncError> getSyncErrors() {
        if (syncErrors == null) {
            syncErrors = new ArrayList<SyncError>();
        }
        return syncErrors;
    }
}

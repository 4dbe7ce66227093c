/*
 * Carries a sync error count, set at construction and changeable later through the setter.
 */
package au.com.welriza.android.event;

public class SyncErrorSetupEvent {
    protected long syncErrorCount;

    public SyncErrorSetupEvent(final long syncErrorCount) {
        this.syncErrorCount = syncErrorCount;
    }

    public long getSyncErrorCount() {
        return syncErrorCount;
    }

    public void setSyncErrorCount(final long syncErrorCount) {
        this.syncErrorCount = syncErrorCount;
    }
}

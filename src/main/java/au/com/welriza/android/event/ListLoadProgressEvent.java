/*
 * Carries one progress value to a waiting screen. An event posted without setProgressPercent
 * reports 0.
 */
package au.com.welriza.android.event;

/**
 * Reports how far a list load has got, as a percentage from 0 to 100.
 */
public class ListLoadProgressEvent {
    protected int progressPercent = 0;

    public ListLoadProgressEvent() {
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }
}

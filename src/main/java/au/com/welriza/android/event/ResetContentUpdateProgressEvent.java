/*
 * Carries one progress value during a content reset. An event whose value is never set reports
 * nothing done.
 */
package au.com.welriza.android.event;

/**
 * Reports how far a content reset has got, as a percentage of the entities stored so far.
 */
public class ResetContentUpdateProgressEvent {
    protected int progressPercent = 0;

    public ResetContentUpdateProgressEvent() {
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }
}

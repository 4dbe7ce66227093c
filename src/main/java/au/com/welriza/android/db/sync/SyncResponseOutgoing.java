/*
 * Carries a sync response built on SyncEntityHolder, adding a timestamp, paging state for two
 * kinds of image and three boolean signals. Each value starts at its default and is set through
 * its own setter, and nothing links one field to another.
 */
package au.com.welriza.android.db.sync;

import java.util.Date;

public class SyncResponseOutgoing extends SyncEntityHolder {

    /**
     * Stays null until setTimestamp is called, because the no-argument constructor assigns
     * nothing.
     */
    private Date timestamp;

    /**
     * The flag and the last id of this pair are stored independently, so a caller that sets one
     * must set the other itself; the background image pair below works the same way.
     */
    private boolean moreImages;
    private String lastImageId;

    private boolean moreDocumentBackgroundImages;
    private String lastDocumentBackgroundImageId;

    /**
     * The explicit false matches Java's default for boolean fields, so these three flags stay
     * false unless their setters are called.
     */
    private boolean hasOldSkippedQuotes = false;
    private boolean hasOldSkippedInvoices = false;

    private boolean resetContentNeeded = false;

    public SyncResponseOutgoing() {
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isMoreImages() {
        return moreImages;
    }

    public void setMoreImages(boolean moreImages) {
        this.moreImages = moreImages;
    }

    public String getLastImageId() {
        return lastImageId;
    }

    public void setLastImageId(String lastImageId) {
        this.lastImageId = lastImageId;
    }

    public boolean isMoreDocumentBackgroundImages() {
        return moreDocumentBackgroundImages;
    }

    public void setMoreDocumentBackgroundImages(boolean moreDocumentBackgroundImages) {
        this.moreDocumentBackgroundImages = moreDocumentBackgroundImages;
    }

    public String getLastDocumentBackgroundImageId() {
        return lastDocumentBackgroundImageId;
    }

    public void setLastDocumentBackgroundImageId(String lastDocumentBackgroundImageId) {
        this.lastDocumentBackgroundImageId = lastDocumentBackgroundImageId;
    }

    /**
     * These three boolean accessors use the get prefix, unlike isMoreImages and
     * isMoreDocumentBackgroundImages above.
     */
    public boolean getHasOldSkippedQuotes() { return hasOldSkippedQuotes; }
    public void setHasOldSkippedQuotes(boolean hasOldSkippedQuotes) { this.hasOldSkippedQuotes = hasOldSkippedQuotes; }

    public boolean getHasOldSkippedInvoices() { return hasOldSkippedInvoices; }
    public void setHasOldSkippedInvoices(boolean hasOldSkippedInvoices) { this.hasOldSkippedInvoices = hasOldSkippedInvoices; }

    public boolean getResetContentNeeded() { return resetContentNeeded; }
    public void setResetContentNeeded(boolean resetContentNeeded) { this.resetContentNeeded = resetContentNeeded; }
}

package au.com.welriza.android.setup.wizard.ui;

/**
 * Implemented by the activity hosting the review step: besides the model it is told which page
 * the user wants to change.
 */
public interface ReviewCallbacks extends Callbacks {
    /**
     * Called when a review row is tapped, with the key of the page that row belongs to.
     */
    void onEditScreenAfterReview(String pageKey);
}

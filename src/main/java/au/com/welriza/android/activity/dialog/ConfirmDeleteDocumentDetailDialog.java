/*
 * Asks the user to confirm deleting one document detail and keeps that detail's id across
 * recreation by saving it in the instance-state bundle and reading it back before the base class
 * runs onCreate. Both buttons report to the target fragment, which must implement
 * DocumentDetailDeletable or the cast throws, and both pass the id: deleteDetail on a positive
 * answer, deleteDetailCancelled on a negative one.
 */
package au.com.welriza.android.activity.dialog;

import android.os.Bundle;

import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ConfirmDeleteDocumentDetailDialog extends SSConfirmDialogFragment {

	String detailId;

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Read the state properly (i.e. not all state is restored)
	    if (savedInstanceState != null) {
	    	setDetailId(savedInstanceState.getString("detailId"));
	    }
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save state that will be required to restore the dialog
		savedInstanceState.putString("detailId", detailId);
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPositiveClick() {
		((DocumentDetailDeletable)getTargetFragment()).deleteDetail(getDetailId());
		super.onPositiveClick();
	}

	@Override
	protected void onNegativeClick() {
		((DocumentDetailDeletable)getTargetFragment()).deleteDetailCancelled(getDetailId());
		super.onNegativeClick();
	}

}

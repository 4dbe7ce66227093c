/*
 * On a positive answer, finishes the host activity with RESULT_CANCELED, then lets the base class
 * handle the click.
 */
package au.com.welriza.android.activity.dialog;

import android.app.Activity;

import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ConfirmDiscardChangesDialog extends SSConfirmDialogFragment {
	
	@Override
	protected void onPositiveClick() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
		super.onPositiveClick();
	}

}

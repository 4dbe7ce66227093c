/*
 * Warning dialog with a "do not show again" checkbox for the share document notice. Confirming
 * records the choice, and the dialog supplies no negative label.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import au.com.welriza.android.R;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ShareWarningDialog extends SSConfirmDialogFragment {
	
	protected CheckBox doNotShowAgain;

	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		
		AlertDialog.Builder dialogBuilder = super.getDialogBuilder();
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.share_document_warning_dialog, null);
		
		doNotShowAgain = (CheckBox) v.findViewById(R.id.do_not_show_again);
		
		dialogBuilder.setView(v);
		
		return dialogBuilder;
	}

	@Override
	protected void onPositiveClick() {
		// Records the negation of the checkbox, so ticking it stores false. It is written before
		// the base confirm handling.
		PreferenceHelper.instance().setShowShareDocumentWarning(getActivity(), !doNotShowAgain.isChecked());
		super.onPositiveClick();
	}
	
	/**
	 * Returns null in place of the inherited negative label.
	 */
	@Override
	public String getNegativeText() {
		return null;
	}

}

/*
 * Warning dialog with a "do not show again" checkbox for the disabled graph selections notice.
 * Confirming stores the preference, and the dialog supplies no negative label.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import au.com.welriza.android.R;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class GraphSelectionsDisabledWarningDialog extends SSConfirmDialogFragment {
	
	protected CheckBox doNotShowAgain;

	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		
		AlertDialog.Builder dialogBuilder = super.getDialogBuilder();
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.graph_selections_disabled_warning_dialog, null);
		
		doNotShowAgain = (CheckBox) v.findViewById(R.id.do_not_show_again);
		
		dialogBuilder.setView(v);
		
		return dialogBuilder;
	}

	@Override
	protected void onPositiveClick() {
		// Stores the inverse of the checkbox, so ticking it saves false. It is written before the
		// base confirm handling runs.
		PreferenceHelper.instance().setShowGraphSelectionsDisabledWarning(getActivity(), !doNotShowAgain.isChecked());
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

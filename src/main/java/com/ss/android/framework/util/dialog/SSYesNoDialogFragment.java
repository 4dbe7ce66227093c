/*
 * Question dialog whose blank positive and negative labels are filled on first read with the app's
 * Yes and No strings, so both buttons appear. Both getters need an attached activity to load the
 * strings.
 */
package com.ss.android.framework.util.dialog;

import com.ss.android.framework.R;

public class SSYesNoDialogFragment extends SSDialogFragment {
	

	public SSYesNoDialogFragment() {
	}

	public String getPositiveText() {
		if (positiveText == null || positiveText.trim().length() == 0) {
			setPositiveText(getActivity().getString(R.string.action_yes));
		}
		return positiveText;
	}
		
	public String getNegativeText() {
		if (negativeText == null || negativeText.trim().length() == 0) {
			setNegativeText(getActivity().getString(R.string.action_no));
		}
		return negativeText;
	}	

}

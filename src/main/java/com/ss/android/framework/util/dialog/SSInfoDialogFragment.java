/*
 * Information dialog whose blank positive label is filled with the app's OK string on first read.
 */
package com.ss.android.framework.util.dialog;

import com.ss.android.framework.R;

public class SSInfoDialogFragment extends SSDialogFragment {
	

	public SSInfoDialogFragment() {
	}

	public String getPositiveText() {
		if (positiveText == null || positiveText.trim().length() == 0) {
			setPositiveText(getActivity().getString(R.string.action_ok));
		}
		return positiveText;
	}	
}

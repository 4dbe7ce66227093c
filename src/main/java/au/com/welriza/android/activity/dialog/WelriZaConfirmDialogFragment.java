/*
 * Confirm dialog base that, on first read, fills a null or blank positive or negative label with
 * the app's OK or Cancel string, so "  " becomes the Cancel text. This needs an attached activity
 * whenever a label is blank.
 */
package au.com.welriza.android.activity.dialog;

import au.com.welriza.android.R;

public class WelriZaConfirmDialogFragment extends WelriZaDialogFragment {
	
	@Override
	public String getPositiveText() {
		if (positiveText == null || positiveText.trim().length() == 0) {
			setPositiveText(getActivity().getString(R.string.action_ok));
		}
		return positiveText;
	}
	
	@Override
	public String getNegativeText() {
		if (negativeText == null || negativeText.trim().length() == 0) {
			setNegativeText(getActivity().getString(R.string.action_cancel));
		}
		return negativeText;
	}

}

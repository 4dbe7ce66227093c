/*
 * Shows a one-button information dialog, with an optional title, on behalf of a fragment.
 */
package au.com.welriza.android.util.dialog;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.util.SSUtil;

public class DialogHelper {
	public static void displayMessage(Fragment fragment, String message) {
		displayMessage(fragment, null, message);
	}

	/**
	 * Does nothing when the fragment is null or detached, or its activity is finishing. The
	 * fragment becomes the dialog's target because SSDialogFragment.show refuses to run without
	 * one.
	 */
	public static void displayMessage(Fragment fragment, String title, String message) {
		if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
			SSInfoDialogFragment infoDialog = new SSInfoDialogFragment();
			infoDialog.setTargetFragment(fragment, 4568);
			
			if (!SSUtil.empty(title)) {
				infoDialog.setTitle(title);
			}
			infoDialog.setMessage(message);
			infoDialog.show(fragment.getParentFragmentManager());
		}
	}
}

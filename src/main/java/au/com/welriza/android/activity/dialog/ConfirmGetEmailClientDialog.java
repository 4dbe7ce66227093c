/*
 * Confirm dialog whose positive answer opens the store page for the package in
 * EMAIL_CLIENT_PACKAGE_NAME. It starts the intent from the target fragment and then runs the base
 * confirm handling.
 */
package au.com.welriza.android.activity.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

/**
 * Offered when no e-mail app is installed; confirming makes the target fragment open the e-mail
 * app's page in the Play store.
 */
public class ConfirmGetEmailClientDialog extends SSConfirmDialogFragment {

	protected static final String EMAIL_CLIENT_PACKAGE_NAME = "com.google.android.gm";

	@Override
	protected void onPositiveClick() {
		// Tries the store app first, then falls back to the web store page when no market
		// handler exists.
		try {
			getTargetFragment().startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + EMAIL_CLIENT_PACKAGE_NAME)));
		} catch (ActivityNotFoundException anfe) {
			getTargetFragment().startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + EMAIL_CLIENT_PACKAGE_NAME)));
		}
		// Runs after either store intent has been started.
		super.onPositiveClick();
	}

}

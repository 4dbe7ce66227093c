/*
 * Shows a one-button information dialog over a fragment. It makes that fragment the target, which
 * SSDialogFragment.show requires, and shows the dialog through that fragment's manager.
 */
package com.ss.android.framework.util.dialog;

import androidx.fragment.app.Fragment;

import com.ss.android.framework.util.SSUtil;

public class DialogHelper {

    public static void displayMessage(Fragment fragment, String message)
    {
        displayMessage(fragment, null, message);
    }
    public static void displayMessage(Fragment fragment, String title, String message)
    {
        SSInfoDialogFragment dialog = new SSInfoDialogFragment();
        int msgId = 4568;
        dialog.setTargetFragment(fragment, msgId);
        // A blank title is skipped, so the dialog's empty default stays and no title row appears.
        if (!SSUtil.empty(title))
            dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show(fragment.getFragmentManager());
    }
}

/*
 * Builds and shows non-cancelable AlertDialogs with an optional title and one, two or three
 * buttons labelled from string resources. The shorter overloads pass a null title down to the full
 * overload with the same button set. The message-only displayMessage also supplies a listener that
 * just dismisses the dialog. Each full overload creates the dialog, sets the title only when
 * SSUtil.empty(title) is false, then sets the message and buttons before calling show(). Where
 * several buttons share one listener, the listener tells them apart by the button constant passed
 * as its int argument.
 */
package au.com.welriza.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import au.com.welriza.android.R;

public class DialogHelperOld {
	/**
	 * Shows a dialog with no title and a single OK button that simply closes it.
	 */
	public static void displayMessage(final Context context, String message) {
        displayMessage(context, null, message);
    }

	public static void displayMessage(final Context context, String title, String message) {
	    // The default listener only dismisses the dialog, so pressing OK has no further effect.
	    displayMessage(context, title, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
	}
	
	public static void displayMessage(final Context context, String message,
			DialogInterface.OnClickListener actionButtonListener) {
		displayMessage(context, null, message, actionButtonListener);
	}
	
	public static void displayMessage(final Context context, String title, String message,
			DialogInterface.OnClickListener actionButtonListener) {
		// When the context is an Activity that is already finishing, the method returns at once:
		// no dialog appears and the listener is never called.
		if (context instanceof Activity && ((Activity)context).isFinishing())
			return;
		AlertDialog dialog = (new AlertDialog.Builder(context)).create();
		// Back and touches outside the dialog are ignored, so it can only be closed through one of
		// its buttons.
		dialog.setCancelable(false);
		if (!SSUtil.empty(title))
			dialog.setTitle(title);
		dialog.setMessage(message);
		// The single button is placed in the neutral slot, so the listener receives
		// AlertDialog.BUTTON_NEUTRAL.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.action_ok), actionButtonListener);
		dialog.show();
	}
	
	public static void displayMessageYesNo(final Context context, String message, 
			DialogInterface.OnClickListener buttonListener) {
	    displayMessageYesNo(context, null, message, buttonListener);
	}
	
	/**
	 * Yes and No share buttonListener, which receives BUTTON_POSITIVE for Yes and BUTTON_NEGATIVE
	 * for No.
	 */
	public static void displayMessageYesNo(final Context context, String title, String message, 
			DialogInterface.OnClickListener buttonListener) {
        AlertDialog dialog = 
            (new AlertDialog.Builder(context)).create();
        dialog.setCancelable(false);
        if (!SSUtil.empty(title))
            dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.action_yes), buttonListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.action_no), buttonListener);
        dialog.show();
	}
	
	public static void confirmMessage(final Context context, String message,
            DialogInterface.OnClickListener kickButtonListener) {
	    confirmMessage(context, null, message, kickButtonListener);
	}
	
	/**
	 * Continue is the positive button and Cancel the negative one, and both go to the same
	 * listener.
	 */
	public static void confirmMessage(final Context context, String title, String message,
            DialogInterface.OnClickListener kickButtonListener) {
        AlertDialog dialog = (new AlertDialog.Builder(context)).create();
        dialog.setCancelable(false);
        if (!SSUtil.empty(title))
            dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.action_continue), kickButtonListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.action_cancel), kickButtonListener);
        dialog.show();
    }
	
	public static void confirmMessageYesNo(final Context context, String message, 
            DialogInterface.OnClickListener buttonListener) {
        confirmMessageYesNo(context, null, message, buttonListener);
    }
    
    /**
     * Builds the same Yes/No dialog as displayMessageYesNo.
     */
    public static void confirmMessageYesNo(final Context context, String title, String message, 
            DialogInterface.OnClickListener buttonListener) {
        AlertDialog dialog = 
            (new AlertDialog.Builder(context)).create();
        dialog.setCancelable(false);
        if (!SSUtil.empty(title))
            dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.action_yes), buttonListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.action_no), buttonListener);
        dialog.show();
    }
	
	public static void confirmMessageYesNoNeutral(final Context context, String message, String neutralButtonText, 
            DialogInterface.OnClickListener buttonListener) {
        confirmMessageYesNoNeutral(context, null, message, neutralButtonText, buttonListener);
    }
	
	/**
	 * The third button's label is the caller's neutralButtonText rather than a resource string,
	 * and all three buttons report to one listener.
	 */
	public static void confirmMessageYesNoNeutral(final Context context, String title, String message,
			String neutralButtonText, DialogInterface.OnClickListener buttonListener) {
		AlertDialog dialog = (new AlertDialog.Builder(context)).create();
		dialog.setCancelable(false);
		if (!SSUtil.empty(title))
			dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.action_yes), buttonListener);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.action_no), buttonListener);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButtonText, buttonListener);
		dialog.show();
	}

}

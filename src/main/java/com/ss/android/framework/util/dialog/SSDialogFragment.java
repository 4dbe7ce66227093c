/*
 * Base dialog fragment that turns its title, message and three button labels into an AlertDialog
 * and reports button presses through overridable hooks. onSaveInstanceState writes the strings to
 * the bundle and onCreate reads them back, so a dialog rebuilt after recreation matches the first
 * one. Subclasses set default labels by overriding the getters and add content by overriding
 * getDialogBuilder. show only displays the dialog when a target fragment with a live activity is
 * set.
 */
package com.ss.android.framework.util.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SSDialogFragment extends DialogFragment {
	
	/**
	 * These default to empty strings, and getDialogBuilder leaves out any part whose text is blank
	 * after trimming, so an unset button is not shown.
	 */
	protected String title	  = "";
	protected String message  = "";

	protected String positiveText = "";
	protected String neutralText  = "";
	protected String negativeText = "";


	public SSDialogFragment() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPositiveText() {
		return positiveText;
	}

	public void setPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}
	
	public String getNeutralText() {
		return neutralText;
	}	

	public void setNeutralText(String neutralText) {
		this.neutralText = neutralText;
	}
	public String getNegativeText() {
		return negativeText;
	}

	public void setNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}

	/**
	 * Does nothing without a target fragment, or when that fragment's activity is null or
	 * finishing. If the normal show throws IllegalStateException, as it does after the activity
	 * has saved its state, it retries with a state-loss commit and swallows any further failure.
	 */
	public void show(final FragmentManager pFragmentManager) {
		if (pFragmentManager != null && getTargetFragment() != null
				&& getTargetFragment().getActivity()!= null && !getTargetFragment().getActivity().isFinishing()) {
			try {
				super.show(pFragmentManager, null);
			} catch (final IllegalStateException exception) {
				try {
					showAllowingStateLoss(pFragmentManager);
				} catch (final Exception e) {
					;
				}
			}
		}
	}

	/**
	 * Commits even after state has been saved, so the dialog is dropped if the activity is then
	 * recreated.
	 */
	public void showAllowingStateLoss(final FragmentManager pFragmentManager) {
		final FragmentTransaction ft = pFragmentManager.beginTransaction();
		ft.add(this, null);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Sets the target with request code 1; show needs a target before it displays anything.
	 */
	public void setTarget(Fragment targetFragment) {
		int requestCode = 0x1;
		super.setTargetFragment(targetFragment, requestCode);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("title", title);
		savedInstanceState.putString("message", message);		
		savedInstanceState.putString("positiveText", positiveText);
		savedInstanceState.putString("neutralText", neutralText);
		savedInstanceState.putString("negativeText", negativeText);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Restoring before super.onCreate puts the values in place before onCreateDialog runs. A
	 * missing key yields null, which getDialogBuilder treats like a blank value.
	 */
	public void onCreate(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			setTitle(savedInstanceState.getString("title"));
			setMessage(savedInstanceState.getString("message"));		
			setPositiveText(savedInstanceState.getString("positiveText"));
			setNeutralText(savedInstanceState.getString("neutralText"));
			setNegativeText(savedInstanceState.getString("negativeText"));
		}
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads each value through its getter, not the field, so subclass defaults such as an OK label
	 * apply.
	 */
	protected AlertDialog.Builder getDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (getTitle() != null && getTitle().trim().length() > 0)
			builder.setTitle(getTitle());
		
		if (getMessage() != null && getMessage().trim().length() > 0)
			builder.setMessage(getMessage());
		
		if (getPositiveText() != null && getPositiveText().trim().length() > 0)
			builder.setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SSDialogFragment.this.onPositiveClick();
				}
			});
		
		if (getNeutralText() != null && getNeutralText().trim().length() > 0)
			builder.setNeutralButton(getNeutralText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SSDialogFragment.this.onNeutralClick();
				}
			});
		
		if (getNegativeText() != null && getNegativeText().trim().length() > 0)
			builder.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SSDialogFragment.this.onNegativeClick();
				}
			});
		return builder;

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return getDialogBuilder().create();
	}

	/**
	 * Each hook dismisses with state loss allowed, so a click after state save does not throw;
	 * overrides keep this by calling super.
	 */
	protected void onPositiveClick() {
		dismissAllowingStateLoss();
	}
	
	protected void onNeutralClick() {
		dismissAllowingStateLoss();
	}
	
	protected void onNegativeClick() {
		dismissAllowingStateLoss();
	}
}

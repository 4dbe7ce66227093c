/*
 * Asks whether to reopen a document and carries an Intent, a launcher string and a string array
 * through to the target fragment, which must implement DocumentReopener. The three values survive
 * recreation through the instance-state bundle and are handed unchanged to reopen on a positive
 * answer or to reopenCancelled on a negative one.
 */
package au.com.welriza.android.activity.dialog;

import android.content.Intent;
import android.os.Bundle;

import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ConfirmReopenDocumentDialog extends SSConfirmDialogFragment {
	
	protected Intent intent;
	protected String launcher;
	protected String data[];

	public Intent getIntent() {
		return intent;
	}
	
	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public String getLauncher() {
		return launcher;
	}
	
	public void setLauncher(String launcher) {
		this.launcher = launcher;
	}

	public String[] getData() {
		return data;
	}
	
	/**
	 * Varargs, so callers may pass strings one by one or as a whole array; the restore path passes
	 * the saved array, or null when none was saved.
	 */
	public void setData(String... data) {
		this.data = data;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Read the state properly (i.e. not all state is restored)
	    if (savedInstanceState != null) {
	    	setIntent((Intent)savedInstanceState.getParcelable("intent"));
	    	setLauncher(savedInstanceState.getString("launcher"));
	    	setData(savedInstanceState.getStringArray("data"));
	    }
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each value is written only when it is non-null; Bundle getters return null for absent keys,
	 * so an unset field comes back as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save state that will be required to restore the dialog
		if (getIntent()!=null) savedInstanceState.putParcelable("intent", getIntent());
		if (getLauncher()!=null) savedInstanceState.putString("launcher", getLauncher());
		if (getData()!=null) savedInstanceState.putStringArray("data", getData());
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPositiveClick() {
		((DocumentReopener)getTargetFragment()).reopen(getIntent(), getLauncher(), getData());
		super.onPositiveClick();
	}
	
	@Override
	protected void onNegativeClick() {
		((DocumentReopener)getTargetFragment()).reopenCancelled(getIntent(), getLauncher(), getData());
		super.onPositiveClick();
	}
	
}

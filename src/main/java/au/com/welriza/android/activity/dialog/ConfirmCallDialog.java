package au.com.welriza.android.activity.dialog;

import android.os.Bundle;

import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

/**
 * Confirms placing a call; the target fragment must implement Phonable, since the positive click
 * casts it without checking.
 */
public class ConfirmCallDialog extends SSConfirmDialogFragment {

	String phoneNumber;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Read the state properly (i.e. not all state is restored)
	    if (savedInstanceState != null) {
	    	// The number is restored before super.onCreate so it is set before the base dialog
	    	// builds anything from it.
	    	setPhoneNumber(savedInstanceState.getString("phoneNumber"));
	    }
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save state that will be required to restore the dialog
		savedInstanceState.putString("phoneNumber", phoneNumber);
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPositiveClick() {
		((Phonable)getTargetFragment()).callPhoneIfAllowed(getPhoneNumber());
		super.onPositiveClick();
	}
	
}

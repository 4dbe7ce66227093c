/*
 * Asks the user to confirm updating a customer and keeps the customer id in the instance-state
 * bundle so it survives recreation. The target fragment must implement CustomerUpdateable; a
 * positive answer calls updateCustomer with the id, while a negative answer calls
 * updateCustomerCancelled with no argument.
 */
package au.com.welriza.android.activity.dialog;

import android.os.Bundle;

import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ConfirmUpdateCustomerDialog extends SSConfirmDialogFragment {

	protected String customerId;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Read the state properly (i.e. not all state is restored)
	    if (savedInstanceState != null) {
	    	// The id is restored before super.onCreate, so it is already in place when the base
	    	// class starts its own creation steps.
	    	setCustomerId(savedInstanceState.getString("customerId"));
	    }
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save state that will be required to restore the dialog
		savedInstanceState.putString("customerId", getCustomerId());
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPositiveClick() {
		((CustomerUpdateable)getTargetFragment()).updateCustomer(getCustomerId());
		super.onPositiveClick();
	}

	@Override
	protected void onNegativeClick() {
		((CustomerUpdateable)getTargetFragment()).updateCustomerCancelled();
		super.onNegativeClick();
	}

}

/*
 * Single-choice dialog over phone numbers that remembers the chosen number and keeps it across
 * recreation. On confirm it hands the number to the target fragment, which must implement
 * Phonable, through callPhoneIfAllowed.
 */
package au.com.welriza.android.activity.dialog;

import android.os.Bundle;

import au.com.welriza.android.util.dialog.SSSingleSelectDialogFragment;

public class SelectPhoneNumberDialog extends SSSingleSelectDialogFragment {
	
	protected String selectedPhoneNumber;

	@Override
	public void setSelectedItem(int selectedItem) {
		// Copies the number only when the index is below the array length; otherwise the previous
		// choice is kept.
		if (selectionItems != null && selectionItems.length > selectedItem) {
			selectedPhoneNumber = selectionItems[selectedItem];
		}
		super.setSelectedItem(selectedItem);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			selectedPhoneNumber = savedInstanceState.getString("selectedPhoneNumber");
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("selectedPhoneNumber", selectedPhoneNumber);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onItemSelected(String item) {
		selectedPhoneNumber = item;
		super.onItemSelected(item);
	}

	/**
	 * Passes null when no item was ever selected or restored.
	 */
	@Override
	protected void onPositiveClick() {
		((Phonable) getTargetFragment()).callPhoneIfAllowed(selectedPhoneNumber);
		super.onPositiveClick();
	}
	
}

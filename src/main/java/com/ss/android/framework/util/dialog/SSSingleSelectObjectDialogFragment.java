/*
 * Dialog listing value-label pairs as radio items: labels are shown, and values identify the
 * choice. The list and the selected value are saved as a Serializable list and a string, then
 * restored in onCreate before the dialog is built. getSelectedIndex maps the stored value back to
 * a row, and onItemSelected stores the tapped row's value, so the checked row survives recreation.
 */
package com.ss.android.framework.util.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ss.android.framework.util.SSUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class SSSingleSelectObjectDialogFragment extends SSConfirmDialogFragment {
	
	private static final String ARGS_SELECTION_OBJECTS = "selectionObjects";
	private static final String ARGS_SELECTED_VALUE     = "selectedValue";

	protected ArrayList<SelectionObject> selectionObjects;
	protected String selectedValue;

	public SSSingleSelectObjectDialogFragment() {
	}

	public String getSelectedValue() {
		return selectedValue;
	}
	
	public void setSelectedValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}
	
	public ArrayList<SelectionObject> getSelectionObjects() {
		return selectionObjects;
	}
	public void setSelectionObjects(ArrayList<SelectionObject> selectionObjects) {
		this.selectionObjects = selectionObjects;
	}

	/**
	 * Returns the position of the first object whose value equals selectedValue. For values a, b,
	 * c and "c" it returns 2. An empty or unmatched value gives 0, so the first row is checked by
	 * default.
	 */
	protected int getSelectedIndex() {
		
		if (SSUtil.empty(selectedValue)) {
			return 0;
		}
		
		int position = 0;
		
		for(SelectionObject selectionObject : getSelectionObjects())
		{
			if (selectionObject.value.equals(selectedValue))
			{
				return position;
			}
			position++;
		}
		
		return 0;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable(ARGS_SELECTION_OBJECTS,getSelectionObjects());
		savedInstanceState.putString(ARGS_SELECTED_VALUE, getSelectedValue());

		super.onSaveInstanceState(savedInstanceState);
	}

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			setSelectionObjects((ArrayList<SelectionObject>)savedInstanceState.getSerializable(ARGS_SELECTION_OBJECTS));
			setSelectedValue(savedInstanceState.getString(ARGS_SELECTED_VALUE));
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		
		// Labels are copied in list order, so the index given to onClick is also the list index
		// used to fetch the object.
		String[] itemNames = new String[getSelectionObjects().size()];
		int position = 0;		
		for(SelectionObject selectionObject : getSelectionObjects())
		{
			itemNames[position++] = selectionObject.label;
		}		
		
		AlertDialog.Builder builder = super.getDialogBuilder();
		builder.setSingleChoiceItems(itemNames, getSelectedIndex(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onItemSelected(getSelectionObjects().get(which));
			}
		});
		
		return builder;
		
	}
	
	protected void onItemSelected(SelectionObject selectionObject) {		
		setSelectedValue(selectionObject.value);
	}
	
	/**
	 * Each map key becomes a value and its mapped string becomes the label. Row order follows the
	 * map's key iteration: a LinkedHashMap keeps insertion order, while a HashMap gives no fixed
	 * order. Null or empty input gives an empty list, not null.
	 */
	public static ArrayList<SelectionObject> createSelectionObjects(Map<String, String> hashMap)
	{
		ArrayList<SelectionObject> objs = new ArrayList<SelectionObject>();
		if (hashMap == null || hashMap.size() == 0)
		{
			return objs;
		}
		
		for(String key : hashMap.keySet())
		{
			objs.add(new SelectionObject(key, hashMap.get(key)));
		}
		
		return objs;
	}

	/**
	 * Serializable so the whole list can go into the saved-state bundle.
	 */
	public static class SelectionObject implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String value;
		public String label;
		
		public SelectionObject(String value, String label) {
			this.value = value;
			this.label = label;
		}
	}
	
	
}

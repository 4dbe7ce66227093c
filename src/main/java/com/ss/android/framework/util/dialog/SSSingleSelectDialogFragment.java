/*
 * Dialog listing string choices as radio items, with selectedItem as the checked index. The array
 * and the index are saved to the bundle and restored in onCreate before the base class builds the
 * dialog. A tap reports the choice twice, once by position and once by text, through hooks that do
 * nothing by default.
 */
package com.ss.android.framework.util.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ss.android.framework.util.SSUtil;

import java.util.List;

public class SSSingleSelectDialogFragment extends SSConfirmDialogFragment {
	
	private static final String ARGS_SELECTION_ITEMS = "selectionItems";
	private static final String ARGS_SELECTED_ITEM   = "selectedItem";

	protected String[] selectionItems;
	/**
	 * -1 leaves no item checked, which AlertDialog accepts as the checked index.
	 */
	protected int selectedItem = -1;

	public SSSingleSelectDialogFragment() {
	}

	public String[] getSelectionItems() {
		return selectionItems;
	}

	public void setSelectionItems(List<String> selectionItems) {
		setSelectionItems(selectionItems.toArray(new String[]{}));
	}
	
	public void setSelectionItems(String[] selectionItems) {
		this.selectionItems = selectionItems;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * Checks the first entry equal to the text: for items A, B, C and the text "B" it stores 1. An
	 * empty text or no match leaves the index unchanged, and selectionItems must already be set.
	 */
	public void setSelectedItem(String selectedItem)
	{
		if (SSUtil.empty(selectedItem))
			return;
		
		int i = 0;
		String[] items = this.selectionItems;
		int itemCount = items.length;
		for (i = 0; i < itemCount; i++)
		{
			if (items[i].equals(selectedItem))
			{
				this.selectedItem = i;
				break;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putStringArray(ARGS_SELECTION_ITEMS,selectionItems);
		savedInstanceState.putInt(ARGS_SELECTED_ITEM, selectedItem);

		super.onSaveInstanceState(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			setSelectionItems((String[]) savedInstanceState.getStringArray(ARGS_SELECTION_ITEMS));
			setSelectedItem(savedInstanceState.getInt(ARGS_SELECTED_ITEM));
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		AlertDialog.Builder builder = super.getDialogBuilder();
		
		builder.setSingleChoiceItems(getSelectionItems(), getSelectedItem(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onItemSelected(which);
				// The position hook runs before the text hook. Neither updates selectedItem, so a
				// subclass must store the choice itself to keep it across recreation.
				onItemSelected(getSelectionItems()[which]);
			}
		});
		
		return builder;
		
	}
	
	protected void onItemSelected(int position) {		
	}
	protected void onItemSelected(String item) {		
	}
}

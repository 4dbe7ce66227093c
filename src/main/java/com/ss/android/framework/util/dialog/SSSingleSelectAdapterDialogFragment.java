/*
 * Single-choice dialog that lists a caller-supplied ListAdapter inside an inflated layout instead
 * of AlertDialog's built-in list. It builds its own AlertDialog.Builder rather than the base one,
 * so it wires the buttons itself and puts the message into the layout's message view. Tapping a
 * row passes the adapter's item to onItemSelected, which closes the dialog by default.
 */
package com.ss.android.framework.util.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.framework.R;

public class SSSingleSelectAdapterDialogFragment extends SSConfirmDialogFragment {

	protected ListAdapter listAdapter;
	
	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(ListAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}
	
	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (getTitle() != null && getTitle().trim().length() > 0)
			builder.setTitle(getTitle());
		
		// The layout must contain views with the ids list and message; findViewById returns null
		// otherwise, and the calls below then throw.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_dialog, null);

		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(getListAdapter());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The hook receives the adapter's object for the tapped row, not its position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position,
					long id) {
				onItemSelected(getListAdapter().getItem(position));				
			}});
		
		if (getPositiveText() != null && getPositiveText().trim().length() > 0)
			builder.setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SSSingleSelectAdapterDialogFragment.this.onPositiveClick();
				}
			});
		
		if (getNeutralText() != null && getNeutralText().trim().length() > 0)
			builder.setNeutralButton(getNeutralText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SSSingleSelectAdapterDialogFragment.this.onNeutralClick();
				}
			});
		
		if (getNegativeText() != null && getNegativeText().trim().length() > 0)
			builder.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SSSingleSelectAdapterDialogFragment.this.onNegativeClick();
				}
			});
		builder.setView(view);
		TextView messageTxtView = (TextView) view.findViewById(R.id.message);
		// Visibility depends only on null, so the default empty message still leaves an empty,
		// visible text view.
		if (message != null) {
			messageTxtView.setText(message);
			messageTxtView.setVisibility(View.VISIBLE);
		} else {
			messageTxtView.setVisibility(View.GONE);
		}
		return builder;
		
	}

	/**
	 * Uses dismiss rather than the buttons' dismissAllowingStateLoss, so it throws
	 * IllegalStateException if called after state has been saved.
	 */
	protected void onItemSelected(Object item) {
		dismiss();
	}
	
}

/*
 * Lets the user pick one code from a list and returns it at once. onCreate takes selectedCode from
 * saved state or from the arguments. onActivityCreated sets single choice, and loadItems runs
 * getItems on the executor and then calls showItems on the main looper. showItems builds an
 * adapter whose rows use getTextForItem and ticks the row that getPositionForCode finds. A click
 * stores that row's code, and selectionComplete sets RESULT_OK and finishes.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.util.SSListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the popups that pick one value from a list. The current code comes in under
 * SELECTED_ITEM_CODE in the arguments; tapping a row returns its code under the same extra key
 * with RESULT_OK and closes the activity.
 */
public abstract class SimpleSingleSelectListFragment extends SSListFragment {

	/**
	 * Extra key carrying the current selection in and the chosen code back to the caller.
	 */
	public static final String SELECTED_ITEM_CODE = "au.com.welriza.android.activity.selectedItemCode";

	/**
	 * Code of the current or chosen item; null when none was given or the tapped row had no code.
	 */
	protected String selectedCode;

	/**
	 * Returns the values to choose from. Runs off the UI thread, since some lists are fetched
	 * from the server first; null is shown as an empty list.
	 */
	protected abstract List<Object> getItems();

	/**
	 * Returns the code that identifies the item, which is what the caller receives.
	 */
	protected abstract String getCodeForItem(Object item);

	/**
	 * Returns the text shown for the item in its row.
	 */
	protected String getTextForItem(Object item) {
		// A null item shows as a blank row instead of failing in toString.
		if (item == null) {
			return "";
		}
		return item.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, so a rotation keeps the row the user last chose.
		if (savedInstanceState != null) {
			selectedCode = savedInstanceState.getString(SELECTED_ITEM_CODE);
		} else if (getArguments() != null) {
			selectedCode = getArguments().getString(SELECTED_ITEM_CODE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null code is saved too, so a restore after no choice gives null and the arguments are
		// not read again.
		outState.putString(SELECTED_ITEM_CODE, selectedCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		loadItems();
	}

	/**
	 * Reads the items in the background and shows them on the UI thread. The list shows its
	 * progress indicator until then.
	 */
	protected void loadItems() {
		final Handler handler = new Handler(Looper.getMainLooper());

		WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final List<Object> items = getItems();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The user may have left the popup while the items were read.
						if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
							return;
						}
						showItems(items);
					}
				});
			}
		});
	}

	protected void showItems(List<Object> items) {
		if (items == null) {
			items = new ArrayList<Object>();
		}

		setListAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_single_choice, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter fills the row's text with toString; setText then replaces it,
				// so overriding getTextForItem changes the label without a custom layout.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getTextForItem(getItem(position)));
				return view;
			}
		});

		// The current selection is ticked and scrolled into view.
		int position = getPositionForCode(selectedCode);
		if (position >= 0) {
			getListView().setItemChecked(position, true);
			getListView().setSelection(position);
		}
	}

	/**
	 * Returns the list position of the item with the code, or -1 when no item has it.
	 */
	protected int getPositionForCode(String code) {
		if (code == null || getListAdapter() == null) {
			return -1;
		}

		int headerViewCount = getListView().getHeaderViewsCount();
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (code.equals(getCodeForItem(getListAdapter().getItem(i)))) {
				// Header rows are added so the result is a list position; with two headers,
				// adapter item 0 gives 2. equals is called on the requested code, so items whose
				// code is null never match.
				return i + headerViewCount;
			}
		}
		return -1;
	}

	/**
	 * Returns the code of the item at a list position, as passed to onListItemClick.
	 */
	protected String getCodeForPosition(int position) {
		return getCodeForItem(getListView().getItemAtPosition(position));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// There is no confirm step; a row without a code returns null under the key.
		selectedCode = getCodeForPosition(position);
		selectionComplete();
	}

	/**
	 * Returns the chosen code to the caller and closes the popup.
	 */
	protected void selectionComplete() {
		if (getActivity() == null) {
			return;
		}

		Intent data = new Intent();
		data.putExtra(SELECTED_ITEM_CODE, selectedCode);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}

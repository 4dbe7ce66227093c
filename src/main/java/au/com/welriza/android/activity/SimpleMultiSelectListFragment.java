/*
 * Lets the user tick several codes in a list and hands them back to the calling activity.
 * onActivityCreated switches the list to multiple choice and calls loadItems, which runs getItems
 * on the application's executor and posts showItems to the main looper. showItems sets the
 * adapter, fills selectedCodes and ticks the matching rows. Clicks keep selectedCodes in step with
 * the ticks, and both code lists survive recreation through the saved-state bundle. A subclass
 * calls selectionComplete to return the result, and anyChanges compares the current ticks with the
 * opening ones as sets.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.util.SSListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Base for the popups that tick any number of values in a list. The codes already chosen come in
 * under SELECTED_ITEM_CODES in the arguments; selectionComplete returns the ticked codes under the
 * same extra key with RESULT_OK and closes the activity.
 */
public abstract class SimpleMultiSelectListFragment extends SSListFragment implements Editable {

	/**
	 * Extra key carrying the current selection in and the chosen codes back, as a String array.
	 */
	public static final String SELECTED_ITEM_CODES = "au.com.welriza.android.activity.selectedItemCodes";
	/**
	 * When true in the arguments, an empty selection is never returned.
	 */
	public static final String SELECTION_REQUIRED = "au.com.welriza.android.activity.selectionRequired";

	/**
	 * Codes of the ticked items. Null until initSelectedItems has run or state was restored.
	 */
	protected List<String> selectedCodes;
	/**
	 * Codes that were ticked when the popup opened, for telling whether anything changed.
	 */
	protected List<String> originallySelectedCodes = new ArrayList<String>();

	/**
	 * Read from the arguments in onCreate; it only decides what selectionComplete does when
	 * nothing is ticked.
	 */
	protected boolean selectionRequired = false;

	/**
	 * Returns the values to choose from. Runs off the UI thread; null is shown as an empty list.
	 */
	protected abstract List<Object> getItems();

	/**
	 * Returns the code that identifies the item, which is what the caller receives.
	 */
	protected abstract String getCodeForItem(Object item);

	/**
	 * Returns the layout of the popup; it holds the list as android.R.id.list.
	 */
	protected abstract int getViewResource();

	/**
	 * Fills selectedCodes once the adapter is set. By default the codes come from the arguments.
	 */
	protected void initSelectedItems() {
		// Runs only when nothing was restored; when the arguments hold no array, both lists stay
		// empty.
		if (selectedCodes == null) {
			selectedCodes = new ArrayList<String>();
			if (getArguments() != null) {
				String[] codes = getArguments().getStringArray(SELECTED_ITEM_CODES);
				if (codes != null) {
					Collections.addAll(selectedCodes, codes);
					// The originals are copied from the same arguments, so anyChanges starts out
					// false.
					originallySelectedCodes.addAll(selectedCodes);
				}
			}
		}
	}

	/**
	 * Called whenever the ticks change. Does nothing by default.
	 */
	protected void selectionChanged() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			selectionRequired = getArguments().getBoolean(SELECTION_REQUIRED, false);
		}

		// Restored lists replace the fields, so after a rotation initSelectedItems finds
		// selectedCodes already set and keeps the user's ticks rather than the arguments.
		if (savedInstanceState != null) {
			ArrayList<String> saved = savedInstanceState.getStringArrayList("selectedCodes");
			if (saved != null) {
				selectedCodes = saved;
			}
			ArrayList<String> original = savedInstanceState.getStringArrayList("originallySelectedCodes");
			if (original != null) {
				originallySelectedCodes = original;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (selectedCodes != null) {
			// Copied into a new ArrayList because the bundle takes an ArrayList and selectedCodes
			// is declared only as a List.
			outState.putStringArrayList("selectedCodes", new ArrayList<String>(selectedCodes));
		}
		outState.putStringArrayList("originallySelectedCodes", new ArrayList<String>(originallySelectedCodes));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getViewResource(), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set before the adapter arrives, so setItemChecked in checkSelectedItems can hold several
		// ticks at once.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		loadItems();
	}

	/**
	 * Reads the items in the background, then on the UI thread sets the adapter, initialises the
	 * selection and ticks the selected rows.
	 */
	protected void loadItems() {
		// Bound to the main looper, so the posted step touches views on the UI thread whichever
		// thread runs getItems.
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

		setListAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_multiple_choice, items));

		// initSelectedItems runs after the adapter is set, so an override can look items up
		// through getListAdapter; the null check below covers overrides that leave selectedCodes
		// unset.
		initSelectedItems();
		if (selectedCodes == null) {
			selectedCodes = new ArrayList<String>();
		}

		checkSelectedItems();
		// Called once here, so a subclass sees the starting selection before any click.
		selectionChanged();
	}

	/**
	 * Ticks exactly the rows whose codes are in selectedCodes.
	 */
	protected void checkSelectedItems() {
		ListAdapter adapter = getListAdapter();
		if (adapter == null) {
			return;
		}

		// Adapter index i sits at list position i plus the header count; with one header, item 0
		// is ticked at position 1.
		int headerViewCount = getListView().getHeaderViewsCount();
		for (int i = 0; i < adapter.getCount(); i++) {
			String code = getCodeForItem(adapter.getItem(i));
			// Every row is set, including unticked ones, so ticks left in the list's own state are
			// cleared; items whose code is null are never ticked.
			getListView().setItemChecked(i + headerViewCount, code != null && selectedCodes.contains(code));
		}
	}

	/**
	 * Returns the code of the item at a list position, as passed to onListItemClick.
	 */
	protected String getCodeForPosition(int position) {
		// getItemAtPosition counts header rows, matching the position onListItemClick receives.
		return getCodeForItem(getListView().getItemAtPosition(position));
	}

	/**
	 * The list view has already toggled the row's tick when this is called.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String code = getCodeForPosition(position);
		// Rows without a code leave selectedCodes untouched, even though the list may show them
		// toggled.
		if (code == null) {
			return;
		}

		if (selectedCodes == null) {
			selectedCodes = new ArrayList<String>();
		}

		if (l.isItemChecked(position)) {
			// Adding only when the code is absent keeps each code once; removeAll drops every
			// copy, so [a, b, a] minus a gives [b].
			if (!selectedCodes.contains(code)) {
				selectedCodes.add(code);
			}
		} else {
			selectedCodes.removeAll(Collections.singleton(code));
		}

		selectionChanged();
	}

	/**
	 * Returns the selected codes to the caller and closes the popup. When a selection is
	 * required and nothing is ticked, the popup closes with RESULT_CANCELED instead, so the caller
	 * keeps its previous selection.
	 */
	protected void selectionComplete() {
		if (getActivity() == null) {
			return;
		}

		// Duplicates are dropped; the order of selection is kept.
		List<String> codes = new ArrayList<String>();
		if (selectedCodes != null) {
			// Example: selectedCodes [c, a, c] is returned as [c, a].
			codes.addAll(new LinkedHashSet<String>(selectedCodes));
		}

		// When selectionRequired is false, an empty array is returned with RESULT_OK.
		if (selectionRequired && codes.isEmpty()) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			return;
		}

		Intent data = new Intent();
		data.putExtra(SELECTED_ITEM_CODES, codes.toArray(new String[codes.size()]));
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * True when the ticked codes differ from those ticked when the popup opened, in any order.
	 */
	@Override
	public boolean anyChanges() {
		HashSet<String> current = new HashSet<String>();
		if (selectedCodes != null) {
			current.addAll(selectedCodes);
		}
		// Order and duplicates are ignored: originals [a, b] and current [b, a, a] count as
		// unchanged.
		return !current.equals(new HashSet<String>(originallySelectedCodes));
	}
}

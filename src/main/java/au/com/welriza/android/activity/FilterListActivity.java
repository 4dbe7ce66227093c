/*
 * Shows a popup list of filter items the user can tick, with a search box that scrolls to the
 * first matching item and a button that clears all ticks. The activity hides its action bar, adds
 * a FilterListFragment built from its intent extras, and slides out when it finishes. The fragment
 * reads its items and options from its arguments. Each item's ticked state is a boolean preference
 * keyed by a prefix plus the item's name. initSelectedItems reads these preferences, and
 * selectionComplete writes them back when OK is pressed, while Cancel finishes without writing.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterListActivity extends PopupActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Plug in the filter fragment if it is not already present.
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A recreated activity gets its fragment back from the manager, so this check keeps a
		// second copy from being added.
		if (fragmentManager.findFragmentById(android.R.id.content) == null) {
			FilterListFragment mainFragment = new FilterListFragment();
			mainFragment.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction().add(android.R.id.content, mainFragment).commit();
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// This runs after super.finish so the slide animations replace the default exit
		// transition.
		overridePendingTransition(R.animator.right_slide_in, R.animator.right_slide_out);
	}
	
	@Override
	protected int getWidthPercentRes() {
		return R.integer.filter_list_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.filter_list_height_percent;
	}
	
	/**
	 * Each item's name is its selection code, so selectedCodes holds item names.
	 */
	public static class FilterListFragment extends SimpleMultiSelectListFragment {
		/**
		 * Argument holding the {@link ListFilterItem}s to choose from, as a Parcelable array.
		 */
		public static final String FILTER_ITEMS = "au.com.welriza.android.activity.filterItems";
		/**
		 * This is the prefix for the preference keys. When it is absent, "ListFilter_" is used, so
		 * an item named Size maps to the key ListFilter_Size.
		 */
		public static final String FILTER_ITEMS_PREFIX = "au.com.welriza.android.activity.filterItemsPrefix";
		public static final String FILTER_TITLE = "au.com.welriza.android.activity.filterItemsTitle";
		/**
		 * When true, selectionComplete stores the ticked state of every item.
		 */
		public static final String SAVE_FILTER = "au.com.welriza.android.activity.saveFilter";
		
		protected EditText searchView;
		protected TextView clearSelectionView;
		
		@Override
		protected List<Object> getItems() {
			List<Object> retVal = new ArrayList<Object>();
			
			if (getArguments() != null) {
				Parcelable[] items = getArguments().getParcelableArray(FILTER_ITEMS);
				
				if (items != null) {
					for (Parcelable item : items) {
						// Each array element is cast to ListFilterItem, so any other Parcelable
						// type fails with a ClassCastException.
						retVal.add((ListFilterItem) item);
					}
				}
			}
			
			return retVal;
		}
		
		@Override
		protected void initSelectedItems() {
			if (selectedCodes == null) {
				selectedCodes = new ArrayList<String>();
			}
			
			// This uses the same prefix rule as selectionComplete, so the keys read here match the
			// keys written there.
			String prefix = getArguments().getString(FILTER_ITEMS_PREFIX);
			if (prefix == null) {
				prefix = "ListFilter_";
			}
			
			int headerViewCount = getListView().getHeaderViewsCount();
			
			if (getListAdapter().getCount() > 0) {
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					// The fragment's adapter holds only the items, so header rows do not shift
					// the index here.
					ListFilterItem item = (ListFilterItem) getListAdapter().getItem(i);
					
					// An item is preselected only when its stored preference is true. A missing
					// key counts as unticked.
					if (PreferenceHelper.instance().getBoolean(getActivity(), prefix + item.getName())) {
						selectedCodes.add(getCodeForItem(item));
					}
				}
			}
		}

		@Override
		protected String getCodeForItem(Object item) {
			if (item instanceof ListFilterItem) {
				// The name becomes the code, which makes it the key suffix and the value kept in
				// selectedCodes.
				return ((ListFilterItem) item).getName();
			} else {
				return null;
			}
		}
		
		@Override
		protected void selectionComplete() {
			// The activity may already be gone
			if (getActivity() == null || getListAdapter() == null || getListView() == null) {
				return;
			}
			
			// With no arguments bundle the filter is saved. With a bundle, Bundle.getBoolean
			// returns false when SAVE_FILTER is missing, so nothing is stored unless the caller
			// sets it to true.
			boolean saveFilter = true;
			
			String prefix = "ListFilter_";
			if (getArguments() != null) {
				String item = getArguments().getString(FILTER_ITEMS_PREFIX);
				if (item != null) {
					prefix = item;
				}
				saveFilter = getArguments().getBoolean(SAVE_FILTER);
			}
			
			if (saveFilter) {
				int headerViewCount = getListView().getHeaderViewsCount();
				int additionalItems = getListAdapter().getCount();
				SparseBooleanArray selected = getListView().getCheckedItemPositions();
				
				if (additionalItems > 0) {
					for (int i = 0; i < getListAdapter().getCount(); i++) {
						ListFilterItem item = (ListFilterItem) getListAdapter().getItem(i);
						
						// Every item is written, not just ticked ones, so items the user unticked
						// are stored as false. The checked positions are list view positions, so
						// they are read with the header offset.
						PreferenceHelper.instance().set(getActivity(), prefix + item.getName(), selected.get(i + headerViewCount));
					}
				}
			}
			
			// The base handling runs only after the preferences have been written.
			super.selectionComplete();
		}
		
		@Override
		protected int getViewResource() {
			return R.layout.list_filter_selection;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// The keyboard is hidden once the fragment's activity has been created.
			hideKeyboard();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View retVal = super.onCreateView(inflater, container, savedInstanceState);
			
			searchView = (EditText) retVal.findViewById(R.id.search);
			if (searchView != null) {
				searchView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Intentionally blank
					}
			
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Intentionally blank
					}
			
					@Override
					public void afterTextChanged(Editable s) {
						// Each edit scrolls at once to the first item matching the new text.
						positionList(s.toString());
					}
				});
			}
			
			clearSelectionView = (TextView) retVal.findViewById(R.id.clear_selection_button);
			if (clearSelectionView != null) {
				clearSelectionView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clearSelection();
					}
				});
				
				// This sets the button's starting visibility from the checks already present.
				selectionChanged();
			}
			
			if (getArguments() != null) {
				String title = getArguments().getString(FILTER_TITLE);
				if (!SSUtil.empty(title)) {
					TextView titleView = (TextView) retVal.findViewById(R.id.title);
					if (titleView != null) {
						titleView.setText(title);
					}
				}
			}
			
			retVal.findViewById(R.id.ok_button)
				.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preferences are stored before the result is set and the activity
					// finishes.
					selectionComplete();
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			});
			
			retVal.findViewById(R.id.cancel_button)
				.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
				}
			});
			
			return retVal;
		}
		
		@Override
		public void setListAdapter(ListAdapter adapter) {
			super.setListAdapter(adapter);
			
			// Each new adapter triggers a scroll after a 500 ms delay. A null argument makes it
			// use the search box text.
			positionList(null, true);
		}
		
		/**
		 * Positions the list
		 * @param searchArgument the text to search for
		 * @param delayed if true, it will run on a delay
		 */
		protected void positionList(final String searchArgument, boolean delayed) {
			if (delayed) {
				getListView().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						positionList(searchArgument);
					}
				}, 500);
			} else {
				positionList(searchArgument);
			}
		}

		/**
		 * The first item whose lowercased toString contains the lowercased text is scrolled to the
		 * top. For example, "ca" over Apple, Carrot, Cabbage goes to position 1. An empty text
		 * matches the first item.
		 */
		protected void positionList(String searchArgument) {
			String searchVal = "";
			
			if (searchArgument != null) {
				searchVal = searchArgument;
			} else if (searchView != null && searchView.getText() != null) {
				searchVal = searchView.getText().toString();
			}
			
			if (searchVal != null && searchVal.length() > 0) {
				searchVal = searchVal.toLowerCase();
			}
			
			// Any exception while scanning is caught, which leaves the list where it was.
			try {
				if (getListView() != null && getListView().getAdapter() != null) {
					ListAdapter adapter = getListView().getAdapter();
					
					for (int i = 0; i < adapter.getCount(); i++) {
						Object item = adapter.getItem(i);
						
						if (item.toString().toLowerCase().contains(searchVal)) {
							getListView().smoothScrollToPositionFromTop(i, 0);
							
							break;
						}
					}
				}
			} catch (Exception e) {
				// SWALLOWS EVERYTHING
			}
		}
		
		/**
		 * This empties the codes and the list's check state together, so selectionChanged then
		 * sees no checked positions and hides the button.
		 */
		protected void clearSelection() {
			selectedCodes.clear();
			getListView().clearChoices();
			// There may or may not be checkboxes.  Either way, we should force the view to update.
			if (getListAdapter() instanceof ArrayAdapter<?>) {
				((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			}
			
			selectionChanged();
		}
		
		@Override
		protected void selectionChanged() {
			// The clear button shows only while the list reports at least one checked position.
			if (clearSelectionView != null && getListView() != null) {
				SparseBooleanArray checked = getListView().getCheckedItemPositions();
				if (checked != null && checked.size() > 0) {
					clearSelectionView.setVisibility(View.VISIBLE);
				} else {
					clearSelectionView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * This always reports that there are no pending changes.
		 */
		@Override
		public boolean anyChanges() {
			return false;
		}
	}
}

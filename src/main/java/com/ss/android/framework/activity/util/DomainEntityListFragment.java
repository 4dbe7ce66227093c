/*
 * List fragment that loads entries through loader 0, shows them in an adapter that the subclass
 * supplies, and filters them from an optional search field. A progress bar stays visible until the
 * first load finishes; after that, the empty view appears only when the adapter has no items and
 * no progress bar is showing. The last filter text is kept in curFilter and applied again each
 * time data arrives, so text typed before loading completes is still applied.
 */
package com.ss.android.framework.activity.util;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ss.android.framework.R;
import com.ss.android.framework.util.SSUtil;

import java.util.List;

public abstract class DomainEntityListFragment<Entry extends DomainEntityListEntry>
         extends SpeedListFragment implements LoaderManager.LoaderCallbacks<List<Entry>> {

   public static final String CONTENT_RESET = "ContentReset";

   protected DomainEntityAdapter<Entry> mAdapter;
   private boolean canFilter = false;
   private String curFilter;
   private ProgressBar progressBar;
   private View empty;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Keeping the instance across configuration changes lets fields such as curFilter survive
      // when the activity is recreated.
      setRetainInstance(true);

      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(getListResource(), null);

      progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
      empty = v.findViewById(R.id.list_empty);

      // The empty view stays hidden until the data observer registered in onActivityCreated
      // decides whether to show it.
      if (empty != null)
         empty.setVisibility(View.GONE);

      final EditText search = (EditText)v.findViewById(R.id.search_entry);
      if (search != null) {
         // Filtering is turned on only when the layout has a search entry; otherwise filterList
         // returns without doing anything.
         canFilter = true;

         search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
               if (s != null) {
                  filterList(s.toString(), false);
               }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
         });

         Button cancel_button = (Button)v.findViewById(R.id.cancel_button);
         cancel_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               InputMethodManager imm =
                        (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

               // reset filter and clear focus from search entry
               filterList(null, true);
               // Setting the text to "" fires afterTextChanged, which calls filterList with "",
               // and filterList turns that into null again.
               search.setText("");
               search.clearFocus();
            }
         });
      }

      return v;
   }

   protected int getListResource() {
      return R.layout.filterable_list;
   }

   protected void filterList(String filter, boolean forceFilter) {
      if (!canFilter)
         return;

      if (SSUtil.empty(filter)) {
         // Because "" is turned into null, clearing the field and the cancel button both end with
         // a null filter, which shows all entries.
         filter = null; // ensure the filter is set to null explicitly for empty strings
      }

      // A call is skipped only when the new filter and the current one are both non-null and
      // equal. For example, typing "ab" twice skips the second call, but a null filter is always
      // applied.
      if (!forceFilter && curFilter != null && filter != null && filter.equals(curFilter)) {
         return;
      }

      curFilter = filter;

      if (mAdapter != null) {
         // Before onActivityCreated the adapter is still null, so the filter is only recorded
         // here; onLoadFinished applies it later.
         mAdapter.getFilter().filter(curFilter);
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setHasOptionsMenu(true);

      mAdapter = createAdapter();
      setListAdapter(mAdapter);

      mAdapter.registerDataSetObserver(new DataSetObserver() {
         @Override
         public void onChanged() {
            if (empty != null) {
               // The empty view is shown only when the list is empty and loading is not in
               // progress, judged by whether the progress bar is visible.
               if (mAdapter.getCount() == 0 && (progressBar == null || progressBar.getVisibility() != View.VISIBLE))
                  empty.setVisibility(View.VISIBLE);
               else
                  empty.setVisibility(View.GONE);
            }
         }
      });

      getListView().setFastScrollEnabled(true);
      
      if (progressBar != null)
         progressBar.setVisibility(View.VISIBLE);

      (getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

      prepareLoader();
   }

   protected void prepareLoader() {
      if (getActivity() == null)
         return;

      // If a loader with id 0 exists but has been reset, it is restarted to get a new load;
      // otherwise initLoader reuses the existing loader or creates one.
      Loader<Object> loader = getLoaderManager().getLoader(0);
      if (loader != null && loader.isReset()) {
         getLoaderManager().restartLoader(0, null, this);
      }
      else {
         getLoaderManager().initLoader(0, null, this);
      }
   }

   protected abstract DomainEntityAdapter<Entry> createAdapter();

   protected int getMenuResource() {
      // -1 means no menu, because onCreateOptionsMenu inflates only positive resource ids.
      return -1;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      if (getMenuResource() > 0)
         inflater.inflate(getMenuResource(), menu);
   }

   @Override
   public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> data) {
      // setData notifies observers while the progress bar is still visible, so an empty result
      // keeps the empty view hidden until a later change notification.
      mAdapter.setData(data);
      if (progressBar != null)
         progressBar.setVisibility(View.GONE);
      
      // force captured filter to be applied once the data is ready
      filterList(curFilter, true);
   }

   @Override
   public void onLoaderReset(Loader<List<Entry>> arg0) {
      // Empties the list when the loader's data goes away.
      mAdapter.setData(null);
   }
}

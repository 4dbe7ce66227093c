package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.task.SynchroniseTask;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ListEmptyTextOnLoadRetrievedEvent;
import au.com.welriza.android.event.ListEmptyTextRetrievedEvent;
import au.com.welriza.android.event.ListLoadProgressEvent;
import au.com.welriza.android.event.PositionListEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.event.SyncStartedEvent;
import au.com.welriza.android.util.SQLiteFilterCursorLoader;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class EntityListFragment extends WelriZaListFragment
				implements LoaderManager.LoaderCallbacks<Cursor>,
						SwipeRefreshLayout.OnRefreshListener {

		protected TextView filterTextView;
		protected TextView filterTextTapToEditView;
		protected View filterListForm;
		protected View loadingForm;
		protected ProgressBar loadingProgress;

		/**
		 * The Activity can optionally implement this interface in order to be notified of item selections.
		 */
		public interface OnListItemSelectedListener {
			void displaySelectedItem( String id );
		}

		/*
		 * Boolean extra that can be set to disable SwipeToRefresh for this list
		 */
		public final static String DISABLE_SWIPE_TO_REFRESH = "au.com.welriza.android.activity.disableSwipeToRefresh";

		/*
		 * String extra used to apply a list filter prefix to the list of entities
		 * to be retrieved.
		 */
		public final static String LIST_FILTER_PREFIX = "au.com.welriza.android.activity.listFilterPrefix";

		/**
		 * Minimum list size (number of items) when the loading progress will be shown
		 * on a high performance device
		 */
		public final static int MIN_LIST_SIZE_TO_SHOW_LOAD_PROGRESS_ON_HIGH_PERFORMANCE_DEVICE = 500;

		/**
		 * Minimum list size (number of items) when the loading progress will be shown
		 * on a low performance device
		 */
		public final static int MIN_LIST_SIZE_TO_SHOW_LOAD_PROGRESS_ON_LOW_PERFORMANCE_DEVICE = 200;

		protected OnListItemSelectedListener listItemSelectedCallback;

		public OnListItemSelectedListener getListItemSelectedCallback() {
			return listItemSelectedCallback;
		}

		public void setListItemSelectedCallback(OnListItemSelectedListener listItemSelectedCallback) {
			this.listItemSelectedCallback = listItemSelectedCallback;
		}

		protected View view = null;

		protected View footerView = null;

		protected boolean isLoading = false;

		protected boolean preventInput = false;

		public boolean getPreventInput() { return preventInput; }

		public void setPreventInput( boolean preventInput ) { this.preventInput = preventInput; }

		/**
		 * DB Helper to be used by this list's adapter 
		 */
		protected DatabaseHelper db = null;

		protected ListView ssListView;

		/**
		 * Adapter to be used by this list
		 */
		protected EntityListAdapter adapter = null;

		/**
		 * List Loader (LoaderManager) to be used by this list
		 */
		protected Loader<Cursor> loader = null;

		protected SwipeRefreshLayout swipeList;
		private boolean isSynchronising = false;
		protected boolean swipeRefreshRequested = false;
		protected boolean performSyncOnStart = false;
		protected static SynchroniseTask synchroniseTask;

		/**
		 * ActivityResultLauncher to be used when add activity is called
		 */
		public ActivityResultLauncher<Intent> addActivityResultLauncher;

		/**
		 * ActivityResultLauncher to be used when filter list activity is called
		 */
		public ActivityResultLauncher<Intent> filterListActivityResultLauncher;

		protected void performSync() {
			this.performSyncOnStart = false;
			synchroniseTask = new SynchroniseTask(this.getActivity());
			synchroniseTask.execute();
		}

		@Override
		public void onStart() {
			if ( performSyncOnStart ) performSync();
			super.onStart();
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onEntityChanged(EntityChangedEvent event) {
			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null || getActivity().isFinishing()) return;
			
			if ( event.isEntityClass( this.getEntityClass() ) ) {
				this.load();
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onSyncStarted(SyncStartedEvent event) {
			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null || getActivity().isFinishing()) return;
			
			this.isSynchronising = true;
			this.updateSynchroniseAnimation();
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onSyncCompleted(SyncCompletedEvent event) {
			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null || getActivity().isFinishing()) return;
			
			this.isSynchronising = false;
			this.updateSynchroniseAnimation();
			if (event.hasAnyChange(getInterestingSyncEvents())) load();
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onListLoadProgress( ListLoadProgressEvent event ) {
			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null || getActivity().isFinishing()) return;
			
			if ( loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE ) {
				loadingProgress.setProgress( event.getProgressPercent() );
			}
		}

		protected void load() {
			if ( ! isAdded() ) return;

			// While a load is in flight (isLoading set in onCreateLoader, cleared in
			// onLoadFinished) further requests are dropped rather than queued, so a change
			// arriving mid-load is only picked up by the next trigger.
			if ( ! isLoading ) {
				if ( loader == null ) {
					// The first load only calls initLoader and returns; LoaderManager then drives
					// onCreateLoader/onLoadFinished, so updateOptionsMenu is skipped on this path.
					loader = LoaderManager.getInstance( this ).initLoader( 0, null, this );
					return;
				} else if ( ! loader.isStarted() ) {
					LoaderManager.getInstance( this ).restartLoader( 0, null, this );
				} else {
					// A started loader is told its content changed, which makes it reload in place
					// instead of being recreated.
					loader.onContentChanged();
				}
			}
			
			updateOptionsMenu();
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onPositionList( PositionListEvent event ) {
			boolean isPositioned = positionListOn( event.getEntityId() );
			if ( isPositioned ) {
				// The sticky event is only removed once a matching row was found, so it stays
				// pending and is retried when the list is positioned from a later load.
				EventHelper.removeStickyEvent( event );
			}
		}

		protected boolean positionListOn( String id ) {
			int itemCount = getAdapter().getCount();
			Object item;
			Cursor cursor;

			for ( int j = 0; j < itemCount; j++ ) {
				// The loop variable changes each pass, so the delayed runnable needs its own final
				// copy of the index.
				final int pos = j; // Needed for final access from the delayed runnable
				item = getAdapter().getItem( j );
				// Items are read as cursors; the scan stops at the first non-cursor item and
				// reports no match.
				if ( ! (item instanceof Cursor) ) break;
				cursor = (Cursor )item;

				String itemId = null;
				try {
					int idx = cursor.getColumnIndex( "_id" );
					if ( idx >= 0 ) itemId = cursor.getString( idx );
				} catch ( Exception e ) {
					itemId = null;
				}

				// Ids are compared ignoring case here, while refreshItem compares them exactly.
				if ( itemId != null && id.equalsIgnoreCase( itemId ) ) {
					if ( getListView() != null ) {
						// The call is delayed for 300ms
						// because setSelection() apparently works only after listView has rendered...
						getListView().postDelayed( new Runnable() {
							@Override
							public void run() {
								try {
									getListView().setSelection( pos );
									onListPositioned( pos );
								} catch ( Exception e ) { }
							}
						}, 300);
						// True means a selection was scheduled, not that it has happened; the
						// runnable runs 300ms later and swallows any failure.
						return true;
					} else {
						return false;
					}
				}
			}
			
			return false;
		}

		protected void onListPositioned( int pos ) {
			if ( getDisplayFragment() != null ) {
				selectItem( pos );
			}
		}

		/**
		 * Creates the list adapter to be used in this Activity,
		 * <b>every concrete list must implement this!</b>
		 * 
		 * @return EntityListAdapter, to be used when calling setListAdapter
		 */
		public abstract EntityListAdapter createAdapter();

		@Override
		public void onActivityCreated(Bundle savedInstanceState ) {
            // The list stays hidden until onLoadFinished shows it.
            setListShown(false);

			// Use application's instance of database helper,
			// it gets used by Loader (when created) safely
			db = DatabaseHelper.getHelper( this.getActivity() );

			adapter = createAdapter();
			this.setListAdapter( adapter );

			// Must handle saved instance after setting our
			// list adapter, obviously we will not have a
			// match (if any) in our list adapter, but
			// just in case, who knows! :-)
			if ( savedInstanceState != null ) {
				// Saved by onSaveInstanceState under the same "selectedId" key; blank ids are
				// ignored.
				String selectedId = savedInstanceState.getString( "selectedId" );
				if ( selectedId != null && selectedId.trim().length() > 0 ) {
					adapter.setSelectedId( selectedId );
				}
			}

			// Called last so the adapter and db helper exist before the base class runs.
			super.onActivityCreated(savedInstanceState);
		}

		public EntityListAdapter getAdapter() { return adapter; }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Both launchers are registered in onCreate because registerForActivityResult must be
			// called before the fragment is started.
			addActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				getAddActivityCallback()
			);

			filterListActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// Non-activity-bound events, make sure interface is valid first!
						if (getActivity() == null || getActivity().isFinishing()) return;

						if (result.getResultCode() == Activity.RESULT_OK) {
							applyListFilter(result.getData());
						}
					}
				}
			);
		}

		/**
		 * Callback that will be called when the add activity returns
		 *
		 * @return The callback
		 */
		protected ActivityResultCallback<ActivityResult> getAddActivityCallback() {
			return new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Non-activity-bound events, make sure interface is valid first!
					if ( getActivity() == null || getActivity().isFinishing() ) return;

					if ( result.getResultCode() == Activity.RESULT_OK ) {
						if( result.getData() != null ) {
							String entityId = result.getData().getStringExtra("au.com.welriza.android.entityId");
							if ( ! SSUtil.empty( entityId ) ) {
								// Stored for onLoadFinished, which scrolls to this entity after
								// the next load; it is cleared once the list has been positioned
								// on it.
								positionOnEntity = entityId;
							}
						}
						maybeDisplayBalloonTips();
					}
				}
			};
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated with a null parent, so layout params from the root of the layout resource
			// are not applied.
			view = inflater.inflate(getListLayoutRes(), null);

			swipeList = (SwipeRefreshLayout)view.findViewById(R.id.swipe_list);
			ssListView = (ListView)view.findViewById(R.id.ss_list);
			ssListView.setFocusable(false);

			boolean disableSwipe = false;
			if ( getArguments() != null ) {
				disableSwipe = getArguments().getBoolean(DISABLE_SWIPE_TO_REFRESH);
			}
			if ( ! disableSwipe ) {
				swipeList.setOnRefreshListener(this);
				ssListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView absListView, int i) {
						
					}

					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// With no child views the top is taken as 0, which counts as scrolled to
						// the top.
						int topRowVerticalPosition = (ssListView == null || ssListView.getChildCount() == 0) ? 0 :
								ssListView.getChildAt(0).getTop();
						// Swipe-to-refresh is only enabled when the list is scrolled fully to the
						// top (first row visible and its top not above the list edge), so pulling
						// down mid-list scrolls instead of refreshing.
						swipeList.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
					}
				});
			} else {
				swipeList.setEnabled(false);
			}

			loadingForm = view.findViewById(R.id.loading_form);
			loadingProgress = (ProgressBar)view.findViewById( R.id.loading_progress );

			if ( loadingForm != null ) {
				if ( showLoadListProgress() ) {
					loadingForm.setVisibility(View.VISIBLE);
				} else {
					loadingForm.setVisibility(View.GONE);
				}
			}

			filterListForm = view.findViewById(R.id.filter_form);
			if ( filterListForm != null && showListFilterForm() ) {
				filterListForm.setVisibility(View.VISIBLE);
				filterTextView = (TextView)view.findViewById(R.id.filter_text);
				filterTextTapToEditView = (TextView)view.findViewById(R.id.filter_text_tap_to_edit);
				filterListForm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						editListFilter();
					}
				});
			}

			return view;
		}

		protected int getListLayoutRes() {
			return R.layout.base_entity_list;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			if ( WelriZaApplication.getInstance() != null && WelriZaApplication.getInstance().getExecutorService() != null ) {
				// The empty text is computed off the main thread because subclasses may query the
				// database in these overrides; the result comes back through
				// onListEmptyTextRetrieved on the main thread.
				WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						int listEmptyTextRes = getListEmptyTextRes(false, false);
						String extra = getListEmptyTextExtra(false, false);
						EventHelper.post(new ListEmptyTextRetrievedEvent(listEmptyTextRes, extra));
					}
				});
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onListEmptyTextRetrieved(ListEmptyTextRetrievedEvent event) {
			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null || getActivity().isFinishing()) return;

			// A resource id of 0 or less leaves the current empty text unchanged.
			if ( event.getListEmptyTextRes() > 0 ) {
				StringBuffer textBuffer = new StringBuffer();
				textBuffer.append( getString( event.getListEmptyTextRes() ) );
				if ( event.getListEmptyTextExtra() != null ) {
					textBuffer.append(System.getProperty("line.separator"));
					textBuffer.append(System.getProperty("line.separator"));
					textBuffer.append(event.getListEmptyTextExtra());
				}
				this.setEmptyText( textBuffer.toString() );
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onListEmptyTextOnLoadRetrieved( ListEmptyTextOnLoadRetrievedEvent event ) {
			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null || getActivity().isFinishing()) return;

			StringBuffer textBuffer = new StringBuffer();
			// Unlike onListEmptyTextRetrieved, the resource id is not checked here, so subclasses
			// must return a valid string resource after a load.
			textBuffer.append( getString( event.getListEmptyTextRes() ) );
			if ( event.getListEmptyTextExtra() != null ) {
				textBuffer.append(System.getProperty("line.separator"));
				textBuffer.append(System.getProperty("line.separator"));
				int start = textBuffer.length();
				textBuffer.append(event.getListEmptyTextExtra());
				try {
					// Show the extra text smaller, fall back to plain text on failure
					Spannable span = new SpannableString(textBuffer.toString());
					// The extra text from start to the end is shown at 80% size; e.g. a 20-char
					// message plus two separators gives start = 22 on a platform with a one-char
					// separator.
					span.setSpan(new RelativeSizeSpan(0.8F), start, textBuffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					this.setEmptyText(span);
				} catch ( Exception e ) {
					this.setEmptyText(textBuffer.toString());
				}
			} else {
				this.setEmptyText(textBuffer.toString());
			}
		}

		protected int getListEmptyTextRes(boolean hasSearch, boolean hasFilter) {
			return R.string.list_nothing_to_display;
		}

		protected String getListEmptyTextExtra(boolean hasSearch, boolean hasFilter) {
			return null;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// adapter is assumed non-null; it is created in onActivityCreated.
			outState.putString( "selectedId", adapter.getSelectedId() );
			super.onSaveInstanceState( outState );
		}

		@Override
		public void onResume() {
			// Events are only received between onResume and onPause, which is why every handler
			// also checks the activity is still alive.
			EventHelper.register( this );
			// Input is re-enabled on return from an add or edit activity, which set preventInput
			// before launching.
			this.setPreventInput(false);
			load();
			super.onResume();
		}

		@Override
		public void onPause() {
			EventHelper.unregister( this );
			if ( this.isSynchronising ) {
				// The flag is reset on pause, so a sync still running in the background no longer
				// shows the refresh animation, and its completion event is missed while
				// unregistered.
				this.isSynchronising = false;
				this.updateSynchroniseAnimation();
			}
			super.onPause();
		}

		@Override
		protected boolean searchListEnabled() {
			return getSearchColumnNames() != null;
		}

		protected abstract String[] getSearchColumnNames();

		@Override
		public void onListItemClick( ListView listView, View v, int position, long id) {
			super.onListItemClick(listView, v, position, id);
			selectItem( position );
		}

		protected void selectItem( int position ) {
			// We will need this guy to update him when the Loader
			// resets the adapter...
			String previouslySelectedId = this.getAdapter().getSelectedId();

			String selectedId = getIdForPosition( position );

			if ( selectedId != null ) {
				if ( getListItemSelectedCallback() != null ) {
					getListItemSelectedCallback().displaySelectedItem( selectedId );
				} else {
					display( selectedId );
				}
			}

			if ( previouslySelectedId != null ) {
				refreshItem( previouslySelectedId );
			}
			if ( selectedId != null ) {
				refreshItem( selectedId );
			}
		}

		public void refreshItem( String id ) {
			ListView lv = getListView();
			final int firstVisibleItem = lv.getFirstVisiblePosition();
			final int lastVisibleItem = lv.getLastVisiblePosition();
			Object item;
			Cursor cursor;
			for ( int j = firstVisibleItem; j <= lastVisibleItem; j++ ) {
				item = lv.getItemAtPosition( j );
				if ( ! (item instanceof Cursor) ) break;
				cursor = (Cursor )item;

				String itemId = null;
				int idx = cursor.getColumnIndex( "_id" );
				if ( idx >= 0 ) itemId = cursor.getString( idx );

				if ( itemId != null && itemId.equals( id ) ) {
					// Child views are indexed from the first visible position, so the adapter
					// position is offset by firstVisibleItem; e.g. position 12 with first visible
					// 10 is child 2.
					View v = lv.getChildAt( j - firstVisibleItem );
					// Rebinding into the existing child view redraws just this row without
					// notifying the whole adapter.
					lv.getAdapter().getView( j, v, lv );
					break;
				}
			}
		}

		protected boolean showLoadListProgress() {
			return true;
		}

		protected boolean showListFilterForm() { return false; }

		protected boolean listFilterApplied() { return false; }

		protected void editListFilter() {}

		protected void applyListFilter( Intent data ) {}

		@Override
		public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			// This will be called when the LoaderManager thinks we need to
			// create it. Create a SQLiteFilterCursorLoader every time, because
			// this method is called only when needed.
			isLoading = true;

			// We don't usually do this, thinking about it!
			// Scenario when it makes sense: some very fast loading and displaying of the list, but
			// which associate entities need some time to load. In this case, we don't want to just
			// display the list and team it up later with associate entities that might still be loading.
            // Better have the list hidden (spinning icon shown) until everything gets loaded.
            // This might be different if (quite more costly) we wanted to be sure we preserved the
            // list selection when reloading (we do not).
			if ( this.getAdapter() == null || this.getAdapter().getCount() == 0 ) {
				setListShown( false );
			}

			SQLiteFilterCursorLoader cur = new SQLiteFilterCursorLoader(
					getActivity(), db, buildQuery(), null );
			// currentFilter is the search text from searchTextChanged; null means no search.
			cur.setSearchString( currentFilter );
			cur.setSearchColumnNames( this.getSearchColumnNames() );
			cur.setReportProgress( this.showLoadListProgress() );
			if ( this.showLoadListProgress() && loadingForm != null ) {
				loadingForm.setVisibility(View.VISIBLE);
			}
			return cur;
		}

		protected abstract String buildQuery();
		
		@Override
		public void onLoadFinished( Loader<Cursor> loader, Cursor cur ) {
			// We are here after the loader just did his work,
			// we will assume it is good stuff that we will
			// use to populate our data grid.
			isLoading = false;

			// Non-activity-bound events, make sure interface is valid first!
			if (getActivity() == null) return;

			this.setListShown(true);

			if ( this.showLoadListProgress() && loadingForm != null ) {
				loadingForm.setVisibility(View.GONE);
			}

			boolean hasSearch = false;
			boolean hasFilter = false;
			if ( loader instanceof SQLiteFilterCursorLoader ) {
				SQLiteFilterCursorLoader sqloader = (SQLiteFilterCursorLoader )loader;
				hasSearch = sqloader.hasListSearch();
				hasFilter = sqloader.hasListFilter();
			}
			final boolean hasSearchFinal = hasSearch;
			final boolean hasFilterFinal = hasFilter;
			// Unlike onViewCreated, the application instance and executor are not null-checked
			// here.
			WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					int listEmptyTextRes = getListEmptyTextRes(hasSearchFinal, hasFilterFinal);
					String extra = getListEmptyTextExtra( hasSearchFinal, hasFilterFinal );
					EventHelper.post(new ListEmptyTextOnLoadRetrievedEvent(listEmptyTextRes, extra));
				}
			});

			// swapCursor keeps the old cursor open for the loader to close, as opposed to
			// changeCursor.
			adapter.swapCursor( cur );
			getListView().setFastScrollEnabled( true ); // May be redundant

			this.setListShown(true);

			if ( this.showListFilterForm() && filterListForm != null ) {
				boolean filterApplied = this.listFilterApplied();
				if ( filterApplied ) {
					setAppliedListFilterText( filterTextView );
					// filterTextView and filterTextTapToEditView are only assigned in onCreateView
					// when showListFilterForm() was true, so this branch relies on that result not
					// changing.
					filterTextTapToEditView.setVisibility(View.VISIBLE);
				} else {
					filterTextView.setText(R.string.action_filter_list);
					filterTextTapToEditView.setVisibility(View.GONE);
				}
			}

			if ( ! SSUtil.empty( positionOnEntity ) ) {
				if ( this.positionListOn( positionOnEntity ) ) positionOnEntity = null;
			}
		}

		protected void setAppliedListFilterText(TextView textView ) {}

		@Override
		public void onLoaderReset( Loader<Cursor> arg0 ) {
			// The last Cursor provided to onLoadFinished() is no longer
			// valid, so release it from the adapter.
			adapter.swapCursor( null );
		}

		/**
		 * @return the Entity class that this list is retrieving,
		 * <b>every concrete list must implement this!</b>
		 */
		protected abstract Class getEntityClass();

		/**
		 *
		 * @return the Activity class used to add an Entity
		 */
		protected abstract Class getAddActivityClass();

		protected Class getEditActivityClass() { return null; }

		protected String getIdForPosition( int position ) {
			if ( position >= 0 && adapter != null && getListView() != null ) {
				int headerRows = getListView().getHeaderViewsCount();
				// Header rows sit before the data rows, so the position is shifted back by their
				// count before looking up the cursor.
				if ( position < headerRows ) return null;
				Cursor cursor = (Cursor )adapter.getItem( position - headerRows );
				int col = cursor.getColumnIndex( "_id" );
				if ( col >= 0 ) {
					return cursor.getString( col );
				}
			}
			return null;
		}

		protected void add() {
			if (this.getPreventInput()) return;
			// Blocks repeated taps from launching the add screen twice; cleared again in onResume.
			this.setPreventInput(true);

			Intent intent = new Intent();
			intent.setClass(this.getActivity(), getAddActivityClass());
			addActivityResultLauncher.launch(intent);
		}

		protected String positionOnEntity;

		@Override
		public boolean internalOnSearchTextChanged( String searchString ) {
			return searchTextChanged( searchString );
		}

		protected String currentFilter = null;

		protected boolean searchTextChanged( String searchString ) {
			// Returning true reports the search text as handled even when nothing was reloaded.
			if (getActivity() == null) return true;

			if (SSUtil.empty(searchString)) searchString = null;
			// Blank and null are treated as the same "no search", so clearing an empty search does
			// not reload.
			if ( currentFilter == null && searchString == null ) return true;
			if ( currentFilter != null && currentFilter.equals( searchString ) ) return true;

			currentFilter = searchString;
			// Restart the loader, ignoring the case
			// where the loader cannot be restarted yet.
			try {
				// restartLoader throws IllegalStateException when called at a point in the
				// lifecycle where loaders cannot be restarted; the new filter is still kept in
				// currentFilter for the next load.
				LoaderManager.getInstance( this ).restartLoader( 0, null, this );
			} catch ( IllegalStateException e ) { }

			return true;
		}

		protected void edit( String entityId ) {
			// Opens the edit activity for the selected item.
			// Override in specific list implementations if
			// different behaviour is desired.
			if ( entityId == null ) return;

			Class editClass = getEditActivityClass();
			if ( editClass == null ) return;

			if (this.getPreventInput()) return;
			this.setPreventInput(true);

			Intent intent = new Intent();
			intent.setClass(this.getActivity(), editClass);
			intent.putExtra("au.com.welriza.android.entityId", entityId);
			this.startActivity(intent);
		}

		protected void display( String entityId ) {
			// Displays the selected item in a detail
			// fragment (if the current UI is 2-pane)
			// Override in specific list implementations if
			// if this is not applicable
			this.setPreventInput(true);
		}

		protected Fragment getDisplayFragment() {
			return this.getParentFragmentManager().findFragmentById( R.id.detailFragmentContainer );
		}

		protected void synchronise() {
			// Guards against starting a second sync while one is flagged as running.
			if ( this.isSynchronising ) return;
			this.isSynchronising = true;
			this.updateSynchroniseAnimation();
			this.performSync();
		}

		protected void updateSynchroniseAnimation() {
			synchronized( this ) {
				if ( this.isSynchronising ) {
					// The swipe spinner is only turned on when the sync came from a swipe request,
					// and the request is consumed so later syncs do not show it.
					if ( swipeList != null && this.swipeRefreshRequested ) {
						swipeList.setRefreshing(true);
						this.swipeRefreshRequested = false;
					}
				} else {
					if ( swipeList != null ) swipeList.setRefreshing(false);
				}
			}
		}

		@Override
		public void onRefresh() {
			this.swipeRefreshRequested = true;
			// The Handler binds to the calling thread's looper, which is the main thread for this
			// refresh callback.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Set again inside the runnable so updateSynchroniseAnimation sees it during
					// synchronise(), and cleared afterwards whether or not the sync started.
					swipeRefreshRequested = true;
					try {
						synchronise();
					} catch ( Exception e ) {
						;
					} finally {
						swipeRefreshRequested = false;
					}
				}
			}, 200);
		}

		/**
		 * Convenience method to return the number of
		 * entities in the full unfiltered list.
		 * Used when notifying the user a filter has
		 * been applied to a non-empty list...
		 *
		 * @return The number of entities in the full unfiltered list
		 */
		@Override
		protected int getUnfilteredListSize() {
			long count = 0;
			try {
				Dao entityDao = DatabaseHelper.getHelper( this.getContext() ).getEntityDao( this.getEntityClass() );
				QueryBuilder qb = entityDao.queryBuilder();
				qb.setCountOf( true );
				PreparedQuery pq = qb.prepare();
				// Any failure in the count query is logged and reported as an empty list.
				count = entityDao.countOf( pq );
			} catch ( Exception e ) {
				Log.e( "WelriZa", "Error when counting entities", e);
				return 0;
			}

			// Counts above Integer.MAX_VALUE would wrap when cast to int.
			return (int )count;
		}

		protected boolean getSaveFilter() { return true; }

		protected abstract Set<String> getInterestingSyncEvents();

		/**
		 * Method that will be called once after displaying the activity
		 * following an add operation, so we can optionally display additional UI information
		 */
		protected void maybeDisplayBalloonTips() { return; }
	}

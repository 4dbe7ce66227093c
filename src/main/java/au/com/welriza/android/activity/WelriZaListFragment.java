package au.com.welriza.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.util.SSListFragment;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.HighPerformanceDeviceDeterminedEvent;
import au.com.welriza.android.util.CheckSubscription;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base for the app's list fragments. Provides a search box in the action bar whose input is
 * debounced through RxJava, with the debounce time tuned in the background from device speed and
 * list size.
 */
public abstract class WelriZaListFragment extends SSListFragment {

	public static final int SEARCH_MENU_OPTION_ID = 777777777;
	public static final String DOCUMENT_TYPE = "au.com.welriza.android.documentType";
	public static final String DOCUMENT_ID = "au.com.welriza.android.documentId";
	public static final String DOCUMENT_CLASS_NAME = "au.com.welriza.android.documentClassName";
	public static final String ENTITY_ID = "au.com.welriza.android.entityId";

	protected Menu menu;
	protected MenuItem searchItem;	
	protected SearchView searchView;
	protected Observable searchObserver;
	protected Consumer<String> consumer;
	protected boolean searchViewOpen = false;
	protected String searchString = null;
	/**
	 * Holds the instance created in onStart so onDestroy can reset it. checkSubscription(boolean)
	 * uses its own local instance instead.
	 */
	protected CheckSubscription cs;

	// Configurable RxJava debounce timeout for search, adjusted to device performance.
	protected int searchKeyDownTimeout = 300;

	public void setSearchKeyDownTimeout(int searchKeyDownTimeout) {
		this.searchKeyDownTimeout = searchKeyDownTimeout;
	}

	public int getSearchKeyDownTimeout() {
		return this.searchKeyDownTimeout;
	}

	protected abstract int getOptionsMenuRes();

	protected int getUnfilteredListSize() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		checkSubscription();
		
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		if (cs != null) {
			cs.reset();
			cs = null;
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Search state is saved only once the search view exists. Otherwise the restore reads
		// searchKeyDownTimeout as 0.
		if (searchView != null) {
			outState.putBoolean("searchViewOpen", searchViewOpen);
			outState.putString("searchString", searchView.getQuery().toString());
			outState.putInt("searchKeyDownTimeout", getSearchKeyDownTimeout());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			searchViewOpen = savedInstanceState.getBoolean("searchViewOpen", false);
			searchString = savedInstanceState.getString("searchString");

			// Restore rxjava timeout setting
			searchKeyDownTimeout = savedInstanceState.getInt("searchKeyDownTimeout");
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Called when the view becomes visible. Performs high performance testing.
	 */
    @Override
    public void onResume() {
		super.onResume();

		// Add a search timeout once for this view
		if (searchListEnabled()) {

			// Set a default rxjava timeout
			setSearchKeyDownTimeout(1500);

			// Determine if high performance device. Query load happens as a separate runnable within the executor service.
			WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
				public void run() {

				boolean isHighPerformingDevice = WelriZaUtil.isHighPerformingDevice(getContext());

				// Obtain unfiltered list size in the background
				int unfilteredListSize = getUnfilteredListSize();

				// Post event for main thread to manipulate view elements
				EventHelper.post(new HighPerformanceDeviceDeterminedEvent(isHighPerformingDevice, unfilteredListSize));
				}
			});
		}
    }

	/**
	 * Fired by event listener of main thread that receives information of whether device is high performing.
	 *
	 * @param e the HighPerformingDeviceDeterminedEvent
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onHighPerformingDeviceDetermined(HighPerformanceDeviceDeterminedEvent e) {
		// Check that the activity has not finished. If so, searchObserver cannot be called as the view has been destroyed
		if (getActivity() == null || getActivity().isFinishing()) {
			// The event may come after the activity has closed. The search view and observer are
			// then no longer usable.
			return;
		}

		// Debounce times in ms. Under 250 items: 600 on fast devices, 1000 on slow. Under 500:
		// 1000 or 1500. Under 750: 1500 or 1800. From 750 up: 2000 on any device. For example, 400
		// items on a slow device gives 1500.
		if (e.getUnfilteredListSize() < 250) {
			if (e.getIsHighPerformanceDevice()) {
				setSearchKeyDownTimeout(600);
			} else {
				setSearchKeyDownTimeout(1000);
			}
		} else if (e.getUnfilteredListSize() < 500) {
			if (e.getIsHighPerformanceDevice()) {
				setSearchKeyDownTimeout(1000);
			} else {
				setSearchKeyDownTimeout(1500);
			}
		} else if (e.getUnfilteredListSize() < 750) {
			if (e.getIsHighPerformanceDevice()) {
				setSearchKeyDownTimeout(1500);
			} else {
				setSearchKeyDownTimeout(1800);
			}
		} else {
			setSearchKeyDownTimeout(2000);
		}

		// Apply the configured timeout. Only set if search listeners have been initialised.
		if (searchObserver != null && consumer != null) {
			// This makes a second subscription. Observable.create runs subscribe again, which sets
			// a new query listener on the search view. From then on, only the newest debounced
			// pipeline gets text changes.
			searchObserver
					.debounce(getSearchKeyDownTimeout(), TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(consumer);
		}
	}
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
    	// Set the search string
		super.onPrepareOptionsMenu(menu);
		
		if (searchViewOpen) {
			if (searchItem != null) {
				searchItem.expandActionView();
			}
			
			if (searchView != null) {
				if (!SSUtil.empty(searchString)) {
					// Passing true submits the query as well as setting it. onQueryTextSubmit
					// returns false, so the default submit handling follows.
					searchView.setQuery(searchString, true);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A value of 0 or less means the fragment inflates no menu XML of its own.
		if (getOptionsMenuRes() > 0) {
			inflater.inflate(getOptionsMenuRes(), menu);
		}
		
		this.menu = menu;
		
		if (searchListEnabled()) {
			
			if (getActivity() != null) {
				if (getActivity() instanceof AppCompatActivity) {
					AppCompatActivity a = (AppCompatActivity)getActivity();
					// The search view is built with the action bar's themed context so it matches
					// the bar styling. This assumes an action bar is present.
					searchView = new SearchView(a.getSupportActionBar().getThemedContext());
				} else {
					searchView = new SearchView(getActivity().getActionBar().getThemedContext());
				}

				consumer = new Consumer<String>() {
					@Override
					public void accept(String value) throws Exception {
						internalOnSearchTextChanged(value);
					}
				};

				// The query listener is only attached when the observable is subscribed to. Until
				// then no text changes are emitted.
				searchObserver = Observable.create(new ObservableOnSubscribe<String>() {
					@Override
					public void subscribe(final ObservableEmitter<String> subscriber) {
						try {
							searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
								@Override
								public boolean onQueryTextChange(String newText) {
									subscriber.onNext(newText);
									return true;
								}

								@Override
								public boolean onQueryTextSubmit(String query) {
									return false;
								}
							});
						} catch (Exception ex) {
							subscriber.onError(ex);
						}
					}
				});

				// Apply the configured timeout. Only set if event listeners have been initialised.
				searchObserver
						.debounce(getSearchKeyDownTimeout(), TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(consumer);
			}

			// The fixed large id keeps it apart from ids in the inflated menu resources.
			searchItem = menu.add(Menu.NONE, SEARCH_MENU_OPTION_ID, 0, R.string.menu_action_search);
			searchItem
			 	.setIcon(R.drawable.find_icon)
			 	.setActionView(searchView)
			 	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			
			// Tracks whether search is open so it can be saved and reopened after recreation.
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			    @Override
			    public boolean onMenuItemActionExpand(MenuItem item) {
			    	searchViewOpen = true;
			        return true;
			    }

			    @Override
			    public boolean onMenuItemActionCollapse(MenuItem item) {
			    	searchViewOpen = false;
			        return true;
			    }
			});						
		}

		super.onCreateOptionsMenu(menu, inflater);
		
		// Runs after inflation and the search item have been added, so subclasses can change any
		// of them.
		updateOptionsMenu();
	}
	
	/**
	 * Update any options menu items as required.
	 */
	protected void updateOptionsMenu() {
	}
	
	/**
	 * Check to see if the list should be searchable by showing an icon in the action bar.
	 *
	 * @return true, if list is searchable
	 */
	protected abstract boolean searchListEnabled();
	
	/**
	 * Internal on search text changed. Subclasses override to handle the search text.
	 *
	 * @param newText the new text 
	 * @return true, if text changed
	 */
	protected boolean internalOnSearchTextChanged(String newText) {
		// The default ignores search text. The return value is discarded by the consumer.
		return false;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	           	getActivity().setResult(WelriZaActivity.RESULT_CANCELED);
        		getActivity().finish();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Hide keyboard.
	 */
	protected void hideKeyboard() {
		if (getActivity() != null) {
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        if (imm != null) {
	        	if ((getActivity().getCurrentFocus() != null) && (getActivity().getCurrentFocus().getWindowToken() != null)) {
	        		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        	}
	        }				
		}
	}	
	
	/**
	 * Check subscription.
	 */
	protected void checkSubscription() {
		cs = new CheckSubscription(this);
		// Called on every onStart. The previous instance is replaced without reset(). Only the
		// latest one is reset in onDestroy.
		cs.checkSubscription();
	}	
	
	/**
	 * Checks if is tablet.
	 *
	 * @return true, if is tablet
	 */
	protected boolean isTablet() {
		try {
			return getResources().getBoolean(R.bool.isTablet);
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}	
	
	/**
	 * Handle server messages.
	 *
	 * @param statusCode the status code
	 * @param serverMessage the server message
	 */	
	protected void handleServerMessages(int statusCode, String serverMessage) {				

		if ((statusCode == 41) || (statusCode == 42)) {
			// Codes 41 and 42 force a subscription check whatever the message is.
			checkSubscription(true);
			return;
		} else if (serverMessage != null) {
			
			switch (statusCode) {
			case 1:
			case 4:
			case 5:
			case 7:
			case 8:
				// Not wrapped in a try block. A detached fragment fails here while the other
				// branches swallow errors.
				String message = getActivity().getString(R.string.message_login_failed_please_login, serverMessage);
				
				DialogHelperOld.displayMessage(getActivity(), message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {				

						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivityPopup.class);

						startActivity(intent);

					}

				});
				break;
				
			default:
				try {
					DialogHelperOld.displayMessage(getActivity(), serverMessage);
				} catch (Exception e) {}
				
				break;
			}
		} else {
			try {
				// No server message
				DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_network_error));
			} catch (Exception e) {};
		}
	}	
	
	/**
	 * Check subscription.
	 *
	 */
	protected void checkSubscription(boolean forced) {
		
		CheckSubscription cs = new CheckSubscription(this);
		cs.checkSubscription(forced);
		
	}		
}

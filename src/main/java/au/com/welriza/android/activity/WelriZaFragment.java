/*
 * Base fragment that turns on options-menu handling, keeps the soft keyboard hidden, runs an
 * optional sync on start, detects tablets, guesses an action bar theme from its class name and
 * reacts to server status codes. handleServerMessages handles status codes 41 and 42 with a forced
 * subscription check. Codes 1, 4, 5, 7 and 8 show a login-failed dialog whose button opens
 * LoginActivityPopup. Other codes show the server text in a plain dialog, and a null message shows
 * a network error.
 */
package au.com.welriza.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.SynchroniseTask;
import au.com.welriza.android.activity.util.SpeedFragment;
import au.com.welriza.android.util.CheckSubscription;
import au.com.welriza.android.util.DialogHelperOld;

import java.util.Locale;

/**
 * The Class WelriZaFragment.
 */
public class WelriZaFragment extends SpeedFragment {
	
	public static final String DOCUMENT_TYPE = "au.com.welriza.android.documentType";
	public static final String DOCUMENT_ID = "au.com.welriza.android.documentId";
	public static final String DOCUMENT_CLASS_NAME = "au.com.welriza.android.documentClassName";
	public static final String ENTITY_ID = "au.com.welriza.android.entityId";
	public static final String VIEW_ID = "au.com.welriza.android.viewId";
	public static final String ITEM_ID = "au.com.welriza.android.itemId";
	public static final String VIEW_HELP_HTML_FILE = "au.com.welriza.android.viewHelpHtmlFile";
	
	protected boolean performSyncOnStart = false;
	
	/**
	 * Static, so every instance of this class and its subclasses shares the latest task; each
	 * performSync replaces it.
	 */
	protected static SynchroniseTask synchroniseTask = null;
	
	/**
	 * Perform sync.
	 */
	protected void performSync() {
		// Cleared so that onStart does not repeat the sync.
		performSyncOnStart = false;
		synchroniseTask = new SynchroniseTask(getActivity());
		synchroniseTask.execute();
	}
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Lets this fragment take part in the options menu so it receives the Home selection.
		setHasOptionsMenu(true);
		
		// Keeps the soft keyboard closed when the window first appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * On start.
	 */
	public void onStart() {
		if (performSyncOnStart) {
			performSync();
		}
		
		super.onStart();
	}
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	           	// Cancels and finishes the host activity right away, with no check for unsaved
	           	// changes.
	           	getActivity().setResult(WelriZaActivity.RESULT_CANCELED);
        		getActivity().finish();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Checks if is tablet.
	 *
	 * @return true, if is tablet
	 */
	protected boolean isTablet() {
		try {
			// If the isTablet resource cannot be found, the device counts as not a tablet.
			return getResources().getBoolean(R.bool.isTablet);
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}	

	/**
	 * Get the action bar title resource for this fragment.
	 *
	 * @return action bar title resource
	 */
	public int getActionBarTitleResource() {
		// 0 means there is no title resource; subclasses override this to supply one.
		return 0;
	}
	
	/**
	 * Get the action bar background theme for this fragment.
	 *
	 * @return action bar background theme
	 */
	public String getActionBarBackgroundTheme() {
		// Checks run in order and the first match wins. For example, a class named
		// IncomingInvoiceFragment lowercases to incominginvoicefragment, matches "incoming" first
		// and returns incoming_invoice rather than invoice. Locale.US keeps the lowercasing the
		// same whatever the device locale.
		String classNameLC = getClass().getSimpleName().toLowerCase(Locale.US);
		
		if (classNameLC.contains("report")) {
			return "report";
		}
		if (classNameLC.contains("incoming")) {
			return "incoming_invoice";
		}
		if (classNameLC.contains("invoice")) {
			return "invoice";
		}
		if (classNameLC.contains("quote")) {
			return "quote";
		}				
		if (classNameLC.contains("customer")) {
			return "customer";
		}
		if (classNameLC.contains("item")) {
			return "item";
		}
		if (classNameLC.contains("unit")) {
			return "unit";
		}
		
		return "other";
	}
	
	/**
	 * Handle server messages.
	 *
	 * @param statusCode the status code
	 * @param serverMessage the server message
	 */	
	protected void handleServerMessages(int statusCode, String serverMessage) {				

		// Codes 41 and 42 ignore the message and force a subscription check.
		if ((statusCode == 41) || (statusCode == 42)) {
			checkSubscription(true);
			return;
		} else if (serverMessage != null) {
			
			switch (statusCode) {
			case 1:
			case 4:
			case 5:
			case 7:
			case 8:
				// The server text is inserted into the login-failed string, and tapping the
				// dialog's button starts LoginActivityPopup.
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
				// Any exception from showing the dialog is swallowed.
				try {
				DialogHelperOld.displayMessage(getActivity(), serverMessage);
				} catch (Exception e) {};
				
				break;
			}
		} else {
			// No server message
			try {
			// Whatever the status code, apart from 41 and 42, a null message is reported as a
			// network error.
			DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_network_error));
			} catch (Exception e) {};
		}
	}	
	
	/**
	 * Check subscription.
	 *
	 */
	protected void checkSubscription(boolean forced) {
		
		// A new checker bound to this fragment is created on each call and not kept.
		CheckSubscription cs = new CheckSubscription(this);
		cs.checkSubscription(forced);
		
	}		
}

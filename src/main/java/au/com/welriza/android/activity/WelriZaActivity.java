/*
 * Base activity that applies the app locale to its context, colours and titles the action bar, and
 * guards against leaving a screen whose content fragment has unsaved edits. onCreate picks the
 * action bar background from an intent extra first, then from getThemeName(), then a default. It
 * also restores whether the discard-changes dialog was open, and shows it again if so. Both Home
 * and Back go through showConfirmDiscardChangesDialog, which asks the fragment in
 * android.R.id.content whether it is Editable and has changes. confirmDiscardChanges sets the flag
 * that onSaveInstanceState saves, and the dialog's two buttons clear it.
 */
package au.com.welriza.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.SynchroniseTask;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

/**
 * The Class WelriZaActivity.
 */
public abstract class WelriZaActivity extends AppCompatActivity {
	
 	public final static String THEME_NAME = "themeName";
 	
 	/**
 	 * When true, onStart launches a sync; performSync clears it, so one setting gives one sync.
 	 */
 	protected boolean performSyncOnStart = false;	
	/**
	 * True while the discard dialog is meant to be open; it is saved across recreation so onCreate
	 * can reopen the dialog.
	 */
	protected boolean confirmDiscardChangesDialogShowing = false;
	protected Context primaryBaseContext = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#attachBaseContext(android.content.Context)
	 */
	@Override
	protected void attachBaseContext(Context newBaseContext) {
		// Only the first context passed in is kept, and it is kept before the locale wrapper is
		// applied, so getPrimaryBaseContext returns the unwrapped context.
		if (primaryBaseContext == null) {
			primaryBaseContext = newBaseContext;
		}
		
    	super.attachBaseContext(WelriZaLocaleHelper.instance().setLocale(newBaseContext));
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBarHelper.initActionBar(this);
		
		String themeName = null;
		if (getIntent().getExtras() != null) {
			themeName = getIntent().getExtras().getString(THEME_NAME);
		}
		
		// Order of choice: the theme name in the intent extra, then the subclass's getThemeName()
		// (null by default), then the default background.
		if (themeName != null) {
			ActionBarHelper.setActionBarBackground(this, themeName);
		} else if (!SSUtil.empty(getThemeName())) {
			ActionBarHelper.setActionBarBackground(this, getThemeName());
		} else {
			ActionBarHelper.setActionBarBackground(this);
		}
		
        // The title comes from the activity's label resource in the package info; any failure in
        // this lookup is ignored and the title is left as it is.
        try {
        	ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        	
    		if (ai != null) {
    	    	ActionBarHelper.setActionBarTitle(this, ai.labelRes);
    		}		
        }
        catch (Exception e) {
        	// Ignore
        }	
        
        if (savedInstanceState != null) {
        	confirmDiscardChangesDialogShowing = savedInstanceState.getBoolean("confirmDiscardChangesDialogShowing");
        }
        
    	// Reopens the dialog that was showing before the activity was recreated.
    	if (confirmDiscardChangesDialogShowing) {
    		confirmDiscardChanges();
    	}				
	}
	
	/**
	 * Perform sync.
	 */
	protected void performSync() {
		// Cleared first so that a later onStart does not start a second sync.
		performSyncOnStart = false;

		SynchroniseTask synchroniseTask = new SynchroniseTask(this);
		synchroniseTask.execute();
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("confirmDiscardChangesDialogShowing", confirmDiscardChangesDialogShowing);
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
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The activity only finishes here when no dialog was shown; otherwise the dialog's
	        	// Discard button finishes it. Either way it returns true, so the Home event is
	        	// consumed.
	        	if (!showConfirmDiscardChangesDialog()) {
	        		setResult(RESULT_CANCELED);
	        		
	        		// Hide keyboard
	        		hideKeyboard();
	        		
	        		finish();
	        	}
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed() {
    	if (showConfirmDiscardChangesDialog()) {
    		return;
    	}	    			

    	// Any exception thrown by the default back handling is swallowed.
    	try {
    		super.onBackPressed();
    	} catch (Exception e) {
    		// Ignore
    	}	    		
    }
		
	/**
	 * Show confirm discard changes dialog.
	 *
	 * @return true if confirm discard changes dialog is shown
	 */
	protected boolean showConfirmDiscardChangesDialog() {
    	FragmentManager fm =  getSupportFragmentManager();
		
		if (fm != null) {
			Fragment frag = fm.findFragmentById(android.R.id.content);
			
			if (frag != null) {
		    	// The dialog is shown only when the fragment implements Editable and anyChanges()
		    	// is true; every other case returns false so the caller goes on to leave.
		    	if (frag instanceof Editable) {
		    		if (((Editable)frag).anyChanges()) {
		        		confirmDiscardChanges();
		        		return true;
		    		}
		    	}
			}
		}
    	
		return false;		
	}
	
	/**
	 * Confirm discard changes.
	 */
	protected void confirmDiscardChanges() {
		// Set before the dialog is shown so that a state save records it as open; both buttons
		// reset it.
		confirmDiscardChangesDialogShowing = true;
		
		if (!isFinishing()) {
			AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_discard_changes))
				.setMessage(getString(R.string.message_all_changes_will_be_discarded))
				.setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
	
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			confirmDiscardChangesDialogShowing = false;
		    			// Discard returns RESULT_CANCELED along with the original intent, then
		    			// hides the keyboard and closes.
		    			setResult(RESULT_CANCELED, getIntent());
		    			
		    			// Hide keyboard
		    			hideKeyboard();
		    			finish();
		    		}
		    	})
		    	.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
		
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			confirmDiscardChangesDialogShowing = false;
		    		}
		    	})
		    	.show();	
		}
	}
	
	/**
	 * Hide keyboard.
	 */
	protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if (imm != null) {
        	// A focused view's window token is needed; with no focused view, nothing is hidden.
        	if ((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
        		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	}
        }				
 	
	}
	
	/**
	 * Get the primary basecontext. 
	 *
	 * @return context
	 */
	public Context getPrimaryBaseContext() {			 
		// Falls back to the activity itself if attachBaseContext has not yet stored a context.
		if (primaryBaseContext != null) {
			return primaryBaseContext;
		}		
		
		return this;
	}	
	
	/**
	 * Get theme name for colouring the action bar.
	 *
	 * @return theme name
	 */
	protected String getThemeName() {
		// Subclasses may override this to supply a theme name, which is used when the intent
		// carries none.
		return null;
	}
}

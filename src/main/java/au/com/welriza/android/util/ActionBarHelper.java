/*
 * Styles an activity's support action bar: it toggles the up button, picks a background drawable
 * and status-bar colour for a screen category, and sets the title from a string, a resource or the
 * activity's label. The category can be given as one of the string constants or derived by
 * keyword-matching the activity's class name. Every entry point quietly does nothing when the
 * activity or its support action bar is null, so it can be called before or without an action bar.
 */
package au.com.welriza.android.util;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import au.com.welriza.android.R;

import java.util.Locale;

public class ActionBarHelper {
	
	/**
	 * Category keys accepted by setActionBarBackground(activity, type); any other value falls
	 * through to the OTHER styling.
	 */
	public static final String INVOICE = "invoice", INCOMING_INVOICE = "incoming_invoice", QUOTE = "quote",
		CUSTOMER = "customer", ITEM = "item", UNIT = "unit", REPORT = "report", OTHER = "other";

	/** Enables the home-as-up button on the action bar. */
    public static void initActionBar(AppCompatActivity activity) {
    
    	if (activity != null) {
    		ActionBar theActionBar = activity.getSupportActionBar();
    		
    		if (theActionBar != null) {
    			theActionBar.setDisplayHomeAsUpEnabled(true);
    		}
    	}
    }

    public static void disableHomeAsUp(AppCompatActivity activity) {

        if (activity != null) {

            ActionBar theActionBar = activity.getSupportActionBar();

            if (theActionBar != null) {
                theActionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    public static void setActionBarBackground(AppCompatActivity activity) {
    	
    	// Matching runs on the lower-cased simple class name in a fixed order, and the first
    	// keyword found wins.
    	if (activity != null && activity.getSupportActionBar() != null) {
    		// Try to set the action bar background based on the activity class name.
        	String theActivityName = activity.getClass().getSimpleName().toLowerCase(Locale.US);

        	// "incoming" must be tested before "invoice", because a name such as
        	// IncomingInvoiceActivity contains both and would otherwise get the plain invoice
        	// styling.
        	if (theActivityName.contains("incoming")) {
        		setActionBarBackground(activity, INCOMING_INVOICE);
        	} else if (theActivityName.contains("invoice")) {
        		setActionBarBackground(activity, INVOICE);
        	} else if (theActivityName.contains("quote")) {
        		setActionBarBackground(activity, QUOTE);
        	} else if (theActivityName.contains("customer")) {
        		setActionBarBackground(activity, CUSTOMER);
        	} else if (theActivityName.contains("item")) {
        		setActionBarBackground(activity, ITEM);
        	} else if (theActivityName.contains("unit")) {
        		setActionBarBackground(activity, UNIT);
        	} else if (theActivityName.contains("report")) {
        		setActionBarBackground(activity, REPORT);
        	} else {
        		setActionBarBackground(activity, OTHER);
        	}
    	}
    }
    
    /**
     * type is compared with equals, so it must not be null; unknown strings get the OTHER drawable
     * and colour.
     */
    public static void setActionBarBackground(AppCompatActivity activity, String type) {
    	
    	if (activity != null) {
    		ActionBar theActionBar = activity.getSupportActionBar();
    		
    		if (theActionBar != null) {
    			Window theWindow = activity.getWindow();
                // This flag lets the window draw its own system-bar background, which is needed
                // for the status-bar colour set below to show.
                theWindow.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                if (type.equals(INVOICE)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_invoice));
                    // The status-bar colour is only set below Android 15 (Vanilla Ice Cream); from
                    // that level on just the action-bar drawable changes.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.invoice_background_end));
                    }
                } else if (type.equals(INCOMING_INVOICE)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_incoming_invoice));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // Incoming invoices take the gradient's start colour for the status bar,
                        // while every other category takes its end colour.
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.incoming_invoice_background_start));
                    }
                } else if (type.equals(QUOTE)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_quote));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.quote_background_end));
                    }
                } else if (type.equals(CUSTOMER)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_customer));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.customer_background_end));
                    }
                } else if (type.equals(ITEM)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_item));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.item_background_end));
                    }
                } else if (type.equals(UNIT)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_unit));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.unit_background_end));
                    }
                } else if (type.equals(REPORT)) {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_report));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.report_background_end));
                    }
                } else {
                	theActionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ab_background_other));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        theWindow.setStatusBarColor(ContextCompat.getColor(activity, R.color.other_background_end));
                    }
                }
    		}
    	}
    }
	
	public static void setActionBarTitle(AppCompatActivity activity) {
		
		if (activity != null) {
			
			// The activity's manifest label resource is looked up by component name; any failure,
			// such as an unknown component, is swallowed and leaves the title unchanged.
			try {
				PackageManager manager = activity.getPackageManager();
			    ActivityInfo info = manager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			    if(info != null){
			        setActionBarTitle(activity, info.labelRes);
			    }
			} catch(Exception e) {}
		}
	}
	
	public static void setActionBarTitle(AppCompatActivity activity, int resourceId) {
		
		if (activity != null) {
    		ActionBar theActionBar = activity.getSupportActionBar();
    		
    		if (theActionBar != null) {
    			theActionBar.setTitle(resourceId);
    		}
    	}
	}
	
	public static void setActionBarTitle(AppCompatActivity activity, String title) {
		
		if (activity != null) {
    		ActionBar theActionBar = activity.getSupportActionBar();
    		
    		if (theActionBar != null) {
    			// The title is set to empty before the real text, so a call with the same text
    			// still goes through two setTitle updates.
    			theActionBar.setTitle("");
    			theActionBar.setTitle(title);
    		}
    	}
	}
}

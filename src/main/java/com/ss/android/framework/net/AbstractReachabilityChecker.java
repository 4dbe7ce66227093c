/*
 * AsyncTask base whose background work is expected to set networkAvailable; on the UI thread,
 * onPostExecute reads that field, not the Boolean result, and reports to the optional listener,
 * showing a no-connection toast first when allowed.
 */
package com.ss.android.framework.net;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ss.android.framework.R;

public abstract class AbstractReachabilityChecker extends AsyncTask<Void, Void, Boolean> {
    protected boolean networkAvailable;
    protected Context context;
    
    /**
     * Defaults to true; the one-argument constructor also passes true.
     */
    private boolean showMessage = true;
    
    private ReachabilityListener listener;
    
    public AbstractReachabilityChecker(Context ctx) {
        this(ctx, true);
    }
    
    public AbstractReachabilityChecker(Context ctx, boolean show) {
        context = ctx;
        showMessage = show;
    }
          
    public void setListener(ReachabilityListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	// With no listener set, nothing happens, not even the toast.
    	if (listener != null) {
    	    if (networkAvailable) {
    	        listener.networkAvailable();
    	    } else {                
                // The toast needs showMessage and a non-null context; networkUnavailable is called
                // either way.
                if (showMessage && context != null) {
                    StringBuilder txt = new StringBuilder(context.getString(R.string.no_connection_to_server));
                    txt.append(". ").append(context.getString(R.string.please_check_your_connection));
                    Toast t = Toast.makeText(context, txt.toString(), Toast.LENGTH_SHORT);
                    t.show();
                }
                
                listener.networkUnavailable();   
            }	    	
    	}
    }
    
    public interface ReachabilityListener {
    	public void networkAvailable();
    	public void networkUnavailable();
    }
}

/*
 * Runs ResetContent on a background thread behind a determinate, non-cancelable progress dialog.
 * While the task runs, this object is registered on the event bus, so
 * ResetContentUpdateProgressEvent percentages move the dialog's progress bar. It unregisters on
 * completion or cancellation. On completion it posts a ResetContentCompletedEvent carrying the
 * SyncResult and, when there is no error, reloads user permissions and settings on the
 * application's executor.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ResetContentCompletedEvent;
import au.com.welriza.android.event.ResetContentUpdateProgressEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.service.DatabaseSynchHelper.SyncResult;
import au.com.welriza.android.service.ImageLoader;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ResetContentTask extends WelriZaAsyncTaskWithDialog<Boolean, SyncResult> {
	public ResetContentTask() {
		this.setCancelable(false);
		// Determinate mode makes the dialog set the bar's maximum to 100, which matches the
		// percentages published from progress events.
		this.setIndeterminate(false);
	}
	
	@Subscribe
	public void onProgressUpdate(ResetContentUpdateProgressEvent event) {
		publishProgress(event.getProgressPercent());
	}
	
	@Override
	protected void onPreExecute() {
		// Registering before the task starts means progress events from the first reset step are
		// received.
		EventHelper.register(this);
		super.onPreExecute();
	}
	
	@Override
	protected SyncResult doInBackground(AsyncTask<Boolean, Integer, SyncResult> owner, Boolean... parms) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null) {
			return new SyncResult(SyncResult.FAILED);
		}
		
		// The optional first parameter asks for a full reset; with no parameters it is false.
		boolean fullReset = parms != null && parms.length > 0 ? parms[0] : false;
		try {  
			ImageLoader.stopImageLoad();

			ResetContent resetContent = new ResetContent();
			if (!fullReset) {
				resetContent.setSyncBefore(true);
				resetContent.setResetDb(true);
			}
			return resetContent.resetContent(context);
		}
		catch (Exception excep) {
			Log.e("WelriZa", "Error during content load", excep);
			SyncResult syncResult = new SyncResult(SyncResult.FAILED);
			syncResult.setMessage(excep.getMessage());
			return syncResult;
		} 
	}
	
	@Override
	protected void onPostExecute(SyncResult result) {
		super.onPostExecute(result);
		EventHelper.unregister(this);
		
		ResetContentCompletedEvent event = new ResetContentCompletedEvent();
		event.setSyncResult(result);
		EventHelper.post(event);
		
		// Follow-up work runs only after a successful reset: AppUser, SystemSetting and
		// GlobalSetting are reset and reloaded, then getStatus is called on each most recent
		// invoice and getPayableAmount on each most recent quote, ignoring exceptions.
		if (!result.hasError()) {
			WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {				
				@Override
				public void run() {
					AppUser.reset();
					AppUser.loadCurrentUserPermissions(null);
					SystemSetting.reset();
					SystemSetting.loadSettings(null);
					GlobalSetting.reset();					
					GlobalSetting.loadSettings(null);
					
					try {
						List<Invoice> mostRecent = Invoice.findMostRecentInvoices(getContext());
						if (mostRecent != null && mostRecent.size() > 0) {
							for (Invoice invoice : mostRecent) {
								invoice.getStatus();
							}							
						}
					}
					catch (Exception excep) {						
					}

					try {
						List<Quote> mostRecent = Quote.findMostRecentQuotes(getContext());
						if (mostRecent != null && mostRecent.size() > 0) {
							for (Quote quote : mostRecent) {
								quote.getPayableAmount();
							}							
						}						
					}
					catch (Exception excep) {						
					}
				}
			});
		}
	}
	
	@Override
	protected void onCancelled() {
		// Unregistering here as well as in onPostExecute keeps a cancelled task from staying
		// subscribed.
		EventHelper.unregister(this);
		super.onCancelled();
	}
}

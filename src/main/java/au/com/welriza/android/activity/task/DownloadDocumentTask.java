package au.com.welriza.android.activity.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import au.com.welriza.android.event.DocumentDownloadedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.net.JSONMessage;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.StorageHelper;

import java.io.OutputStream;

/**
 * Base for tasks that sync the DB, fetch one Base64 document from the server, save it to the cache
 * and post a DocumentDownloadedEvent; subclasses pick the endpoint and file name.
 */
public abstract class DownloadDocumentTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
	// fields saved as part of instance state
	protected String documentId;
	/**
	 * actionWhenComplete is passed through to the completion event but is not written by
	 * onSaveInstanceState, so it is lost on recreation.
	 */
	protected String actionWhenComplete;

	// transient fields that are not saved as part of instance state
	protected Uri fileUri;
	
	public DownloadDocumentTask(){
		this(null);
	}

	public DownloadDocumentTask(String documentId){
		this.documentId = documentId;
		setCancelable(false);
	}

	public void setDocumentId(String documentId){
		this.documentId = documentId;
	}
	
	public String getActionWhenComplete(){
		return actionWhenComplete;
	}
	
	public void setActionWhenComplete(String action){
		actionWhenComplete = action;
	}
	
	@Override
	protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> thisTask, Void... params) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null)
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);

		// sync the DB first so that recent changes are uploaded
		DatabaseSynchHelper.SyncResult dbResult = DatabaseSynchHelper.instance().runSync(context);
		// Sync failure returns at once; the download and its retries are never tried.
		if (dbResult.getResultCode() != DatabaseSynchHelper.SyncResult.OK){
			NetworkResult result = new NetworkResult(dbResult.getMessage());
			result.setServerResponseCode(dbResult.getMessageCode());
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
		}
		
		// go ahead and get the document now	
		NetworkResult result = getDocumentFromBackend(context);

        // If we got a bad result, wait a few seconds and retry
        if ( (result == null) || ( result.hasErrorMessage() ) ){
            // Up to three attempts in total: immediate, then after 3 s, then after 5 s, so a
            // failing server can hold the background thread about 8 s plus request time.
            try {
                Thread.sleep(3000);
            } catch (Exception e){}
            result = getDocumentFromBackend(context);
            if ( (result == null) || ( result.hasErrorMessage() ) ){
                try {
                    Thread.sleep(5000);
                } catch (Exception e){}
                result = getDocumentFromBackend(context);
            }
        }

		// After the retries, null gives a bare failure while an error message is passed on so the
		// event can show it.
		if (result == null)
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		if (result.hasErrorMessage())
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
				
		// *****************************************************************
		// success - result is on the server.  Now write it locally as a file and keep its uri
		OutputStream output = null;
		try {
			NetworkUtilitiesSpring.DocumentDataHolder docHolder = 
					(NetworkUtilitiesSpring.DocumentDataHolder)result.getResult();
			
			// convert the base64 encoding back to the binary data
			byte[] pdfData = Base64.decode(docHolder.content, Base64.NO_WRAP);
			
			// now write out the doc as a file locally and get a Uri for it
			String fileName = getPdfFileName(context);  
			// getFileExtension is overridable so a subclass can save under a different type with
			// the same naming.
			fileUri = StorageHelper.getCacheUriForFile(context, fileName + getFileExtension());
			
            // save the document out to a file
			output = context.getContentResolver().openOutputStream(fileUri);
            output.write(pdfData);
        	output.close();
	    	
	    	// all done - success!
			return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
		}
		catch (Exception e) {
			// Decode, cast or write errors all become code 1 with no NetworkResult, so the event
			// carries no message in that case.
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		finally {
			if (output != null){
				try {
					output.close();
				} catch (Exception e2) {}
			}
		}
	}

	abstract protected NetworkResult getDocumentFromBackend(Context context);
	
	abstract protected String getPdfFileName(Context context);
	
	protected DocumentDownloadedEvent getCompletionEvent(NetworkTaskResult result){
		return populateCompletionEvent(new DocumentDownloadedEvent(), result);
	}

	protected DocumentDownloadedEvent populateCompletionEvent(DocumentDownloadedEvent event, NetworkTaskResult result){
		event.setResult(result.getCode());
		event.setFileUri(fileUri);
		event.setAction(getActionWhenComplete());
		
		// include details about any server error that occurred
		if (result.getNetworkResult() != null && result.getNetworkResult().getResult() != null){
			try {
				event.setServerResponseCode(((JSONMessage)result.getNetworkResult().getResult()).getCode());
			}
			catch (Exception e){} // ignore errors here
		}
		else if (result.getNetworkResult() != null){
			event.setServerResponseCode(result.getNetworkResult().getServerResponseCode());
		}
		if (result.getNetworkResult() != null){
			event.setMessage(result.getNetworkResult().getMessageText());
		}
		
		return event;
	}

	public String getFileExtension(){
		return ".pdf";
	}
	
	@Override
	protected void onPostExecute(NetworkTaskResult result) {
		super.onPostExecute(result);

		if (result == null)
			return;
		
		// raise an event giving everyone the good (or bad) news 
		EventHelper.post(getCompletionEvent(result));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (outState != null) {
    		outState.putString("documentId", this.documentId);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
    		this.documentId = savedInstanceState.getString("documentId");
        }
	}
}

package au.com.welriza.android.activity.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import au.com.welriza.android.event.DocumentImageDownloadedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.net.JSONMessage;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.StorageHelper;

import java.io.OutputStream;

// Task to download a document as a PDF plus its images from the server.
// The DB sync is performed first and errors are reported.
public class DownloadDocumentImageTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
	// fields saved as part of instance state
	protected String documentId;
	/**
	 * documentType and both include flags are written to the Bundle by onSaveInstanceState along
	 * with documentId, so they are restored when the task is recreated from saved state.
	 */
	protected int documentType;
	protected boolean includePayments = false;
	protected boolean includePaymentComments = false;

	// transient fields that are not saved as part of instance state
	protected Uri[] imageFileUris;
	protected Uri pdfFileUri;
	
	public DownloadDocumentImageTask(){
		setCancelable(false);
	}

	/**
	 * documentType selects both the heading used for file names and whether the local record is
	 * looked up as a Quote (1) or an Invoice (any other value).
	 */
	public DownloadDocumentImageTask(int documentType, String documentId, boolean includePayments, boolean includePaymentComments){
		this();
		
		setDocumentType(documentType);
		setDocumentId(documentId);
		setIncludePayments(includePayments);
		setIncludePaymentComments(includePaymentComments);
	}

	public void setDocumentType(int documentType){
		this.documentType = documentType;
	}
	
	public void setDocumentId(String documentId){
		this.documentId = documentId;
	}

	public void setIncludePayments(boolean includePayments){
		this.includePayments = includePayments;
	}

	public void setIncludePaymentComments(boolean includePaymentComments){
		this.includePaymentComments = includePaymentComments;
	}

	@Override
	protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> thisTask, Void... dummy) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null)
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);

		// sync the DB first so that recent changes are uploaded
		DatabaseSynchHelper.SyncResult dbResult = DatabaseSynchHelper.instance().runSync(context);
		// A non-zero sync result aborts before any download, carrying the sync message and code so
		// the completion event can report them.
		if (dbResult.getResultCode() != DatabaseSynchHelper.SyncResult.OK){
			NetworkResult result = new NetworkResult(dbResult.getMessage());
			result.setServerResponseCode(dbResult.getMessageCode());
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
		}
		
		// go ahead and get the document now		
		NetworkResult result = getDocumentImagesFromBackend(context);
		if (result == null)
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		// Unlike DownloadDocumentTask there is no retry here; one failed backend call ends the
		// task with code 1.
		if (result.hasErrorMessage())
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
				
		OutputStream pdfOutput = null;
		OutputStream imageOutput = null;
		try {
			NetworkUtilitiesSpring.DocumentImageDataHolder docImageHolder = 
					(NetworkUtilitiesSpring.DocumentImageDataHolder)result.getResult();
			
			// convert the base64 encoding back to the binary PDF data
			byte[] pdfData = Base64.decode(docImageHolder.content, Base64.NO_WRAP);
			
			// now write out the PDF doc as a file locally and get a Uri for it
			String fileName = getFileName(context, 1, 1);  
			// The PDF name is built with totalImages 1, so it never gets an "(n)" suffix even when
			// images follow.
			pdfFileUri = StorageHelper.getCacheUriForFile(context, fileName + ".pdf");
			
            // save the PDF out to a file
			pdfOutput = context.getContentResolver().openOutputStream(pdfFileUri);
			// The stream is closed here and again in finally; the second close is wrapped in its
			// own try so it cannot replace the result.
			pdfOutput.write(pdfData);
			pdfOutput.close();

			// convert each of the Base64 images in the list and save them locally too
			imageFileUris = new Uri[docImageHolder.imageContent.length];
			byte[] binaryImage;
			Uri imageFileUri;
        	for (int i = 0; i < docImageHolder.imageContent.length; i++){
        		// convert the base64 encoding back to the binary Image data
        		binaryImage = Base64.decode(docImageHolder.imageContent[i], Base64.NO_WRAP);
        		
    			// With several images each name gets a 1-based suffix, e.g. three images give
    			// "Quote-12(1)", "Quote-12(2)", "Quote-12(3)" before sanitizing and ".jpg".
    			imageFileUri = StorageHelper.getCacheUriForFile(context, getFileName(context, docImageHolder.imageContent.length, i+1) + ".jpg");
    			
    			// write out the Image to a file
    			imageOutput = context.getContentResolver().openOutputStream(imageFileUri);
    			// The Uri is stored only after the stream opens, so a failed open leaves that slot
    			// and later ones null.
    			imageFileUris[i] = imageFileUri;
    			
        		imageOutput.write(binaryImage);
        		imageOutput.close();
		    }
			
	    	// all done - success!
			return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
		}
		catch (Exception e) {
			// Any failure after some files were written still returns code 1, but pdfFileUri and
			// the filled part of imageFileUris remain set and are sent in the event.
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		finally {
			if (pdfOutput != null){
				try {
					pdfOutput.close();
				} catch (Exception e2) {}
			}

			// Only the last image stream can still be open here; earlier ones were closed inside
			// the loop.
			if (imageOutput != null){
				try {
					imageOutput.close();
				} catch (Exception e2) {}
			}
			
		}
	}

	/**
	 * An unknown documentType keeps the name "temp" but still appends "-" and the document number.
	 */
	protected String getFileName(Context context, int totalImages, int index){
		String name = "temp";
		// 1 = quote, 4 = receipt, 2/3/5 = invoice headings
		switch (documentType){
		case 1 : name = SettingsHelper.instance().getQuoteHeading(context); break;
		case 2 : name = SettingsHelper.instance().getInvoiceHeading(context); break;
		case 3 : name = SettingsHelper.instance().getInvoiceHeading(context); break;
		case 4 : name = SettingsHelper.instance().getInvoiceReceiptHeading(context); break;
		case 5 : name = SettingsHelper.instance().getInvoiceHeading(context); break;
		}
		// Throws if the document id is not found locally, because getDocument's result is used
		// directly.
		name = name + "-" + getDocument(context).getNumber();
		
		if (totalImages > 1)
			name = name + "(" + index + ")";
		
		return SSUtil.sanitizeFileName(name);
	}
	
	protected Document getDocument(Context context){
		if (documentType == Document.TYPE_QUOTE)
			return (Document)DomainDBEntity.getEntityForId(context, Quote.class, documentId);
		else
			return (Document)DomainDBEntity.getEntityForId(context, Invoice.class, documentId);		
	}
	
	// protected method that can be overriden to call different logic to get the document from the backend
	protected NetworkResult getDocumentImagesFromBackend(Context context) {
		return NetworkUtilitiesSpring.instance().getDocumentImages(context, documentType, documentId, includePayments, includePaymentComments);
	}
	
	protected DocumentImageDownloadedEvent getCompletionEvent(NetworkTaskResult result){
		return populateCompletionEvent(new DocumentImageDownloadedEvent(), result);
	}

	/**
	 * The result code, document type and whatever Uris were set are copied into the event on both
	 * success and failure.
	 */
	protected DocumentImageDownloadedEvent populateCompletionEvent(DocumentImageDownloadedEvent event, NetworkTaskResult result){
		event.setResult(result.getCode());
		
		event.setDocumentType(documentType);
		event.setFileUri(pdfFileUri);
		event.setImageFileUris(imageFileUris);
		
		// include details about any server error that occurred
		if (result.getNetworkResult() != null && result.getNetworkResult().getResult() != null){
			try {
				// When the network result carries a payload that is not a JSONMessage the cast
				// fails and the server response code is left unset.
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
	
	@Override
	protected void onPostExecute(NetworkTaskResult result) {
		super.onPostExecute(result);

		// A null result means no event is posted, so listeners hear nothing from that run.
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
        	outState.putInt("documentType", this.documentType);
        	outState.putBoolean("includePayments", this.includePayments);
        	outState.putBoolean("includePaymentComments", this.includePaymentComments);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	this.documentId = savedInstanceState.getString("documentId");
        	this.documentType = savedInstanceState.getInt("documentType", this.documentType);
        	this.includePayments = savedInstanceState.getBoolean("includePayments", this.includePayments);
        	this.includePaymentComments = savedInstanceState.getBoolean("includePaymentComments", this.includePaymentComments);
        }
	}
}

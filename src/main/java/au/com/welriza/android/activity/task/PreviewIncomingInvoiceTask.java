/*
 * Downloads an incoming invoice's document from the backend and stores it in the app cache,
 * building on DownloadDocumentTask, which supplies documentId and fileUri. doInBackground first
 * runs a database sync, then fetches the document in up to three attempts, Base64-decodes the
 * returned content and writes the bytes through the ContentResolver to a cache URI. The file name
 * comes from getPdfFileName, which joins the invoice heading setting with the invoice number of
 * the locally stored invoice that getDocument loads. Each failure path returns a FAILURE result,
 * and it carries a NetworkResult whenever there is one to report.
 */
package au.com.welriza.android.activity.task;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.net.NetworkUtilitiesSpring.DocumentDataHolder;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.service.DatabaseSynchHelper.SyncResult;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.StorageHelper;

import java.io.OutputStream;

public class PreviewIncomingInvoiceTask extends DownloadDocumentTask {    	
	@Override
	protected NetworkResult getDocumentFromBackend(Context context) {
		return NetworkUtilitiesSpring.instance().previewIncomingInvoiceDocument(context, documentId);		
	}
		
	@Override
	protected String getPdfFileName(Context context) {
		// For example, heading "Invoice" and invoice number "1001" give "Invoice-1001" before
		// sanitising; the invoice must already be in the local database, because getDocument reads
		// it from there.
		String title = SettingsHelper.instance().getInvoiceHeading(context);
		IncomingInvoice doc = getDocument(context);
		String invoiceNum = doc.getInvoiceNumber();
		return SSUtil.sanitizeFileName(title + "-" + invoiceNum);
	}
	
	@Override
	protected NetworkTaskResult doInBackground(
			AsyncTask<Void, Integer, NetworkTaskResult> owner, Void... parms) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null) {
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		
		// Synchronise before starting
		SyncResult syncResult = DatabaseSynchHelper.instance().runSync(context);
		// A failed sync is wrapped in a NetworkResult with the sync message and code, so callers
		// handle it like a backend failure, and no download is attempted.
		if (syncResult.getResultCode() != SyncResult.OK) {
			NetworkResult networkResult = new NetworkResult(syncResult.getMessage());
			networkResult.setServerResponseCode(syncResult.getMessageCode());
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
		}

		NetworkResult netResult = this.getDocumentFromBackend(context);
		// A null result or an error message triggers a retry; across the three attempts the task
		// waits at most 3 + 5 = 8 seconds before giving up.
		if (netResult == null || netResult.hasErrorMessage()) {
			// Retry after a short wait
			try {
				Thread.sleep(3000);
			}
			catch (Exception excep) {
			}
			
			netResult = this.getDocumentFromBackend(context);
			if (netResult == null || netResult.hasErrorMessage()) {
				// Retry once more after a longer wait
				try {
					Thread.sleep(5000);
				}
				catch (Exception excep) {
				}
				
				netResult = this.getDocumentFromBackend(context);
			}
		}
		
		// Null after the last attempt fails with no detail, while an error result is passed along
		// so the caller can show the server's message.
		if (netResult == null) {
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		
		if (netResult.hasErrorMessage()) {
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, netResult);
		}
		
		OutputStream outputStream = null;
		try {
			byte[] docDecode = null;
			DocumentDataHolder pdfData = (DocumentDataHolder)netResult.getResult();
			docDecode = Base64.decode(pdfData.content, Base64.NO_WRAP);

			String fileName = getPdfFileName(context);
			fileName += ".html";
			// fileUri is kept on the task so the caller can open the written file after a
			// successful result.
			fileUri = StorageHelper.getCacheUriForFile(context, fileName);

			ContentResolver contentResolver = context.getContentResolver();
			outputStream = contentResolver.openOutputStream(fileUri);
			outputStream.write(docDecode);
			outputStream.close();
		}
		catch (Exception excep) {
			// Any exception while casting, decoding, resolving the URI or writing gives a plain
			// failure without detail.
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		finally {
			// On the exception path the stream may still be open, so it is closed here and any
			// close error is ignored.
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (Exception e) {	
				}
			}
		}

		return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
	}

	protected IncomingInvoice getDocument(Context context) {
		return (IncomingInvoice) DomainDBEntity.getEntityForId(context, IncomingInvoice.class, documentId);
	}
}

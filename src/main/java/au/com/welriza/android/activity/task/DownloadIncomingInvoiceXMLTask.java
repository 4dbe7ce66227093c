/*
 * Downloads an incoming invoice as XML and saves it to the shared Downloads folder rather than the
 * app cache. It keeps the parent's fetch and name hooks but replaces the whole background run:
 * sync the database, fetch with up to two retries, decode the Base64 content, then copy it to a
 * file named from the invoice heading and number with a .xml extension. The parent's onPostExecute
 * still posts the completion event.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadIncomingInvoiceXMLTask extends DownloadDocumentTask {
	@Override
	protected NetworkResult getDocumentFromBackend(Context context) {
		return NetworkUtilitiesSpring.instance().getIncomingInvoiceDocumentXML(context, documentId);
	}
	
	@Override
	protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> thisTask, Void... params) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null)
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);

		// sync the DB first so that recent changes are uploaded
		DatabaseSynchHelper.SyncResult dbResult = DatabaseSynchHelper.instance().runSync(context);
		// A failed sync stops the download; its message and code are wrapped in a NetworkResult so
		// the completion event can report them.
		if (dbResult.getResultCode() != DatabaseSynchHelper.SyncResult.OK){
			NetworkResult result = new NetworkResult(dbResult.getMessage());
			result.setServerResponseCode(dbResult.getMessageCode());
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
		}
		
		// go ahead and get the document now
		NetworkResult result = getDocumentFromBackend(context);
		
        // If we got a bad result, wait a few seconds and retry
        if ( (result == null) || ( result.hasErrorMessage() ) ){
            // Three attempts in all: one now, one after 3 seconds and one after a further 5
            // seconds; an interrupted sleep is ignored and the next attempt runs at once.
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

		// A null result has no details to pass on, while a result with an error message is kept so
		// the event can show it.
		if (result == null)
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		if (result.hasErrorMessage())
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
				
		// *****************************************************************
		// success - result is on the server.  Now write it to the public Downloads folder
		OutputStream output = null;
		try {
			NetworkUtilitiesSpring.DocumentDataHolder docHolder = 
					(NetworkUtilitiesSpring.DocumentDataHolder)result.getResult();

			byte[] xmlData = Base64.decode(docHolder.content, Base64.NO_WRAP);
			String XmlText = new String(xmlData);

			InputStream xmlToRead = new ByteArrayInputStream(xmlData);

            /* Checks if external storage is available for read and write */
			String state = Environment.getExternalStorageState();
            // Without mounted external storage nothing is written and the task fails.
            if (!Environment.MEDIA_MOUNTED.equals(state)) { return new NetworkTaskResult(NetworkTaskResult.FAILURE); }

            File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The name is the invoice heading, a dash and the invoice number, sanitized, then
            // .xml, so heading "Invoice" and number 42 give "Invoice-42" before sanitizing; a
            // failed lookup throws inside the try and ends as FAILURE.
            File file = new File(sdcard, getPdfFileName(context) + getFileExtension());

            output = new FileOutputStream(file);

            byte[] buffer = new byte[4 * 1024];
            int read;

            // Copies the decoded bytes in 4 KB chunks until read returns -1; an empty payload
            // gives an empty file.
            while ((read = xmlToRead.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

			return new NetworkTaskResult(NetworkTaskResult.SUCCESS);

        }
		catch (Exception e) {
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		finally {
			// Closes the file on every path, including the early returns, and ignores close
			// errors.
			if (output != null){
				try { output.close();
				} catch (Exception ignored) {}
			}
		}

	}

	@Override
	protected String getPdfFileName(Context context){
		return SSUtil.sanitizeFileName(SettingsHelper.instance().getInvoiceHeading(context) + "-" + getDocument(context).getInvoiceNumber());
	}
	
	protected IncomingInvoice getDocument(Context context){
		return (IncomingInvoice)DomainDBEntity.getEntityForId(context, IncomingInvoice.class, documentId);
	}

	@Override
	public String getFileExtension(){ return ".xml"; }
}

/*
 * Fetches an incoming invoice's PDF for the parent download task, which syncs, retries, writes the
 * cache file and posts the event; this class supplies only the fetch call and the file name.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

public class DownloadIncomingInvoiceTask extends DownloadDocumentTask {
	@Override
	protected NetworkResult getDocumentFromBackend(Context context) {
		return NetworkUtilitiesSpring.instance().getIncomingInvoiceDocument(context, documentId);
	}

	@Override
	protected String getPdfFileName(Context context){
		// Called inside the parent's try block, so a failed record lookup here ends as a FAILURE
		// result.
		return SSUtil.sanitizeFileName(SettingsHelper.instance().getInvoiceHeading(context) + "-" + getDocument(context).getInvoiceNumber());
	}
	
	protected IncomingInvoice getDocument(Context context){
		return (IncomingInvoice)DomainDBEntity.getEntityForId(context, IncomingInvoice.class, documentId);		
	}

}

/*
 * Downloads a quote's PDF from the backend and names the file after the configured quote heading
 * and the quote's number, read from the local database.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;

import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

public class DownloadQuoteTask extends DownloadDocumentTask
{
	@Override
	protected NetworkResult getDocumentFromBackend(Context context)
	{
		return NetworkUtilitiesSpring.instance().getQuoteDocument(context, documentId);
	}
	
	@Override
	protected String getPdfFileName(Context context)
	{
		// With a heading of Quote and number 1001 this gives Quote-1001 before sanitizing, so the
		// quote must already exist locally under the inherited documentId.
		return SSUtil.sanitizeFileName(SettingsHelper.instance().getQuoteHeading(context) + "-" + getDocument(context).getNumber());
	}

	protected Document getDocument(Context context)
	{
		return (Document)DomainDBEntity.getEntityForId(context, Quote.class, documentId);
	}		
}

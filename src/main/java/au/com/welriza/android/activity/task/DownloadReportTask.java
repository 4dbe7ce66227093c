/*
 * Downloads a report PDF for a chosen ReportSelection, names the file after the report's
 * translated name and signals completion with a ReportDownloadedEvent. The selection survives
 * recreation through the saved state and falls back to the fragment arguments, both under the key
 * reportSelection.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.Bundle;

import au.com.welriza.android.event.DocumentDownloadedEvent;
import au.com.welriza.android.event.ReportDownloadedEvent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.SSUtil;

public class DownloadReportTask extends DownloadDocumentTask
{
	/**
	 * Must be Serializable to go into the saved state Bundle; both the request and the file name
	 * read it, so it has to be set before the download runs.
	 */
	protected ReportSelection reportSelection;
	
	public DownloadReportTask()
	{
		setCancelable(false);
	}
	
	public DownloadReportTask(ReportSelection reportSelection)
	{
		this.reportSelection = reportSelection;
	}
	
	@Override
	protected NetworkResult getDocumentFromBackend(Context context)
	{
		return NetworkUtilitiesSpring.instance().getReportDocument(context, reportSelection);
	}
		
	@Override
	protected String getPdfFileName(Context context)
	{
		return SSUtil.sanitizeFileName(reportSelection.getReport().getTranslatedName());
	}
	
	@Override
	protected DocumentDownloadedEvent getCompletionEvent(NetworkTaskResult result)
	{
		return populateCompletionEvent(new ReportDownloadedEvent(), result);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putSerializable("reportSelection", reportSelection);
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A selection passed to the constructor wins; saved state is checked before arguments, so
		// after a rotation the last saved selection is restored.
		if (reportSelection == null)
		{
			if (savedInstanceState != null)
			{
				reportSelection = (ReportSelection)savedInstanceState.getSerializable("reportSelection");
			}
			else if (getArguments() != null)
			{
				reportSelection = (ReportSelection)getArguments().getSerializable("reportSelection");
			}
		}
	}	
}

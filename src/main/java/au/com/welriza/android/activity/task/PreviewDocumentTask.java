/*
 * Downloads a preview PDF of an invoice-style document drawn over an optional background with an
 * optional transparency, and always gives it one fixed file name. Both settings are kept across
 * recreation through the saved instance state.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.Bundle;

import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;

public class PreviewDocumentTask extends DownloadDocumentTask
{
	protected String backgroundId;
	/**
	 * Null means no transparency was chosen, and it is then passed to the backend as null.
	 */
	protected Integer backgroundTransparency = null;
	
	public PreviewDocumentTask()
	{
		backgroundId = null;
	}
	
	public PreviewDocumentTask(String backgroundId)
	{
		this.backgroundId = backgroundId;
	}

	public String getBackgroundId()
	{
		return backgroundId;
	}

	public void setBackgroundId(String backgroundId)
	{
		this.backgroundId = backgroundId;
	}
	
	public Integer getBackgroundTransparency()
	{
		return backgroundTransparency;
	}
	
	public void setBackgroundTransparency(Integer backgroundTransparency)
	{
		this.backgroundTransparency = backgroundTransparency;
	}
	
	@Override
	protected String getPdfFileName(Context context)
	{
		return "document_preview";
	}
	
	@Override
	protected NetworkResult getDocumentFromBackend(Context context)
	{
		// preview as an invoice document
		return NetworkUtilitiesSpring.instance().previewDocument(context, 2, null, backgroundId, backgroundTransparency);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putString("backgroundId", backgroundId);
			// A Bundle cannot hold a null int, so the key is written only when a value is set.
			if (backgroundTransparency != null)
			{
				outState.putInt("backgroundTransparency", backgroundTransparency);
			}
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			//Set backgroundId and transparency after device rotated
			backgroundId = savedInstanceState.getString("backgroundId");
			// getInt would give 0 for a missing key, so the containsKey check keeps the value null
			// instead of turning an unset transparency into 0.
			if (savedInstanceState.containsKey("backgroundTransparency"))
			{
				backgroundTransparency = savedInstanceState.getInt("backgroundTransparency");
			}
		}
	}	
}

/*
 * Sends a document by email through the backend on a background thread and reports the outcome as
 * an EmailDocumentCompletedEvent. Callers set the document type, id, recipients, subject, body and
 * payment flags before running. doInBackground optionally syncs first, calls sendMailFromBackend,
 * and syncs again after a successful send. onPostExecute turns the NetworkTaskResult into the
 * event, copying the backend's message and any JSONMessage code, and plays a sound when no backend
 * response is attached. Subclasses override sendMailFromBackend to send other kinds of mail.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import au.com.welriza.android.event.EmailDocumentCompletedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.net.JSONMessage;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.SoundPoolManager;

public class EmailDocumentTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
{
	/**
	 * Selects the backend call in sendMailFromBackend; any value other than 1 to 5 makes it return
	 * null, so the task fails.
	 */
	protected int type;
	protected String documentId;
	protected String email;
	protected String cc;
	protected String bcc;
	protected String subject;
	protected String text;
	protected boolean includePayments;
	protected boolean includePaymentComments;
	/**
	 * When true, doInBackground syncs the local database before sending as well as after a
	 * successful send.
	 */
	protected boolean syncBefore;
	
	public EmailDocumentTask()
	{
		includePayments = false;
		includePaymentComments = false;
		syncBefore = false;
		setCancelable(false);
	}
	
	public void setDocumentType(int type)
	{
		this.type = type;
	}
	
	public void setDocumentId(String documentId)
	{
		this.documentId = documentId;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public void setCc(String cc)
	{
		this.cc = cc;
	}
	
	public void setBcc(String bcc)
	{
		this.bcc = bcc;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}

	public boolean getIncludePayments()
	{
		return includePayments;
	}

	public void setIncludePayments(boolean includePayments)
	{
		this.includePayments = includePayments;
	}

	public boolean getIncludePaymentComments()
	{
		return includePaymentComments;
	}

	public void setIncludePaymentComments(boolean includePaymentComments)
	{
		this.includePaymentComments = includePaymentComments;
	}

	public void setSyncBefore(boolean syncBefore)
	{
		this.syncBefore = syncBefore;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			setEmail(savedInstanceState.getString("email"));
			setCc(savedInstanceState.getString("cc"));
			setBcc(savedInstanceState.getString("bcc"));
			setSubject(savedInstanceState.getString("subject"));
			setText(savedInstanceState.getString("text"));
			setIncludePayments(savedInstanceState.getBoolean("includePayments"));
			setIncludePaymentComments(savedInstanceState.getBoolean("includePaymentComments"));
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("email", email);
		outState.putString("cc", cc);
		outState.putString("bcc", bcc);
		outState.putString("subject", subject);
		outState.putString("text", text);
		outState.putBoolean("includePayments", includePayments);
		outState.putBoolean("includePaymentComments", includePaymentComments);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... params)
	{
		NetworkTaskResult result = null;
		// An application context is needed for syncing and for the network calls; without one the
		// task fails at once without contacting the backend.
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null)
		{
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		
		try
		{
			if (syncBefore)
			{
				DatabaseSynchHelper.instance().runSync(context);
			}
			
			NetworkResult networkResult = sendMailFromBackend(context);
			// A null response, such as from an unsupported type, becomes a failure with no
			// NetworkResult attached, which onPostExecute treats as a general error.
			if (networkResult == null)
			{
				result = new NetworkTaskResult(NetworkTaskResult.FAILURE);		
			}
			else if (networkResult.hasErrorMessage())
			{
				// The NetworkResult is attached so the backend's message text and code reach the
				// completion event.
				result = new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);		
			}
			else
			{
				DatabaseSynchHelper.instance().runSync(context);
				result = new NetworkTaskResult(NetworkTaskResult.SUCCESS);
			}
		}
		catch (Exception e)
		{
			// any exception is a failure - just set the result and return it, nothing more to do here
			result = new NetworkTaskResult(NetworkTaskResult.FAILURE);		
		}
		return result;
	}
	
	protected NetworkResult sendMailFromBackend(Context context)
	{
		if (context == null)
		{
			return null;
		}
		
		// The invoice variants also pass the payment flags, while the receipt call takes only
		// includePaymentComments.
		switch (type)
		{
			case 1: // quote
				return NetworkUtilitiesSpring.instance().sendQuoteEmail(context, documentId, email, cc, bcc, subject, text);
				
			case 2: // invoice
				return NetworkUtilitiesSpring.instance().sendInvoiceEmail(context, documentId, email, cc, bcc, subject, text, includePayments, includePaymentComments);
				
			case 3: // invoice reminder
				return NetworkUtilitiesSpring.instance().sendInvoiceReminderEmail(context, documentId, email, cc, bcc, subject, text, includePayments, includePaymentComments);
				
			case 4: // invoice receipt
				return NetworkUtilitiesSpring.instance().sendInvoiceReceiptEmail(context, documentId, email, cc, bcc, subject, text, includePaymentComments);			
				
			case 5: // Factur-X invoice
				return NetworkUtilitiesSpring.instance().sendInvoiceFacturXEmail(context, documentId, email, cc, bcc, subject, text, includePayments, includePaymentComments);			
				
			default:
				break;
		}

		return null;
	}

	@Override
	protected void onPostExecute(NetworkTaskResult result)
	{
		super.onPostExecute(result);
		
		EmailDocumentCompletedEvent event = new EmailDocumentCompletedEvent();
		// Starts true and is cleared once any backend response is found. For example, a failure
		// built without a NetworkResult keeps it true: the event then carries only the code, and
		// the sound plays.
		boolean generalError = true;
		if (result != null)
		{
			event.setCode(result.getCode());
			// look to see if we have a nested code from the backend.  the code resides in the 'result' of the NetworkResult
			try
			{
				if (result.getNetworkResult() != null && result.getNetworkResult().getResult() != null)
				{
					// The cast sits inside the try, so a result of another type is ignored instead
					// of aborting the event, and the server code is left unset.
					JSONMessage jsonMessage = (JSONMessage)result.getNetworkResult().getResult();
					event.setServerResponseCode(jsonMessage.getCode());
					generalError = false;
				}
			}
			catch (Exception e)
			{
			}
			 
			if (result.getNetworkResult() != null)
			{
				event.setMessage(result.getNetworkResult().getMessageText());
				generalError = false;
			}
		}
		if (generalError && SoundPoolManager.getInstance(getContext()) != null)
		{
			SoundPoolManager.getInstance(getContext()).play(SoundPoolManager.Sound.SWOOSCH);
		}
		
		// The event is posted in every case, including a null result, in which case no code is set
		// on it.
		EventHelper.post(event);
	}
}

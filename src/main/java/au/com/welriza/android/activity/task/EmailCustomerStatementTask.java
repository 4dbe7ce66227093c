/*
 * Emails a customer statement through the backend. It reuses the recipient, subject and body
 * fields of EmailDocumentTask but sends a customer id, an invoice filter and a date range instead
 * of a document id and type. The extra fields are written to and read from the instance state
 * under their own names. doInBackground follows the same sync, send, sync sequence as the parent.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.util.Date;

public class EmailCustomerStatementTask extends EmailDocumentTask
{
	protected String customerId;
	private String invoicesToInclude;
	private Date fromInvoiceDate;
	private Date toInvoiceDate;

	public String getCustomerId()
	{
		return customerId;
	}
	
	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	public String getInvoicesToInclude()
	{
		return invoicesToInclude;
	}
	
	public void setInvoicesToInclude(String invoicesToInclude)
	{
		this.invoicesToInclude = invoicesToInclude;
	}
	
	public Date getFromInvoiceDate()
	{
		return fromInvoiceDate;
	}
	
	public void setFromInvoiceDate(Date fromInvoiceDate)
	{
		this.fromInvoiceDate = fromInvoiceDate;
	}
	
	public Date getToInvoiceDate()
	{
		return toInvoiceDate;
	}
	
	public void setToInvoiceDate(Date toInvoiceDate)
	{
		this.toInvoiceDate = toInvoiceDate;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Fields are restored before super.onCreate, matching the parent's order, so they are set
		// before the parent's own setup runs; the keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			setCustomerId(savedInstanceState.getString("customerId"));
			setInvoicesToInclude(savedInstanceState.getString("invoicesToInclude"));
			setFromInvoiceDate((Date)savedInstanceState.getSerializable("fromInvoiceDate"));
			setToInvoiceDate((Date)savedInstanceState.getSerializable("toInvoiceDate"));
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("customerId", customerId);
		outState.putString("invoicesToInclude", invoicesToInclude);
		outState.putSerializable("fromInvoiceDate", fromInvoiceDate);
		outState.putSerializable("toInvoiceDate", toInvoiceDate);
		super.onSaveInstanceState(outState);
	}

	@Override		
	protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... params)
	{
		NetworkTaskResult result = null;
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null)
		{
			return new NetworkTaskResult(NetworkTaskResult.FAILURE);
		}
		
		try
		{
			// The optional first sync runs before sending; the second sync runs only after the
			// backend accepted the mail, so a failed send or an error message skips it.
			if (syncBefore)
			{
				DatabaseSynchHelper.instance().runSync(context);
			}
			NetworkResult networkResult = sendMailFromBackend(context);
			if (networkResult == null)
			{
				result = new NetworkTaskResult(NetworkTaskResult.FAILURE);		
			}
			else if (networkResult.hasErrorMessage())
			{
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

	@Override
	protected NetworkResult sendMailFromBackend(Context context)
	{
		// The inherited type and documentId fields are not used here; the invoice filter and both
		// dates are passed on exactly as they were set, null included.
		return NetworkUtilitiesSpring.instance().sendCustomerStatementEmail(context, getCustomerId(), email, cc, bcc, subject, text, getInvoicesToInclude(), getFromInvoiceDate(), getToInvoiceDate());
	}
}

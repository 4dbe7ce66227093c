/*
 * Supplies the customer-statement details to DownloadDocumentTask: the backend call that fetches
 * one statement for a customer, an invoice selection and a date range, the PDF file name, and a
 * completion event that also carries the caller's type value. All five constructor values are
 * saved in onSaveInstanceState and restored in onCreate, so a task recreated after a configuration
 * change still has them.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.Bundle;

import au.com.welriza.android.event.CustomerStatementDownloadedEvent;
import au.com.welriza.android.event.DocumentDownloadedEvent;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import java.util.Date;

public class DownloadCustomerStatementTask extends DownloadDocumentTask {

	protected int type;
	protected String customerId;
	protected String invoicesToInclude;
	protected Date fromInvoiceDate;
	protected Date toInvoiceDate;
	
	public DownloadCustomerStatementTask(int type, String customerId, 
			String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate) {
		this.type = type; 
		this.customerId = customerId; 
		this.invoicesToInclude = invoicesToInclude; 
		this.fromInvoiceDate = fromInvoiceDate;
		this.toInvoiceDate = toInvoiceDate;
	}
	
	public DownloadCustomerStatementTask() {
		setCancelable(false);
	}

	@Override
	protected NetworkResult getDocumentFromBackend(Context context) {
		NetworkUtilitiesSpring netUtilities = NetworkUtilitiesSpring.instance();
		// Unlike the image variant, this fetches a single document, so the file name never needs a
		// file index.
		return netUtilities.getCustomerStatement(context, customerId, invoicesToInclude, fromInvoiceDate, toInvoiceDate);
	}

	@Override
	protected String getPdfFileName(Context context) {
		SettingsHelper settingsHelper = SettingsHelper.instance();
		// For example, heading "Statement" and customer number "C1" give "Statement-C1" before
		// sanitizing. The customer is looked up by customerId each time.
		String heading = settingsHelper.getStatementHeading(context) + "-" + getCustomer(context).getNumber();
		return SSUtil.sanitizeFileName(heading);
	}

	@Override
	protected DocumentDownloadedEvent getCompletionEvent(NetworkTaskResult result) {
		CustomerStatementDownloadedEvent event = new CustomerStatementDownloadedEvent();
		// The type is passed through unchanged to whoever handles the completion event.
		event.setType(type);
		return populateCompletionEvent(event, result);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState == null) return;
		// type is an int, so a bundle without this key restores it as 0.
		outState.putInt("type", type);
		outState.putString("customerId", customerId);
		outState.putString("invoicesToInclude", invoicesToInclude);
		outState.putSerializable("fromInvoiceDate", fromInvoiceDate);
		outState.putSerializable("toInvoiceDate", toInvoiceDate);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved values replace the constructor fields only when a saved state exists.
		if (savedInstanceState != null) {
			type = savedInstanceState.getInt("type");
			customerId = savedInstanceState.getString("customerId");
			invoicesToInclude = savedInstanceState.getString("invoicesToInclude");
			fromInvoiceDate = (Date) savedInstanceState.getSerializable("fromInvoiceDate");
			toInvoiceDate = (Date) savedInstanceState.getSerializable("toInvoiceDate");
		}
	}
	
	protected Customer getCustomer(Context context) {
		return (Customer) DomainDBEntity.getEntityForId(context, Customer.class, customerId);
	}
	
}

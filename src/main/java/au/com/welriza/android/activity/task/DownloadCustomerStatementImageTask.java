/*
 * Supplies the customer-statement details to DownloadDocumentImageTask: the backend call that
 * fetches statement images for a customer, an invoice selection and a date range, the name used
 * for each image file, and the completion event type. The four query parameters are written to the
 * instance-state bundle and read back in onCreate, so a recreated task repeats the same request.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.Bundle;

import au.com.welriza.android.event.CustomerStatementImageDownloadedEvent;
import au.com.welriza.android.event.DocumentImageDownloadedEvent;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import java.util.Date;

public class DownloadCustomerStatementImageTask extends DownloadDocumentImageTask {

	protected String customerId;
	protected String invoicesToInclude;
	protected Date fromInvoiceDate;
	protected Date toInvoiceDate;
	
	public DownloadCustomerStatementImageTask(String customerId, 
			String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate) {
		this.customerId = customerId; 
		this.invoicesToInclude = invoicesToInclude; 
		this.fromInvoiceDate = fromInvoiceDate;
		this.toInvoiceDate = toInvoiceDate;
	}
		
	public DownloadCustomerStatementImageTask() {
		setCancelable(false);
	}

	@Override
	protected String getFileName(Context context, int numberOfFiles, int fileNumber) {
		SettingsHelper settingsHelper = SettingsHelper.instance();
		String heading = settingsHelper.getStatementHeading(context) + "-" + getCustomer(context).getNumber();
		// An index is added only when there are several files. For example, heading "Statement",
		// customer number "C1", 3 files and file 2 give "Statement-C1(2)", while a single file
		// gives "Statement-C1". The result is then passed through sanitizeFileName.
		return SSUtil.sanitizeFileName(numberOfFiles > 1 ? heading + "(" + fileNumber + ")" : heading);
	}
	
	protected Customer getCustomer(Context context) {
		// The customer is read from the database on each call and is not cached.
		return (Customer) DomainDBEntity.getEntityForId(context, Customer.class, customerId);
	}
	
	@Override
	protected NetworkResult getDocumentImagesFromBackend(Context context) {
		NetworkUtilitiesSpring netUtilities = NetworkUtilitiesSpring.instance();
		return netUtilities.getCustomerStatementImages(context, customerId, invoicesToInclude, fromInvoiceDate, toInvoiceDate);
	}

	@Override
	protected DocumentImageDownloadedEvent getCompletionEvent(NetworkTaskResult result) {
		CustomerStatementImageDownloadedEvent event = new CustomerStatementImageDownloadedEvent();
		// Only the event subclass is chosen here. populateCompletionEvent fills in the result.
		return populateCompletionEvent(event, result);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState == null) return;
		outState.putString("customerId", customerId);
		outState.putString("invoicesToInclude", invoicesToInclude);
		// Dates are stored as Serializable because a Bundle has no Date type. onCreate casts them
		// back.
		outState.putSerializable("fromInvoiceDate", fromInvoiceDate);
		outState.putSerializable("toInvoiceDate", toInvoiceDate);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields are overwritten only when recreating from saved state. On a first start they keep
		// the values given to the constructor.
		if (savedInstanceState != null) {
			customerId = savedInstanceState.getString("customerId");
			invoicesToInclude = savedInstanceState.getString("invoicesToInclude");
			fromInvoiceDate = (Date) savedInstanceState.getSerializable("fromInvoiceDate");
			toInvoiceDate = (Date) savedInstanceState.getSerializable("toInvoiceDate");
		}
	}
	
}

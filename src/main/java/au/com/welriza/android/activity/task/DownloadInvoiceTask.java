/*
 * Downloads an invoice, receipt or Factur-X invoice PDF through the parent task, choosing the
 * server call and the file heading from documentType. The payment flags and documentType are extra
 * state saved and restored alongside the parent's documentId, so a recreated task fetches the same
 * variant.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.Bundle;

import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

public class DownloadInvoiceTask extends DownloadDocumentTask {
	protected boolean includePayments = false;
	protected boolean includePaymentComments = false;
	/**
	 * Defaults to 2, which takes the plain invoice call and the invoice heading.
	 */
	protected int documentType = 2;

	public DownloadInvoiceTask(){
	}

	public DownloadInvoiceTask(boolean includePayments, boolean includePaymentComments, int documentType){
		this.includePayments = includePayments;
		this.includePaymentComments = includePaymentComments;
		this.documentType = documentType;
	}

	/**
	 * Receipts send only includePaymentComments, while Factur-X and plain invoices send both
	 * flags.
	 */
	@Override
	protected NetworkResult getDocumentFromBackend(Context context) {
		// 4 = receipt, 5 = Factur-X invoice, anything else = plain invoice
		if (documentType == Document.TYPE_INVOICE_RECEIPT)
			return NetworkUtilitiesSpring.instance().getInvoiceReceiptDocument(context, documentId, includePaymentComments);
        else if (documentType == Document.TYPE_INVOICE_FACTURX)
            return NetworkUtilitiesSpring.instance().getInvoiceFacturXDocument(context, documentId, includePayments, includePaymentComments);
        else
			return NetworkUtilitiesSpring.instance().getInvoiceDocument(context, documentId, includePayments, includePaymentComments);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (outState != null) {
			outState.putBoolean("includePayments", this.includePayments);
			outState.putBoolean("includePaymentComments", this.includePaymentComments);
			outState.putInt("documentType", this.documentType);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
			// Keys missing from the Bundle read as false and 0 rather than the field defaults; a
			// type of 0 gives the "temp" file name.
			this.includePayments = savedInstanceState.getBoolean("includePayments");
			this.includePaymentComments = savedInstanceState.getBoolean("includePaymentComments");
			this.documentType = savedInstanceState.getInt("documentType");
        }
	}

	@Override
	protected String getPdfFileName(Context context){
        String docNumber = "";
        // Type 4 uses the receipt heading and types 2, 3 and 5 the invoice heading; type 3 with
        // heading "Invoice" and number 17 gives "Invoice-17" before sanitizing, and any other type
        // gives "temp", unsanitized.
        switch (documentType) {
            case 4:
                docNumber = SSUtil.sanitizeFileName(SettingsHelper.instance().getInvoiceReceiptHeading(context) + "-" + getDocument(context).getNumber());
                break;
            case 2 : case 3:
                docNumber = SSUtil.sanitizeFileName(SettingsHelper.instance().getInvoiceHeading(context) + "-" + getDocument(context).getNumber());
                break;
            case 5:
                docNumber = SSUtil.sanitizeFileName(SettingsHelper.instance().getInvoiceHeading(context) + "-" + getDocument(context).getNumber());
                break;
            default : docNumber = "temp";
		}
		return docNumber;
	}
	
	/**
	 * Every type is looked up as an Invoice record by documentId.
	 */
	protected Document getDocument(Context context){
		return (Document)DomainDBEntity.getEntityForId(context, Invoice.class, documentId);		
	}
}

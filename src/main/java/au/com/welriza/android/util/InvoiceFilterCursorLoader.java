/*
 * Narrows the invoice list by payment state for SQLiteFilterCursorLoader. hasListFilter turns
 * filtering on when any option is set, and passesListFilter loads each row's Invoice by id and
 * matches its InvoiceStatus against the chosen options. A status can belong to more than one
 * option, so the options are combined with OR.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceStatus;

/**
 * Loads the invoice list (InvoiceListFragment), narrowed down by the invoice list filter: an
 * invoice is kept when its payment state matches one of the chosen options. With no option chosen
 * every invoice is shown. The state comes from the invoice and its payments, so each row's invoice
 * is read while filtering.
 */
public class InvoiceFilterCursorLoader extends SQLiteFilterCursorLoader {

	protected boolean showUnpaid = false;
	protected boolean showPartPaid = false;
	protected boolean showFullyPaid = false;
	protected boolean showOverdue = false;

	public InvoiceFilterCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
	}

	/**
	 * Invoices with nothing paid yet, overdue or not, including those closed by hand.
	 */
	public void setShowUnpaid(boolean showUnpaid) {
		this.showUnpaid = showUnpaid;
	}

	/**
	 * Invoices with a part paid, overdue or not.
	 */
	public void setShowPartPaid(boolean showPartPaid) {
		this.showPartPaid = showPartPaid;
	}

	/**
	 * Invoices paid in full, or more (in credit).
	 */
	public void setShowFullyPaid(boolean showFullyPaid) {
		this.showFullyPaid = showFullyPaid;
	}

	/**
	 * Invoices past their due date with an amount left to pay.
	 */
	public void setShowOverdue(boolean showOverdue) {
		this.showOverdue = showOverdue;
	}

	@Override
	public boolean hasListFilter() {
		return showUnpaid || showPartPaid || showFullyPaid || showOverdue;
	}

	@Override
	protected boolean passesListFilter(Cursor cursor) {
		// The row id supplied by the base class identifies the Invoice; a row whose invoice cannot
		// be loaded is left out.
		Invoice invoice = (Invoice) DomainDBEntity.getEntityForId(getContext(), Invoice.class, getRowId(cursor));
		if (invoice == null) {
			return false;
		}
		InvoiceStatus status = invoice.getStatus();
		// The groups overlap only on overdue: OVERDUE passes under unpaid or overdue, and
		// PART_PAID_OVERDUE passes under part paid or overdue. CLOSED counts as unpaid and
		// IN_CREDIT as fully paid. Example: with only overdue chosen, an OPEN invoice is hidden
		// and an OVERDUE one is shown.
		return (showUnpaid && (status == InvoiceStatus.OPEN || status == InvoiceStatus.OVERDUE
						|| status == InvoiceStatus.UNPAID || status == InvoiceStatus.CLOSED))
				|| (showPartPaid && (status == InvoiceStatus.PART_PAID || status == InvoiceStatus.PART_PAID_OVERDUE))
				|| (showFullyPaid && (status == InvoiceStatus.PAID || status == InvoiceStatus.IN_CREDIT))
				|| (showOverdue && (status == InvoiceStatus.OVERDUE || status == InvoiceStatus.PART_PAID_OVERDUE));
	}
}

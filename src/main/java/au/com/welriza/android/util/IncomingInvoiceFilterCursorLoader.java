/*
 * Adds four status options for incoming invoices to SQLiteFilterCursorLoader. hasListFilter tells
 * the base class whether filtering applies at all. passesListFilter decides each row by loading
 * the IncomingInvoice with that row's id and testing its status against every chosen option. The
 * setters only store flags, which take effect the next time rows are filtered.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.model.IncomingInvoiceStatus;

/**
 * Loads the incoming invoice list (IncomingInvoiceListFragment), narrowed down by its filter: an
 * invoice is kept when its status matches one of the chosen options. With no option chosen every
 * invoice is shown. The status comes from the invoice itself, so each row's invoice is read while
 * filtering.
 */
public class IncomingInvoiceFilterCursorLoader extends SQLiteFilterCursorLoader {

	protected boolean showOpen = false;
	protected boolean showOverdue = false;
	protected boolean showPaid = false;
	protected boolean showUnpaid = false;

	public IncomingInvoiceFilterCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
	}

	/**
	 * Invoices not paid and not yet due, prepaid in part or not.
	 */
	public void setShowOpen(boolean showOpen) {
		this.showOpen = showOpen;
	}

	/**
	 * Invoices not paid and past their due date.
	 */
	public void setShowOverdue(boolean showOverdue) {
		this.showOverdue = showOverdue;
	}

	public void setShowPaid(boolean showPaid) {
		this.showPaid = showPaid;
	}

	/**
	 * Every invoice not marked paid, due or not.
	 */
	public void setShowUnpaid(boolean showUnpaid) {
		this.showUnpaid = showUnpaid;
	}

	@Override
	public boolean hasListFilter() {
		return showOpen || showOverdue || showPaid || showUnpaid;
	}

	@Override
	protected boolean passesListFilter(Cursor cursor) {
		// One entity is loaded per row, so filtering a long list costs a database read for each
		// invoice.
		IncomingInvoice invoice = (IncomingInvoice) DomainDBEntity.getEntityForId(getContext(), IncomingInvoice.class, getRowId(cursor));
		// While a filter is active, a row whose invoice cannot be loaded is dropped.
		if (invoice == null) {
			return false;
		}
		IncomingInvoiceStatus status = invoice.getStatus();
		// The options are combined with OR and they overlap. With unpaid chosen, an OPEN or
		// OVERDUE invoice passes whether or not open or overdue are also chosen, so unpaid alone
		// shows every status except PAID.
		return (showPaid && status == IncomingInvoiceStatus.PAID)
				|| (showUnpaid && status != IncomingInvoiceStatus.PAID)
				|| (showOpen && (status == IncomingInvoiceStatus.OPEN || status == IncomingInvoiceStatus.PART_PAID))
				|| (showOverdue && (status == IncomingInvoiceStatus.OVERDUE || status == IncomingInvoiceStatus.PART_PAID_OVERDUE));
	}
}

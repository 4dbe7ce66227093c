package au.com.welriza.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteStatus;

/**
 * Loads the quote list (QuoteListFragment), narrowed down by the quote list filter: a quote is
 * kept when its status matches one of the chosen options. With no option chosen every quote is
 * shown. The status comes from the quote itself, so each row's quote is read while filtering.
 */
public class QuoteFilterCursorLoader extends SQLiteFilterCursorLoader {

	protected boolean showNotExpired = false;
	protected boolean showExpired = false;
	protected boolean showInvoiced = false;

	public QuoteFilterCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
	}

	/**
	 * Open quotes, and quotes closed by hand: neither expired nor invoiced.
	 */
	public void setShowNotExpired(boolean showNotExpired) {
		this.showNotExpired = showNotExpired;
	}

	public void setShowExpired(boolean showExpired) {
		this.showExpired = showExpired;
	}

	public void setShowInvoiced(boolean showInvoiced) {
		this.showInvoiced = showInvoiced;
	}

	@Override
	public boolean hasListFilter() {
		return showNotExpired || showExpired || showInvoiced;
	}

	@Override
	protected boolean passesListFilter(Cursor cursor) {
		Quote quote = (Quote) DomainDBEntity.getEntityForId(getContext(), Quote.class, getRowId(cursor));
		if (quote == null) {
			return false;
		}
		QuoteStatus status = quote.getStatus();
		return (showNotExpired && (status == QuoteStatus.OPEN || status == QuoteStatus.CLOSED))
				|| (showExpired && status == QuoteStatus.EXPIRED)
				|| (showInvoiced && status == QuoteStatus.INVOICED);
	}
}

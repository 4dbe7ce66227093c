/*
 * Models one line of a quote, stored with ORMLite and required to belong to a quote. The parent
 * link is held as a loaded `Quote` plus a `quoteId` string, kept in step by the setters and
 * `prepareToSync`. Static helpers count lines for one quote or across all quotes. A change to a
 * line also notifies its parent quote.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("UnusedDeclaration")
@DatabaseTable
public class QuoteDetail extends DocumentDetail {

	public static enum COLUMNS {
		ID("id"),
		VERSION("version"),
		LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
		LAST_MODIFIED_BY("lastModifiedBy"),

		QUANTITY("quantity"),
		ITEM_ID("item_id"),
		PRICE("price"),
		DISCOUNT("discount"),
		GST_RATE("GSTRate"),
		TEXT("text"),
		CREATION_DATE("creationDate"),
		ROT_RUT("rotRut"),
		QUOTE_ID("quote_id");

		public final String name;
		COLUMNS(String name) { this.name = name; }
	}

	/**
	 * `canBeNull = false` means a detail cannot be stored without a quote.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private transient Quote quote;
	private String quoteId;

	/**
	 * Uses the loaded quote's id when present and otherwise the stored string.
	 */
	public String getQuoteId() {
		if (quote != null) return quote.getId();

		return quoteId;
	}

	/**
	 * Loads the quote only when none is attached. An already attached quote is not replaced by a
	 * new id.
	 */
	public void setQuoteId(String quoteId) {
		this.quoteId = quoteId;
		if (quoteId != null && quote == null)
			quote = (Quote) getEntityForId(Quote.class, quoteId);
	}

	public Quote getQuote() {
		return quote;
	}

	public void setQuote(Quote quote) {
		this.quote = quote;
		if (quote != null)
			setQuoteId(quote.getId());
		else
			setQuoteId(null);
	}

    @Override
    public Document getParent() {
        return getQuote();
    }

    /**
     * Casts to `Quote`, so passing another document type throws `ClassCastException`.
     */
    @Override
    public void setParent(Document parent) {
        setQuote((Quote) parent);
    }

    public static long getLineCountFor(Context context, Quote quote) {
		return getLineCountFor(context, quote.getId());
	}

    /**
     * The literal "quote_id" matches `COLUMNS.QUOTE_ID`. Errors are logged and reported as 0.
     */
    public static long getLineCountFor(Context context, String quoteId) {
        try {
            final Dao<QuoteDetail, String> dao = DatabaseHelper.getHelper(context).getQuoteDetailDao();
            QueryBuilder<QuoteDetail, String> qb = dao.queryBuilder();
            Where<QuoteDetail, String> where = qb.setCountOf(true).where();
            qb.setWhere(where.eq("quote_id", quoteId));
            PreparedQuery<QuoteDetail> preparedQuery = qb.prepare();
            return dao.countOf(preparedQuery);
        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting quote details", e);
        }

        return 0;
    }

	/**
	 * Also tells the parent quote, when one is attached, that it changed: it is not deleted.
	 */
	@Override
	public void notifyChanged(boolean deleted) {
		super.notifyChanged(deleted);
		if (getParent() != null)
			getParent().notifyChanged(false);
	}

	/**
	 * Refreshes the id string from the loaded quote before syncing, including clearing it when
	 * there is none.
	 */
	@Override
	public void prepareToSync() {
		super.prepareToSync();
		if (getQuote() != null)
			setQuoteId(getQuote().getId());
		else
			setQuoteId(null);
	}

	/**
	 * Counts every detail row in the table, with no filter.
	 */
	public static long getCount(Context context) {
		try {
			final Dao<QuoteDetail, String> dao = DatabaseHelper.getHelper(context).getQuoteDetailDao();
			QueryBuilder<QuoteDetail, String> qb = dao.queryBuilder();
			final PreparedQuery<QuoteDetail> preparedQuery = qb.setCountOf(true).prepare();
			return dao.countOf(preparedQuery);

		} catch (Exception e) {
			Log.e("WelriZa", "Error when counting quote details", e);
		}

		return 0;
	}
}

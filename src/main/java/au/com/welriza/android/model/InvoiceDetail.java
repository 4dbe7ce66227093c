/*
 * Maps one line of an invoice to an ORMLite row that is linked to its parent Invoice through a
 * foreign key. The invoice object and a plain string id are kept in step: setting either one fills
 * the other, and prepareToSync copies the object's id into the string before sync. Static helpers
 * count lines through the DAO and collect the GST rate labels used in all lines; on failure they
 * log or swallow the error and return 0 or null.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;

/**
 * The Invoice Detail i.e. each line in a invoice
 * 
 */
@DatabaseTable
public class InvoiceDetail extends DocumentDetail
{
	
	/**
	 * The column is declared non-null, and foreignAutoRefresh loads the parent's fields when a
	 * detail is read.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private transient Invoice invoice;
	/**
	 * Not a database field; it holds the id for sync and for the case where only the id is known.
	 */
	private String invoiceId;

	public String getInvoiceId()
	{
		if(invoice != null)
			return invoice.getId();
		else
			return invoiceId;
	}

	/**
	 * Looks up the Invoice only when none is attached, so calling this with a different id keeps
	 * the existing invoice object.
	 */
	public void setInvoiceId(String invoiceId)
	{
		this.invoiceId = invoiceId;
		if(invoiceId != null && invoice == null)
			this.invoice = (Invoice) getEntityForId(Invoice.class,invoiceId);
	}
	
	public Invoice getInvoice()
	{
		return invoice;
	}
	/**
	 * When an invoice is given, setInvoiceId finds it already attached and does no lookup; null
	 * clears both the object and the id.
	 */
	public void setInvoice(Invoice invoice)
	{
		this.invoice = invoice;
		if(invoice != null)
			this.setInvoiceId(invoice.getId());
		else
			this.setInvoiceId(null);
	}
	
	@DatabaseField
	private BigDecimal hoursWorked;

	public BigDecimal getHoursWorked()
	{
		return hoursWorked;
	}

	public void setHoursWorked(BigDecimal hoursWorked)
	{
		this.hoursWorked = hoursWorked;
	}

	@Override
	public Document getParent()
	{
		return this.getInvoice();
	}

	@Override
	public void setParent(Document doc)
	{
		// Any Document that is not an Invoice makes this cast throw ClassCastException.
		this.setInvoice((Invoice)doc);
	}
	
	public static long getLineCountFor(Context ctx, Invoice invoice)
	{
		return getLineCountFor(ctx, invoice.getId());
	}
	/**
	 * Counts rows whose invoice_id column equals the id; on a database error it logs and returns
	 * 0, so 0 does not always mean no lines.
	 */
	public static long getLineCountFor(Context ctx, String invoiceId)
	{
		long count = 0;
		try
		{
			Dao<InvoiceDetail, String> dao = DatabaseHelper.getHelper(ctx).getInvoiceDetailDao();
			QueryBuilder<InvoiceDetail, String> qB = dao.queryBuilder();
			// Basic selection to get the count
			qB.setCountOf(true);
			qB.setWhere(qB.where().eq(COLUMNS.INVOICE_ID.name, invoiceId));
			count = dao.countOf(qB.prepare());
		}
		catch (Exception e)
		{
			Log.e("WelriZa", "Error when counting invoice details", e);
		}
		return count;
	}

	@Override
	public void notifyChanged(boolean deleted)
	{
		super.notifyChanged(deleted);
		// Also marks the parent invoice changed, not deleted, when one is attached.
		if(this.getParent() != null)
			this.getParent().notifyChanged(false);
	}

	@Override
	public void prepareToSync()
	{
		// The call to super runs first; then the string id is refreshed from the attached invoice,
		// or cleared when there is none.
		super.prepareToSync();
		if(getInvoice() != null)
		{
			this.setInvoiceId(getInvoice().getId());
		}
		else
		{
			this.setInvoiceId(null);
		}
	}

	/**
	 * Names match the database columns; INVOICE_ID is the foreign key column used by
	 * getLineCountFor.
	 */
	public enum COLUMNS
	{
		ID("id"), VERSION("version"), LAST_MODIFIED_LOCALLY("lastModifiedLocally"), LAST_MODIFIED_BY("lastModifiedBy"), 
				QUANTITY("quantity"),ITEM_ID("item_id"), PRICE("price"), DISCOUNT("discount"), 
				GST_RATE("GSTRate"), TEXT("text"), CREATION_DATE("creationDate"), ROT_RUT("rotRut"),
				INVOICE_ID("invoice_id");
		public final String name;

		COLUMNS(String name)
		{
			this.name = name;
		}
	}

	/**
	 * Get list of all GST rates used in invoice details
	 */
	public static List<String> getAllUsedGSTRateLabels(Context ctx)
	{
		// Stays null if the query or the label building fails, so callers can get null instead of
		// an empty list.
		List<String> rates = null;
		try
		{
			Dao<InvoiceDetail, String> dao =
					DatabaseHelper.getHelper(ctx).getInvoiceDetailDao();
			// Raw SQL on the invoicedetail table; distinct gives one row per description and rate
			// pair, and each column is typed so the values arrive as a String and a BigDecimal.
			GenericRawResults<Object[]> rawResults =
					dao.queryRaw(
							"select distinct GSTDescription, GSTRate from invoicedetail",
							new DataType[] { DataType.STRING, DataType.BIG_DECIMAL });
			rates = GSTRate.buildGSTRateLabels(rawResults.getResults());
		}
		catch (Exception ex)
		{
		}
		return rates;
	}
	
	public static long getCount(Context context)
	{
		long count = 0;
		try
		{
			Dao<InvoiceDetail, String> dao = DatabaseHelper.getHelper(context).getInvoiceDetailDao();
			QueryBuilder<InvoiceDetail, String> qB = dao.queryBuilder();
			// Basic selection to get the count
			qB.setCountOf(true);
			count = dao.countOf(qB.prepare());
		}
		catch (Exception e)
		{
			Log.e("WelriZa", "Error when counting invoice details", e);
		}
		return count;
	}
}

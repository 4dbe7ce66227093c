/*
 * Links one image to an invoice or a quote as a database row, holding each link both as an
 * auto-refreshed foreign object and as a plain id string. The object setters copy the id across,
 * the id setters load the object when none is held, and the id getters prefer the held object's
 * id, so either side can be set first. prepareToSync realigns the id strings before upload,
 * readiness to sync follows the linked invoice or quote, and two static lookups find a row by
 * image plus invoice or by image plus quote.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DocumentStandardAttachment extends DomainDBEntity {

	/**
	 * Column names for query building; image_id, invoice_id and quote_id follow ORMLite's default
	 * naming of foreign columns as the field name plus _id.
	 */
	public enum COLUMNS {
		ID("id"), VERSION("version"), LAST_MODIFIED_LOCALLY(
				"lastModifiedLocally"), LAST_MODIFIED_BY("lastModifiedBy"), IMAGE_ID(
				"image_id"), INVOICE_ID("invoice_id"),  QUOTE_ID("quote_id");

		public final String name;

		private COLUMNS(String name) {
			this.name = name;
		}
	}

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private transient Image image;
	/**
	 * Not a database column; it keeps the id for when no image object is held, and getImageId
	 * returns it only in that case.
	 */
	private String imageId;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private transient Invoice invoice;
	private String invoiceId;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private transient Quote quote;
	private String quoteId;


	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		if (image != null) {
			setImageId(image.getId());
		} else {
			setImageId(null);
		}
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
		if (invoice != null) {
			setInvoiceId(invoice.getId());
		} else {
			setInvoiceId(null);
		}
	}

	public Quote getQuote() {
		return quote;
	}

	public void setQuote(Quote quote) {
		this.quote = quote;
		if (quote != null) {
			setQuoteId(quote.getId());
		} else {
			setQuoteId(null);
		}
	}


	public String getImageId() {
		if (image != null) {
			return image.getId();
		} else {
			return imageId;
		}
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
		// The lookup runs only when no image is held, so setImage, which assigns the object first,
		// never causes a database read; when the lookup finds nothing, image stays null.
		if (imageId != null && image == null) {
			this.image = (Image) getEntityForId(Image.class, imageId);
		}
	}

	public String getInvoiceId() {
		if (invoice != null) {
			return invoice.getId();
		} else {
			return invoiceId;
		}
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
		if (invoiceId != null && invoice == null) {
			this.invoice = (Invoice) getEntityForId(Invoice.class, invoiceId);
		}
	}

	public String getQuoteId() {
		if (quote != null) {
			return quote.getId();
		} else {
			return quoteId;
		}
	}

	public void setQuoteId(String quoteId) {
		this.quoteId = quoteId;
		if (quoteId != null && quote == null) {
			this.quote = (Quote) getEntityForId(Quote.class, quoteId);
		}
	}


	/**
	 * An image link alone never makes the row ready: it is ready only when its invoice or quote
	 * exists and is itself ready to sync.
	 */
	@Override
	public boolean isReadyToSync() {
		if (getInvoice() != null && getInvoice().isReadyToSync())
			return true;
		if (getQuote() != null && getQuote().isReadyToSync())
			return true;
		return false;
	}

	@Override
	public void prepareToSync() {
		super.prepareToSync();
		// Make sure that the imageId, invoiceId and quoteId fields have the
		// correct value when saved
		if (getImage() != null) {
			setImageId(getImage().getId());
		} else {
			setImageId(null);
		}
		if (getInvoice() != null) {
			setInvoiceId(getInvoice().getId());
		} else {
			setInvoiceId(null);
		}
		if (getQuote() != null) {
			setQuoteId(getQuote().getId());
		} else {
			setQuoteId(null);
		}
	}

	public static DocumentStandardAttachment getForImageAndInvoice(
			Context context, String imageId, String invoiceId) {
		DocumentStandardAttachment ret = null;
		try {
			Dao<DocumentStandardAttachment, String> dao = DatabaseHelper
					.getHelper(context).getDocumentStandardAttachmentDao();
			QueryBuilder<DocumentStandardAttachment, String> qb = dao
					.queryBuilder();

			// The image and invoice ids must both match; the first matching row comes back, or
			// null when none matches or the query fails, with the failure logged.
			Where<DocumentStandardAttachment, String> w = qb.where()
					.isNotNull(COLUMNS.INVOICE_ID.name);
			w.and().eq(COLUMNS.IMAGE_ID.name, imageId);
			w.and().eq(COLUMNS.INVOICE_ID.name, invoiceId);
			ret = dao.queryForFirst(qb.prepare());

		} catch (Throwable e) {
			Log.e("WelriZa",
					"Error when getting DocumentStandardAttachment for invoice",
					e);
		}
		return ret;
	}

	public static DocumentStandardAttachment getForImageAndQuote(
			Context context, String imageId, String quoteId) {
		DocumentStandardAttachment ret = null;
		try {
			Dao<DocumentStandardAttachment, String> dao = DatabaseHelper
					.getHelper(context).getDocumentStandardAttachmentDao();
			QueryBuilder<DocumentStandardAttachment, String> qb = dao
					.queryBuilder();

			Where<DocumentStandardAttachment, String> w = qb.where()
					.isNotNull(COLUMNS.QUOTE_ID.name);
			w.and().eq(COLUMNS.IMAGE_ID.name, imageId);
			w.and().eq(COLUMNS.QUOTE_ID.name, quoteId);
			ret = dao.queryForFirst(qb.prepare());

		} catch (Throwable e) {
			Log.e("WelriZa",
					"Error when getting DocumentStandardAttachment for quote",
					e);
		}
		return ret;
	}

	public void removeFromDocument(Context context, Document document,
			boolean recordDeletion) {
		if (document == null)
			return;

		// The document is only checked for null; the deletion is recorded for sync only when this
		// attachment is ready and recordDeletion is true, and listeners are notified either way.
		DomainDBEntity.delete(context, this, isReadyToSync() && recordDeletion, true);
	}

}

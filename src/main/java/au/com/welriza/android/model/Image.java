/*
 * Stores one document picture or file as an ORM row, with its bytes, type, names, comment and the
 * flags for printing and attaching. The setters keep the invoice and quote links in step between
 * the foreign objects and the id strings, and may load the document from the database when only an
 * id is given. prepareToSync encodes the bytes into the Base64 field and rewrites both ids from
 * the linked objects. decodeContent turns the Base64 text back into bytes. The static helpers
 * query the image table for a count and for the standard attachments a new document should
 * receive, while removeFromDocument and addToCacheDir handle unlinking and writing the content out
 * as a file.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.bitmap.DBImage;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A picture or file attached to an invoice and/or a quote. The flags say whether it is printed on
 * the document and whether it is sent with it as an attachment. Standard attachments come from
 * the server, belong to no document themselves and are linked to documents through
 * DocumentStandardAttachment. Each document link is held twice, as a foreign object and as a
 * plain id string, like DocumentStandardAttachment.
 */
@DatabaseTable
public class Image extends DomainDBEntity implements DBImage {

	/**
	 * Column names used in queries. They must match the names the ORM stores, including the "_id"
	 * suffix on the foreign columns.
	 */
	public enum COLUMNS {
		/**
		 * Queries use the string, not the constant; for example INVOICE_ID supplies "invoice_id".
		 */
		ID("id"), VERSION("version"), LAST_MODIFIED_LOCALLY(
				"lastModifiedLocally"), LAST_MODIFIED_BY("lastModifiedBy"), INVOICE_ID(
				"invoice_id"), QUOTE_ID("quote_id"), CREATION_DATE("creationDate"), PRINT_ON_INVOICE(
				"printOnInvoice"), ATTACH_TO_INVOICE("attachToInvoice"), PRINT_ON_QUOTE(
				"printOnQuote"), ATTACH_TO_QUOTE("attachToQuote"), IS_STANDARD_ATTACHMENT(
				"isStandardAttachment");

		/**
		 * Reading the field gives the column name, e.g. PRINT_ON_INVOICE.name is "printOnInvoice".
		 * The built-in PRINT_ON_INVOICE.name() would give "PRINT_ON_INVOICE", which matches no
		 * column.
		 */
		public final String name;

		private COLUMNS(String name) {
			this.name = name;
		}
	}

	/**
	 * Content types that can be shown and printed as a picture; other files can only be attached.
	 * Matched as parts of the content type, e.g. "image/jpeg" contains "jpeg".
	 */
	protected static final String[] SUPPORTED_IMAGE_TYPES = {"jpg", "jpeg", "png"};

	/**
	 * Kept as a blob in the row itself, so every Image loaded from the table carries its full
	 * bytes.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] content;
	@DatabaseField(width = 255)
	private String contentType;
	/**
	 * Only set through setSize; nothing here derives it from content, so it can differ from
	 * content.length.
	 */
	@DatabaseField
	private Long size;
	/**
	 * Not a database column; holds the Base64 text form of content only while it is being
	 * transferred.
	 */
	private String contentBase64;

	@DatabaseField(width = 255)
	private String filename;
	@DatabaseField(width = 255)
	private String name;
	/**
	 * Four times the width of the other text columns, which is 1020 characters.
	 */
	@DatabaseField(width = 255 * 4)
	private String comment;

	/**
	 * Boxed so that a missing value can be stored as null. The getters turn that null into false.
	 */
	@DatabaseField
	private Boolean printOnInvoice;
	@DatabaseField
	private Boolean attachToInvoice;
	@DatabaseField
	private Boolean printOnQuote;
	@DatabaseField
	private Boolean attachToQuote;
	@DatabaseField
	private Boolean isStandardAttachment;

	@DatabaseField
	private Date creationDate;

	/**
	 * With foreignAutoRefresh the invoice is loaded together with the image row, so getInvoice
	 * returns a filled Invoice rather than one holding only an id. Being transient, it is skipped
	 * by serializers that honour that modifier, and invoiceId carries the link instead.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private transient Invoice invoice;
	/**
	 * Not a database field. It holds the invoice id when the Invoice object is absent, so the id
	 * can still be read.
	 */
	private String invoiceId;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private transient Quote quote;
	/**
	 * Plays the same role for the quote as invoiceId does for the invoice.
	 */
	private String quoteId;

	public Image() {
		super();
	}

	/**
	 * Sets only the id; content, flags and links all stay empty.
	 */
	public Image(String id) {
		setId(id);
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getContentBase64() {
		return contentBase64;
	}

	public void setContentBase64(String data) {
		this.contentBase64 = data;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The flags read as false when they were never set, e.g. when the server left them out.
	 */
	public Boolean getPrintOnInvoice() {
		// Returning Boolean.FALSE rather than null lets callers unbox the result without a null
		// check.
		return (printOnInvoice == null) ? Boolean.FALSE : printOnInvoice;
	}

	public void setPrintOnInvoice(Boolean printOnInvoice) {
		this.printOnInvoice = printOnInvoice;
	}

	public Boolean getAttachToInvoice() {
		return (attachToInvoice == null) ? Boolean.FALSE : attachToInvoice;
	}

	public void setAttachToInvoice(Boolean attachToInvoice) {
		this.attachToInvoice = attachToInvoice;
	}

	public Boolean getPrintOnQuote() {
		return (printOnQuote == null) ? Boolean.FALSE : printOnQuote;
	}

	public void setPrintOnQuote(Boolean printOnQuote) {
		this.printOnQuote = printOnQuote;
	}

	public Boolean getAttachToQuote() {
		return (attachToQuote == null) ? Boolean.FALSE : attachToQuote;
	}

	public void setAttachToQuote(Boolean attachToQuote) {
		this.attachToQuote = attachToQuote;
	}

	public Boolean getIsStandardAttachment() {
		return (isStandardAttachment == null) ? Boolean.FALSE : isStandardAttachment;
	}

	public void setIsStandardAttachment(Boolean isStandardAttachment) {
		this.isStandardAttachment = isStandardAttachment;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * True when the content type is a picture that can be displayed and printed on a document.
	 * An unknown content type counts as not supported.
	 */
	public boolean getIsSupportedImage() {
		// A null or empty type returns here, before toLowerCase could be called on null.
		if (SSUtil.empty(getContentType())) {
			return false;
		}
		// Locale.US keeps the lowering the same whatever the device language, so "IMAGE/PNG"
		// becomes "image/png" and matches "png".
		String type = getContentType().toLowerCase(Locale.US);
		for (String supportedType : SUPPORTED_IMAGE_TYPES) {
			// This is a substring test: "image/jpeg" matches "jpeg", while "image/gif" matches
			// nothing and the method falls through to false.
			if (type.contains(supportedType)) {
				return true;
			}
		}
		return false;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	/**
	 * Passing null clears both the object and the id. Otherwise the id is copied from the invoice.
	 */
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
		if (invoice != null) {
			// The object is already stored above, so setInvoiceId finds invoice non-null and skips
			// its database lookup. Swapping the order would make the setter look the invoice up
			// first.
			setInvoiceId(invoice.getId());
		} else {
			// A null id triggers no lookup.
			setInvoiceId(null);
		}
	}

	public Quote getQuote() {
		return quote;
	}

	public void setQuote(Quote quote) {
		// Stored before setQuoteId runs, for the same reason as in setInvoice: otherwise the
		// setter would look the quote up.
		this.quote = quote;
		if (quote != null) {
			setQuoteId(quote.getId());
		} else {
			setQuoteId(null);
		}
	}

	/**
	 * The linked object's own id wins over the stored string.
	 */
	public String getInvoiceId() {
		if (invoice != null) {
			return invoice.getId();
		} else {
			return invoiceId;
		}
	}

	/**
	 * When no Invoice is held, this looks one up by id through the app context. If the lookup
	 * finds nothing, invoice stays null and only the string is kept.
	 */
	public void setInvoiceId(String invoiceId) {
		// The string is stored even while invoice points at another invoice, and getInvoiceId
		// still returns the object's id in that case.
		this.invoiceId = invoiceId;
		// The lookup runs only for a non-null id while no Invoice is held. For example,
		// setInvoiceId("A") on a fresh Image loads invoice A if it exists.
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
		// Works the same way as setInvoiceId, but for the quote.
		this.quoteId = quoteId;
		if (quoteId != null && quote == null) {
			this.quote = (Quote) getEntityForId(Quote.class, quoteId);
		}
	}

	@Override
	public byte[] getImageContent() {
		// Gives DBImage users the same array that getContent returns.
		return getContent();
	}

	/**
	 * Fills the non-persisted Base64 field from the stored bytes using NO_WRAP, matching
	 * decodeContent; null content leaves any existing Base64 value untouched.
	 */
	public void encodeContent() {
		if (this.getContent() != null) {
			this.setContentBase64(Base64.encodeToString(this.getContent(), Base64.NO_WRAP));
		}
	}

	/**
	 * Restores the byte content from the Base64 form and then drops the string, so the encoded
	 * copy does not linger alongside the bytes.
	 */
	public void decodeContent() {
		if (this.getContentBase64() != null) {
			this.setContent(Base64.decode(this.getContentBase64(), Base64.NO_WRAP));
			setContentBase64(null);
		}
	}

	/**
	 * An image is sent to the server only if its invoice or quote is ready. One with neither, such
	 * as a standard attachment kept by the server, is never sent.
	 */
	@Override
	public boolean isReadyToSync() {
		// The invoice is checked first, so an image on both documents syncs if either document is
		// ready.
		if (getInvoice() != null && getInvoice().isReadyToSync())
			return true;
		if (getQuote() != null && getQuote().isReadyToSync())
			return true;
		return false;
	}

	@Override
	public void prepareToSync() {
		// The parent's preparation runs first; after it, the Base64 text is refreshed from the
		// current bytes.
		super.prepareToSync();
		encodeContent();
		// Each id is set again from its object, or cleared when the object is null, so saved ids
		// never point at a replaced or removed document.
		if (getInvoice() != null) {
			// invoice is non-null here, so the setter does no lookup.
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

	/**
	 * A new image with its own id and the same content, texts and flags, linked to no document;
	 * the caller links it to the document it is copied to.
	 */
	public Image copy() {
		Image copy = new Image();
		// Passes the same array rather than a copy, so changing the bytes of one image also
		// changes them in the other.
		copy.setContent(getContent());
		copy.setContentType(getContentType());
		copy.setSize(getSize());
		copy.setFilename(getFilename());
		copy.setName(getName());
		copy.setComment(getComment());
		// The getters turn unset flags into false, so the copy holds an explicit false wherever
		// the source held null.
		copy.setPrintOnInvoice(getPrintOnInvoice());
		copy.setAttachToInvoice(getAttachToInvoice());
		copy.setPrintOnQuote(getPrintOnQuote());
		copy.setAttachToQuote(getAttachToQuote());
		copy.setIsStandardAttachment(getIsStandardAttachment());
		copy.setCreationDate(getCreationDate());
		// No invoice, quote or ids are carried over to the copy.
		return copy;
	}

	/**
	 * Takes this image off the given document. While it is still linked to the other document
	 * (a quote's image carried over to its invoice) only the link is cleared and the image saved;
	 * otherwise the image is deleted. recordDeletion decides whether the change is noted for the
	 * server.
	 */
	public void removeFromDocument(Context context, Document document,
			boolean recordDeletion) {
		// A null document leaves the image untouched.
		if (document == null)
			return;

		// Read before the link is cleared below, because afterwards the image may have no document
		// left and would then always read as not ready.
		boolean syncChange = isReadyToSync() && recordDeletion;

		// Only the link matching the document's type is cleared. For any other Document type both
		// links stay as they are.
		if (document instanceof Invoice) {
			setInvoice(null);
		} else if (document instanceof Quote) {
			setQuote(null);
		}

		if (getInvoice() == null && getQuote() == null) {
			DomainDBEntity.delete(context, this, syncChange);
		} else {
			DomainDBEntity.updateOrAdd(context, this);
		}
	}

	/**
	 * Writes the content to a new file in the cache directory and returns its Uri, or null when
	 * there is no content or the file could not be written. The file is named after the image,
	 * with the prefix (when given) in front to keep names unique.
	 */
	public Uri addToCacheDir(Context context, String prefix) {
		// With no context or no bytes the method returns null before any file is created.
		if (context == null || getContent() == null) {
			return null;
		}

		// The name falls back from filename to name to id. For example, an empty filename, the
		// name "Site photo" and the prefix "INV1" give "INV1_Site photo", which
		// SSUtil.sanitizeFileName then processes.
		String fileName = getFilename();
		if (SSUtil.empty(fileName)) {
			fileName = getName();
		}
		if (SSUtil.empty(fileName)) {
			fileName = getId();
		}
		if (!SSUtil.empty(prefix)) {
			fileName = prefix + "_" + fileName;
		}

		Uri contentUri = null;
		OutputStream out = null;
		try {
			contentUri = StorageHelper.getCacheUriForFile(context, SSUtil.sanitizeFileName(fileName));
			out = context.getContentResolver().openOutputStream(contentUri);
			out.write(getContent());
			// The stream is closed here and the reference cleared, so the finally block does not
			// close it a second time. A close that throws still lands in catch, which removes the
			// file.
			out.close();
			out = null;
			return contentUri;
		} catch (Exception e) {
			Log.e("WelriZa", "Error when writing image to the cache directory", e);
			// A partly written file is removed rather than handed out.
			if (contentUri != null) {
				StorageHelper.deleteFile(context, contentUri);
			}
			return null;
		} finally {
			if (out != null) {
				try {
					// An error while closing after an earlier failure is dropped, because the
					// method already returns null.
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns 0 when the query fails, so a failure cannot be told apart from having no images.
	 */
	public static long getCount(Context context) {
		try {
			Dao<Image, String> imageDao = DatabaseHelper.getHelper(context).getImageDao();
			// setCountOf(true) turns the query into a row count over the whole table, standard
			// attachments included.
			return imageDao.countOf(imageDao.queryBuilder().setCountOf(true).prepare());
		} catch (Exception exc) {
			Log.e("WelriZa", "Error when counting images", exc);
		}
		return 0;
	}

	/**
	 * The standard attachments that belong on a new invoice: those printed on or attached to
	 * invoices, oldest first. Any error gives an empty list.
	 */
	public static List<Image> getStandardAttachmentsForDocument(Invoice invoice) {
		return getStandardAttachments(COLUMNS.PRINT_ON_INVOICE.name, COLUMNS.ATTACH_TO_INVOICE.name);
	}

	/**
	 * Same as for invoices, using the quote flags.
	 */
	public static List<Image> getStandardAttachmentsForDocument(Quote quote) {
		return getStandardAttachments(COLUMNS.PRINT_ON_QUOTE.name, COLUMNS.ATTACH_TO_QUOTE.name);
	}

	protected static List<Image> getStandardAttachments(String printColumn, String attachColumn) {
		// When there is no application context yet, the method returns an empty list instead of
		// querying.
		Context appContext = WelriZaApplication.getAppContextCanBeNull();
		if (appContext == null) {
			return new ArrayList<Image>();
		}
		try {
			Dao<Image, String> imageDao = DatabaseHelper.getHelper(appContext).getImageDao();
			QueryBuilder<Image, String> qb = imageDao.queryBuilder();
			// Builds isStandardAttachment = true AND (printColumn = true OR attachColumn = true).
			// For quotes, an attachment with only attachToQuote set is included, while one with
			// only printOnInvoice set is not. A null flag column does not equal true, so rows with
			// unset flags are left out.
			Where<Image, String> where = qb.where();
			where.and(where.eq(COLUMNS.IS_STANDARD_ATTACHMENT.name, true),
					where.or(where.eq(printColumn, true), where.eq(attachColumn, true)));
			qb.orderBy(COLUMNS.CREATION_DATE.name, true);
			return qb.query();
		} catch (Exception e) {
			Log.e("WelriZa", "Error when getting standard attachments", e);
			return new ArrayList<Image>();
		}
	}
}

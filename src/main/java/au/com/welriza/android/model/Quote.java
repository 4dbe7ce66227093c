/*
 * Models a quote document stored with ORMLite, which may link to one invoice, along with static
 * queries and counts over the quote table. The invoice link is held twice: as a loaded `Invoice`
 * object and as an `invoiceId` string. The setters and `prepareToSync` keep the two in step. The
 * quote and validity dates fill themselves in from the current time on first read. `createInvoice`
 * copies the header, images and detail lines into a new stored invoice, then marks the quote
 * closed. The status is derived from the invoice link, the expiry date and the closed flag, and is
 * kept through the base class's value cache.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.R;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Represents a quote in the database.
 */
@SuppressWarnings("UnusedDeclaration")
@DatabaseTable
public class Quote extends Document {

    /**
     * Column names used when building queries, so query code and the stored field names match.
     */
    public static enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),

        NUMBER("number"),
        CUSTOMER_ID("customer_id"),
        REFERENCE("reference"),
        ADDRESS_ID("address_id"),
        FIXED_PRICE("fixedPrice"),
        CHARGE_GST("chargeGST"),
        IS_CLOSED("isClosed"),
        GST_INCLUSIVE("gstInclusive"),
        USE_ROT_RUT("useRotRut"),
        ROT_RUT_PERCENT("rotRutPercent"),
        TEXT("text"),
        CREATION_DATE("creationDate"),
        LAST_PRINTED_DATE("lastPrintedDate"),
        LAST_EMAILED_DATE("lastEmailedDate"),
        ROT_PERSONAL_ID1("rotPersonalId1"),
        ROT_PERSONAL_ID2("rotPersonalId2"),
        ROT_MAX_AMOUNT1("rotMaximumAmount1"),
        ROT_MAX_AMOUNT2("rotMaximumAmount2"),
        ROT_REAL_ESTATE_ID("rotRealEstateId"),
        ROT_HOUSING_SOCIETY("rotHousingSociety"),
        ROT_APARTMENT_ID("rotApartmentId"),
        IS_READY_TO_SYNC("isReadyToSync"),
        INVOICE_ID("invoice_id"),
		QUOTE_DATE("quoteDate"),
        VALID_UNTIL("validUntil"),
        CUSTOMER_EXTRA_INFO("customerExtraInfo");

        public final String name;
        COLUMNS(String name) { this.name = name; }
    }

    @DatabaseField(useGetSet = true)
    private Date quoteDate;

    @DatabaseField(canBeNull = false, useGetSet = true)
    private Date validUntil;

	/**
	 * Marked transient and paired with the plain `invoiceId` string, so the link can also be
	 * carried as a bare id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private transient Invoice invoice;
	private String invoiceId;

    public Quote() { }

    public Quote(String id) { setId(id); }
	
	/**
	 * Prefers the loaded invoice's id and falls back to the stored string, so the result is right
	 * even before `prepareToSync` has copied the id across.
	 */
	public String getInvoiceId() {
		if (invoice != null) return invoice.getId();

		return invoiceId;
	}

	@Override
	public int getDocumentType() {
		return Document.TYPE_QUOTE;
	}

	/**
	 * Loads the invoice for the id only when none is attached yet. If an invoice is already
	 * attached, changing the id leaves that object in place.
	 */
	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
		if (invoiceId != null && invoice == null)
			invoice = (Invoice) getEntityForId(Invoice.class, invoiceId);
	}

	public Invoice getInvoice() {
		return invoice;
	}

	/**
	 * Passing null also clears the id string, which fully removes the link.
	 */
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;

		if (invoice != null)
			setInvoiceId(invoice.getId());
		else
			setInvoiceId(null);
	}

    /**
     * The first read stamps the current time. A quote saved after any read of its date keeps that
     * date.
     */
    public Date getQuoteDate() {
        if (quoteDate == null)
            setQuoteDate(new Date());
        return quoteDate;
    }

    public void setQuoteDate(Date quoteDate) {
        this.quoteDate = quoteDate;
    }

    /**
     * Falls back to `calculateValidUntil`, which counts from now rather than from `quoteDate`.
     */
    public Date getValidUntil() {
        if (validUntil == null)
            setValidUntil(calculateValidUntil());
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    @Override
	public List<QuoteDetail> getDetails() {
		return DomainDBEntity.getAllFor(QuoteDetail.class,
				QuoteDetail.COLUMNS.QUOTE_ID.name,
				this, QuoteDetail.COLUMNS.CREATION_DATE.name, true);
	}

	/**
	 * Images are selected by the quote id column and ordered by creation date.
	 */
	@Override
	public List<Image> getImages() {
		return DomainDBEntity.getAllFor(Image.class, QuoteDetail.COLUMNS.QUOTE_ID.name,
				this, QuoteDetail.COLUMNS.CREATION_DATE.name, true);
	}

	/**
	 * Only images flagged to be attached to the quote are returned. Any query error returns null
	 * instead of throwing, so callers must handle null.
	 */
	@Override
	public List<Image> getAttachments(Context context) {
		try {
			final Dao<Image, String> dao = DatabaseHelper.getHelper(context).getImageDao();
			QueryBuilder<Image, String> qb = dao.queryBuilder();
			qb.where().eq(Image.COLUMNS.QUOTE_ID.name, getId()).and()
				.eq(Image.COLUMNS.ATTACH_TO_QUOTE.name, true);
			return qb.query();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sorts by each linked image's creation date. If either image is null, the pair compares equal
	 * and keeps its relative order.
	 */
	@Override
	public List<DocumentStandardAttachment> getStandardAttachments() {
		List<DocumentStandardAttachment> attachments =
				SSUtil.asSortedList(DomainDBEntity.getAllFor(DocumentStandardAttachment.class,
						DocumentStandardAttachment.COLUMNS.QUOTE_ID.name,
						this), new Comparator<DocumentStandardAttachment>() {
					@Override
					public int compare(DocumentStandardAttachment a1, DocumentStandardAttachment a2) {
						if (a1.getImage() != null && a2.getImage() != null)
							return a1.getImage().getCreationDate()
									.compareTo(a2.getImage().getCreationDate());
						return 0;
					}
				});
		return attachments;
	}

	@Override
	public long getLineCount(Context context) {
		return QuoteDetail.getLineCountFor(context, this);
	}

	public static Date calculateValidUntilDate()  {
		return calculateValidUntilDate(new Date());
	}

    /**
     * Adds the configured number of days as milliseconds, with the day count widened to long
     * before the multiply. Example: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms after
     * `quoteDate`. A null setting would throw on unboxing.
     */
    public static Date calculateValidUntilDate(Date quoteDate) {
        SettingsHelper sh = SettingsHelper.instance();
        Integer validDays = sh.getDefaultQuoteValidityDays();

        return new Date(quoteDate.getTime() + (((long) validDays) * 86400000L));
    }

	/**
	 * Reads the sync flag before anything is changed and passes it to each image delete. Images
	 * still used by an invoice are detached and kept. Images used only by this quote are deleted.
	 * Invoice references to this quote are then removed, and only after that is the quote itself
	 * deleted.
	 */
	@Override
	public void delete(Context context, boolean fireChanged) {
		boolean isReadyToSync = isReadyToSync();

        if (getImages() != null && getImages().size() > 0) {
            for (Image image : getImages()) {
                image.setQuote(null);

                if (image.getInvoice() == null)
                    DomainDBEntity.delete(context, image, isReadyToSync, fireChanged);
                else
                    DomainDBEntity.updateOrAdd(context, image, fireChanged);
            }
        }

        Invoice.removeQuoteReference(context, this);

		super.delete(context, fireChanged);
	}

	/**
	 * Refreshes the id string from the loaded invoice, so the synced id matches the current link,
	 * including null.
	 */
	@Override
	public void prepareToSync() {
		super.prepareToSync();
		if (getInvoice() != null)
			setInvoiceId(getInvoice().getId());
		else
			setInvoiceId(null);
	}

    public static Date calculateValidUntil() {
        SettingsHelper sh = SettingsHelper.instance();
        Integer validDays = sh.getDefaultQuoteValidityDays();
        Date today = new Date();
        return new Date(today.getTime() + (validDays * 86400000L));
    }

	/**
	 * Returns null when the quote already has an invoice, so one quote yields at most one invoice.
	 */
	public Invoice createInvoice() {
		if (getInvoice() != null)
			return null;

		Invoice invoice = new Invoice();

        // Copies the address into a new object, so the invoice gets its own address row instead of
        // sharing the quote's.
        Address address = new Address();
        address.copyValuesFrom(this.getAddress());
        invoice.setAddress(address);
		invoice.setCustomer(this.getCustomer());
		invoice.setUseGst(au.com.welriza.android.util.SettingsHelper.instance().getUseGst());
		invoice.setChargeGST(this.getChargeGST());
		invoice.setGstInclusive(this.getGstInclusive());
        invoice.setGSTRate(this.getGSTRate());
        invoice.setGSTDescription(this.getGSTDescription());
        invoice.setReverseGst(this.getReverseGst());
        invoice.setGstRegistrationNumber(this.getGstRegistrationNumber());
        invoice.setCustomerExtraInfo(getCustomerExtraInfo());
        invoice.setPrintCustomerExtraInfo(getPrintCustomerExtraInfo());
		invoice.setReference(this.getReference());
		invoice.setFixedPrice(this.getFixedPrice());
		invoice.setText(this.getText());
		invoice.setRotPersonalId1(this.getRotPersonalId1());
		invoice.setRotMaximumAmount1(this.getRotMaximumAmount1());
		invoice.setRotPersonalId2(this.getRotPersonalId2());
		invoice.setRotMaximumAmount2(this.getRotMaximumAmount2());
		invoice.setRotRealEstateId(this.getRotRealEstateId());
		invoice.setRotHousingSociety(this.getRotHousingSociety());
		invoice.setRotApartmentId(this.getRotApartmentId());
		invoice.setUseRotRut(this.getUseRotRut());
		invoice.setRotRutPercent(this.getRotRutPercent());
		invoice.setCurrencyCode(this.getCurrencyCode());
		invoice.setQuote(this);
        invoice.setInvoiceDate(new Date());
        invoice.calculateDueDate();
        invoice.initializeEinvoice();

        initializeTax(invoice);

        DomainDBEntity.updateOrAdd(address);
        invoice.setAddress(address);

        // The invoice is stored before images, standard attachments and detail lines are pointed
        // at it.
        DomainDBEntity.updateOrAdd(invoice);

		// Images gain the invoice link but keep their quote link, which is why `delete` checks
		// `getInvoice` before removing one.
		for (Image image : getImages()) {
			image.setInvoice(invoice);
			DomainDBEntity.updateOrAdd(image);
		}

        invoice.addStandardAttachments();

        // Stagger creation dates one second apart so the details keep their order
        Date storedBaseCreationDate = new Date();
		for (QuoteDetail detail : getDetails()) {
			InvoiceDetail invoiceDetail = new InvoiceDetail();
            invoiceDetail.setCreationDate(storedBaseCreationDate);
            invoiceDetail.setItem(detail.getItem());
            invoiceDetail.setDiscount(detail.getDiscount());
            invoiceDetail.setGSTRate(detail.getGSTRate());
            invoiceDetail.setGSTDescription(detail.getGSTDescription());
			invoiceDetail.setPrice(detail.getPrice());
            invoiceDetail.setCostPrice(detail.getCostPrice());
			invoiceDetail.setQuantity(detail.getQuantity());
			invoiceDetail.setText(detail.getText());
			invoiceDetail.setRotRut(detail.getRotRut());
			invoiceDetail.setInvoice(invoice);

			DomainDBEntity.updateOrAdd(invoiceDetail);

            // Example: three details get creation times base, base+1s and base+2s.
            storedBaseCreationDate = new Date(storedBaseCreationDate.getTime() + 1000);
		}

		// Linking and closing happen last, and the quote is saved, so its status becomes INVOICED.
		setInvoice(invoice);
		setIsClosed(true);
		DomainDBEntity.updateOrAdd(this);

		return invoice;
	}

	/**
	 * Counts this quote's detail rows whose ROT/RUT flag is true. Errors are logged and counted as
	 * 0.
	 */
	@Override
	public long countRotRutDetails(Context context) {
		try {
			final Dao<QuoteDetail, String> dao = DatabaseHelper.getHelper(context).getQuoteDetailDao();
			QueryBuilder<QuoteDetail, String> qb = dao.queryBuilder();
			Where<QuoteDetail, String> where = qb.setCountOf(true).where();
			qb.setWhere(where.and(where.eq(QuoteDetail.COLUMNS.QUOTE_ID.name, getId()),
					where.eq(InvoiceDetail.COLUMNS.ROT_RUT.name, true)));
			PreparedQuery<QuoteDetail> preparedQuery = qb.prepare();
			return dao.countOf(preparedQuery);
		} catch (Exception e) {
			Log.e("WelriZa", "Error when counting invoice rot/rut details", e);
			return 0;
		}
	}

    @Override
    public String getTypeName(Context context) {
        return context.getString(R.string.title_quote);
    }

    /**
     * The header counts as ROT/RUT if the base class says so or if any detail line is marked.
     */
    @Override
    protected Boolean getIsRotRut1() {
        return super.getIsRotRut1() || hasRotRutDetail();
    }

    @Override
    public Boolean getIsRotRut2() {
        return super.getIsRotRut2() || hasRotRutDetail();
    }

    /**
     * Reads all details and stops at the first marked one. No details, or a null list, gives
     * false.
     */
    public Boolean hasRotRutDetail() {
        // Special case for RotRut - if a single detail is checked as ROT/RUT,
        // the main header should treat this as a RotRut document.

        List<QuoteDetail> details = getDetails();
        if (details != null && details.size() > 0) {
            for (QuoteDetail detail : details) {
                if (detail.getRotRut())
                    return true;
            }
        }

        return false;
    }

    /**
     * Creates one link record per standard attachment image returned for this document. A null or
     * empty list adds nothing.
     */
    @Override
	public void addStandardAttachments() {
		List<Image> standardAttachments = Image.getStandardAttachmentsForDocument(this);

		if (standardAttachments != null && standardAttachments.size() > 0) {
			for(Image image : standardAttachments) {
				DocumentStandardAttachment attachment = new DocumentStandardAttachment();
				attachment.setImage(image);
				attachment.setQuote(this);
				DocumentStandardAttachment.updateOrAdd(attachment, false);
			}
		}
	}

    /**
     * Expired only when `validUntil` is strictly before now. Example: yesterday compares as -1, so
     * the quote is expired. An equal time compares as 0, so it is not.
     */
    public boolean getIsExpired() {
        if (getValidUntil() == null) return false;
        return getValidUntil().compareTo(new Date()) == -1;
    }

    /**
     * Stores the enum's constant name under "status" in the cache and restores it with `valueOf`.
     * Only a cache miss recomputes the status.
     */
    @Override
    public QuoteStatus getStatus() {
        String statusFromCache = (String) getCachedValue("status");
        if (statusFromCache != null)
            return QuoteStatus.valueOf(statusFromCache);

        QuoteStatus status = getStatusInternal();
        setCachedValue("status", status.name());

        return status;
    }

    /**
     * Checked in priority order. An invoiced quote reports INVOICED even after its validity has
     * passed.
     */
    protected QuoteStatus getStatusInternal() {
        if (getInvoice() != null)
            return QuoteStatus.INVOICED;

        // Expired is always reported over manually entered 'Closed', even if both apply
        if (getIsExpired())
            return QuoteStatus.EXPIRED;

        if (getIsClosed())
            return QuoteStatus.CLOSED;

        return QuoteStatus.OPEN;
    }

    /**
     * Takes the percentage from the highest-numbered quote that has one, ignoring query errors. If
     * none is found, it can ask invoices, passing false so that call's own flag is off. The last
     * fallback is 50.
     */
    public static BigDecimal findLastUsedRotRutPercentage(Context context, boolean searchInvoices) {
        BigDecimal res = null;

        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            qb.orderBy(Quote.COLUMNS.NUMBER.name, false);
            Where<Quote, String> where = qb.where();
            qb.setWhere(where.isNotNull(Quote.COLUMNS.ROT_RUT_PERCENT.name));
            PreparedQuery<Quote> preparedQuery = qb.prepare();
            Quote quote = dao.queryForFirst(preparedQuery);

            if (quote != null && quote.getRotRutPercent() != null)
                res = quote.getRotRutPercent();
        } catch (Exception e) { }

        if (res == null && searchInvoices) {
            res = Invoice.findLastUsedRotRutPercentage(context, false);
        }

        if (res == null)
            res = new BigDecimal(50);

        return res;
    }

    /**
     * Up to 100 quotes, ordered by number descending. Returns null on error.
     */
    public static List<Quote> findMostRecentQuotes(Context context) {
        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            final String number = COLUMNS.NUMBER.name;
            qb.limit(100L).orderBy(number, false);
            return qb.query();
        } catch (Exception e) { }
        return null;
    }

    /**
     * Clears both the object and the id on every quote pointing at the invoice, then saves each
     * one. Errors are ignored.
     */
    public static void removeInvoiceReference(Context context, Invoice invoice) {
        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            qb.where().eq(COLUMNS.INVOICE_ID.name, invoice.getId());
            List<Quote> quotes = qb.query();

            if (quotes != null && quotes.size() > 0) {
                for (Quote quote : quotes) {
                    quote.setInvoice(null);
                    quote.setInvoiceId(null);
                    DomainDBEntity.updateOrAdd(context, quote, false);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Raw SQL against the "quote" table reads only the first column of each row. A null result
     * gives an empty list, and any throwable gives null.
     */
    public static List<String> getAllNumbers(Context context) {
        try {
            GenericRawResults<String[]> results = DatabaseHelper.getHelper(context).getQuoteDao().queryRaw("SELECT " + COLUMNS.NUMBER.name + " FROM quote ORDER BY " + COLUMNS.NUMBER.name + " desc limit 100");
            List<String> res = new ArrayList<String>();
            if (results == null) return res;

            for(String[] a : results) {
                res.add(a[0]);
            }

            return res;
        } catch (Throwable t) {
            Log.e("WelriZa", "Error when getting all quote numbers", t);
            return null;
        }
    }

    @Override
    protected void copyHookHeader(Document dst) {
		if (!(dst instanceof Quote))
			return;

		Quote quote = (Quote) dst;
		// Don't copy this relation by mistake
		quote.setInvoice(null);

		// Make sure quote dates are today
		Date curDate = new Date();
		quote.setQuoteDate(curDate);
        quote.setValidUntil(calculateValidUntilDate(curDate));
	}

    @Override
    protected void copyHookImages(Document dst) {
		if (!(dst instanceof Quote))
			return;

		Quote dstQuote = (Quote) dst;

		List<Image> srcImages = getImages();

		for (Image srcImage : srcImages) {
			Image image = srcImage.copy();
			image.setQuote(dstQuote);
			DomainDBEntity.updateOrAdd(image);
		}
	}

    @Override
	protected void copyHookDetail(Document dst, DocumentDetail dstDetail) {
		if (!(dst instanceof Quote))
			return;

		if (!(dstDetail instanceof QuoteDetail))
			return;

		Quote quote = (Quote) dst;
		((QuoteDetail) dstDetail).setQuote(quote);
	}

    @Override
    protected Document getNewInstance() {
        return new Quote();
    }

    @Override
    protected DocumentDetail getNewDetailInstance() {
        return new QuoteDetail();
    }

    /**
     * Counts only quotes flagged ready to sync.
     */
    public static long getCount(Context context) {
        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            Where<Quote, String> where = qb.setCountOf(true).where();
            qb.setWhere(where.eq(Quote.COLUMNS.IS_READY_TO_SYNC.name, true));
            final PreparedQuery<Quote> preparedQuery = qb.prepare();
            return dao.countOf(preparedQuery);

        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting quotes", e);
        }

        return 0;
    }

    /**
     * Both conditions must hold: ready to sync, and a fixed price strictly above zero.
     */
    public static long getFixedPriceQuotesCount(Context context) {
        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            Where<Quote, String> where = qb.setCountOf(true).where();
            Where<Quote, String> whereT = where.eq(Quote.COLUMNS.IS_READY_TO_SYNC.name, true);
            qb.setWhere(whereT.and(whereT, where.gt(Quote.COLUMNS.FIXED_PRICE.name, BigDecimal.ZERO)));
            PreparedQuery<Quote> preparedQuery = qb.prepare();
            return dao.countOf(preparedQuery);

        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting fixed price quotes", e);
        }

        return 0;
    }

    /**
     * Counts quotes with any of the four ROT fields not equal to an empty string, without the sync
     * filter. In SQL, a NULL column fails `<> ''`, so an unset field does not count.
     */
    public static long getRotRutCount(Context context) {
        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            Where<Quote, String> where = qb.setCountOf(true).where();
            where.ne(Quote.COLUMNS.ROT_PERSONAL_ID1.name, "").or()
                    .ne(Quote.COLUMNS.ROT_PERSONAL_ID2.name, "").or()
                    .ne(Quote.COLUMNS.ROT_APARTMENT_ID.name, "").or()
                    .ne(Quote.COLUMNS.ROT_REAL_ESTATE_ID.name, "");
            PreparedQuery<Quote> preparedQuery = qb.prepare();
            return dao.countOf(preparedQuery);

        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting rot/rut quotes", e);
        }

        return 0;
    }

    /**
     * As with the ROT count, a NULL text fails `<> ''`, so only non-empty stored text is counted.
     */
    public static long getTextCount(Context context) {
        try {
            final Dao<Quote, String> dao = DatabaseHelper.getHelper(context).getQuoteDao();
            QueryBuilder<Quote, String> qb = dao.queryBuilder();
            Where<Quote, String> where = qb.setCountOf(true).where();
            qb.setWhere(where.ne(Quote.COLUMNS.TEXT.name, ""));
            PreparedQuery<Quote> preparedQuery = qb.prepare();
            return dao.countOf(preparedQuery);

        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting text quotes", e);
        }

        return 0;
    }

}

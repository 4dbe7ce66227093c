/*
 * Persists an invoice through ORMLite and derives its payment state, e-invoice setup and due dates
 * from the stored data. Payment figures flow one way: allocations are summed in
 * getRemainingAmount, paid amount is derived from that, and the boolean checks feed
 * getStatusInternal, whose result getStatus caches. Remaining amount, latest payment date and
 * status are memoised through the inherited value cache, so they reflect allocations as they stood
 * at the first call. The static helpers run queries against the invoice table for counts, recent
 * numbers, GST labels and the last ROT/RUT percentage, and most swallow failures and return null
 * or zero.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.model.gateway.PlatformStatus;
import au.com.welriza.android.util.NullObject;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@DatabaseTable
public class Invoice extends Document {

	/**
	 * Column names used by the query builders and raw SQL in this class, so a renamed field must
	 * be renamed here too or those queries stop matching.
	 */
	public enum COLUMNS {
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
		QUOTE_ID("quote_id"),
		INVOICE_DATE("invoiceDate"),
		DUE_DATE("dueDate"),
		CUSTOMER_EXTRA_INFO("customerExtraInfo");
		
		public final String name;
		COLUMNS(String name) {
			this.name = name;
		}
	}
		
	// -----------------------------------------------------------------------------------------
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	transient private Quote quote;
	
	/**
	 * With useGetSet, ORMLite reads the value through getInvoiceDate, which fills in today's date
	 * when it is empty, so a saved invoice never carries a null invoice date.
	 */
	@DatabaseField(useGetSet = true)
	private Date invoiceDate;

	/**
	 * The column is NOT NULL; ORMLite reads it through getDueDate, which computes a value from the
	 * payment terms when it is missing, so the insert does not fail on a fresh invoice.
	 */
	@DatabaseField(canBeNull = false, useGetSet = true)
	private Date dueDate;
	
	@DatabaseField
	private Date dateOfSupply;
	
	@DatabaseField
	private EinvoicePlatform einvoicePlatform;
	
	@DatabaseField
	private Integer einvoiceErrorCode;
	
	/**
	 * Wide column so that long platform error texts fit.
	 */
	@DatabaseField(width=512)
	private String einvoiceErrorMessage;
	
	@DatabaseField
	private EinvoiceStatus einvoiceStatus;
	
	/** The date we received the last eInvoice status */
	@DatabaseField
	private Date einvoiceStatusDate;
	
	/**
	 * Defaults to false for new objects, but rows loaded from older data may hold null, which the
	 * getter maps to false.
	 */
	@DatabaseField
	private Boolean einvoiceRequired=false;
	
	@DatabaseField
	private Boolean einvoicePaidLifecycleSent;
	
	@DatabaseField
	private Boolean einvoiceVerifactu;
	
	@DatabaseField
	private String einvoiceUrl;
	
	/**
	 * The invoice that this one credits; loaded automatically with the row and kept out of Java
	 * serialization.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	transient private Invoice invoiceCredited;

	@DatabaseField
	private Date periodStart;

	@DatabaseField
	private Date periodEnd;
	
	/**
	 * Short code, at most ten characters; filled from the global settings for the France PPF
	 * platform in initializeEinvoice.
	 */
	@DatabaseField(width=10)
	private String einvoiceBillingMethod;
	
	@DatabaseField(width=512)
	private String latePaymentPenaltyNote;
	
	@DatabaseField(width=512)
	private String earlyPaymentDiscountNote;
	
	/**
	 * Read through the overridden getter, which maps a stored null to false.
	 */
	@DatabaseField
	private Boolean rotRutPaymentRequested = Boolean.FALSE;
	
	@DatabaseField(width=10)
	private String rotRutPaymentRequestNumber;
	
	@DatabaseField
	private Date rotRutPaymentRequestedDate;
	
	/**
	 * Not a database column: holds the quote id for sync and for callers that only know the id,
	 * while the quote field is the persisted link.
	 */
	private String quoteId;
	// -----------------------------------------------------------------------------------------
	
	
	public Invoice() {
	}

	public Invoice(String id) {
		setId(id);
	}
	

	public String getQuoteId() {
		// Prefers the id of the linked quote, so the value stays right even when quoteId was never
		// set after loading.
		return (quote != null ? quote.getId() : quoteId);
	}

	/**
	 * Loads the quote from the database only when no quote object is linked yet; setQuote sets the
	 * field first, so calling through it never triggers that lookup.
	 */
	public void setQuoteId(String quoteId) {
		this.quoteId = quoteId;
		if (quoteId != null && quote == null) {
			this.quote = (Quote)DomainDBEntity.getEntityForId(Quote.class, quoteId);
		}
	}

	public Quote getQuote() {
		return quote;
	}

	public void setQuote(Quote quote) {
		this.quote = quote;
		if (quote != null) {
			setQuoteId(quote.getId());
		}
		else {
			setQuoteId(null);
		}
	}

	public Date getInvoiceDate() {
		// Lazily defaults to now, which is also what ORMLite sees when it saves through the
		// getter.
		if (invoiceDate == null) {
			setInvoiceDate(new Date());
		}
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Date getDueDate() {
		// Computed from the invoice date plus the customer's payment terms the first time it is
		// needed and then kept.
		if (dueDate == null) {
			setDueDate(calculateDueDate());
		}
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	@Override
	public void setCustomer(Customer customer) {
		// Setting a non-null customer always recomputes the due date from that customer's terms,
		// overwriting any due date already set.
		super.setCustomer(customer);
		if (customer != null) {
			setDueDate(calculateDueDate());
		}
	}

	@Override
	public Boolean getRotRutPaymentRequested() {
		// A stored null reads as false so callers can test the value without a null check.
		return rotRutPaymentRequested == null ? false : rotRutPaymentRequested;
	}

	public void setRotRutPaymentRequested(Boolean rotRutPaymentRequested) {
		this.rotRutPaymentRequested = rotRutPaymentRequested;
	}

	@Override
	public String getRotRutPaymentRequestNumber() {
		return rotRutPaymentRequestNumber;
	}

	public void setRotRutPaymentRequestNumber(String rotRutPaymentRequestNumber) {
		this.rotRutPaymentRequestNumber = rotRutPaymentRequestNumber;
	}

	@Override
	public Date getRotRutPaymentRequestedDate() {
		return rotRutPaymentRequestedDate;
	}

	public void setRotRutPaymentRequestedDate(Date rotRutPaymentRequestedDate) {
		this.rotRutPaymentRequestedDate = rotRutPaymentRequestedDate;
	}	
	
	public Date getDateOfSupply() {
		return dateOfSupply;
	}

	public void setDateOfSupply(Date dateOfSupply) {
		this.dateOfSupply = dateOfSupply;
	}

	public boolean getEinvoiceOutboundEnabled() {
		EinvoicePlatform einvoicePlatform = getEinvoicePlatform();
		// Looks only at the platform stored on this invoice, not at the tenant's current platform.
		return einvoicePlatform != null && einvoicePlatform.outboundInvoiceEnabled();
	}

	public Integer getEinvoiceErrorCode() {
		return einvoiceErrorCode;
	}

	public void setEinvoiceErrorCode(Integer einvoiceErrorCode) {
		this.einvoiceErrorCode = einvoiceErrorCode;
	}

	public boolean hasEinvoiceError() {
		// Only codes above zero count as errors; null, zero and negative codes do not.
		return getEinvoiceErrorCode() != null && getEinvoiceErrorCode() > 0;
	}

	public String getEinvoiceErrorMessage() {
		return einvoiceErrorMessage;
	}

	public void setEinvoiceErrorMessage(String einvoiceErrorMessage) {
		this.einvoiceErrorMessage = einvoiceErrorMessage;
	}

	public Boolean getEinvoiceB2B() {
		return einvoiceB2B;
	}

	public void setEinvoiceB2B(Boolean einvoiceB2B) {
		this.einvoiceB2B = einvoiceB2B;
	}

	public String getEinvoiceBillingMethod() {
		return einvoiceBillingMethod;
	}

	public void setEinvoiceBillingMethod(String einvoiceBillingMethod) {
		this.einvoiceBillingMethod = einvoiceBillingMethod;
	}

	public Boolean getEinvoicePaidLifecycleSent() {
		return einvoicePaidLifecycleSent;
	}

	public void setEinvoicePaidLifecycleSent(Boolean einvoicePaidLifecycleSent) {
		this.einvoicePaidLifecycleSent = einvoicePaidLifecycleSent;
	}

	public String getEarlyPaymentDiscountNote() {
		return earlyPaymentDiscountNote;
	}

	public void setEarlyPaymentDiscountNote(String earlyPaymentDiscountNote) {
		this.earlyPaymentDiscountNote = earlyPaymentDiscountNote;
	}

	public String getLatePaymentPenaltyNote() {
		return latePaymentPenaltyNote;
	}

	public void setLatePaymentPenaltyNote(String latePaymentPenaltyNote) {
		this.latePaymentPenaltyNote = latePaymentPenaltyNote;
	}

	public String getEinvoiceUrl() {
		return einvoiceUrl;
	}

	public void setEinvoiceUrl(String einvoiceUrl) {
		this.einvoiceUrl = einvoiceUrl;
	}	
	
	public Boolean getEinvoiceVerifactu() {
		return einvoiceVerifactu;
	}

	public void setEinvoiceVerifactu(Boolean einvoiceVerifactu) {
		this.einvoiceVerifactu = einvoiceVerifactu;
	}

	public Invoice getInvoiceCredited() {
		return invoiceCredited;
	}

	public void setInvoiceCredited(Invoice invoiceCredited) {
		this.invoiceCredited = invoiceCredited;
	}

	public EinvoicePlatform getEinvoicePlatform() {
		return einvoicePlatform;
	}

	public void setEinvoicePlatform(EinvoicePlatform einvoicePlatform) {
		this.einvoicePlatform = einvoicePlatform;
	}

	public Boolean getEinvoiceRequired() {
		return einvoiceRequired == null ? false : einvoiceRequired;
	}

	public void setEinvoiceRequired(Boolean einvoiceRequired) {
		this.einvoiceRequired = einvoiceRequired;
	}

	public EinvoiceStatus getEinvoiceStatus() {
		return einvoiceStatus;
	}

	public void setEinvoiceStatus(EinvoiceStatus einvoiceStatus) {
		this.einvoiceStatus = einvoiceStatus;
	}

	public Date getEinvoiceStatusDate() {
		return einvoiceStatusDate;
	}

	public void setEinvoiceStatusDate(Date einvoiceStatusDate) {
		this.einvoiceStatusDate = einvoiceStatusDate;
	}
	
	public boolean getUseEinvoice() {
		// Returns false without touching the tenant when the application context is not available
		// yet.
		Context ctx = WelriZaApplication.getAppContextCanBeNull();
		Tenant tenant = (ctx != null ? Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull()) : null);
		// E-invoicing is in use only when the tenant has a platform and its registration status is
		// REGISTERED; any other status, or no status, gives false.
		if (tenant != null && tenant.getEinvoicePlatform() != null) {
			PlatformStatus platformStatus = tenant.getEinvoiceRegistrationStatus();
			if (platformStatus != null && platformStatus == PlatformStatus.REGISTERED) {
				return true;
			}
		}
		return false;
	}
	
	public boolean showEinvoiceIconInList() {
		boolean show = false;
		// The icon needs both tenant registration and an outbound-capable platform on this
		// invoice, and then shows when e-invoicing is required or any status has been recorded.
		if (getUseEinvoice() && getEinvoiceOutboundEnabled()) {
			if (getEinvoiceRequired() || getEinvoiceStatus() != null) {
				show = true;
			}
			else {
				if (getEinvoiceStatus() != null && getEinvoiceStatus() == EinvoiceStatus.NOT_SENT && getEinvoiceErrorCode() != null && getEinvoiceErrorCode() > 0) {
					show = true;
				}
			}
		}
		return show;
	}
		
	public boolean useEinvoice() {
		// Same rule as getUseEinvoice, but passes the context to the tenant lookup even when it is
		// null.
		Tenant tenant = Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull());
		if (tenant != null && tenant.getEinvoicePlatform() != null) {
			return tenant.getEinvoiceRegistrationStatus() == PlatformStatus.REGISTERED;
		}
		return false;
	}
	
	public void initializeEinvoice() {
		// Does nothing unless the tenant is registered; otherwise it copies the tenant's platform,
		// resets the status to NOT_SENT and takes the required flag from the platform. It reads
		// the PEPPOL id from the customer, so a customer must already be set.
		if (useEinvoice()) {
			Tenant tenant = Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull());
			EinvoicePlatform einvoicePlatform = tenant.getEinvoicePlatform();
			setEinvoicePlatform(einvoicePlatform);
			setEinvoiceStatus(EinvoiceStatus.NOT_SENT);
			setEinvoiceRequired(einvoicePlatform.einvoiceRequired());
			setPeppolId(getCustomer().getPeppolId());
			
			// Only the France PPF platform uses the billing method and the payment notes; values
			// already on the invoice are kept.
			if (EinvoicePlatform.FRANCEPPF.equals(einvoicePlatform)) {
				// Fall back to the global defaults where nothing is set yet
				if (SSUtil.empty(getEinvoiceBillingMethod())) {
					setEinvoiceBillingMethod(SettingsHelper.instance().getEinvoiceBillingMethod());
				}
				
				if (SSUtil.empty(getLatePaymentPenaltyNote())) {
					setLatePaymentPenaltyNote(SettingsHelper.instance().getLatePaymentPenaltyNote());
				}

				if (SSUtil.empty(getEarlyPaymentDiscountNote())) {
					setEarlyPaymentDiscountNote(SettingsHelper.instance().getEarlyPaymentDiscountNote());
				}
			}
			
		}
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	@Override
	public List<InvoiceDetail> getDetails() {
		// Lines belonging to this invoice, ordered by creation date.
		return DomainDBEntity.getAllFor(InvoiceDetail.class, InvoiceDetail.COLUMNS.INVOICE_ID.name, this, InvoiceDetail.COLUMNS.CREATION_DATE.name, true);
	}

	public List<PaymentAllocation> getPaymentAllocations() {
		// Allocations are returned newest payment first, which getLatestPaymentDate relies on when
		// it takes the first element. Lists of zero or one element are returned unsorted.
		List<PaymentAllocation> allocations = DomainDBEntity.getAllFor(PaymentAllocation.class, PaymentAllocation.COLUMNS.INVOICE_ID.name, this, null, true);
		if (allocations != null && allocations.size() > 1) {
			// Most recent payment first
			allocations = SSUtil.asSortedList(allocations, new Comparator<PaymentAllocation>() {
				@Override
				public int compare(PaymentAllocation lhs, PaymentAllocation rhs) {
					// Arguments are swapped to give descending order: a payment on 5 March sorts
					// before one on 1 March.
					return rhs.getPaymentDate().compareTo(lhs.getPaymentDate());
				}
			});
		}
		return allocations;
	}

	public Date getLatestPaymentDate() {
		// A NullObject in the cache records that the invoice has no payments, so that case is not
		// queried again; a plain null means nothing is cached yet.
		Object cachedObject = getCachedValue("latestPaymentDate");
		if (cachedObject != null) {
			return cachedObject instanceof NullObject ? null : (Date)cachedObject;
		}

		List<PaymentAllocation> allocations = getPaymentAllocations();
		if (allocations == null || allocations.size() == 0) {
			setCachedValue("latestPaymentDate", new NullObject());
			return null;
		}

		// The list is sorted newest first, so the first allocation carries the latest payment
		// date.
		PaymentAllocation alloc = allocations.get(0);
		setCachedValue("latestPaymentDate", alloc.getPaymentDate());
		return alloc.getPaymentDate();
	}
	
	@Override
	public List<Image> getImages() {
		return DomainDBEntity.getAllFor(Image.class, Image.COLUMNS.INVOICE_ID.name, this, Image.COLUMNS.CREATION_DATE.name, true);
	}
	
	@Override
	public List<Image> getAttachments(Context ctx) {
		// Returns only images of this invoice flagged to be attached, or null when the query
		// fails.
		try {
			Dao<Image, String> imageDao = DatabaseHelper.getHelper(ctx).getImageDao();
			QueryBuilder<Image, String> qb = imageDao.queryBuilder();
			Where<Image, String> where = qb.where();
			where.eq(Image.COLUMNS.INVOICE_ID.name, getId());
			where.and();
			where.eq(Image.COLUMNS.ATTACH_TO_INVOICE.name, true);
			return qb.query();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public List<DocumentStandardAttachment> getStandardAttachments() {
		List<DocumentStandardAttachment> attachments = DomainDBEntity.getAllFor(DocumentStandardAttachment.class, DocumentStandardAttachment.COLUMNS.INVOICE_ID.name, this);
		// Sorts by the creation date of each attachment's image, oldest first; pairs where either
		// image is missing compare as equal and keep their relative order.
		attachments = SSUtil.asSortedList(attachments, new Comparator<DocumentStandardAttachment>() {
			@Override
			public int compare(DocumentStandardAttachment lhs, DocumentStandardAttachment rhs) {
				if (lhs.getImage() != null && rhs.getImage() != null) {
					return lhs.getImage().getCreationDate().compareTo(rhs.getImage().getCreationDate());
				}
				return 0;
			}
		});
		return attachments;
	}

	public void setNewCustomerOnPayments(Context ctx, Customer newCustomer) {
		
		// Moves every payment allocated to this invoice to the new customer. A failure part way
		// stops silently, and payments saved before it keep the new customer.
		try {
			Dao<PaymentAllocation, String> dao = DatabaseHelper.getHelper(ctx).getPaymentAllocationDao();
			QueryBuilder<PaymentAllocation, String> qb = dao.queryBuilder();
			Where<PaymentAllocation, String> where = qb.where();
			where.eq(PaymentAllocation.COLUMNS.INVOICE_ID.name, getId());
			List<PaymentAllocation> allocations = qb.query();
			
			if (allocations != null && allocations.size() > 0) {
				for (PaymentAllocation allocation : allocations) {
					Payment payment = allocation.getPayment();
					if (payment != null) {
						payment.setCustomer(newCustomer);
						DomainDBEntity.updateOrAdd(ctx, payment, false);
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public long getLineCount(Context ctx) {
		return InvoiceDetail.getLineCountFor(ctx, this);
	}
	
	@Override
	public void delete(Context ctx, boolean deleteRelatedObjects) {
		
		// Read once before anything is deleted, so images and payments are removed with the same
		// sync flag as the invoice.
		final boolean syncDeletes = isReadyToSync();

		// Delete the images if they're not assigned to another document
		if (getImages() != null && getImages().size() > 0) {
			// Each image is detached from this invoice; those still used by a quote are saved with
			// the invoice link cleared, the rest are deleted.
			for (Image image : getImages()) {
				image.setInvoice(null);
				if (image.getQuote() == null) {
					DomainDBEntity.delete(ctx, image, syncDeletes, deleteRelatedObjects);
				}
				else {
					DomainDBEntity.updateOrAdd(ctx, image, deleteRelatedObjects);
				}
			}
		}

		// Quote links and payments are cleared before the base class deletes the invoice row
		// itself.
		Quote.removeInvoiceReference(ctx, this);
		removePayments(ctx);
		
		super.delete(ctx, deleteRelatedObjects);
	}
	
	@Override
	public void prepareToSync() {
		super.prepareToSync();
		// Brings quoteId in line with the linked quote before the object is sent, so a cleared
		// quote also clears the id.
		if (getQuote() != null) {
			setQuoteId(getQuote().getId());
		}
		else {
			setQuoteId(null);
		}
	}
	
	public Date calculateDueDate() {
		if (getInvoiceDate() == null) {
			// Defaults to today when the invoice date is missing.
			return calculateDueDateFrom(new Date());
		}
		return calculateDueDateFrom(getInvoiceDate());
	}
	
	/**
	 * Always counts from today rather than from the invoice date.
	 */
	public Date calculateInvoiceDueDate() {
		return calculateDueDateFrom(new Date());
	}

	public Date calculateDueDateFrom(Date invoiceDate) {
		Customer customer = getCustomer();
		// Customer payment terms win; the global default is used when the customer or its terms
		// are missing, and 30 days when that is also unset.
		Integer days = (customer != null && customer.getPaymentTerms() != null ? customer.getPaymentTerms() : SettingsHelper.instance().getDefaultInvoiceDueDays());
		if (days == null) {
			days = 30;
		}
		
		// Days are converted to milliseconds
		return new Date(invoiceDate.getTime() + days * 86400000L);
	}
	
	@Override
	public long countRotRutDetails(Context ctx) {

		try {
			Dao<InvoiceDetail, String> detailDao = DatabaseHelper.getHelper(ctx).getInvoiceDetailDao();
			QueryBuilder<InvoiceDetail, String> qb = detailDao.queryBuilder();
			// Counts invoice lines flagged ROT/RUT instead of loading them; a failure is logged
			// and reported as zero.
			qb.setCountOf(true);
			Where<InvoiceDetail, String> where = qb.where();
			where.eq(InvoiceDetail.COLUMNS.INVOICE_ID.name, getId());
			where.and();
			where.eq(InvoiceDetail.COLUMNS.ROT_RUT.name, true);
			return detailDao.countOf(qb.prepare());
		}
		catch (Exception e) {
			Log.e("WelriZa", "Error when counting invoice rot/rut details", e);
		}
		return 0;
	}
	
	public boolean getIsCredit() {
		// A negative payable amount marks a credit invoice; zero does not.
		return getPayableAmount().compareTo(BigDecimal.ZERO) < 0;
	}

	public boolean getIsOverdue() {

		// Credits, invoices without a due date and fully paid invoices are never overdue;
		// otherwise the due date must be strictly before now.
		if (getIsCredit()) {
			return false;
		}
		
		if (getDueDate() == null) {
			return false;
		}
		
		if (getIsFullyPaid()) {
			return false;
		}
		
		Date today = new Date();
		return getDueDate().compareTo(today) < 0;
	}

	public Boolean getIsFullyPaid() {

		// An invoice with nothing to pay only counts as paid once its due date has passed: payable
		// 0 and due yesterday gives true, due tomorrow gives false.
		if (getPayableAmount().compareTo(BigDecimal.ZERO) == 0) {
			if (getDueDate().compareTo(new Date()) < 0) {
				return true;
			}
			return false;
		}

		// Nothing has been paid yet
		if (getPaidAmount().compareTo(BigDecimal.ZERO) == 0) {
			return false;
		}
		
		// Remaining is rounded to zero within five cents, so payable 100.00 with 99.97 allocated
		// counts as fully paid.
		if (getRemainingAmount().compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}
		
		return false;

	}
	
	public Boolean getIsPartPaid() {
		
		// Nothing payable, nothing paid or nothing left all rule out part payment.
		if (getPayableAmount().compareTo(BigDecimal.ZERO) == 0) {
			return false;
		}

		// Nothing has been paid yet
		if (getPaidAmount().compareTo(BigDecimal.ZERO) == 0) {
			return false;
		}

		if (getRemainingAmount().compareTo(BigDecimal.ZERO) == 0) {
			return false;
		}
		
		// For credits the amounts are negative, so part payment means the paid amount lies above
		// the payable amount: payable -50 with -20 paid gives -20 > -50, so true.
		if (getIsCredit()) {
			if (getPaidAmount().compareTo(getPayableAmount()) > 0) {
				return true;
			}
		}
		else {
			if (getPaidAmount().compareTo(getPayableAmount()) < 0) {
				return true;
			}
		}
		
		return false;

	}
	
	public Boolean getIsUnpaid() {
		
		// Unpaid means something is payable and the derived paid amount is exactly zero.
		if (getPayableAmount().compareTo(BigDecimal.ZERO) == 0) {
			return false;
		}
		
		// If no payments and payable amount is not zero, then unpaid
		if (getPaidAmount().compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}
		
		return false;
	}
	
	/** Paid amount is a function of what is payable less what is remaining */
	public BigDecimal getPaidAmount() {
		// Because remaining may have been rounded to zero, this includes the forgiven cents:
		// payable 100.00 with 99.97 allocated gives 100.00 paid.
		return getPayableAmount().subtract(getRemainingAmount());
	}

	/** Remaining amount is either payable amount or a function of the payments that have been allocated against this invoice */
	public BigDecimal getRemainingAmount() {

		// Use the cached value if there is one
		BigDecimal rem = (BigDecimal)getCachedValue("remainingAmount");
		// Once cached, the value is not recomputed for this object, even if allocations change
		// later.
		if (rem != null) {
			return rem;
		}
		
		List<PaymentAllocation> allocations = getPaymentAllocations();
		if (allocations == null || allocations.size() == 0) {
			// With no allocations the whole payable amount remains.
			rem = getPayableAmount();
			setCachedValue("remainingAmount", rem);
			return rem;
		}
		
		BigDecimal paidAmount = BigDecimal.ZERO;
		for (PaymentAllocation allocation : allocations) {
			paidAmount = paidAmount.add(allocation.getAmount());
		}
		
		// Round to cents
		rem = getPayableAmount().subtract(paidAmount).setScale(2, RoundingMode.HALF_EVEN);
		
		// Treat anything below five cents as settled
		BigDecimal rounding = new BigDecimal(".05");
		if (rem.abs().compareTo(rounding) < 0) {
			rem = BigDecimal.ZERO;
		}

		setCachedValue("remainingAmount", rem);
		return rem;
	}
	
	public boolean markAsFullyPaid(Context ctx) {
		
		// Returns false when there is nothing payable or nothing left, so no zero-amount payment
		// is created.
		if (getPayableAmount().compareTo(BigDecimal.ZERO) == 0 || getRemainingAmount().compareTo(BigDecimal.ZERO) == 0) {
			return false;
		}
		
		// Creates a confirmed manual payment for the remaining amount and an allocation linking it
		// to this invoice: payable 200 with 150 allocated yields a 50 payment. The payment is
		// saved first so the allocation can refer to it.
		Payment payment = new Payment();
		payment.setPaymentType(PaymentType.MANUAL);
		payment.setPaymentDate(new Date());
		payment.setAmount(getRemainingAmount());
		payment.setCustomer(getCustomer());
		payment.setPaymentStatus(PaymentStatus.CONFIRMED);
        DomainDBEntity.updateOrAdd(ctx, payment, false);
        
		PaymentAllocation alloc = new PaymentAllocation();
		alloc.setPayment(payment);
		alloc.setInvoice(this);
		// The remaining amount is cached, so this is the same value given to the payment.
		alloc.setAmount(getRemainingAmount());
		DomainDBEntity.updateOrAdd(ctx, alloc);
		
		return true;
	}
	
	public boolean hasPayments() {
		List<PaymentAllocation> allocations = getPaymentAllocations();
		return allocations != null && allocations.size() > 0;
	}
	
	@Override
	public InvoiceStatus getStatus() {
		// The status is cached as its enum name and converted back with valueOf.
		String statusString = (String)getCachedValue("status");
		if (statusString != null) {
			return InvoiceStatus.valueOf(statusString);
		}
		
		InvoiceStatus status = getStatusInternal();
		setCachedValue("status", status.name());
		return status;
	
	}

	protected InvoiceStatus getStatusInternal() {

		// Order matters: a negative remainder, from overpayment or from an unpaid credit invoice,
		// wins over every other state, and fully paid is checked before part paid and overdue.
		if (getRemainingAmount().compareTo(BigDecimal.ZERO) < 0) {
			return InvoiceStatus.IN_CREDIT;
		}
		
		if (getIsFullyPaid()) {
			return InvoiceStatus.PAID;
		}
		
		if (getIsPartPaid()) {
			if (getIsOverdue()) {
				return InvoiceStatus.PART_PAID_OVERDUE;
			}
			return InvoiceStatus.PART_PAID;
		}
		
		if (getIsOverdue()) {
			return InvoiceStatus.OVERDUE;
		}
		
		// Closed is reported only when the invoice is neither paid, part paid nor overdue.
		if (getIsClosed()) {
			return InvoiceStatus.CLOSED;
		}
		
		return InvoiceStatus.OPEN;
	}

	@Override
	public String getTypeName(Context ctx) {
		// The displayed type follows the sign of the payable amount.
		if (getIsCredit()) {
			return ctx.getString(R.string.title_credit_invoice);
		}
		return ctx.getString(R.string.title_invoice);
	}

	@Override
	public void addStandardAttachments() {
		// Links every standard attachment image for invoices to this invoice through a new join
		// record.
		List<Image> attachments = Image.getStandardAttachmentsForDocument(this);

		if (attachments != null && attachments.size() > 0) {
			for (Image image : attachments) {
				DocumentStandardAttachment dsa = new DocumentStandardAttachment();
				dsa.setImage(image);
				dsa.setInvoice(this);
				DocumentStandardAttachment.updateOrAdd(dsa, false);
			}
		}
	}

	public static BigDecimal findLastUsedRotRutPercentage(Context ctx, boolean checkQuotes) {

		BigDecimal percent = null;
		
		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			// Takes the invoice with the highest number that has a ROT/RUT percentage; a query
			// failure is treated like no match.
			qb.orderBy(COLUMNS.NUMBER.name, false);
			Where<Invoice, String> where = qb.where();
			where.isNotNull(COLUMNS.ROT_RUT_PERCENT.name);

			Invoice invoice = qb.queryForFirst();
			if (invoice != null && invoice.getRotRutPercent() != null) {
				percent = invoice.getRotRutPercent();
			}
		}
		catch (Exception e) {
		}
				
		if (percent == null && checkQuotes) {
			// Passes false so the quote lookup does not come back to invoices.
			percent = Quote.findLastUsedRotRutPercentage(ctx, false);
		}

		// Falls back to 50 when neither invoices nor quotes hold a percentage.
		return percent == null ? new BigDecimal(50) : percent;
	}

	public static List<Invoice> findMostRecentInvoices(Context ctx) {
		
		List<Invoice> list = null;
		
		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			// At most 100 invoices, highest number first; returns null when the query fails.
			qb.limit(100L);
			qb.orderBy(COLUMNS.NUMBER.name, false);
			list = qb.query();
		}
		catch (Exception e) {
		}
		
		return list;
	}
	
	/**
	 * Clears the quote link on every invoice that points at the given quote and saves each one;
	 * failures are swallowed.
	 */
	public static void removeQuoteReference(Context ctx, Quote quote) {

		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			Where<Invoice, String> where = qb.where();
			where.eq(COLUMNS.QUOTE_ID.name, quote.getId());
			List<Invoice> invoices = qb.query();
			
			if (invoices != null && invoices.size() > 0) {
				for (Invoice invoice : invoices) {
					invoice.setQuote(null);
					invoice.setQuoteId(null);
					DomainDBEntity.updateOrAdd(ctx, invoice, false);
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	public void removePayments(Context context) {
		
		try {
			// For each allocation, the payment is deleted too when this allocation is its only
			// one, while payments split across several invoices are kept.
			final boolean syncDeletes = isReadyToSync();
			List<PaymentAllocation> allocations = getPaymentAllocations();
			if (allocations != null && allocations.size() > 0) {
				for (Iterator<PaymentAllocation> it = allocations.iterator(); it.hasNext(); ) {

					PaymentAllocation allocation = it.next();
					Payment payment = allocation.getPayment();
					// Decided before the allocation is deleted, while the count still includes it;
					// zero allocations also qualifies.
					boolean removePayment = payment != null && 
							payment.getPaymentAllocations().size() <= 1;
					
					// Delete the allocation object first
					DomainDBEntity.delete(context, allocation, syncDeletes, false);
					// Removes the allocation from the local list as well, through the iterator so
					// the loop stays valid.
					it.remove();
					
					// Make sure we do this AFTER removing the allocation
					if (removePayment) {
						DomainDBEntity.delete(context, payment, syncDeletes, false);
					}
				}
			}
		}
		catch (Exception e) {
		}
	}

	public static List<String> getAllNumbers(Context context) {
		try {
			// Reads the first column of each raw row, up to 100 numbers in descending order;
			// returns null when anything is thrown.
			GenericRawResults<String[]> rawResults = DatabaseHelper.getHelper(context).getInvoiceDao().queryRaw("SELECT " + COLUMNS.NUMBER.name + " FROM invoice ORDER BY " + COLUMNS.NUMBER.name + " desc limit 100");
			List<String> numbers = new ArrayList<String>();
			if (rawResults != null) {
				for (String[] result : rawResults) {
					numbers.add(result[0]);
		        }
			}
			return numbers;
		}
		catch (Throwable t) {
			Log.e("WelriZa", "Error when getting all invoice numbers", t);
		}
		return null;
	}

	@Override
	protected void copyHookHeader(Document doc) {
		// Sets up the copy as a fresh invoice: no quote, today's invoice date and e-invoice fields
		// reset for the current tenant.
		if (!(doc instanceof Invoice)) {
			return;
		}
		Invoice blankInvoice = (Invoice)doc;
		blankInvoice.setQuote(null);
		blankInvoice.setInvoiceDate(new Date());
		blankInvoice.calculateDueDate();
		blankInvoice.initializeEinvoice();
	}
	
	@Override
	protected void copyHookImages(Document doc) {
		if (doc instanceof Invoice) {
			Invoice blankInvoice = (Invoice)doc;
			// Each image is duplicated and saved against the new invoice, so the source keeps its
			// own images.
			List<Image> images = getImages();
			for (Image image : images) {
				Image copy = image.copy();
				copy.setInvoice(blankInvoice);
				DomainDBEntity.updateOrAdd(copy);
			}
		}
	}

	@Override
	protected void copyHookDetail(Document doc, DocumentDetail detail) {
		// Moves the copied line onto the new invoice; other document or line types are left
		// untouched.
		if (doc instanceof Invoice && detail instanceof InvoiceDetail) {
			Invoice blankInvoice = (Invoice)doc;
			InvoiceDetail invoiceDetail = (InvoiceDetail)detail;
			invoiceDetail.setInvoice(blankInvoice);
		}
	}

	@Override
	protected Document getNewInstance() {
		return new Invoice();
	}

	@Override
	protected DocumentDetail getNewDetailInstance() {
		return new InvoiceDetail();
	}

	@Override
	public int getDocumentType() {
		return Document.TYPE_INVOICE;
	}

	public static List<String> getAllUsedGSTRateLabels(Context ctx) {
		
		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			// Distinct GST description and rate pairs across all invoices, typed as string and
			// BigDecimal for the label builder; null on failure.
			GenericRawResults<Object[]> rawResults = invoiceDao.queryRaw("select distinct GSTDescription, GSTRate from invoice", new DataType[]{DataType.STRING, DataType.BIG_DECIMAL});
			List<Object[]> results = rawResults.getResults();
			return GSTRate.buildGSTRateLabels(results);
		}
		catch (Exception e) {
		}
		
		return null;
	}

	public static long getCount(Context ctx) {
		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			qb.setCountOf(true);
			Where<Invoice, String> where = qb.where();
			where.eq(COLUMNS.IS_READY_TO_SYNC.name, true);
			return invoiceDao.countOf(qb.prepare());
		}
		catch (Exception e) {
			Log.e("WelriZa", "Error when counting invoices", e);
		}
		return 0;
	}

	public static long getFixedPriceInvoicesCount(Context ctx) {
		
		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			qb.setCountOf(true);
			Where<Invoice, String> where = qb.where();
			where.eq(COLUMNS.IS_READY_TO_SYNC.name, true);
			where.and();
			where.gt(COLUMNS.FIXED_PRICE.name, BigDecimal.ZERO);
			return invoiceDao.countOf(qb.prepare());
		}
		catch (Exception e) {
			Log.e("WelriZa", "Error when counting fixed price invoices", e);
		}
		return 0;
	}

	public static long getRotRutCount(Context ctx) {

		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			qb.setCountOf(true);
			Where<Invoice, String> where = qb.where();
			where.ne(COLUMNS.ROT_PERSONAL_ID1.name, "");
			where.or();
			where.ne(COLUMNS.ROT_PERSONAL_ID2.name, "");
			where.or();
			where.ne(COLUMNS.ROT_APARTMENT_ID.name, "");
			where.or();
			where.ne(COLUMNS.ROT_REAL_ESTATE_ID.name, "");
			return invoiceDao.countOf(qb.prepare());
		}
		catch (Exception e) {
			Log.e("WelriZa", "Error when counting rot/rut invoices", e);
		}
		return 0;
		
	}

	public static long getTextCount(Context ctx) {
		
		try {
			Dao<Invoice, String> invoiceDao = DatabaseHelper.getHelper(ctx).getInvoiceDao();
			QueryBuilder<Invoice, String> qb = invoiceDao.queryBuilder();
			qb.setCountOf(true);
			Where<Invoice, String> where = qb.where();
			where.ne(COLUMNS.TEXT.name, "");
			return invoiceDao.countOf(qb.prepare());
		}
		catch (Exception e) {
			Log.e("WelriZa", "Error when counting text invoices", e);
		}
		return 0;
		
	}

}

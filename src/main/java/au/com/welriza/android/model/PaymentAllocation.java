/*
 * Records how much of one payment is applied to one invoice, stored as an ORMLite table with
 * foreign columns to both. Each side is held two ways: the entity reference, which ORMLite maps
 * and refreshes on load, and a plain id string that is not a column. The id getters prefer the
 * entity's id, and the id setters resolve the entity through getEntityForId when none is held yet.
 * prepareToSync refreshes the ids from the entities, and notifyChanged and clearCache pass changes
 * on to the linked invoice and payment.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

@DatabaseTable
public class PaymentAllocation extends DomainDBEntity {
	
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private transient Payment payment;
	
	/**
	 * Not a column; this is what getPaymentId returns while no Payment entity is held.
	 */
	private String paymentId;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private transient Invoice invoice;
	
	private String invoiceId;
	
	@DatabaseField(canBeNull = false)
	private BigDecimal amount;
	
	public static enum COLUMNS {
		ID ("id"),
		VERSION ("version"),
		LAST_MODIFIED_LOCALLY ("lastModifiedLocally"),
		LAST_MODIFIED ("lastModified"),
		LAST_MODIFIED_BY ("lastModifiedBy"),
		PAYMENT_ID ("payment_id"),
		INVOICE_ID ("invoice_id"),
		AMOUNT ("amount");
		
		public final String name;
		COLUMNS(final String name) {
			this.name = name;
		}
	}
	
	public PaymentAllocation() {}
	
	public PaymentAllocation(String id) {
		setId(id);
	}

	public String getPaymentId() {
		if (payment != null) {
			return payment.getId();
		} else {
			return paymentId;
		}
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
		// The lookup runs only when no Payment is held, so an already-set entity is kept and
		// getPaymentId keeps reporting that entity's id.
		if (paymentId != null && payment == null) {
			payment = getEntityForId(Payment.class, paymentId);
		}
	}

	public Payment getPayment() {
		return payment;
	}

	public void setPayment(Payment payment) {
		this.payment = payment;
		if (payment != null) {
			// Keeps the id string in step with the entity; because payment is already set here,
			// setPaymentId does no lookup.
			setPaymentId(payment.getId());
		} else {
			setPaymentId(null);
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
			invoice = getEntityForId(Invoice.class, invoiceId);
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

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	
	@Override
	public void prepareToSync() {
		super.prepareToSync();
		
		// Copies the current entity ids into the id strings, or clears them, so both sides agree
		// before syncing.
		if (getPayment() != null) {
			setPaymentId(getPayment().getId());
		} else {
			setPaymentId(null);
		}
		
		if (getInvoice()!= null) {
			setInvoiceId(getInvoice().getId());
		} else {
			setInvoiceId(null);
		}
	}
	
	public Date getPaymentDate() {
		if (getPayment() == null) {
			// With no payment, the current time is returned instead of null.
			return new Date();
		}
		return getPayment().getPaymentDate();
	}
	
	@Override
	public void notifyChanged(boolean deleted) {
		super.notifyChanged(deleted);
		
		Invoice invoice = getInvoice();
		if (invoice != null) {
			// The invoice's cached values are cleared before it is notified, so anything reacting
			// to the notification sees recalculated totals rather than stale ones.
			invoice.clearCache();
			invoice.notifyChanged(false);
		}
		if (getPayment()!= null) {
			getPayment().notifyChanged(false);
		}
	}
	
	@Override
	public void clearCache() {
		// These invoice values are derived from its allocations, so they are dropped whenever this
		// allocation's cache is cleared.
		if (getInvoice() != null) {
			getInvoice().removeCachedValue("latestPaymentDate");
			getInvoice().removeCachedValue("remainingAmount"); 
			getInvoice().removeCachedValue("status"); 
		}
		
		super.clearCache();
	}
}

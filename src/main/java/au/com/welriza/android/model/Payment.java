/*
 * Models a customer payment stored through ORMLite, with type, status, date, amount, comment and
 * an mpos transaction id. The customer link is kept both as a foreign object and as an id string,
 * kept in step by setCustomer and prepareToSync. A change to a payment also marks its customer
 * changed and clears the customer's cache. Allocations are read back by payment, sorted newest
 * first, and have their caches cleared along with the payment's.
 */
package au.com.welriza.android.model;

import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Payment extends DomainDBEntity {
	@DatabaseField
	private PaymentType paymentType;
	
	/**
	 * useGetSet makes ORMLite read the date through getPaymentDate, so a payment saved without a
	 * date is stored with the current time rather than failing the non-null rule.
	 */
	@DatabaseField(canBeNull = false, useGetSet = true)
	private Date paymentDate;
	
	@DatabaseField(canBeNull = false)
	private BigDecimal amount;
	
	@DatabaseField(width = 500)
	private String comment;
	
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private transient Customer customer;
	
    private String customerId;
    
    @DatabaseField(canBeNull = false)
    private PaymentStatus paymentStatus;
    
    @DatabaseField(width = 255)
    private String mposTransactionId;
    
    public enum COLUMNS {
    	ID("id"),
		VERSION("version"),
		LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
		LAST_MODIFIED_BY("lastModifiedBy"),
		PAYMENT_TYPE("paymentType"),
		PAYMENT_DATE("paymentDate"),
		AMOUNT("amount"),
		COMMENT("comment"),
		CUSTOMER_ID("customer_id"),
		PAYMENT_STATUS("paymentStatus"),
		MPOS_TRANSACTION_ID("mposTransactionId");
		
		public final String name;

		private COLUMNS(String aName) {
			name = aName;
		}
    }
    
    public Payment() {
    	
    }
    
    public Payment(String aId) {
    	setId(aId);
    }
    
    public PaymentType getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(PaymentType aPaymentType) {
		paymentType = aPaymentType;
	}
	
	public Date getPaymentDate() {
		// A missing date becomes now on first read and is then kept, so later reads return the
		// same value.
		if (paymentDate == null) setPaymentDate(new Date());
		return paymentDate;
	}
	public void setPaymentDate(Date aPaymentDate) {
		paymentDate = aPaymentDate;
	}
	
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal aAmount) {
		amount = aAmount;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String aComment) {
		comment = aComment;
	}
	
	public String getCustomerId() {
    	if (customer != null) return customer.getId();
    	return customerId;
    }
	
    public void setCustomerId(String aCustomerId) {
    	customerId = aCustomerId;
    	// The customer is looked up only when none is loaded yet; a customer that is already
    	// loaded is kept and getCustomerId reports its id.
    	if (customerId != null && customer == null) customer = DomainDBEntity.getEntityForId(Customer.class, customerId);
    }
    
    public Customer getCustomer() {
		return customer;
	}
	
	public void setCustomer(Customer aCustomer) {
		// Assigns the customer before calling setCustomerId, so that call only copies the id; a
		// null customer clears the id.
		customer = aCustomer;
		if (customer != null) setCustomerId(customer.getId());
    	else setCustomerId(null);
    }
	
	public PaymentStatus getPaymentStatus() {
		return paymentStatus;
	}
	
	public void setPaymentStatus(PaymentStatus aPaymentStatus) {
		paymentStatus = aPaymentStatus;
	}
	
	public String getMposTransactionId() {
		return mposTransactionId;
	}
	
	public void setMposTransactionId(String aMposTransactionId) {
		mposTransactionId = aMposTransactionId;
	}
	
	public String getPaymentStatusName() {
    	if (getPaymentStatus() == null) return "";
    	return getPaymentStatus().getTranslatedName();
    }
	
	@Override
    public void prepareToSync() {
        super.prepareToSync();
        // Runs the base preparation, then copies the customer's id into customerId for sync.
        if (getCustomer() != null) setCustomerId(getCustomer().getId());
        else setCustomerId(null);
    }
	
	@Override
    public void notifyChanged(boolean deleted) {
        super.notifyChanged(deleted);
        // A payment change alters the customer's balance, so the customer's cache is cleared and
        // it is notified as changed, not deleted.
        Customer customer = getCustomer();
        if (customer != null) {
            customer.clearCache();
            customer.notifyChanged(false);
        }
    }
	
	public List<PaymentAllocation> getPaymentAllocations() {
		// Loads allocations whose payment column refers to this payment, then sorts them by
		// payment date, newest first.
		List<PaymentAllocation> paymentAllocations = DomainDBEntity.getAllFor(PaymentAllocation.class, PaymentAllocation.COLUMNS.PAYMENT_ID.name, this, null, true);
		if (paymentAllocations != null && paymentAllocations.size() > 1) {
			//Sort them by date, descending
			paymentAllocations = SSUtil.asSortedList(paymentAllocations, new Comparator<PaymentAllocation>() {
				@Override
				public int compare(PaymentAllocation aPaymentAllocation1, PaymentAllocation aPaymentAllocation2) {
					return aPaymentAllocation2.getPaymentDate().compareTo(aPaymentAllocation1.getPaymentDate());
				}
			});
        }
		return paymentAllocations;
	}
	
	@Override
	public void clearCache() {
		// Clears each allocation's cache before the payment's own; each call queries the database
		// again for the allocations.
		List<PaymentAllocation> paymentAllocations = getPaymentAllocations();
		if (paymentAllocations != null && paymentAllocations.size() > 0) {
			for (PaymentAllocation allocation : paymentAllocations) {
				allocation.clearCache();
			}
		}
		super.clearCache();
	}
}

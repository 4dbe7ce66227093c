/*
 * Stores the header of an incoming e-invoice as an ORMLite table row, with no line details.
 * Supplier, number, dates, currency, amounts and the paid and handled flags are plain fields.
 * getStatus works out a display status from the paid flag, the prepaid amount and the due date
 * compared with the current time.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Header data for an Incoming invoice document from einvoice
 * We have no details for this document type
 * 
 */
@DatabaseTable
public class IncomingInvoice extends DomainDBEntity
{
	@DatabaseField(width = 100)
	private String participantId;
	public String getParticipantId()
	{
		return participantId;
	}
	public void setParticipantId(String participantId)
	{
		this.participantId = participantId;
	}
	
	@DatabaseField(width = 36)
	private String entryId;
	public String getEntryId()
	{
		return entryId;
	}
	public void setEntryId(String entryId)
	{
		this.entryId = entryId;
	}
	
	@DatabaseField(width = 100)
	private String supplier;
	public String getSupplier()
	{
		return supplier;
	}
	public void setSupplier(String supplier)
	{
		this.supplier = supplier;
	}
	
	@DatabaseField(width = 100)
	private String invoiceNumber;
	public String getInvoiceNumber()
	{
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}
	
	@DatabaseField
	private Date invoiceDate;
	public Date getInvoiceDate()
	{
		return invoiceDate;
	}
	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}
	
	@DatabaseField
	private Date invoiceDueDate;
	public Date getInvoiceDueDate()
	{
		return invoiceDueDate;
	}
	public void setInvoiceDueDate(Date invoiceDueDate)
	{
		this.invoiceDueDate = invoiceDueDate;
	}
	
	// The currency code is capped to 3 characters
	@DatabaseField(width = 3)
	private String currencyCode;
	public String getCurrencyCode()
	{
		return currencyCode;
	}
	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	// The document type is capped to 3 characters
	@DatabaseField(width = 3)
	private String documentType;
	public String getDocumentType()
	{
		return documentType;
	}
	public void setDocumentType(String documentType)
	{
		this.documentType = documentType;
	}
	
	@DatabaseField
	private BigDecimal totalAmount;
	public BigDecimal getTotalAmount()
	{
		return totalAmount;
	}
	public void setTotalAmount(BigDecimal totalAmount)
	{
		this.totalAmount = totalAmount;
	}
	
	@DatabaseField
	private BigDecimal payableAmount;
	public BigDecimal getPayableAmount()
	{
		return payableAmount;
	}
	public void setPayableAmount(BigDecimal payableAmount)
	{
		this.payableAmount = payableAmount;
	}
	
	@DatabaseField
	private BigDecimal prePaidAmount;
	public BigDecimal getPrePaidAmount()
	{
		return prePaidAmount;
	}
	public void setPrePaidAmount(BigDecimal prePaidAmount)
	{
		this.prePaidAmount = prePaidAmount;
	}
	
	/**
	 * Nullable in the database; the getter turns null into false, so a row that was never marked
	 * counts as unpaid.
	 */
	@DatabaseField
	private Boolean paid;
	public Boolean getPaid()
	{
		if(paid == null)
			return false;
		return paid;
	}
	public void setPaid(Boolean paid)
	{
		this.paid = paid;
	}

	@DatabaseField
	private Boolean handled;
	public Boolean getHandled()
	{
		if(handled == null)
			return false;
		return handled;
	}
	public void setHandled(Boolean handled)
	{
		this.handled = handled;
	}

	/**
	 * Paid always wins. Otherwise overdue and part-paid combine: due yesterday with 20.00 prepaid
	 * gives PART_PAID_OVERDUE, due next week with nothing prepaid gives OPEN.
	 */
	public IncomingInvoiceStatus getStatus()
	{
		if(getPaid())
			return IncomingInvoiceStatus.PAID;
		
		boolean partPaid = false;
		// intValue drops the fraction, so a prepaid amount of 0.75 becomes 0 and is not counted as
		// part-paid, while 25.40 becomes 25 and is counted.
		if(getPrePaidAmount() != null && getPrePaidAmount().intValue() > 0)
			partPaid = true;
		if(getIsOverdue())
		{
			if(partPaid)
				return IncomingInvoiceStatus.PART_PAID_OVERDUE;
			else
				return IncomingInvoiceStatus.OVERDUE;
		}
		else if(partPaid)
		{
			return IncomingInvoiceStatus.PART_PAID;
		}
		else
			return IncomingInvoiceStatus.OPEN;
	}

	/**
	 * Compares the full timestamp with the current moment, so any due instant earlier than now
	 * counts as overdue, including an earlier time on the same day. No due date means never
	 * overdue.
	 */
	public boolean getIsOverdue()
	{
		if(getInvoiceDueDate() == null)
			return false;
		if(getInvoiceDueDate().compareTo(new Date()) < 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Database column names for building queries; the prepaid amount has no entry here.
	 */
	public static enum COLUMNS
	{
		ID("id"), VERSION("version"), LAST_MODIFIED_LOCALLY("lastModifiedLocally"), LAST_MODIFIED_BY(
				"lastModifiedBy"), PARTICIPANT_ID("participantId"), ENTRY_ID("entryId"), 
				SUPPLIER("supplier"),INVOICE_NUMBER("invoiceNumber"),INVOICE_DATE("invoiceDate"),
				INVOICE_DUE_DATE("invoiceDueDate"),CURRENCY_CODE("currencyCode"),
				DOCUMENT_TYPE("documentType"),TOTAL_AMOUNT("totalAmount"),HANDLED("handled"),PAID("paid");
		public final String name;

		COLUMNS(String name)
		{
			this.name = name;
		}
	}
}

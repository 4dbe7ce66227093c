/*
 * Stores a customer record with billing settings such as discount, payment terms, tax flags and
 * e-invoicing fields, on top of the address handling of its parent class. The linked Language is
 * kept both as a foreign object that ORMLite loads on read and as a plain id, and the setters and
 * prepareToSync keep the two in step. Discount uses null to mean none. Notes come from Note by
 * entity, and getCount counts rows through the Customer DAO.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SettingsHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;

@DatabaseTable
public class Customer extends AddressableEntity {
    /**
     * Column names for queries. language_id is the column ORMLite names for the language foreign
     * field.
     */
    public enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        NUMBER("number"),
        NAME("name"),
        DISCOUNT("discount"),
        CHARGE_GST("chargeGST"),
        DISABLED("disabled"),
        ADDRESS_ID("address_id"),
        LANGUAGE_ID("language_id"),
        EXTRA_INFO("extraInfo");

        public final String name;

        COLUMNS(String name) {
            this.name = name;
        }
    }

    /**
     * Defaults to 0, which toString treats as no number.
     */
    @DatabaseField
    private Long number = 0L;

    @DatabaseField(canBeNull = false, index = true, width = 100)
    private String name;

    @DatabaseField
    private BigDecimal discount;

    @DatabaseField
    private Integer paymentTerms;

    @DatabaseField(width = 100)
    private String businessNumber;

    @DatabaseField(width = 50)
    private String peppolId;

    @DatabaseField(width = 100)
    private String gstRegistrationNumber;

    /**
     * Required column defaulting to true, so new customers are charged GST unless the flag is
     * cleared.
     */
    @DatabaseField(canBeNull = false)
    private Boolean chargeGST = true;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient Language language;
    /**
     * Not a database column; getLanguageId prefers the linked Language's id.
     */
    private String languageId;

    @DatabaseField
    private Boolean disabled = false;

    @DatabaseField(width = 512)
    private String latePaymentPenaltyNote;

    @DatabaseField(width = 512)
    private String earlyPaymentDiscountNote;

    @DatabaseField
    private Boolean einvoiceB2B;

    @DatabaseField(width = 256)
    private String extraInfo;

    @DatabaseField
    private Boolean reverseGst = false;

    /**
     * useGetSet makes ORMLite read and write this column through the getter and setter. A null is
     * therefore written as true via getPrintExtraInfo.
     */
    @DatabaseField(useGetSet = true)
    private Boolean printExtraInfo = true;

    public Customer() {
        super();
    }

    public Customer(String id) {
        super();
        setId(id);
    }

    public String getLanguageId() {
        if (language != null) {
            return language.getId();
        }
        return languageId;
    }

    /**
     * Looks the Language up by id only when none is linked. If one is already linked, only the
     * plain id changes, and getLanguageId still returns the linked object's id.
     */
    public void setLanguageId(String thisId) {
        languageId = thisId;
        if (languageId != null && language == null) {
            language = DomainDBEntity.getEntityForId(Language.class, languageId);
        }
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Boolean getPrintExtraInfo() {
        return printExtraInfo == null ? true : printExtraInfo;
    }

    public void setPrintExtraInfo(Boolean printExtraInfo) {
        this.printExtraInfo = printExtraInfo;
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Turns a stored zero into null before returning, so callers never see zero.
     */
    public BigDecimal getDiscount() {
        if (discount != null && discount.compareTo(BigDecimal.ZERO) == 0) {
            setDiscount(null);
        }
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        // compareTo ignores scale, so 0.00 also counts as zero and is stored as null; equals would
        // not match it.
        if (discount != null && discount.compareTo(BigDecimal.ZERO) == 0) {
            this.discount = null;
        } else {
            this.discount = discount;
        }

    }

    public Integer getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(Integer paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public Boolean getChargeGST() {
        return chargeGST;
    }

    public void setChargeGST(Boolean chargeGST) {
        this.chargeGST = chargeGST;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getReverseGst() {
        // A null stored value reads as false.
        return reverseGst == null ? false : reverseGst;
    }

    public void setReverseGst(Boolean reverseGst) {
        this.reverseGst = reverseGst;
    }

    public String getGstRegistrationNumber() {
        return gstRegistrationNumber;
    }

    public void setGstRegistrationNumber(String gstRegistrationNumber) {
        this.gstRegistrationNumber = gstRegistrationNumber;
    }

    public Language getLanguage() {
        return language;
    }

    public String getBusinessNumber() {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    public String getPeppolId() {
        return peppolId;
    }

    public void setPeppolId(String peppolId) {
        this.peppolId = peppolId;
    }

    public String getLatePaymentPenaltyNote() {
        return latePaymentPenaltyNote;
    }

    public void setLatePaymentPenaltyNote(String latePaymentPenaltyNote) {
        this.latePaymentPenaltyNote = latePaymentPenaltyNote;
    }

    public String getEarlyPaymentDiscountNote() {
        return earlyPaymentDiscountNote;
    }

    public void setEarlyPaymentDiscountNote(String earlyPaymentDiscountNote) {
        this.earlyPaymentDiscountNote = earlyPaymentDiscountNote;
    }

    public Boolean getEinvoiceB2B() {
        return einvoiceB2B;
    }

    public void setEinvoiceB2B(Boolean einvoiceB2B) {
        this.einvoiceB2B = einvoiceB2B;
    }

    public void setLanguage(Language thisLanguage) {
        // Assigned before setLanguageId, so that call finds it set and does no lookup.
        language = thisLanguage;
        if (thisLanguage != null) {
            setLanguageId(thisLanguage.getId());
        } else {
            setLanguageId(null);
        }
    }

    @Override
    public void prepareToSync() {
        super.prepareToSync();
        if (getLanguage() != null) {
            setLanguageId(getLanguage().getId());
        } else {
            setLanguageId(null);
        }
    }

    public Boolean getUseReverseGst() {
        // Read from app-wide settings, so it is the same for every customer.
        return SettingsHelper.instance().getUseReverseGst();
    }

    public boolean hasNotes() {
        List<Note> notes = getNotes();
        return notes != null && notes.size() > 0;
    }

    public List<Note> getNotes(){
        return Note.getNotesForEntity( this );
   }

    @Override
    public String toString() {
        // Appends the number only when it is positive. Name Corner Cafe with number 42 gives
        // "Corner Cafe (42)"; with 0 or null it gives just "Corner Cafe".
        String customerDetails = getName();
        if (getNumber() != null && getNumber() > 0) {
            customerDetails += " (" + getNumber() + ")";
        }
        return customerDetails;
    }

    /**
     * Returns 0 if counting fails, after logging the error.
     */
    public static long getCount(Context context) {
        try {
            Dao<Customer, String> customerDao = DatabaseHelper.getHelper(context).getCustomerDao();
            return customerDao.countOf(customerDao.queryBuilder().setCountOf(true).prepare());
        } catch (Exception exc) {
            Log.e("WelriZa", "Error when counting customers", exc);
        }
        return 0;
    }
}

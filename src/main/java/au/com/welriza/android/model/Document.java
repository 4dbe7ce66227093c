/*
 * Holds the header data shared by estimates and invoices and derives the summary amounts from the
 * fixed price or from the detail lines that subclasses supply through getDetails. Several tax and
 * rot/rut fields take a default from SettingsHelper on first read and then keep it, so later
 * setting changes leave an existing document alone. Totals are memoised through getCachedValue and
 * setCachedValue under fixed string keys, and getPayableAmount, getAmount and getTotalAmount build
 * on one another and on getGSTAmount or getRateSumMap. Subclasses supply the abstract hooks used
 * by copy, which clones the header, address and lines. They also supply the lists that delete
 * walks to remove lines, notes, the document, its address and its standard attachments.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects common properties of all documents, i.e. estimates and invoices
 */
public abstract class Document extends AddressableEntity {
    /**
     * Codes 1 to 5 identify the document kind as a plain int, the same type that getDocumentType
     * returns.
     */
    public static final int TYPE_QUOTE = 1;
    public static final int TYPE_INVOICE = 2;
    public static final int TYPE_INVOICE_REMINDER = 3;
    public static final int TYPE_INVOICE_RECEIPT = 4;
    public static final int TYPE_INVOICE_FACTURX = 5;

    /**
     * Because useGetSet is set, ORMLite reads this through getGSTDescription, so a null value is
     * filled with the default rate's description when it is saved.
     */
    @DatabaseField(useGetSet = true, width = 100)
    private String GSTDescription;

    /**
     * Null means the totals come from the lines. A non-null value is used directly for amount,
     * total and GST, and it makes the labour, material, other, discount and rot/rut amounts zero.
     */
    @DatabaseField
    private BigDecimal fixedPrice; // if set, this value shows up as total amount for an estimate and invoice

    /**
     * ORMLite builds the subclasses by reflection, which requires this no-argument constructor.
     */
    protected Document() {}

    public String getGstLabel(Context ctx) {
        // Starts from the generic resource label. A fixed-price document replaces it with its own
        // GST description, and any other document with the description shared by all lines. For
        // example, lines all marked GST give GST, but one line with a different description keeps
        // the resource label.
        String gstLabel = ctx.getString(R.string.lbl_gst_default);
        if (getFixedPrice() != null) {
            // fixed price estimate
            if (!SSUtil.empty(getGSTDescription())) {
                // we found a gst description, use it rather than the generic GST label
                gstLabel = getGSTDescription();
            }
        } else {
            // try and find a unanimous gst on the details
            String s = findUnanimousDetailGstDescription();
            if (!SSUtil.empty(s)) {
                // we found a gst description, use it rather than the generic GST label
                gstLabel = s;
            }
        }
        return gstLabel;
    }

    protected String findUnanimousDetailGstDescription() {
        // Returns the first line's description when every line has the same one, ignoring case. It
        // returns null as soon as a description is null or differs, and also when there are no
        // lines, because the loop then never runs.
        String gstDescription = null;
        for (DocumentDetail detail : getDetails()) {
            if (gstDescription == null) {
                gstDescription = detail.getGSTDescription();
            }
            // A null description on the first line or on a later line makes the match fail.
            if (gstDescription == null || !gstDescription.equalsIgnoreCase(detail.getGSTDescription())) {
                return null;
            }
        }
        return gstDescription;
    }

    /**
     * Each document kind supplies a display name, a fresh empty instance for copy, and its int
     * kind code.
     */
    public abstract String getTypeName(Context ctx);
    protected abstract Document getNewInstance();
    public abstract int getDocumentType();

    /**
     * Indexed document number; toString shows it only when it is greater than zero.
     */
    @DatabaseField(index = true)
    private Long number; // document number

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    /**
     * Plain id kept beside the customer object so the id survives when the object is absent, for
     * example after deserialisation; it is not a database column.
     */
    private String customerId;

    /**
     * Foreign customer row, refreshed automatically on load. Being transient, it is left out of
     * Java serialisation, so prepareToSync copies its id into customerId.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient Customer customer; // shortcut

    public String getCustomerId() {
        // Prefers the attached object's id, so a customer assigned through setCustomer or
        // setCustomerFromSync is reported even if customerId still holds an older value.
        if (customer != null) {
            return customer.getId();
        } else {
            return customerId;
        }
    }

    // used for local use where cascading operations depend on the customer object
    public Customer getCustomer() {
        return customer;
    }

    // used for local use where cascading operations depend on the customer object
    public void setCustomer(Customer _customer) {
        // Assigning a customer copies its charge and reverse GST flags, or forces both to false
        // when the document does not use GST. The registration number, extra info and print flag
        // are copied only where the document's own value is empty. Passing null clears only the id
        // and leaves the flags as they were.
        customer = _customer;
        if (customer != null) {
            setCustomerId(_customer.getId());
            if (getUseGst()) {
                setChargeGST(customer.getChargeGST());
                setReverseGst(customer.getReverseGst());
            } else {
                setChargeGST(false);
                setReverseGst(false);
            }
            if (SSUtil.empty(getGstRegistrationNumber())) {
                setGstRegistrationNumber(customer.getGstRegistrationNumber());
            }

            if (SSUtil.empty(getCustomerExtraInfo())) {
                setCustomerExtraInfo(customer.getExtraInfo());
                setPrintCustomerExtraInfo(customer.getPrintExtraInfo());
            }
        } else {
            setCustomerId(null);
        }
    }

    // used for deserialisation where object graph is not available
    public void setCustomerId(String _customerId) {
        customerId = _customerId;
        // Loads the entity only when no customer is attached, so the call from setCustomer never
        // replaces the object just assigned. A null id leaves any attached customer in place.
        if (customerId != null && customer == null) {
            customer = getEntityForId(Customer.class, customerId); // lazy load
        }
    }

    // used for deserialisation where object graph is available
    public void setCustomerFromSync(Customer _customer) {
        // Unlike setCustomer, this copies no tax flags or extra info, so values received through
        // sync stay unchanged.
        customer = _customer;
        if (customer != null) {
            setCustomerId(_customer.getId());
        } else {
            setCustomerId(null);
        }
    }

    public void updateAddress() {
        // Creates an empty address carrying the document's sync flag when none exists, then
        // overwrites it with the customer's address values. Without a customer the address is left
        // as it is.
        if (getAddress() == null) {
            setAddress(new Address());
            getAddress().setReadyToSync(this.isReadyToSync());
        }

        if (this.getCustomer() != null) {
            getAddress().copyValuesFrom(getCustomer().getAddress());
        }
    }

    public void updateCustomerInfo() {
        // Unlike setCustomer, this overwrites the registration number and extra info even when the
        // document already has values.
        if (this.getCustomer() != null) {
            if (getUseGst()) {
                setChargeGST(getCustomer().getChargeGST());
                setReverseGst(getCustomer().getReverseGst());
            } else {
                setChargeGST(false);
                setReverseGst(false);
            }

            setGstRegistrationNumber(getCustomer().getGstRegistrationNumber());

            setCustomerExtraInfo(getCustomer().getExtraInfo());
            setPrintCustomerExtraInfo(getCustomer().getPrintExtraInfo());
        }
    }
    @DatabaseField(width = 100)
    private String reference; // customer reference e.g. PO number

    public String getReference() {
        return reference;
    }

    public void setReference(String ref) {
        reference = ref;
    }

    public BigDecimal getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(BigDecimal _fixedPrice) {
        fixedPrice = _fixedPrice;
    }

    /**
     * Taken from the current setting when the object is built, then overwritten by setCustomer,
     * updateCustomerInfo and copy. While it is false, normal GST in getGSTAmount is zero and
     * getRateSumMap puts every line at a zero rate.
     */
    @DatabaseField(canBeNull = false)
    private Boolean chargeGST = SettingsHelper.instance().getUseGst();

    public Boolean getChargeGST() {
        return chargeGST;
    }

    public void setChargeGST(Boolean gst) {
        chargeGST = gst;
    }

    /**
     * Include tax
     */
    @DatabaseField(useGetSet = true)
    private Boolean useGst;

    public Boolean getUseGst() {
        // Fixed from settings on first read and stored, so a saved document keeps its own choice.
        // When it is false, getGSTAmount returns zero for both normal and reversed GST.
        if (useGst == null) {
            useGst = SettingsHelper.instance().getUseGst();
        }
        return useGst;
    }

    public void setUseGst(Boolean gst) {
        useGst = gst;
    }

    /**
     * Reflects the state GST setting in prefs
     */
    @DatabaseField(useGetSet = true)
    private Boolean gstInclusive;

    public Boolean getGstInclusive() {
        // When true, line and fixed prices are taken as already containing GST: getAmount returns
        // the total, and the GST part is extracted by division instead of being added.
        if (gstInclusive == null) {
            gstInclusive = SettingsHelper.instance().getGstInclusive();
        }
        return gstInclusive;
    }

    public void setGstInclusive(Boolean inclusive) {
        gstInclusive = inclusive;
    }

    /**
     * Document level GST rate, by default read from preferences.
     */
    @DatabaseField(useGetSet = true)
    private BigDecimal GSTRate;

    public BigDecimal getGSTRate() {
        // A percentage, such as 10 for ten percent. On first read it takes the default rate, or
        // zero when there is no default. In this class it feeds only the fixed-price branch of
        // getGSTAmount and copy, because lines carry their own rates.
        if (GSTRate == null) {
            GSTRate gst = SettingsHelper.instance().getDefaultGstRate();
            if (gst != null) {
                GSTRate = gst.getRate();
            } else {
                GSTRate = BigDecimal.ZERO;
            }
        }
        return GSTRate;
    }

    public void setGSTRate(BigDecimal rate) {
        // Null is stored as zero, which makes the fixed-price GST calculation return zero.
        if (rate == null) {
            GSTRate = BigDecimal.ZERO;
        } else {
            GSTRate = rate;
        }
    }

    public String getGSTDescription() {
        // Takes the default rate's description on first read. When no default exists it stays null
        // and is checked again on each call.
        if (GSTDescription == null) {
            GSTRate gst = SettingsHelper.instance().getDefaultGstRate();
            if (gst != null) {
                GSTDescription = gst.getDescription();
            }
        }
        return GSTDescription;
    }

    /**
     * Document level currency code, by default the tenant's currency code.
     */
    @DatabaseField(useGetSet = true, canBeNull = false, width = 3)
    private String currencyCode;

    public String getCurrencyCode() {
        // Falls back to the tenant's currency code. Any exception is swallowed and the field stays
        // null, so the next call tries again.
        if (currencyCode == null) {
            try {
                currencyCode = Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull()).getCurrencyCode();
            } catch (Exception ignored) {}
        }
        return currencyCode;
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public void setGSTDescription(String description) {
        GSTDescription = description;
    }

    // flag to indicate whether some or all positions are claimable as rotrut products
    @DatabaseField(useGetSet = true)
    private Boolean useRotRut;

    public Boolean getIsRotRut() {
        // A document counts as rot/rut when either personal id is non-empty, regardless of the
        // useRotRut flag.
        return getIsRotRut1() || getIsRotRut2();
    }

    protected Boolean getIsRotRut1() {
        return !SSUtil.empty(getRotPersonalId1());
    }

    protected Boolean getIsRotRut2() {
        return !SSUtil.empty(getRotPersonalId2());
    }

    public Boolean getUseRotRut() {
        // Tries the setting first, then false when the setting also gives null, so the result can
        // be unboxed safely by the comparison in getRotRutAmount.
        if (useRotRut == null) {
            useRotRut = SettingsHelper.instance().getUseRotRut();
        }
        if (useRotRut == null) {
            useRotRut = false;
        }
        return useRotRut;
    }

    public void setUseRotRut(Boolean use) {
        useRotRut = use;
    }

    // percentage of the rot/rut eligible amount that is deducted
    @DatabaseField(useGetSet = true)
    private BigDecimal rotRutPercent;

    public BigDecimal getRotRutPercent() {
        // Defaults to 50. getRotRutAmount multiplies the eligible gross amount by this value and
        // divides by 100.
        if (rotRutPercent == null) {
            rotRutPercent = new BigDecimal("50");
        }
        return rotRutPercent;
    }

    public void setRotRutPercent(BigDecimal percent) {
        rotRutPercent = percent;
    }

    /**
     * Identification of the person, first
     */
    @DatabaseField(width = 12)
    private String rotPersonalId1;

    public String getRotPersonalId1() {
        return rotPersonalId1;
    }

    public void setRotPersonalId1(String rotPersonalId1) {
        this.rotPersonalId1 = rotPersonalId1;
    }

    /**
     * Second person's id. When it is non-empty, rotMaximumAmount2 is added to the cap in
     * getRotRutAmount.
     */
    @DatabaseField(width = 12)
    private String rotPersonalId2;

    public String getRotPersonalId2() {
        return rotPersonalId2;
    }

    public void setRotPersonalId2(String rotPersonalId2) {
        this.rotPersonalId2 = rotPersonalId2;
    }

    @DatabaseField(useGetSet = true)
    private BigDecimal rotMaximumAmount1;

    public BigDecimal getRotMaximumAmount1() {
        // Takes the settings maximum on first read. The setter stores null as zero, and a zero cap
        // for every person present makes getRotRutAmount return zero.
        if (rotMaximumAmount1 == null) {
            rotMaximumAmount1 = SettingsHelper.instance().getMaxAmountForRotRut();
        }
        return rotMaximumAmount1;
    }

    public void setRotMaximumAmount1(BigDecimal amount) {
        if (amount == null) {
            rotMaximumAmount1 = BigDecimal.ZERO;
        } else {
            rotMaximumAmount1 = amount;
        }
    }

    /**
     * Maximum rebate amount
     */
    @DatabaseField(useGetSet = true)
    private BigDecimal rotMaximumAmount2;

    public BigDecimal getRotMaximumAmount2() {
        // Same default and null handling as the first person's maximum; it counts only when
        // rotPersonalId2 is non-empty.
        if (rotMaximumAmount2 == null) {
            rotMaximumAmount2 = SettingsHelper.instance().getMaxAmountForRotRut();
        }
        return rotMaximumAmount2;
    }

    public void setRotMaximumAmount2(BigDecimal amount) {
        if (amount == null) {
            rotMaximumAmount2 = BigDecimal.ZERO;
        } else {
            rotMaximumAmount2 = amount;
        }
    }

    @DatabaseField(width = 40)
    private String rotRealEstateId;

    public String getRotRealEstateId() {
        return rotRealEstateId;
    }

    public void setRotRealEstateId(String value) {
        rotRealEstateId = value;
    }

    @DatabaseField(width = 12)
    private String rotHousingSociety;

    public String getRotHousingSociety() {
        return rotHousingSociety;
    }

    public void setRotHousingSociety(String value) {
        rotHousingSociety = value;
    }

    @DatabaseField(width = 40)
    private String rotApartmentId;

    public String getRotApartmentId() {
        return rotApartmentId;
    }

    public void setRotApartmentId(String value) {
        rotApartmentId = value;
    }

    /**
     * getImagesSorted and getAttachmentsSorted combine these lists in opposite orders, and copy
     * calls addStandardAttachments on the new document after saving it.
     */
    public abstract List<Image> getImages();
    public abstract List<Image> getAttachments(Context context);
    public abstract List<DocumentStandardAttachment> getStandardAttachments();
    public abstract void addStandardAttachments();

    /**
     * Non-null column defaulting to false. getIsClosed also reads null as false, while getClosed
     * returns the raw value.
     */
    @DatabaseField(canBeNull = false)
    private Boolean isClosed = false;

    public Boolean getIsClosed() {
        return (isClosed == null) ? false : isClosed;
    }

    public void setIsClosed(Boolean value) {
        this.isClosed = value;
    }

    /**
     * Free text up to 5000 characters; getReferenceAndText appends it after the reference.
     */
    @DatabaseField(width = 5000)
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String t) {
        text = t;
    }

    /**
     * In app creation date
     */
    @DatabaseField(useGetSet = true)
    private Date creationDate;

    public Date getCreationDate() {
        // The first read of a document without a date stamps the current time, so the stored value
        // depends on when it is first accessed. removeOpenAndExpired compares it with a three-day
        // cutoff.
        if (creationDate == null) {
            setCreationDate(new Date());
        }
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @DatabaseField
    private Date lastPrintedDate;

    public Date getLastPrintedDate() {
        return lastPrintedDate;
    }

    public void setLastPrintedDate(Date lastPrintedDate) {
        this.lastPrintedDate = lastPrintedDate;
    }

    @DatabaseField
    private Date lastEmailedDate;

    public Date getLastEmailedDate() {
        return lastEmailedDate;
    }

    public void setLastEmailedDate(Date lastEmailedDate) {
        this.lastEmailedDate = lastEmailedDate;
    }

    @DatabaseField
    private Date emailOpenedDate;

    public Date getEmailOpenedDate() {
        return emailOpenedDate;
    }

    public void setEmailOpenedDate(Date emailOpenedDate) {
        this.emailOpenedDate = emailOpenedDate;
    }

    /**
     * Persisted flag, true by default. copy sets it to false on new documents,
     * removeOpenAndExpired deletes old documents still at false, and delete passes it on to every
     * part it removes. The transient keyword only excludes it from Java serialisation.
     */
    @DatabaseField
    private transient boolean isReadyToSync = true;

    public boolean isReadyToSync() {
        return isReadyToSync;
    }


    public void setReadyToSync(boolean isReadyToSync) {
        this.isReadyToSync = isReadyToSync;
    }


    /**
     * Decides whether getReversedGstAmount yields anything; normal GST depends on chargeGST
     * instead.
     */
    @DatabaseField
    private Boolean reverseGst = false;

    /**
     * User reverse gst
     */
    public Boolean getReverseGst() {
        return (reverseGst == null) ? false : reverseGst;
    }

    public void setReverseGst(Boolean b) {
        reverseGst = b;
    }

    @DatabaseField(width = 100)
    private String gstRegistrationNumber;

    /**
     * GST registration number
     */
    public String getGstRegistrationNumber() {
        return gstRegistrationNumber;
    }

    public void setGstRegistrationNumber(String gstRegistrationNumber) {
        this.gstRegistrationNumber = gstRegistrationNumber;
    }

    /**
     * Signature
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] customerSignatureContent;

    public byte[] getCustomerSignatureContent() {
        return customerSignatureContent;
    }

    public void setCustomerSignatureContent(byte[] customerSignatureContent) {
        // An empty array is stored as null, so an absent signature has a single form and
        // encodeContent skips it.
        this.customerSignatureContent = (customerSignatureContent == null || customerSignatureContent.length == 0) ? null : customerSignatureContent;
    }

    @DatabaseField
    private String customerSignatureContentType;

    public String getCustomerSignatureContentType() {
        return customerSignatureContentType;
    }

    public void setCustomerSignatureContentType(String customerSignatureContentType) {
        this.customerSignatureContentType = customerSignatureContentType;
    }

    @DatabaseField
    private Long customerSignatureSize;

    public Long getCustomerSignatureSize() {
        return customerSignatureSize;
    }

    public void setCustomerSignatureSize(Long customerSignatureSize) {
        this.customerSignatureSize = customerSignatureSize;
    }

    /**
     * Base64 form of the signature bytes used for transport; it is not a column. encodeContent
     * fills it, and decodeContent turns it back into bytes and clears it.
     */
    private String customerSignatureContentBase64;

    public String getCustomerSignatureContentBase64() {
        return customerSignatureContentBase64;
    }

    public void setCustomerSignatureContentBase64(String customerSignatureContentBase64) {
        this.customerSignatureContentBase64 = customerSignatureContentBase64;
    }

    @DatabaseField(width = 100)
    private String customerSignatoryName;

    public String getCustomerSignatoryName() {
        return customerSignatoryName;
    }

    public void setCustomerSignatoryName(String customerSignatoryName) {
        this.customerSignatoryName = customerSignatoryName;
    }

    @DatabaseField(width = 256)
    private String customerExtraInfo;

    public String getCustomerExtraInfo() {
        return customerExtraInfo;
    }

    public void setCustomerExtraInfo(String customerExtraInfo) {
        this.customerExtraInfo = customerExtraInfo;
    }

    @DatabaseField(useGetSet = true)
    private Boolean printCustomerExtraInfo = true;

    public Boolean getPrintCustomerExtraInfo() {
        // Null reads as true, matching the field default.
        return (printCustomerExtraInfo == null) ? true : printCustomerExtraInfo;
    }

    public void setPrintCustomerExtraInfo(Boolean printCustomerExtraInfo) {
        this.printCustomerExtraInfo = printCustomerExtraInfo;
    }

    @DatabaseField(useGetSet = false, width = 100)
    private String businessNumber;

    public String getBusinessNumber() {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    public Boolean getClosed() {
        // Returns the raw field, which may be null, unlike getIsClosed.
        return isClosed;
    }

    public void setClosed(Boolean isClosed) {
        this.isClosed = isClosed;
    }


    @DatabaseField(width = 100)
    private String orderReference;

    public String getOrderReference() {
        return orderReference;
    }

    public void setOrderReference(String value) {
        this.orderReference = value;
    }

    @DatabaseField(width = 50)
    private String peppolId;

    public String getPeppolId() {
        return peppolId;
    }

    public void setPeppolId(String peppolId) {
        this.peppolId = peppolId;
    }

    @DatabaseField
    public Boolean einvoiceB2B;


    /**
     * Rounding mode used by every GST division and rounding here and in the RateSum getters.
     * initializeTax sets it from the GST_ROUNDING_MODE global setting or copies it from a source
     * document; there is no default in this class.
     */
    @DatabaseField
    private RoundingMode gstRoundingMode;

    public RoundingMode getGstRoundingMode() {
        return gstRoundingMode;
    }

    public void setGstRoundingMode(RoundingMode value) {
        this.gstRoundingMode = value;
    }

    /**
     * Only Boolean.TRUE switches totals and GST to the per-rate computation in getRateSumMap; null
     * and false both use line sums.
     */
    @DatabaseField
    private Boolean calculateGstOnSummary;

    public Boolean getCalculateGstOnSummary() {
        return calculateGstOnSummary;
    }

    public void setCalculateGstOnSummary(Boolean value) {
        this.calculateGstOnSummary = value;
    }

    /**
     * getTaxRegimeCombo joins the regime, operation and exempt codes into the rate label when the
     * USE_TAX_REGIME_CODE setting is on.
     */
    @DatabaseField(width = 25)
    private String taxExemptCode; // tax combos

    public String getTaxExemptCode() {
        return taxExemptCode;
    }

    public void setTaxExemptCode(String value) {
        this.taxExemptCode = value;
    }

    @DatabaseField(width = 25)
    private String taxOperationCode;

    public String getTaxOperationCode() {
        return taxOperationCode;
    }

    public void setTaxOperationCode(String value) {
        this.taxOperationCode = value;
    }

    @DatabaseField(width = 25)
    private String taxRegimeCode;

    public String getTaxRegimeCode() {
        return taxRegimeCode;
    }

    public void setTaxRegimeCode(String value) {
        this.taxRegimeCode = value;
    }

    public abstract List<? extends DocumentDetail> getDetails();

    public abstract DocumentStatus getStatus();

    public String toString() {
        // Builds "number - customer name" and drops whatever is missing. For example, number 42
        // with customer X gives "42 - X", and number 0 with the same customer gives just "X".
        String number = "";
        if (getNumber() != null && getNumber() > 0) {
            number = Long.toString(getNumber());
        }
        if (getCustomer() != null) {
            if (number.trim().length() > 0)
                number += " - ";
            number += getCustomer().getName();
        }
        return number;
    }

    /**
     * Best available email address
     */
    public String getEmailAddress() {
        // Uses the document's own address email when it is non-blank, otherwise the customer's
        // address email, which may itself be null or blank.
        if (getAddress() != null && getAddress().getEmail() != null && getAddress().getEmail().trim().length() > 0) {
            return getAddress().getEmail();
        }
        else if (getCustomer() != null && getCustomer().getAddress() != null)
            return getCustomer().getAddress().getEmail();
        return null;
    }

    public String getAddressString(Context ctx) {
        if (getAddress() == null)
            return "";
        return getAddress().getAddressString(ctx);
    }

    public String getCustomerString() {
        if (getCustomer() == null)
            return "";
        return getCustomer().toString();
    }

    public BigDecimal getAmountBeforeDiscount() {
        // The first call computes and stores the value, and later calls return the stored one. A
        // fixed price is returned unscaled, while line sums are rounded HALF_UP to two places.
        BigDecimal result = (BigDecimal) getCachedValue("amountBeforeDiscount");
        if (result != null)
            return result;

        if (getFixedPrice() != null) {
            result = getFixedPrice();
        }
        else {
            BigDecimal amountBeforeDiscount = BigDecimal.ZERO;
            for (DocumentDetail detail : getDetails()) {
                // getFixedPrice is null on this branch, so each line computes its own amount.
                amountBeforeDiscount = amountBeforeDiscount.add(detail.getAmountBeforeDiscountRaw(getFixedPrice()));
            }

            result = amountBeforeDiscount.setScale(2, RoundingMode.HALF_UP);
        }

        setCachedValue("amountBeforeDiscount", result);
        return result;
    }

    public BigDecimal getAmount() {
        BigDecimal result = (BigDecimal) getCachedValue("amount");
        if (result != null)
            return result;

        // With inclusive GST the amount is the total itself, so this delegates to getTotalAmount.
        // Otherwise it returns the fixed price or the rounded sum of line amounts.
        if (getGstInclusive()) {
            result = getTotalAmount();
        }
        else if (getFixedPrice() != null) {
            result = getFixedPrice();
        }
        else {
            BigDecimal amount = BigDecimal.ZERO;
            for (DocumentDetail detail : getDetails()) {
                amount = amount.add(detail.getAmountRaw(getFixedPrice()));
            }

            result = amount.setScale(2, RoundingMode.HALF_UP);
        }

        setCachedValue("amount", result);
        return result;
    }

    /**
     * Total amount including GST.
     * If fixed price, that value or that value plus gst depending on gst inclusive setting.
     * If not fixed price, sum of totals on the document or the sum of rate sums depending on calculate gst on summary setting.
     */
    public BigDecimal getTotalAmount() {
        BigDecimal result = (BigDecimal) getCachedValue("totalAmount");
        if (result != null)
            return result;

        // Inclusive fixed prices already hold the GST, while exclusive ones have getGSTAmount
        // added. For example, 100 at ten percent exclusive gives 110.00.
        if (getFixedPrice() != null) {
            if (getGstInclusive())
                result = getFixedPrice();
            else
                result = getFixedPrice().add(getGSTAmount());
        }
        else {
            BigDecimal amount = BigDecimal.ZERO;

            // A document whose flag was never set by initializeTax or a setter is treated as not
            // calculating GST on summary.
            if (Boolean.TRUE.equals(getCalculateGstOnSummary())) {
                for (RateSum sum : getRateSumMap().values()) {
                    // Each rate sum adds its GST and net parts, so the total follows the per-rate
                    // rounding in getRateSumMap rather than per-line figures.
                    amount = amount.add(sum.getAmount()).add(sum.getNetAmount());
                }
            }
            else {
                for (DocumentDetail detail : getDetails()) {
                    if (getGstInclusive()) {
                        amount = amount.add(detail.getAmountRaw(getFixedPrice())); // total incl. gst
                    }
                    else {
                        // Exclusive lines add their own computed GST, passing false for the
                        // reversed flag along with the document's charge and inclusive flags.
                        amount = amount.add(detail.getAmountRaw(getFixedPrice()).add(detail.getGSTAmountRaw(false, getChargeGST(), getGstInclusive(), getFixedPrice())));
                    }
                }
            }

            // The line total is rounded once at the end, HALF_UP to two places, not with the GST
            // rounding mode.
            result = amount.setScale(2, RoundingMode.HALF_UP);
        }

        setCachedValue("totalAmount", result);
        return result;
    }

    /**
     * Amount payable by the customer, takes into account potential rot/rut payable by the government
     */
    public BigDecimal getPayableAmount() {
        BigDecimal result = (BigDecimal) getCachedValue("payableAmount");
        if (result != null)
            return result;

        BigDecimal amount = BigDecimal.ZERO;

        // A fixed-price document gets no rot/rut deduction, so it pays its total. Otherwise the
        // rot/rut amount is subtracted; for example, 12500 minus 5000 gives 7500.00.
        if (getFixedPrice() != null) {
            result = getTotalAmount();
        }
        else {
            amount = getTotalAmount().subtract(getRotRutAmount());
            result = amount.setScale(2, RoundingMode.HALF_UP);
        }

        setCachedValue("payableAmount", result);
        return result;
    }

    public BigDecimal getReversedGstAmount() {
        // Reverse-charge GST, nonzero only when reverseGst is set.
        return getGSTAmount(true);
    }

    public BigDecimal getGSTAmount() {
        return getGSTAmount(false);
    }

    /**
     * Total GST amount of the document, normal or reverse.
     * If fixed price, calculate from fixed price amount.
     * If not fixed price, sum of totals on the document or the sum of rate sums depending on calculate gst on summary setting.
     */
    public BigDecimal getGSTAmount(boolean reversed) {
        BigDecimal gstAmount = BigDecimal.ZERO;
        // Without GST both normal and reversed amounts are zero, and nothing is cached.
        if (!getUseGst())
            return gstAmount;

        // Normal and reversed amounts are cached under separate keys.
        String cacheKey = reversed ? "reversedGstAmount" : "gstAmount";
        BigDecimal result = (BigDecimal) getCachedValue(cacheKey);
        if (result != null)
            return result;

        // Normal GST is computed only when chargeGST is set, and reversed GST only when reverseGst
        // is set. Otherwise zero is returned without caching.
        if ((!reversed || (getReverseGst())) && (reversed || (getChargeGST()))) {
            if (getFixedPrice() != null) {
                BigDecimal gstRate = getGSTRate();
                BigDecimal price = getFixedPrice();

                // A missing or non-positive rate gives zero, returned before anything is cached.
                if (gstRate == null || gstRate.compareTo(BigDecimal.ZERO) <= 0) {
                    return BigDecimal.ZERO;
                }

                BigDecimal unroundedGstAmount = BigDecimal.ZERO;
                // Turns the percentage into a factor with seven decimals; for example, 10 percent
                // gives 1.1000000.
                BigDecimal multiplier = new BigDecimal(1).add(gstRate.divide(new BigDecimal(100), 7, getGstRoundingMode()));
                if (getGstInclusive()) {
                    // Inclusive example: 110 divided by 1.1000000 is 100.0000000, which leaves
                    // 10.0000000 of GST.
                    unroundedGstAmount = price.subtract(price.divide(multiplier, 7, getGstRoundingMode())); // gst part of the inclusive price
                }
                else {
                    // Exclusive example: 100 times 1.1000000 is 110, and subtracting 100 leaves 10
                    // of GST.
                    unroundedGstAmount = price.multiply(multiplier); // price plus gst
                    unroundedGstAmount = unroundedGstAmount.subtract(price); // gst only
                }

                // Rounds to two places with the document's GST rounding mode, for example
                // 10.0000000 becomes 10.00.
                gstAmount = unroundedGstAmount.setScale(2, getGstRoundingMode());
            }
            else {
                // In summary mode, GST is the sum of per-rate amounts recomputed from grouped
                // totals. Otherwise it is the sum of each line's own GST, rounded once at the end.
                if (Boolean.TRUE.equals(getCalculateGstOnSummary())) {
                    for (RateSum sum : getRateSumMap().values()) {
                       gstAmount = gstAmount.add(sum.getAmount());
                    }
                }
                else {
                    for (DocumentDetail detail : getDetails()) {
                        gstAmount = gstAmount.add(detail.getGSTAmountRaw(reversed, getChargeGST(), getGstInclusive(), getFixedPrice()));
                    }
                }
                gstAmount = gstAmount.setScale(2, getGstRoundingMode());
            }

            setCachedValue(cacheKey, gstAmount);
        }

        return gstAmount;
    }

    /**
     * One row per rate and label: amount is the GST, netAmount the part without GST, and rawAmount
     * the sum of the lines' raw amounts. The getters treat null as zero and round to two places
     * with the enclosing document's rounding mode.
     */
    protected class RateSum {
        public BigDecimal rate;
        public String description;
        public BigDecimal amount; // gst amount only
        public BigDecimal netAmount; // doc total amount less gst
        public BigDecimal rawAmount; // document total incl gst

        public String getText() {
            // Renders "description: net x rate = GST" from the rounded getters through
            // FormattingHelper.
            return description + ": " + FormattingHelper.instance().formatCurrency(getNetAmount(), true) + " x " + FormattingHelper.instance().formatPercent(getRate()) + " = " + FormattingHelper.instance().formatCurrency(getAmount(), true);
        }

        public BigDecimal getRate() {
            if (rate == null) return BigDecimal.ZERO;
            return rate.setScale(2, getGstRoundingMode());
        }

        public BigDecimal getAmount() {
            if (amount == null) return BigDecimal.ZERO;
            return amount.setScale(2, getGstRoundingMode());
        }

        public BigDecimal getNetAmount() {
            if (netAmount == null) return BigDecimal.ZERO;
            return netAmount.setScale(2, getGstRoundingMode());
        }
    };

    /**
     * Sum of document lines grouped by GST rate.
     * I.e. one GST rate sum for each GST rate.
     */
    public Map<String, RateSum> getRateSumMap() {
        // A reverse-ordered TreeMap, so iteration runs over the keys in descending string order
        // whatever the line order.
        Map<String, RateSum> result = new TreeMap<String, RateSum>(Collections.reverseOrder());

        for (DocumentDetail detail : getDetails()) {
            BigDecimal gstRate = detail.getGSTRate();
            // Lines without a rate are left out of every rate sum.
            if (gstRate == null)
                continue;

            // When GST is not charged, every line falls into a zero rate and gets the generated
            // label.
            if (!getChargeGST()) {
                gstRate = BigDecimal.ZERO;
            }

            String gstLabel = getChargeGST() ? detail.getGSTDescription() : null;
            if (SSUtil.empty(gstLabel)) {
                // Without a line description, the label is a prefix plus the formatted rate, using
                // the inclusive prefix when prices include GST.
                String prefix = getGstInclusive() ? WelriZaApplication.getAppContextCanBeNull().getString(R.string.lbl_including_gst_amount_colon) : WelriZaApplication.getAppContextCanBeNull().getString(R.string.lbl_gstrate);
                gstLabel = prefix + " " + FormattingHelper.instance().formatPercent(gstRate);
            }
            else {
                // With inclusive prices, a line description is replaced by the single including
                // label, so different rates are then told apart only by the key.
                if (getGstInclusive())
                    gstLabel = WelriZaApplication.getAppContextCanBeNull().getString(R.string.lbl_including);
            }

            // handle tax regime/operation/exempt combo
            String taxRegimeCombo = getTaxRegimeCombo();
            // The same combo, built from document fields, is appended to every label, so it never
            // splits lines that would otherwise share a sum.
            if (taxRegimeCombo != null) {
                gstLabel += " " + taxRegimeCombo;
            }

            // The key is the lowercased label plus the rate's string, so lines with the same label
            // and rate share one sum regardless of case. Because BigDecimal strings keep their
            // scale, rates 10 and 10.00 form separate keys.
            String key = gstLabel.toLowerCase() + gstRate.toString(); // incl is only for display
            if (!(result.containsKey(key))) {
                RateSum rateSum = new RateSum();
                rateSum.rate = gstRate;
                rateSum.description = gstLabel;
                rateSum.amount = BigDecimal.ZERO;
                rateSum.netAmount = BigDecimal.ZERO;
                rateSum.rawAmount = BigDecimal.ZERO;

                result.put(key, rateSum);
            }

            RateSum rateSum = result.get(key);
            // Each line's GST, net and raw amounts are rounded to two places before being added,
            // so the line-based figures are sums of rounded line values.
            rateSum.amount = rateSum.amount.add(detail.getGSTAmountRaw().setScale(2, getGstRoundingMode()));
            rateSum.netAmount = rateSum.netAmount.add(detail.getAmountExcludingGSTRaw().setScale(2, getGstRoundingMode()));
            rateSum.rawAmount = rateSum.rawAmount.add(detail.getAmountRaw().setScale(2, getGstRoundingMode()));
        }

        // In summary mode, each group's GST is recomputed from its summed raw amount, replacing
        // the sum of per-line GST.
        if (Boolean.TRUE.equals(getCalculateGstOnSummary())) {
            for (Map.Entry<String, RateSum> entry : result.entrySet()) {
                RateSum rateSum = entry.getValue();
                BigDecimal gstRate = rateSum.getRate().divide(new BigDecimal(100), 7, getGstRoundingMode());

                if (getGstInclusive()) {
                    // Inclusive example: raw 110 at ten percent gives 110 minus 110 divided by
                    // 1.1000000, which is 10.00 of GST and a net of 100.00.
                    rateSum.amount = rateSum.rawAmount.subtract(rateSum.rawAmount.divide(BigDecimal.ONE.add(gstRate), 7, getGstRoundingMode())).setScale(2, getGstRoundingMode());
                    rateSum.netAmount = rateSum.rawAmount.subtract(rateSum.amount);
                }
                else {
                    // Exclusive example: GST is the raw sum times the rate, so 100 times 0.1000000
                    // gives 10.00, while netAmount keeps the per-line sum.
                    rateSum.amount = rateSum.rawAmount.multiply(gstRate).setScale(2, getGstRoundingMode());
                }

                entry.setValue(rateSum);
            }
        }

        return result;
    }

    private String getTaxRegimeCombo() {
        // Returns null unless the USE_TAX_REGIME_CODE setting exists and is true and a regime code
        // is set. For example, regime A, operation B and no exempt code give "[A-B]".
        GlobalSetting globalSetting = GlobalSetting.getSettingForName("USE_TAX_REGIME_CODE");
        if (globalSetting == null || !globalSetting.getBooleanValue()) {
            return null;
        }

        if (SSUtil.empty(taxRegimeCode)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("[" + taxRegimeCode);
        if (!SSUtil.empty(taxOperationCode)) {
            builder.append("-" + taxOperationCode);
        }
        if (!SSUtil.empty(taxExemptCode)) {
            builder.append("-" + taxExemptCode);
        }
        builder.append("]");

        return builder.toString();
    }

    public BigDecimal getTotalLabourAmount() {
        // Fixed-price documents report zero without caching. Otherwise the totals of lines whose
        // item is labour are summed, rounded HALF_UP and cached.
        if (getFixedPrice() != null)
            return BigDecimal.ZERO;

        BigDecimal result = (BigDecimal) getCachedValue("totalLabourAmount");
        if (result != null)
            return result;

        BigDecimal amount = BigDecimal.ZERO;
        for (DocumentDetail detail : getDetails()) {
            if (detail.getItem().isLabour()) {
                amount = amount.add(detail.getTotalAmount());
            }
        }

        result = amount.setScale(2, RoundingMode.HALF_UP);
        setCachedValue("totalLabourAmount", result);
        return result;
    }

    public BigDecimal getTotalMaterialAmount() {
        // Same pattern as the labour total, but only for lines whose item type is MATERIAL.
        if (getFixedPrice() != null)
            return BigDecimal.ZERO;

        BigDecimal result = (BigDecimal) getCachedValue("totalMaterialAmount");
        if (result != null)
            return result;

        BigDecimal amount = BigDecimal.ZERO;
        for (DocumentDetail detail : getDetails()) {
            if (detail.getItem().getItemType() == ItemType.MATERIAL) {
                amount = amount.add(detail.getTotalAmount());
            }
        }

        result = amount.setScale(2, RoundingMode.HALF_UP);
        setCachedValue("totalMaterialAmount", result);
        return result;
    }

    public BigDecimal getTotalOtherAmount() {
        // Same pattern again, but only for lines whose item type is OTHER.
        if (getFixedPrice() != null)
            return BigDecimal.ZERO;

        BigDecimal result = (BigDecimal) getCachedValue("totalOtherAmount");
        if (result != null)
            return result;

        BigDecimal amount = BigDecimal.ZERO;
        for (DocumentDetail detail : getDetails()) {
            if (detail.getItem().getItemType() == ItemType.OTHER) {
                amount = amount.add(detail.getTotalAmount());
            }
        }

        result = amount.setScale(2, RoundingMode.HALF_UP);
        setCachedValue("totalOtherAmount", result);
        return result;
    }

    @DatabaseField
    private Boolean gstCashAccounting;

    public Boolean getGstCashAccounting() {
        return this.gstCashAccounting;
    }

    public void setGstCashAccounting(Boolean value) {
        this.gstCashAccounting = value;
    }

    /**
     * Has a request of payment been sent for ROT/RUT by the sender of the invoice?
     */
    public Boolean getRotRutPaymentRequested() {
        // In this class the rot/rut request accessors return fixed values: false, an empty string
        // and null.
        return false;
    }

    public String getRotRutPaymentRequestNumber() {
        return "";
    }

    public Date getRotRutPaymentRequestedDate() {
        return null;
    }

    public BigDecimal getRotRutAmount() {
        // Zero whenever rot/rut is off, before any cache lookup.
        if (getUseRotRut() == false)
            return BigDecimal.ZERO;

        BigDecimal result = (BigDecimal) getCachedValue("rotrutAmount");
        if (result != null)
            return result;

        if (getFixedPrice() != null) {
            // Fixed-price documents return zero without caching it.
            return BigDecimal.ZERO;
        }
        else {
            BigDecimal included = BigDecimal.ZERO;
            for (DocumentDetail detail : getDetails()) {
                // Only lines flagged for rot/rut count. Exclusive lines add their GST, so the base
                // is always the gross amount.
                if (detail.getRotRut()) {
                    if(getGstInclusive()) {
                        included = included.add(detail.getAmountRaw(getFixedPrice()));
                    }
                    else {
                        included = included.add(detail.getAmountRaw(getFixedPrice()).add(detail.getGSTAmountRaw()));
                    }
                }
            }

            BigDecimal amount = included;
            // With no eligible amount, zero is cached directly.
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                result = BigDecimal.ZERO;
            }
            else {
                // The percentage of the gross base, floored to whole units. For example, 12345 at
                // 50 gives 6172.5, which floors to 6172.
                BigDecimal halfAmount = amount.multiply(getRotRutPercent()).divide(new BigDecimal("100"), 0, RoundingMode.FLOOR);
                BigDecimal maxAmount = BigDecimal.ZERO;

                // The cap is the sum of the maxima of the persons whose ids are present. With no
                // person ids the cap stays zero, and so does the result.
                if (getIsRotRut1()) {
                    if (getRotMaximumAmount1() != null) {
                        maxAmount = getRotMaximumAmount1();
                    }
                }
                if (getIsRotRut2()) {
                    if (getRotMaximumAmount2() != null) {
                        maxAmount = maxAmount.add(getRotMaximumAmount2());
                    }
                }

                if (maxAmount.compareTo(BigDecimal.ZERO) == 0) {
                    result = BigDecimal.ZERO;
                }
                else {
                    // For example, 6172 against a cap of 5000 gives 5000, then floored to whole
                    // units.
                    result = (halfAmount.compareTo(maxAmount) > 0) ? maxAmount : halfAmount; // get lesser of the rot/rut percentage of the gross amount or maximum amount
                    result = result.setScale(0, RoundingMode.FLOOR);
                }
            }
        }

        setCachedValue("rotrutAmount", result);
        return result;
    }

    public BigDecimal getRotRutAmountNegative() {
        // The same amount with its sign flipped, for example 5000 becomes -5000.
        return BigDecimal.ZERO.subtract(getRotRutAmount());
    }

    /**
     * Total discount amount shown as negative amount in the summary section of the document.
     * If fixed price, discount amount is zero.
     * If not fixed price, sum of discounts of all lines.
     */
    public BigDecimal getDiscountAmount() {
        BigDecimal result = (BigDecimal) getCachedValue("discountAmount");
        if (result != null)
            return result;

        if (getFixedPrice() != null) {
            // Fixed-price documents return zero without caching it.
            return BigDecimal.ZERO;
        }
        else {
            BigDecimal discountAmount = BigDecimal.ZERO;
            for (DocumentDetail detail : getDetails()) {
                discountAmount = discountAmount.add(detail.getDiscountAmountRaw(getFixedPrice()));
            }

            // The sum of every line's discount, rounded HALF_UP to two places.
            result = discountAmount.setScale(2, RoundingMode.HALF_UP);
        }

        setCachedValue("discountAmount", result);
        return result;
    }

    /**
     * Number of document detail rows
     */
    public abstract long getLineCount(Context ctx);

    /**
     * Number of detail rows that are check for rotrut purposes
     */
    public abstract long countRotRutDetails(Context ctx);

    /**
     * Sets the customer and address ids and encodes the signature before sync
     */
    @Override
    public void prepareToSync() {
        // The parent prepares first. The signature is then encoded, and customerId and addressId
        // are refreshed from the attached objects, or cleared when those are absent, so the
        // transferred ids match the object graph.
        super.prepareToSync();

        encodeContent();

        if (customer != null) {
            setCustomerId(customer.getId());
        } else {
            setCustomerId(null);
        }

        if (getAddress() != null) {
            setAddressId(getAddress().getId());
        } else {
            setAddressId(null);
        }
    }

    public void encodeContent() {
        if (getCustomerSignatureContent() != null) {
            // NO_WRAP gives a single line with no line breaks, and decodeContent uses the same
            // flag to read it back.
            setCustomerSignatureContentBase64(Base64.encodeToString(getCustomerSignatureContent(), Base64.NO_WRAP));
        }
    }

    public void decodeContent() {
        if (getCustomerSignatureContentBase64() != null) {
            // After decoding, the Base64 copy is cleared so a later encodeContent rebuilds it from
            // the bytes.
            setCustomerSignatureContent(Base64.decode(getCustomerSignatureContentBase64(), Base64.NO_WRAP));
            setCustomerSignatureContentBase64(null);
        }
    }

    protected abstract DocumentDetail getNewDetailInstance();

    public List<Image> getImagesSorted() {
        // Standard attachment images come first, then the document's own images; null or empty
        // lists are skipped.
        ArrayList<Image> images = new ArrayList<Image>();

        List<Image> operationalImages = getStandardAttachmentImages();
        if (operationalImages != null && operationalImages.size() > 0) {
            images.addAll(operationalImages);
        }

        List<Image> additionalImages = getImages();
        if (additionalImages != null && additionalImages.size() > 0) {
            images.addAll(additionalImages);
        }
        return images;
    }

    public List<Image> getAttachmentsSorted(Context context) {
        // The reverse order: the document's attachments come first, then the standard attachment
        // images.
        ArrayList<Image> images = new ArrayList<Image>();

        List<Image> additionalImages = getAttachments(context);
        if (additionalImages != null && additionalImages.size() > 0) {
            images.addAll(additionalImages);
        }

        List<Image> operationalImages = getStandardAttachmentImages();
        if (operationalImages != null && operationalImages.size() > 0) {
            images.addAll(operationalImages);
        }

        return images;
    }

    public List<Image> getStandardAttachmentImages() {
        // One entry per standard attachment, including any null image, which
        // getImageIdStringsSorted skips.
        ArrayList<Image> images = new ArrayList<Image>();

        List<DocumentStandardAttachment> attachments = getStandardAttachments();
        if (attachments != null && attachments.size() > 0) {
            for (DocumentStandardAttachment attachment : attachments) {
                images.add(attachment.getImage());
            }
        }

        return images;
    }

    public int getImageCount(Context ctx, boolean sorted) {
        // The unsorted count covers only getImages, while the sorted count also includes standard
        // attachment images.
        if (!sorted) {
            return getImages().size();
        } else {
            return getImagesSorted().size();
        }
    }

    public List<String> getImageIdStringsSorted() {
        List<String> ids = new ArrayList<String>();
        // Null images are skipped, so the id list can be shorter than getImagesSorted.
        for (Image image : getImagesSorted()) {
            if (image != null)
                ids.add(image.getId());
        }
        return ids;
    }

    public boolean hasImages(Context ctx) {
        // Counts standard attachment images too, unlike getHasImages.
        return getImageCount(ctx, true) > 0;
    }

    public boolean hasAttachments(Context ctx) {
    	return getAttachmentsSorted(ctx).size() > 0;
    }

    public boolean hasNotes() {
        List<Note> notes = getNotes();
        return notes != null && notes.size() > 0;
    }


    public List<Note> getNotes() {
        return Note.getNotesForEntity(this);
    }

    public void delete(Context context) {
        // The default delete passes true for deletionTime.
        delete(context, true);
    }

    public void delete(Context context, boolean deletionTime) {
        Document document = this;
        // The sync flag is read once before anything is removed, and the same value goes to every
        // part deleted.
        boolean syncOnDbPersistence = document.isReadyToSync();

        Address address = document.getAddress();

        // Parts are removed in a fixed order: lines, then notes, then the document itself, its
        // address, and last its standard attachments.
        List<? extends DocumentDetail> details = document.getDetails();
        if(details != null) {
            for(DocumentDetail detail : details) {
                delete(context, detail, syncOnDbPersistence, deletionTime);
            }
        }

        List<Note> notes = document.getNotes();
        if(notes != null) {
            for(Note note : notes) {
                delete(context, note, syncOnDbPersistence, deletionTime);
            }
        }

        delete(context, document, syncOnDbPersistence, deletionTime);
        delete(context, address, syncOnDbPersistence, deletionTime);

        List<DocumentStandardAttachment> attachments = document.getStandardAttachments();
        if(attachments != null) {
            for(DocumentStandardAttachment attachment : attachments) {
                delete(context, attachment, syncOnDbPersistence, deletionTime);
            }
        }
    }

    public static void removeOpenAndExpired(Context context, Class clazz) {
        Date currentDate = new Date();
        // Three days in milliseconds: 1000 x 60 x 60 x 24 x 3 = 259,200,000, which fits in an int
        // before it widens to long.
        long threeDaysMs = 1000*60*60*24*3;
        Date cutoffDate = new Date(currentDate.getTime() - threeDaysMs);

        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            Dao dao = helper.getEntityDao(clazz);

            QueryBuilder builder = dao.queryBuilder();
            // Selects documents of the given class created at or before the cutoff that are still
            // not ready to sync, such as copies whose flag was never set back to true.
            Where where = builder.where().isNotNull("creationDate");
            where.and().le("creationDate", cutoffDate);
            where.and().eq("isReadyToSync", false);
            List<Document> documents = dao.query(builder.prepare());
            if(documents != null) {
                for(Document document : documents) {
                    document.delete(context);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and ends the run; documents already deleted stay deleted.
            Log.e("WelriZa", "Error when getting modified entities", e);
        }
    }

    public String getReferenceAndText() {
        // Joins the reference and text with the platform line separator. Either one alone is
        // returned without a separator, and an empty string comes back when both are empty.
        if (SSUtil.empty(getReference()) && SSUtil.empty(getText()))
            return "";

        boolean hasRef = false;
        StringBuffer desc = new StringBuffer();
        if(!SSUtil.empty(getReference())) {
            desc.append(getReference());
            hasRef = true;
        }
        if(!SSUtil.empty(getText())) {
            if(hasRef) {
                desc.append(System.getProperty("line.separator"));
            }
            desc.append(getText());
        }
        return desc.toString();
    }

    public boolean getHasImages(Context context) {
        // Only the document's own images count here, not standard attachments.
        List<Image> images = getImages();
        return (images!=null && images.size()>0);
    }

    public Document copy(Customer newCustomer, boolean copyImages, boolean useItemDefaults) {
        // A null customer means the copy keeps this document's customer.
        if(newCustomer == null) {
            newCustomer = this.getCustomer();
        }

        // copy header
        Document copy = getNewInstance();
        copy.setReadyToSync(false);

        Address address = new Address();
        // For the same customer, the address, tax flags and extra info come from this document;
        // for another customer, they come from that customer's record.
        if(newCustomer.getId().equals(this.getCustomer().getId())) {
            address.copyValuesFrom(getAddress());

            copy.setChargeGST(this.getChargeGST());
            copy.setReverseGst(this.getReverseGst());
            copy.setGstRegistrationNumber(this.getGstRegistrationNumber());

            copy.setCustomerExtraInfo(this.getCustomerExtraInfo());
            copy.setPrintCustomerExtraInfo(this.getPrintCustomerExtraInfo());
        } else {
            address.copyValuesFrom(newCustomer.getAddress());

            copy.setChargeGST(newCustomer.getChargeGST());
            copy.setReverseGst(newCustomer.getReverseGst());
            copy.setGstRegistrationNumber(newCustomer.getGstRegistrationNumber());

            copy.setCustomerExtraInfo(newCustomer.getExtraInfo());
            copy.setPrintCustomerExtraInfo(newCustomer.getPrintExtraInfo());
        }
        // The address is saved before being attached so that it has an id.
        DomainDBEntity.updateOrAdd(address);

        copy.setAddress(address);

        // setCustomer runs after the explicit values. It reapplies the customer's GST flags, or
        // false when the copy does not use GST, and keeps the registration number and extra info
        // set above unless they are empty.
        copy.setCustomer(newCustomer);

        copy.setUseGst(SettingsHelper.instance().getUseGst()); // we overwrite based on current global settings
        copy.setGstInclusive(this.getGstInclusive());
        copy.setGSTRate(this.getGSTRate());
        copy.setGSTDescription(this.getGSTDescription());

        copy.setReference(this.getReference());
        copy.setFixedPrice(this.getFixedPrice());
        copy.setText(this.getText());

        copy.setRotPersonalId1(this.getRotPersonalId1());
        copy.setRotMaximumAmount1(this.getRotMaximumAmount1());

        copy.setRotPersonalId2(this.getRotPersonalId2());
        copy.setRotMaximumAmount2(this.getRotMaximumAmount2());

        copy.setRotRealEstateId(this.getRotRealEstateId());
        copy.setRotHousingSociety(this.getRotHousingSociety());
        copy.setRotApartmentId(this.getRotApartmentId());

        copy.setUseRotRut(this.getUseRotRut());
        copy.setRotRutPercent(this.getRotRutPercent());

        copy.setCurrencyCode(this.getCurrencyCode());

        copyHookHeader(copy);
        // With a target, initializeTax gives the copy this document's rounding mode, summary flag
        // and tax codes, each only when its global setting exists.
        initializeTax(copy);

        DomainDBEntity.updateOrAdd(copy); // to get id, as foreign key

        if (copyImages) {
            copyHookImages(copy);
        }

        // Standard attachments are added only after the copy has been saved and has an id.
        copy.addStandardAttachments();


        // copy lines
        Date lastCreationDate = new Date(); // ensure everything is still in same relative order

        for(DocumentDetail originalDetail : this.getDetails()) {
            DocumentDetail detailsCopy = getNewDetailInstance();
            // Creation dates step one second apart, so a copy of three lines gets now, now plus 1
            // s and now plus 2 s, keeping the original order.
            detailsCopy.setCreationDate(lastCreationDate);

            Item originalItem = originalDetail.getItem();

            detailsCopy.setItem(originalItem);

            // With item defaults, the discount comes from the new customer and the GST from the
            // item's rate. The price comes from the item unless it is null or zero, and rot/rut is
            // cleared for non-labour items. Otherwise every value is copied from the original
            // line.
            if(useItemDefaults == true) {
                detailsCopy.setDiscount(newCustomer.getDiscount());
                detailsCopy.setGSTRate(originalItem.getGstRate().getRate());
                detailsCopy.setGSTDescription(originalItem.getGstRate().getDescription());
                if ((originalItem.getPrice() != null) && (originalItem.getPrice().compareTo(BigDecimal.ZERO) != 0)) {
                    detailsCopy.setPrice(originalItem.getPrice());
                }
                else {
                    detailsCopy.setPrice(originalDetail.getPrice());
                }
                detailsCopy.setCostPrice(originalItem.getCostPrice());
                // items that are not labour always get an unchecked RotRut checkbox
                if ((originalDetail.getRotRut() == true) && (!(originalItem.getItemType() == ItemType.LABOUR))) {
                    detailsCopy.setRotRut(false);
                }
                else {
                    detailsCopy.setRotRut(originalDetail.getRotRut());
                }
            }
            else {
                detailsCopy.setDiscount(originalDetail.getDiscount());
                detailsCopy.setGSTRate(originalDetail.getGSTRate());
                detailsCopy.setGSTDescription(originalDetail.getGSTDescription());
                detailsCopy.setPrice(originalDetail.getPrice());
                detailsCopy.setCostPrice(originalDetail.getCostPrice());
                detailsCopy.setRotRut(originalDetail.getRotRut());
            }
            detailsCopy.setQuantity(originalDetail.getQuantity());
            detailsCopy.setText(originalDetail.getText());

            copyHookDetail(copy, detailsCopy);

            // Each line is saved right after its hook runs, so the hook sees the line before it
            // has an id.
            DomainDBEntity.updateOrAdd(detailsCopy); // to get id

            lastCreationDate = new Date(lastCreationDate.getTime()+1000); // make next record one second after the last
        }

        return copy;
    }

    protected abstract void copyHookHeader(Document copy);
    protected abstract void copyHookImages(Document copy);
    protected abstract void copyHookDetail(Document copy, DocumentDetail detailsCopy);

    public void initializeTax(Document document) {
        GlobalSetting globalSetting = GlobalSetting.getSettingForName("GST_ROUNDING_MODE");
        // With a null argument, this document takes the global defaults. The rounding mode is the
        // constant named by GST_ROUNDING_MODE, which RoundingMode.valueOf rejects with
        // IllegalArgumentException when it is not a constant name. With a target, the target
        // receives this document's values instead.
        if (globalSetting != null) {
            String default_key = globalSetting.getStringValue();
            if (document != null) {
                document.setGstRoundingMode(this.getGstRoundingMode());
            }
            else {
                setGstRoundingMode(RoundingMode.valueOf(default_key));
            }
        }

        globalSetting = GlobalSetting.getSettingForName("CALCULATE_GST_ON_SUMMARY");
        // The summary flag follows the same rule: the global value when no target is given,
        // otherwise this document's value. A missing setting leaves the field untouched.
        if (globalSetting != null) {
            if (document != null) {
                document.setCalculateGstOnSummary(this.getCalculateGstOnSummary());
            }
            else {
                setCalculateGstOnSummary(globalSetting.getBooleanValue());
            }
        }

        globalSetting = GlobalSetting.getSettingForName("USE_TAX_REGIME_CODE");
        // Tax codes are only copied to a target; with a null argument nothing is set, even when
        // the setting exists.
        if (globalSetting != null) {
            if (document != null) {
                document.setTaxExemptCode(this.getTaxExemptCode());
                document.setTaxOperationCode(this.getTaxOperationCode());
                document.setTaxRegimeCode(this.getTaxRegimeCode());
            }
        }
    }
}

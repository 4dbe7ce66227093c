/*
 * Persists the app's company record through ORMLite and derives company-level answers from it:
 * contact, tax, bank and address text, logo, signature and document-background bytes, and
 * e-invoicing registration state. getTenant loads the first row of the tenant table into a static
 * cache, and later calls reuse it until reset clears it. Binary fields are kept as byte arrays for
 * the database and copied to Base64 strings by encodeContent, which prepareToSync calls;
 * decodeContent turns those strings back into bytes. Subscription checks walk this tenant's
 * TenantProduct rows and pick one best product, then judge day counts and grace periods on it.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.EreportingRegime;
import au.com.welriza.android.model.gateway.PlatformStatus;
import au.com.welriza.android.util.AddressFormatter;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Entity mapped by ORMLite to a table whose default name comes from the class name; the identifier
 * and the base sync preparation come from DomainDBEntity, and prepareToSync is extended at the end
 * of this class.
 */
@DatabaseTable
public class Tenant extends DomainDBEntity {

    /**
     * No-argument constructor that ORMLite uses to create instances when reading rows.
     */
    public Tenant() {
    }

    /**
     * Creates a tenant with an existing identifier, set through the base class before any other
     * field is filled.
     */
    public Tenant(String id) {
        super.setId(id);
    }

    @DatabaseField
    private Date createdTime;

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Short company code, declared unique and non-null in the schema, at most 10 characters wide.
     */
    @DatabaseField(unique = true, canBeNull = false, width = 10)
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @DatabaseField(width = 50)
    private String name;

    /**
     * Like several text getters here, a null column reads as an empty string, so display and
     * concatenation code need no null check; getters without this guard can return null.
     */
    public String getName() {
        if (name == null) return "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Email is declared unique and non-null in the schema, alongside the code.
     */
    @DatabaseField(unique = true, canBeNull = false, width = 60)
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @DatabaseField(width = 100)
    private String companyName;

    public String getCompanyName() {
        if (companyName == null) return "";
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @DatabaseField(width = 100)
    private String streetAddress;

    public String getStreetAddress() {
        if (streetAddress == null) return "";
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    @DatabaseField(width = 50)
    private String city;

    public String getCity() {
        if (city == null) return "";
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @DatabaseField(width = 60)
    private String postCode;

    public String getPostCode() {
        if (postCode == null) return "";
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    @DatabaseField(width = 25)
    private String stateOrTerritory;

    public String getStateOrTerritory() {
        return stateOrTerritory;
    }

    public void setStateOrTerritory(String stateOrTerritory) {
        this.stateOrTerritory = stateOrTerritory;
    }

    /**
     * Stored ISO country code, non-null in the schema and up to three characters; its setter
     * normalises the value and refreshes the country display name.
     */
    @DatabaseField(canBeNull = false, width = 3)
    private String countryIsoCode;

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        // The else pairs with the inner if: a blank code becomes null, and any other non-null code
        // is upper-cased with a fixed UK locale so the result does not depend on the device
        // locale, e.g. "nz" becomes "NZ".
        if (countryIsoCode != null) if (countryIsoCode.trim().length() == 0) countryIsoCode = null;
            else countryIsoCode = countryIsoCode.toUpperCase(Locale.UK);
        this.countryIsoCode = countryIsoCode;
        // Refreshes the stored country name only when the application context exists and the code
        // resolves to a Country; otherwise the previous country text is left as it was and may not
        // match the new code.
        if (countryIsoCode != null) {
            Context appContext = WelriZaApplication.getAppContextCanBeNull();
            if (appContext != null) {
                Country country = Country.getCountry(appContext, countryIsoCode);
                if (country != null) setCountry(country.getName());
            }
        }
    }

    /**
     * Three-character currency code, non-null in the schema; unlike the country code it is stored
     * exactly as given, with no trimming or case change.
     */
    @DatabaseField(canBeNull = false, width = 3)
    private String currencyCode;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Free-text country name, used as the fallback in getCountryName and overwritten by
     * setCountryIsoCode whenever the code resolves.
     */
    @DatabaseField(width = 100)
    private String country;

    public String getCountry() {
        if (country == null) return "";
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Prefers a fresh lookup from the ISO code with the given context and falls back to the stored
     * country text, which reads as an empty string when null; a code that SSUtil.empty reports as
     * empty, or one that does not resolve, takes the fallback.
     */
    public String getCountryName(Context context) {
        if (!SSUtil.empty(getCountryIsoCode())) {
            Country country = Country.getCountry(context, getCountryIsoCode());
            if (country != null) return country.getName();
        }
        return getCountry();
    }

    @DatabaseField(width = 25)
    private String phone1;

    public String getPhone1() {
        if (phone1 == null) return "";
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    @DatabaseField(width = 25)
    private String phone2;

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    @DatabaseField(width = 100)
    private String businessNumber;

    public String getBusinessNumber() {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    @DatabaseField(width = 100)
    private String gstRegistrationNumber;

    public String getGstRegistrationNumber() {
        return gstRegistrationNumber;
    }

    public void setGstRegistrationNumber(String gstRegistrationNumber) {
        this.gstRegistrationNumber = gstRegistrationNumber;
    }

    @DatabaseField(width = 100)
    private String account;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Defaults to false for new objects; unlike isDemoCompany and trialExtended, its getter
     * returns the stored value as is, null included.
     */
    @DatabaseField
    private Boolean disabled = Boolean.FALSE;

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @DatabaseField
    private Boolean isDemoCompany = Boolean.FALSE;

    public Boolean getIsDemoCompany() {
        if (isDemoCompany == null) return Boolean.FALSE;
        return isDemoCompany;
    }

    public void setIsDemoCompany(Boolean isDemoCompany) {
        this.isDemoCompany = isDemoCompany;
    }

    @DatabaseField
    private Boolean trialExtended = Boolean.FALSE;

    public Boolean getTrialExtended() {
        if (trialExtended == null) return Boolean.FALSE;
        return trialExtended;
    }

    public void setTrialExtended(Boolean trialExtended) {
        this.trialExtended = trialExtended;
    }

    @DatabaseField(width = 256)
    private String extraInfo;

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * With useGetSet ORMLite reads and writes this column through the getter and setter, so a null
     * value is written as true because the getter maps null to true.
     */
    @DatabaseField(useGetSet = true)
    private Boolean setupCompleted = Boolean.TRUE;

    public Boolean getSetupCompleted() {
        if (setupCompleted == null) return Boolean.TRUE;
        return setupCompleted;
    }

    public void setSetupCompleted(Boolean setupCompleted) {
        this.setupCompleted = setupCompleted;
    }

    @DatabaseField(width = 25)
    private String otherInfo1;

    public String getOtherInfo1() {
        return otherInfo1;
    }

    public void setOtherInfo1(String otherInfo1) {
        this.otherInfo1 = otherInfo1;
    }

    @DatabaseField(width = 50)
    private String otherInfo2;

    public String getOtherInfo2() {
        return otherInfo2;
    }

    public void setOtherInfo2(String otherInfo2) {
        this.otherInfo2 = otherInfo2;
    }

    @DatabaseField(width = 100)
    private String otherInfo3;

    public String getOtherInfo3() {
        return otherInfo3;
    }

    public void setOtherInfo3(String otherInfo3) {
        this.otherInfo3 = otherInfo3;
    }

    @DatabaseField
    private String timeZoneID;

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public void setTimeZoneID(String timeZoneID) {
        this.timeZoneID = timeZoneID;
    }

    /**
     * Raw logo bytes persisted as a blob column; the transient modifier keeps them out of Java
     * serialization, and the Base64 copy made by encodeContent is the form that serialization
     * keeps.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] companyLogoContent;

    public byte[] getCompanyLogoContent() {
        return companyLogoContent;
    }

    public void setCompanyLogoContent(byte[] companyLogoContent) {
        // An empty array is stored as null, so getCompanyLogoImage and encodeContent treat it as
        // no logo.
        if (companyLogoContent != null && companyLogoContent.length == 0) companyLogoContent = null;
        this.companyLogoContent = companyLogoContent;
    }

    @DatabaseField
    private String companyLogoContentType;

    public String getCompanyLogoContentType() {
        return companyLogoContentType;
    }

    public void setCompanyLogoContentType(String companyLogoContentType) {
        this.companyLogoContentType = companyLogoContentType;
    }

    @DatabaseField
    private Long companyLogoSize;

    public Long getCompanyLogoSize() {
        return companyLogoSize;
    }

    public void setCompanyLogoSize(Long companyLogoSize) {
        this.companyLogoSize = companyLogoSize;
        // Every size change puts a new random id into the static temporaryLogoImageID, so an Image
        // built afterwards by getCompanyLogoImage gets a different id from one built before; the
        // id is shared by all Tenant instances.
        temporaryLogoImageID = UUID.randomUUID().toString();
    }

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] companySignatureContent;

    public byte[] getCompanySignatureContent() {
        return companySignatureContent;
    }

    public void setCompanySignatureContent(byte[] companySignatureContent) {
        // Same empty-to-null rule as the logo bytes, so an empty signature yields no signature
        // image.
        if (companySignatureContent != null && companySignatureContent.length == 0) companySignatureContent = null;
        this.companySignatureContent = companySignatureContent;
    }

    @DatabaseField
    private String companySignatureContentType;

    public String getCompanySignatureContentType() {
        return companySignatureContentType;
    }

    public void setCompanySignatureContentType(String companySignatureContentType) {
        this.companySignatureContentType = companySignatureContentType;
    }

    @DatabaseField
    private Long companySignatureSize;

    public Long getCompanySignatureSize() {
        return companySignatureSize;
    }

    public void setCompanySignatureSize(Long companySignatureSize) {
        this.companySignatureSize = companySignatureSize;
        // Renews the shared temporarySignatureImageID, as setCompanyLogoSize does for the logo.
        temporarySignatureImageID = UUID.randomUUID().toString();
    }

    @DatabaseField
    private Boolean companyLogoAdjustTransparency = Boolean.FALSE;

    public Boolean getCompanyLogoAdjustTransparency() {
        // A null column reads as true here, whereas a newly constructed object starts with false.
        if (companyLogoAdjustTransparency == null) return true;
        return companyLogoAdjustTransparency;
    }

    public void setCompanyLogoAdjustTransparency(Boolean companyLogoAdjustTransparency) {
        this.companyLogoAdjustTransparency = companyLogoAdjustTransparency;
    }

    /**
     * Not a database column: holds the Base64 form of the logo between encodeContent and
     * decodeContent, and decodeContent clears it after converting back to bytes.
     */
    private String companyLogoContentBase64;

    public String getCompanyLogoContentBase64() {
        return companyLogoContentBase64;
    }

    public void setCompanyLogoContentBase64(String companyLogoContentBase64) {
        this.companyLogoContentBase64 = companyLogoContentBase64;
    }

    private String companySignatureContentBase64;

    public String getCompanySignatureContentBase64() {
        return companySignatureContentBase64;
    }

    public void setCompanySignatureContentBase64(String companySignatureContentBase64) {
        this.companySignatureContentBase64 = companySignatureContentBase64;
    }

    @DatabaseField(width = 100)
    private String companySignatoryName;

    public String getCompanySignatoryName() {
        return companySignatoryName;
    }

    public void setCompanySignatoryName(String companySignatoryName) {
        this.companySignatoryName = companySignatoryName;
    }

    @DatabaseField
    private Boolean companySignaturePrintOnInvoice = Boolean.TRUE;

    public Boolean getCompanySignaturePrintOnInvoice() {
        // A null value is replaced by true in the field itself, so the first read also changes
        // what a later save writes.
        if (companySignaturePrintOnInvoice == null)
            companySignaturePrintOnInvoice = Boolean.TRUE;
        return companySignaturePrintOnInvoice;
    }

    public void setCompanySignaturePrintOnInvoice(Boolean companySignaturePrintOnInvoice) {
        this.companySignaturePrintOnInvoice = companySignaturePrintOnInvoice;
    }

    /**
     * Ids for the unsaved Image and DocumentBackgroundImage objects built from this tenant's
     * bytes; they are static, generated at class load and renewed only by the matching size
     * setters.
     */
    private static String temporaryLogoImageID = UUID.randomUUID().toString();
    private static String temporarySignatureImageID = UUID.randomUUID().toString();
    private static String temporaryDocumentBackgroundID = UUID.randomUUID().toString();

    @DatabaseField
    private Boolean companySignaturePrintOnQuote = Boolean.TRUE;

    public Boolean getCompanySignaturePrintOnQuote() {
        if (companySignaturePrintOnQuote == null)
            companySignaturePrintOnQuote = Boolean.TRUE;
        return companySignaturePrintOnQuote;
    }

    public void setCompanySignaturePrintOnStatement(Boolean companySignaturePrintOnStatement) {
        this.companySignaturePrintOnStatement = companySignaturePrintOnStatement;
    }

    @DatabaseField
    private Boolean companySignaturePrintOnStatement = Boolean.TRUE;

    public Boolean getCompanySignaturePrintOnStatement() {
        if (companySignaturePrintOnStatement == null)
            companySignaturePrintOnStatement = Boolean.TRUE;
        return companySignaturePrintOnStatement;
    }

    public void setCompanySignaturePrintOnQuote(Boolean companySignaturePrintOnQuote) {
        this.companySignaturePrintOnQuote = companySignaturePrintOnQuote;
    }

    /**
     * Id of the chosen document background, 36 characters wide, which fits the canonical string
     * form of a UUID.
     */
    @DatabaseField(width = 36)
    private String selectedDocumentBackgroundId;

    public String getSelectedDocumentBackgroundId() {
        return selectedDocumentBackgroundId;
    }

    public void setSelectedDocumentBackgroundId(String selectedDocumentBackgroundId) {
        this.selectedDocumentBackgroundId = selectedDocumentBackgroundId;
    }

    @DatabaseField(width = 255)
    private String documentBackgroundName;

    public String getDocumentBackgroundName() {
        return documentBackgroundName;
    }

    public void setDocumentBackgroundName(String documentBackgroundName) {
        this.documentBackgroundName = documentBackgroundName;
    }

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] documentBackgroundContent;

    public byte[] getDocumentBackgroundContent() {
        return documentBackgroundContent;
    }

    public void setDocumentBackgroundContent(byte[] documentBackgroundContent) {
        // Empty background bytes are stored as null, which makes getDocumentBackgroundImage return
        // null.
        if (documentBackgroundContent != null && documentBackgroundContent.length == 0) documentBackgroundContent = null;
        this.documentBackgroundContent = documentBackgroundContent;
    }

    @DatabaseField
    private String documentBackgroundContentType;

    public String getDocumentBackgroundContentType() {
        return documentBackgroundContentType;
    }

    public void setDocumentBackgroundContentType(String documentBackgroundContentType) {
        this.documentBackgroundContentType = documentBackgroundContentType;
    }

    @DatabaseField
    private Long documentBackgroundSize;

    public Long getDocumentBackgroundSize() {
        return documentBackgroundSize;
    }

    public void setDocumentBackgroundSize(Long documentBackgroundSize) {
        this.documentBackgroundSize = documentBackgroundSize;
        // Renews the shared temporaryDocumentBackgroundID, so a background image built after the
        // change carries a new id.
        temporaryDocumentBackgroundID = UUID.randomUUID().toString();
    }

    @DatabaseField
    private Integer documentBackgroundTransparency;

    public Integer getDocumentBackgroundTransparency() {
        return documentBackgroundTransparency;
    }

    public void setDocumentBackgroundTransparency(Integer documentBackgroundTransparency) {
        this.documentBackgroundTransparency = documentBackgroundTransparency;
    }

    @DatabaseField
    private Boolean documentBackgroundTransparencyChangeAllowed;

    public Boolean getDocumentBackgroundTransparencyChangeAllowed() {
        // Null is replaced by true in the field, the same lazy default that the signature print
        // flags use.
        if (documentBackgroundTransparencyChangeAllowed == null) documentBackgroundTransparencyChangeAllowed = true;
        return documentBackgroundTransparencyChangeAllowed;
    }

    public void setDocumentBackgroundTransparencyChangeAllowed(Boolean documentBackgroundTransparencyChangeAllowed) {
        this.documentBackgroundTransparencyChangeAllowed = documentBackgroundTransparencyChangeAllowed;
    }

    private String documentBackgroundContentBase64;

    public String getDocumentBackgroundContentBase64() {
        return documentBackgroundContentBase64;
    }

    public void setDocumentBackgroundContentBase64(String documentBackgroundContentBase64) {
        this.documentBackgroundContentBase64 = documentBackgroundContentBase64;
    }

    /**
     * Foreign key to a Language row; foreignAutoRefresh makes ORMLite load the full Language when
     * the tenant is queried, and transient keeps the object out of Java serialization, leaving
     * languageId as the serializable reference.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient Language language;

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        // Keeps languageId in step with the object, including clearing it when the language is
        // removed; because language is already assigned, setLanguageId skips its lookup here.
        this.language = language;
        if (language != null) setLanguageId(language.getId());
        else setLanguageId(null);
    }

    /**
     * Plain field, not a column: the language reference carried outside the database, kept
     * consistent by setLanguage, setLanguageId and prepareToSync.
     */
    private String languageId;

    public String getLanguageId() {
        // The attached Language's id takes precedence over the stored string, so a stale
        // languageId is never returned while a language is attached.
        if (language != null) return language.getId();
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
        // Resolves the Language entity only when none is attached yet; with a language already
        // set, the new id is stored but the attached object is kept, and a null id leaves the
        // attached language in place.
        if (languageId != null && language == null)
            language = (Language) DomainDBEntity.getEntityForId(Language.class, languageId);
    }

    @DatabaseField(width = 100)
    private String bankAccountName;

    public String getBankAccountName() {
        return bankAccountName;
    }

    public void setBankAccountName(String bankAccountName) {
        this.bankAccountName = bankAccountName;
    }

    @DatabaseField(width = 100)
    private String bankAccountNumber;

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    @DatabaseField(width = 255)
    private String bankBranchDetails;

    public String getBankBranchDetails() {
        return bankBranchDetails;
    }

    public void setBankBranchDetails(String bankBranchDetails) {
        this.bankBranchDetails = bankBranchDetails;
    }

    @DatabaseField(width = 100)
    private String bankBranchIdentifier;

    public String getBankBranchIdentifier() {
        return bankBranchIdentifier;
    }

    public void setBankBranchIdentifier(String bankBranchIdentifier) {
        this.bankBranchIdentifier = bankBranchIdentifier;
    }

    @DatabaseField(width = 100)
    private String bankSwiftBicCode;

    public String getBankSwiftBicCode() {
        return bankSwiftBicCode;
    }

    public void setBankSwiftBicCode(String bankSwiftBicCode) {
        this.bankSwiftBicCode = bankSwiftBicCode;
    }

    @DatabaseField
    private EinvoicePlatform einvoicePlatform;

    public EinvoicePlatform getEinvoicePlatform() {
        return einvoicePlatform;
    }

    public void setEinvoicePlatform(EinvoicePlatform einvoicePlatform) {
        this.einvoicePlatform = einvoicePlatform;
    }

    @DatabaseField
    private String einvoiceRegistrationErrorMessage;

    public String getEinvoiceRegistrationErrorMessage() {
        return einvoiceRegistrationErrorMessage;
    }

    public void setEinvoiceRegistrationErrorMessage(String einvoiceRegistrationErrorMessage) {
        this.einvoiceRegistrationErrorMessage = einvoiceRegistrationErrorMessage;
    }

    @DatabaseField
    private PlatformStatus einvoiceRegistrationStatus;

    public PlatformStatus getEinvoiceRegistrationStatus() {
        return einvoiceRegistrationStatus;
    }

    public void setEinvoiceRegistrationStatus(PlatformStatus einvoiceRegistrationStatus) {
        this.einvoiceRegistrationStatus = einvoiceRegistrationStatus;
    }

    @DatabaseField
    private Date einvoiceRegistrationStatusDate;

    public Date getEinvoiceRegistrationStatusDate() {
        return einvoiceRegistrationStatusDate;
    }

    public void setEinvoiceRegistrationStatusDate(Date einvoiceRegistrationStatusDate) {
        this.einvoiceRegistrationStatusDate = einvoiceRegistrationStatusDate;
    }

    @DatabaseField
    private Integer einvoiceRegistrationErrorCode;

    public Integer getEinvoiceRegistrationErrorCode() {
        return einvoiceRegistrationErrorCode;
    }

    public void setEinvoiceRegistrationErrorCode(Integer einvoiceRegistrationErrorCode) {
        this.einvoiceRegistrationErrorCode = einvoiceRegistrationErrorCode;
    }

    @DatabaseField(width = 512)
    private String einvoiceRegistrationUrl;

    public String getEinvoiceRegistrationUrl() {
        return einvoiceRegistrationUrl;
    }

    public void setEinvoiceRegistrationUrl(String einvoiceRegistrationUrl) {
        this.einvoiceRegistrationUrl = einvoiceRegistrationUrl;
    }

    @DatabaseField
    private Boolean einvoiceSendOnly = Boolean.FALSE;

    public Boolean getEinvoiceSendOnly() {
        if (einvoiceSendOnly == null) return Boolean.FALSE;
        return einvoiceSendOnly;
    }

    public void setEinvoiceSendOnly(Boolean einvoiceSendOnly) {
        this.einvoiceSendOnly = einvoiceSendOnly;
    }

    @DatabaseField
    private Boolean einvoiceVerifactu;

    public Boolean getEinvoiceVerifactu() {
        return einvoiceVerifactu;
    }

    public void setEinvoiceVerifactu(Boolean einvoiceVerifactu) {
        this.einvoiceVerifactu = einvoiceVerifactu;
    }

    @DatabaseField
    private Boolean ereporting;

    public Boolean getEreporting() {
        return ereporting;
    }

    public void setEreporting(Boolean ereporting) {
        this.ereporting = ereporting;
    }

    @DatabaseField
    private EreportingRegime ereportingRegime;

    public EreportingRegime getEreportingRegime() {
        return ereportingRegime;
    }

    public void setEreportingRegime(EreportingRegime ereportingRegime) {
        this.ereportingRegime = ereportingRegime;
    }

    //checks if tenant is already registered with einvoice/peppol channel
    public boolean registredForEinvoice() {
        // True only when a platform is set and the status is REGISTERED or CANCELLATION_REQUESTED,
        // so a tenant whose cancellation is still pending counts as registered; any other status,
        // or null, gives false.
        if (getEinvoicePlatform() != null) {
            PlatformStatus platformStatus = getEinvoiceRegistrationStatus();

            if (platformStatus != null && 
                (platformStatus==PlatformStatus.REGISTERED || platformStatus==PlatformStatus.CANCELLATION_REQUESTED ))
                return true;
        }
        return false;
    }

    //check if Company has not registered but has enabled use - used for reminder 
    public boolean showEinvoiceReminder() {
        // Reads the global USE_EINVOICE setting; with the setting off the result is false, and
        // with it on, a null, NOT_REGISTERED or REGISTRATION_CANCELLED status gives true while any
        // other status gives false.
        GlobalSetting gs=GlobalSetting.getSettingForName("USE_EINVOICE");
        
        if ( gs==null) {
           //status not synced
           return false;
        }
        if (gs.getBooleanValue()) {
            PlatformStatus platformStatus = getEinvoiceRegistrationStatus();
            if (platformStatus == null ||
                platformStatus==PlatformStatus.NOT_REGISTERED ||
                platformStatus==PlatformStatus.REGISTRATION_CANCELLED)
                   return true;
        }
        return false;
    }

    /**
     * Reaches the platform's serviceQualifier only after registredForEinvoice, which guarantees
     * the platform is non-null; matching is case-insensitive, so "PEPPOL" and "Peppol" both count.
     */
    public boolean usePeppol() {
        if (registredForEinvoice()) {
            return getEinvoicePlatform().serviceQualifier.equalsIgnoreCase("peppol");
        } else return false;
    }

    /**
     * Builds a new unsaved Image from the logo columns on each call, using the shared temporary
     * id; returns null when there are no logo bytes, which includes an empty array because the
     * setter stores that as null.
     */
    public Image getCompanyLogoImage() {
        if (getCompanyLogoContent() == null) return null;
        else {
            Image companyLogo = new Image();
            companyLogo.setId(temporaryLogoImageID);
            companyLogo.setContent(getCompanyLogoContent());
            companyLogo.setContentType(getCompanyLogoContentType());
            companyLogo.setSize(getCompanyLogoSize());
            return companyLogo;
        }
    }

    /**
     * Same construction as getCompanyLogoImage, from the signature columns and
     * temporarySignatureImageID.
     */
    public Image getCompanySignatureImage() {
        if (getCompanySignatureContent() == null) return null;
        else {
            Image companySignature = new Image();
            companySignature.setId(temporarySignatureImageID);
            companySignature.setContent(getCompanySignatureContent());
            companySignature.setContentType(getCompanySignatureContentType());
            companySignature.setSize(getCompanySignatureSize());
            return companySignature;
        }
    }

    /**
     * Builds a DocumentBackgroundImage from the background columns and adds the stored
     * transparency, which may be null; returns null when there are no background bytes.
     */
    public DocumentBackgroundImage getDocumentBackgroundImage() {
        if (getDocumentBackgroundContent() == null) return null;
        else {
            DocumentBackgroundImage selectedDocumentImage = new DocumentBackgroundImage();
            selectedDocumentImage.setId(temporaryDocumentBackgroundID);
            selectedDocumentImage.setContent(getDocumentBackgroundContent());
            selectedDocumentImage.setContentType(getDocumentBackgroundContentType());
            selectedDocumentImage.setSize(getDocumentBackgroundSize());
            selectedDocumentImage.setTransparency(getDocumentBackgroundTransparency());
            return selectedDocumentImage;
        }
    }

    /**
     * Process-wide cache of the single tenant row, filled by getTenant and cleared by reset.
     */
    private static Tenant tenant;

    /**
     * Returns the cached tenant or loads the first row of the tenant table; on a failure the error
     * is logged and null returned, and since the cache stays null the next call queries again.
     */
    public static Tenant getTenant(Context context) {
        if (tenant == null) {
            try {
                //only ever one tenant max on android
                tenant = DatabaseHelper.getHelper(context).getTenantDao().queryForFirst();
                // An empty table also leaves the cache null, so each call retries the query until
                // a row exists.
                if (tenant == null) return null;
            } catch (Exception e) {
                Log.e("WelriZa", "Error when getting tenant", e);
            }
        }
        return tenant;
    }

    /**
     * Clears the cache so the next getTenant call reloads the row from the database rather than
     * returning the old object.
     */
    public static void reset() {
        tenant = null;
    }

    /**
     * Fetches the TenantProduct rows whose TENANT_ID column refers to this tenant through the
     * base-class getAllFor helper; each subscription method below calls it afresh and works on
     * that list.
     */
    protected List<TenantProduct> getTenantProducts() {
        return getAllFor(TenantProduct.class, TenantProduct.COLUMNS.TENANT_ID.name, this, null, true);
    }

    public TenantProduct getBestSubscription() {
        return getBestSubscription(true);
    }

    /**
     * Searches uncancelled products first and repeats the search with cancelled products allowed
     * only if none passes the filters, so a live subscription beats any cancelled one even when
     * the cancelled one has more days left.
     */
    public TenantProduct getBestSubscription(boolean includeTrial) {
        TenantProduct bestProduct = getBestSubscription(includeTrial, false); //get best uncancelled
        if (bestProduct == null) bestProduct = getBestSubscription(includeTrial, true); //get best of any
        return bestProduct;
    }

    /**
     * Scans once and tracks two winners: the product with the most subscription days remaining and
     * the one with the most total days remaining; ties keep the earlier product because the
     * comparisons are strict.
     */
    public TenantProduct getBestSubscription(boolean includeTrial, boolean includeCancelled) {
        TenantProduct result = null;
        // Starting at Integer.MIN_VALUE lets the first product that passes the filters win even
        // with negative day counts, such as an expired subscription at -40.
        int daysRemaining = Integer.MIN_VALUE;
        TenantProduct resultForTotal = null;
        int totalDaysRemaining = Integer.MIN_VALUE;
        for (TenantProduct tProduct : getTenantProducts()) {
            if (!includeTrial && tProduct.getIsTrial()) continue;
            if (!includeCancelled && tProduct.getCancelled()) continue;
            int currentDays = tProduct.getSubscriptionDaysRemaining();
            if (currentDays > daysRemaining) {
                result = tProduct;
                daysRemaining = currentDays;
            }
            int totalCurrentDays = tProduct.getTotalDaysRemaining();
            if (totalCurrentDays > totalDaysRemaining) {
                resultForTotal = tProduct;
                totalDaysRemaining = totalCurrentDays;
            }
        }
        // The total-days winner is used only when no product beat the starting value on
        // subscription days; for example, A with 10 subscription and 40 total days and B with 20
        // and 25 gives B, since subscription days decide whenever any product qualifies.
        if (result == null) result = resultForTotal;
        return result;
    }

    /**
     * Counts only non-trial products and treats a non-blank purchase token or order id as proof of
     * payment; cancelled or expired products still count.
     */
    public boolean getHasHadPaidSubscription() {
        for (TenantProduct tProduct : getTenantProducts()) {
            if (tProduct.getIsTrial()) continue;
            if (tProduct.getPurchaseToken() != null && tProduct.getPurchaseToken().trim().length() > 0) return true;
            if (tProduct.getOrderId() != null && tProduct.getOrderId().trim().length() > 0) return true;
        }
        return false;
    }

    /**
     * Uses the default search, with trials included and cancelled products as the fallback, and
     * reports 0 when no product passes the filters.
     */
    public int getSubscriptionDaysRemaining() {
        TenantProduct bestProduct = getBestSubscription();
        if (bestProduct == null) return 0;
        else return bestProduct.getSubscriptionDaysRemaining();
    }

    /**
     * Valid while the best product's remaining days plus a grace period stay above zero; e.g. -20
     * days with a 31-day grace gives 11 and true, while -31 days gives 0 and false.
     */
    public boolean hasValidSubscription() {
        TenantProduct bestProduct = getBestSubscription();
        if (bestProduct == null) return false;
        // The 31-day grace applies only when the product has no linked Product; otherwise that
        // Product's own grace days replace it.
        Long gracePeriod = 31L;
        if (bestProduct.getProduct() != null) gracePeriod = bestProduct.getProduct().getGracePeriodDays();
        return bestProduct.getSubscriptionDaysRemaining() + gracePeriod.intValue() > 0;
    }

    /**
     * Judges only the single best product, with trials included in the search, so when that
     * product is a trial this returns false even if another non-trial product has days left;
     * expired products also fail because no grace period is added here.
     */
    public boolean hasValidNonAndroidSubscription() {
        TenantProduct bestProduct = getBestSubscription();
        if (bestProduct == null) return false;
        if (bestProduct.getSubscriptionDaysRemaining() <= 0) return false;
        if (bestProduct.getIsTrial()) return false;
        if (bestProduct.isAndroid()) return false;
        return true;
    }

    /**
     * Copies the tenant's address fields into a new Address and formats it; the third argument is
     * true only when the ISO code is non-blank.
     */
    public String getAddressString(Context context) {
        Address address = new Address();
        address.setStreetAddress(getStreetAddress());
        address.setCity(getCity());
        address.setPostCode(getPostCode());
        address.setStateOrTerritory(getStateOrTerritory());
        address.setCountryIsoCode(getCountryIsoCode());
        return AddressFormatter.formatAddress(
            context, address, getCountryIsoCode() != null && getCountryIsoCode().trim().length() > 0, true);
    }

    public boolean hasNotes() {
        List<Note> notes = getNotes();
        return notes != null && notes.size() > 0;
    }

    public List<Note> getNotes() {
        return Note.getNotesForEntity(this);
    }

    /**
     * Copies each non-null byte field into its Base64 string without line breaks; a null byte
     * field leaves its Base64 string as it was, and the bytes themselves are kept.
     */
    public void encodeContent() {
        if (getCompanyLogoContent() != null)
            setCompanyLogoContentBase64(Base64.encodeToString(getCompanyLogoContent(), Base64.NO_WRAP));
        if (getCompanySignatureContent() != null)
            setCompanySignatureContentBase64(Base64.encodeToString(getCompanySignatureContent(), Base64.NO_WRAP));
        if (getDocumentBackgroundContent() != null)
            setDocumentBackgroundContentBase64(Base64.encodeToString(getDocumentBackgroundContent(), Base64.NO_WRAP));
    }

    /**
     * Reverses encodeContent for each non-null Base64 string, passing the decoded bytes through
     * the setters so an empty result becomes null, then clears the string so a later call does not
     * decode it again.
     */
    public void decodeContent() {
        if (getCompanyLogoContentBase64() != null) {
            setCompanyLogoContent(Base64.decode(getCompanyLogoContentBase64(), Base64.NO_WRAP));
            setCompanyLogoContentBase64(null);
        }
        if (getCompanySignatureContentBase64() != null) {
            setCompanySignatureContent(Base64.decode(getCompanySignatureContentBase64(), Base64.NO_WRAP));
            setCompanySignatureContentBase64(null);
        }
        if (getDocumentBackgroundContentBase64() != null) {
            setDocumentBackgroundContent(Base64.decode(getDocumentBackgroundContentBase64(), Base64.NO_WRAP));
            setDocumentBackgroundContentBase64(null);
        }
    }

    @Override
    public void prepareToSync() {
        // Runs the base preparation first, then fills the Base64 fields and refreshes languageId
        // from the attached Language, so the data held in transient fields is also present in the
        // non-transient Base64 strings and languageId.
        super.prepareToSync();
        encodeContent();
        if (getLanguage() != null) setLanguageId(getLanguage().getId());
        else setLanguageId(null);
    }
}

/*
 * Turns named settings into typed values with fallbacks. Each public getter picks a SystemSetting
 * (user-edited) or GlobalSetting (server-set) name and passes it to one of the protected readers
 * at the end of the class. Those readers map a missing row or value to false, null, an empty
 * string, a string resource or a fixed default. Email subjects and texts are chosen per document
 * type by two matching switches. A subject falls back to the document heading, which in turn falls
 * back to a localized title. Readers that take a Context look the setting up through it, and use
 * the context-free lookup when it is null.
 */
package au.com.welriza.android.util;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.SystemSetting;

import java.math.BigDecimal;

/**
 * Typed access to the company's settings (SystemSetting rows, edited by the user) and to the
 * limits the server sets (GlobalSetting rows). Values are read through the settings caches of
 * those classes; clearCache() drops the SystemSetting cache so the next read reloads it.
 */
public class SettingsHelper {

	/**
	 * Created when the class loads; callers reach it through instance() because the constructor is
	 * protected.
	 */
	protected static SettingsHelper instance = new SettingsHelper();

	public static SettingsHelper instance() {
		return instance;
	}

	// Defaults for the server limits when no global setting is present (sizes are bytes)
	protected static final int DEFAULT_IMAGE_SIZE = 150000;
	protected static final int DEFAULT_MAX_LOGO_IMAGE_SIZE = 150000;
	protected static final int DEFAULT_MAX_BACKGROUND_IMAGE_SIZE = 300000;
	/**
	 * A count, not a size in bytes, unlike the three defaults above it.
	 */
	protected static final int DEFAULT_MAX_IMAGES_PER_DOCUMENT = 10;

	protected SettingsHelper() {}

	/**
	 * Drops the cached settings so changed or synced values are read again.
	 */
	public void clearCache() {
		// Only the SystemSetting cache is reset here; GlobalSetting lookups are not touched by
		// this call.
		SystemSetting.reset();
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// TAX
	// -----------------------------------------------------------------------------------------------------------------------------

	public boolean getUseGst() {
		return getBoolean(SystemSetting.USE_GST);
	}

	public boolean getGstInclusive() {
		return getBoolean(SystemSetting.GST_INCLUSIVE);
	}

	public boolean getUseReverseGst() {
		return getBoolean(SystemSetting.USE_REVERSE_GST);
	}

	// The GST rate the default tax rate setting points to; null when it is not set
	public GSTRate getDefaultGstRate() {
		SystemSetting setting = getSetting(SystemSetting.DEFAULT_GST_RATE);
		// A row without an entity id counts as unset, so getDefaultGSTRate is only called when the
		// setting names a rate.
		if (setting == null || SSUtil.empty(setting.getEntityId()))
			return null;

		return setting.getDefaultGSTRate();
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// ROT / RUT
	// -----------------------------------------------------------------------------------------------------------------------------

	public Boolean getUseRotRut() {
		// Boxed from getBoolean, so it is never null despite the Boolean type; a missing setting
		// gives FALSE.
		return getBoolean(SystemSetting.USE_ROT_RUT);
	}

	// Maximum ROT/RUT rebate per person, set by the server; zero when not set
	public BigDecimal getMaxAmountForRotRut() {
		BigDecimal amount = getGlobalNumber(GlobalSetting.MAX_AMOUNT_FOR_ROT_RUT);
		// Callers can compare against the limit without a null check; a limit stored only as an
		// integer is widened by getGlobalNumber.
		return amount == null ? BigDecimal.ZERO : amount;
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// DOCUMENT DEFAULTS
	// -----------------------------------------------------------------------------------------------------------------------------

	// Days a new quote is valid; null when not set
	public Integer getDefaultQuoteValidityDays() {
		// A value stored as a decimal number is cut to its whole part by getInteger, so 30.0 gives
		// 30.
		return getInteger(SystemSetting.DEFAULT_QUOTE_VALIDITY_DAYS);
	}

	// Days until a new invoice is due; null when not set
	public Integer getDefaultInvoiceDueDays() {
		return getInteger(SystemSetting.DEFAULT_INVOICE_DUE_DAYS);
	}

	public String getQuoteInformation() {
		return getString(SystemSetting.QUOTE_INFORMATION);
	}

	public String getInvoicePaymentInformation() {
		return getString(SystemSetting.INVOICE_PAYMENT_INFORMATION);
	}

	public String getEinvoiceBillingMethod() {
		return getString(SystemSetting.EINVOICE_BILLING_METHOD);
	}

	public String getLatePaymentPenaltyNote() {
		return getString(SystemSetting.LATE_PAYMENT_PENALTY_NOTE);
	}

	public String getEarlyPaymentDiscountNote() {
		return getString(SystemSetting.EARLY_PAYMENT_DISCOUNT_NOTE);
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// DOCUMENT HEADINGS (also used to name downloaded files)
	// -----------------------------------------------------------------------------------------------------------------------------

	public String getQuoteHeading(Context context) {
		// Falls back to the localized title when the heading setting is empty or only whitespace;
		// the other heading getters follow the same rule.
		return getStringOrDefault(context, SystemSetting.QUOTE_DOCUMENT_HEADING_TEXT, R.string.title_quote);
	}

	public String getInvoiceHeading(Context context) {
		return getStringOrDefault(context, SystemSetting.INVOICE_DOCUMENT_HEADING_TEXT, R.string.title_invoice);
	}

	public String getInvoiceReceiptHeading(Context context) {
		// Receipts reuse the invoice title as their default, so an unset receipt heading reads the
		// same as an invoice heading.
		return getStringOrDefault(context, SystemSetting.INVOICE_RECEIPT_HEADING_TEXT, R.string.title_invoice);
	}

	public String getStatementHeading(Context context) {
		return getStringOrDefault(context, SystemSetting.STATEMENT_DOCUMENT_HEADING_TEXT, R.string.title_customer_statement);
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// EMAIL
	// -----------------------------------------------------------------------------------------------------------------------------

	public boolean getCCMeOnQuoteEmail() {
		return getBoolean(SystemSetting.CC_ME_ON_QUOTE_EMAIL);
	}

	public boolean getCCMeOnInvoiceEmail() {
		return getBoolean(SystemSetting.CC_ME_ON_INVOICE_EMAIL);
	}

	public boolean getCCMeOnStatementEmail() {
		return getBoolean(SystemSetting.CC_ME_ON_STATEMENT_EMAIL);
	}

	/**
	 * Email subject for a document type (1 quote, 2 invoice, 3 reminder, 4 receipt, 5 Factur-X
	 * invoice). Without a subject setting it is the document heading and number, e.g.
	 * "Invoice 1042".
	 */
	public String getDocumentEmailSubject(Context context, Document document, int documentType) {
		// The context is passed on to the context-aware lookup; a null context still works through
		// the plain lookup.
		String subject = getString(context, getEmailSubjectSettingName(documentType));
		// A non-empty subject setting is returned as is, and the document number is never appended
		// to it.
		if (!SSUtil.empty(subject))
			return subject;

		// Reminders and any unlisted type get the invoice heading. With no settings, a reminder
		// numbered 1042 therefore gets the invoice title followed by " 1042".
		String heading = documentType == Document.TYPE_QUOTE ? getQuoteHeading(context)
				: documentType == Document.TYPE_INVOICE_RECEIPT ? getInvoiceReceiptHeading(context) : getInvoiceHeading(context);
		if (document != null && document.getNumber() != null)
			return heading + " " + document.getNumber();

		return heading;
	}

	// Email text for a document type; empty when not set
	public String getDocumentEmailText(Context context, Document document, int documentType) {
		String text = getString(context, getEmailTextSettingName(documentType));
		// Null becomes an empty string so the result can go straight into an email body.
		return text == null ? "" : text;
	}

	/**
	 * Email subject for a customer statement. Without a subject setting it is the statement
	 * heading and the customer's name.
	 */
	public String getStatementEmailSubject(Context context, Customer customer) {
		String subject = getString(context, SystemSetting.STATEMENT_EMAIL_SUBJECT);
		if (!SSUtil.empty(subject))
			return subject;

		String heading = getStatementHeading(context);
		// The " - " separator is added only when there is a name; a blank or missing name gives
		// the bare heading.
		if (customer != null && !SSUtil.empty(customer.getName()))
			return heading + " - " + customer.getName();

		return heading;
	}

	// Email text for a customer statement; empty when not set
	public String getStatementEmailText(Context context, Customer customer) {
		String text = getString(context, SystemSetting.STATEMENT_EMAIL_TEXT);
		return text == null ? "" : text;
	}

	/**
	 * Quotes, reminders and receipts each have their own subject setting; every other type value
	 * falls to the default and shares the invoice subject.
	 */
	protected String getEmailSubjectSettingName(int documentType) {
		switch (documentType) {
			case Document.TYPE_QUOTE: return SystemSetting.QUOTE_EMAIL_SUBJECT;
			case Document.TYPE_INVOICE_REMINDER: return SystemSetting.INVOICE_REMINDER_EMAIL_SUBJECT;
			case Document.TYPE_INVOICE_RECEIPT: return SystemSetting.INVOICE_RECEIPT_EMAIL_SUBJECT;
			default: return SystemSetting.INVOICE_EMAIL_SUBJECT;
		}
	}

	/**
	 * Mirrors getEmailSubjectSettingName case for case. A new document type must be added to both
	 * switches to get its own subject and text.
	 */
	protected String getEmailTextSettingName(int documentType) {
		switch (documentType) {
			case Document.TYPE_QUOTE: return SystemSetting.QUOTE_EMAIL_TEXT;
			case Document.TYPE_INVOICE_REMINDER: return SystemSetting.INVOICE_REMINDER_EMAIL_TEXT;
			case Document.TYPE_INVOICE_RECEIPT: return SystemSetting.INVOICE_RECEIPT_EMAIL_TEXT;
			default: return SystemSetting.INVOICE_EMAIL_TEXT;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// IMAGES (limits set by the server)
	// -----------------------------------------------------------------------------------------------------------------------------

	// Size in bytes an attached image is resized to
	public int getImageSize() {
		// The resize target is preferred, the maximum image size is the first fallback and
		// DEFAULT_IMAGE_SIZE the last, so with neither set the result is 150000.
		Integer size = getGlobalInteger(GlobalSetting.RESIZE_IMAGES_TO_SIZE);
		if (size == null)
			size = getGlobalInteger(GlobalSetting.MAX_IMAGE_SIZE);

		return size == null ? DEFAULT_IMAGE_SIZE : size;
	}

	public int getMaxLogoImageSize() {
		Integer size = getGlobalInteger(GlobalSetting.MAX_LOGO_IMAGE_SIZE);
		return size == null ? DEFAULT_MAX_LOGO_IMAGE_SIZE : size;
	}

	public int getMaxBackgroundImageSize() {
		Integer size = getGlobalInteger(GlobalSetting.MAX_DOCUMENT_BACKGROUND_IMAGE_SIZE);
		return size == null ? DEFAULT_MAX_BACKGROUND_IMAGE_SIZE : size;
	}

	public int getMaxImagesPerDocument() {
		Integer count = getGlobalInteger(GlobalSetting.MAX_IMAGES_PER_DOCUMENT);
		return count == null ? DEFAULT_MAX_IMAGES_PER_DOCUMENT : count;
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// VALUE ACCESS
	// -----------------------------------------------------------------------------------------------------------------------------

	protected SystemSetting getSetting(String name) {
		return SystemSetting.getSystemSettingForName(name);
	}

	/**
	 * A null context falls back to the context-free overload, so callers need not check it.
	 */
	protected SystemSetting getSetting(Context context, String name) {
		if (context == null)
			return getSetting(name);

		return SystemSetting.getSystemSettingForName(context, name);
	}

	// A missing setting or value reads as false
	protected boolean getBoolean(String name) {
		SystemSetting setting = getSetting(name);
		// Both the row and its Boolean value are checked before unboxing, because unboxing a null
		// would throw NullPointerException.
		return setting != null && setting.getBooleanValue() != null && setting.getBooleanValue();
	}

	// The integer value, or a whole number value; null when not set
	protected Integer getInteger(String name) {
		SystemSetting setting = getSetting(name);
		if (setting == null)
			return null;

		// The integer field is preferred. A number value is the fallback and loses any fraction in
		// intValue, so 14.9 reads as 14.
		if (setting.getIntegerValue() != null)
			return setting.getIntegerValue();

		if (setting.getNumberValue() != null)
			return setting.getNumberValue().intValue();

		return null;
	}

	protected String getString(String name) {
		SystemSetting setting = getSetting(name);
		return setting == null ? null : setting.getStringValue();
	}

	protected String getString(Context context, String name) {
		SystemSetting setting = getSetting(context, name);
		return setting == null ? null : setting.getStringValue();
	}

	// The setting's text, or the string resource when the setting is empty
	protected String getStringOrDefault(Context context, String name, int defaultResId) {
		String value = getString(context, name);
		// Whitespace-only text counts as empty, so a heading of "   " shows the resource title.
		if (value != null && value.trim().length() > 0)
			return value;

		// Without a context no resource can be read, so the raw value is returned, and it may be
		// null or blank.
		return context == null ? value : context.getString(defaultResId);
	}

	protected Integer getGlobalInteger(String name) {
		// Server limits are always looked up by name alone; no context is involved.
		GlobalSetting setting = GlobalSetting.getSettingForName(name);
		if (setting == null)
			return null;

		// Same order as getInteger: the integer field first, then the number value truncated to
		// its whole part.
		if (setting.getIntegerValue() != null)
			return setting.getIntegerValue();

		if (setting.getNumberValue() != null)
			return setting.getNumberValue().intValue();

		return null;
	}

	protected BigDecimal getGlobalNumber(String name) {
		GlobalSetting setting = GlobalSetting.getSettingForName(name);
		if (setting == null)
			return null;

		// The reverse of getGlobalInteger: the decimal is preferred so fractions survive, and an
		// integer such as 50000 is widened exactly to a BigDecimal with scale 0.
		if (setting.getNumberValue() != null)
			return setting.getNumberValue();

		if (setting.getIntegerValue() != null)
			return new BigDecimal(setting.getIntegerValue());

		return null;
	}
}

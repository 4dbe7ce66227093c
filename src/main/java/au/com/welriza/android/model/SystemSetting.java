/*
 * Stores one named configuration setting, whose value lives in one of several typed columns chosen
 * by type, plus display text that may be translated through Android string resources. Lookups by
 * name go through a static map that the synchronized loadSettings fills from the whole table. When
 * the map exists the answer comes from it; otherwise a single-row query is made. Saving or
 * deleting a setting clears SettingsHelper's cache and schedules loadSettings on a background
 * thread. reset empties the static state so the next lookup reloads everything. The string
 * constants are the names used as lookup keys.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable
public class SystemSetting extends DomainDBEntity
{
	@DatabaseField(width = 1000)
	private String stringValue;

	@DatabaseField
	private BigDecimal numberValue;
	
	@DatabaseField
	private Integer integerValue;	
	
	@DatabaseField
	private Boolean booleanValue;
	
	@DatabaseField(width = 500)
	private String information;	

	@DatabaseField(width = 250)
	private String informationTranslationKey;
	
	@DatabaseField(width = 250)
	private String description;

	@DatabaseField(width = 250)
	private String descriptionTranslationKey;
	
	@DatabaseField
	private String entityId;
	
	/**
	 * Selects which value field holds the setting's value; the TYPE_ constants below list the same
	 * codes.
	 */
	@DatabaseField
	private Integer type; // 1 = string, 2 = number, 3 = boolean, 4 = entity, 5 = integer
	
	@DatabaseField
	private Boolean mandatory;
	
	@DatabaseField
	private Boolean multiline;
	
	/**
	 * This is the key of the static map, so when two rows share a name, only the one loaded later
	 * stays in the map.
	 */
	@DatabaseField(canBeNull = false, width = 100)
	private String name;
	
	public static final int TYPE_STRING = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_BOOLEAN = 3;
	public static final int TYPE_ENTITY = 4;
	public static final int TYPE_INTEGER = 5;	
	
	/**
	 * Each of these constants is a value of the name column, passed to getSystemSettingForName.
	 */
	public static final String USE_REVERSE_GST = "useReverseGst";
	public static final String USE_GST = "useGst";
	public static final String USE_ROT_RUT = "useRotRut";
	public static final String USE_TAX_REGIME_CODE = "useTaxRegimeCode";
	public static final String DEFAULT_TAX_REGIME_CODE = "defaultTaxRegimeCode";
	public static final String DEFAULT_TAX_OPERATION_CODE = "defaultTaxOperationCode";	
	public static final String DEBT_RECOVERY_FEE_NOTE = "debtRecoveryFeeNote";
	public static final String EARLY_PAYMENT_DISCOUNT_NOTE = "earlyPaymentDiscountNote";
	public static final String LATE_PAYMENT_PENALTY_NOTE = "latePaymentPenaltyNote";
	public static final String ROTRUT_INFORMATION = "rotrutInformation";
	public static final String DEFAULT_GST_RATE = "defaultTaxRate";
	public static final String GST_INCLUSIVE = "gstInclusive";

	public static final String QUOTE_EMAIL_SUBJECT = "quoteEmailSubject";
	public static final String INVOICE_EMAIL_SUBJECT = "invoiceEmailSubject";
	public static final String INVOICE_REMINDER_EMAIL_SUBJECT = "invoiceReminderEmailSubject";
	public static final String STATEMENT_EMAIL_SUBJECT = "statementEmailSubject";
	public static final String INVOICE_RECEIPT_EMAIL_SUBJECT = "invoiceReceiptEmailSubject";	
	public static final String QUOTE_EMAIL_TEXT = "quoteEmailText";
	public static final String INVOICE_EMAIL_TEXT = "invoiceEmailText";	
	public static final String INVOICE_REMINDER_EMAIL_TEXT = "invoiceReminderEmailText";
	public static final String STATEMENT_EMAIL_TEXT = "statementEmailText";
	public static final String INVOICE_RECEIPT_EMAIL_TEXT = "invoiceReceiptEmailText";
	public static final String EINVOICE_BILLING_METHOD = "einvoiceBillingMethod";
	
	public static final String CREDIT_INVOICE_DOCUMENT_HEADING_TEXT = "creditInvoiceDocumentHeadingText";	
	public static final String INVOICE_RECEIPT_HEADING_TEXT = "invoiceReceiptDocumentHeadingText";
	public static final String QUOTE_DOCUMENT_HEADING_TEXT = "quoteDocumentHeadingText";
	public static final String INVOICE_DOCUMENT_HEADING_TEXT = "invoiceDocumentHeadingText";	
	public static final String STATEMENT_DOCUMENT_HEADING_TEXT = "statementDocumentHeadingText";
	
	public static final String DEFAULT_INCLUDE_PAYMENT_COMMENTS_ON_INVOICES = "includePaymentCommentsOnInvoices";
	public static final String DEFAULT_INCLUDE_PAYMENTS_ON_INVOICES = "includePaymentsOnInvoices";
	public static final String DEFAULT_QUOTE_VALIDITY_DAYS = "quoteValidityDays";
	public static final String DEFAULT_INVOICE_DUE_DAYS = "invoiceDueDays";	
	
	public static final String DOCUMENT_PRINT_VAT_FOR_EACH_ITEM = "printVatForEachItem";
	public static final String DOCUMENT_PRINT_GST_SUMMARY_LINES = "documentPrintGstSummaryLines";	
	public static final String DOCUMENT_PRINT_TOTAL_ON_ALL_PAGES = "documentPrintTotalOnAllPages";
	public static final String DOCUMENT_PRINT_BLANK_LINE_BETWEEN_ITEMS_ON_INVOICE = "documentPrintBlankLineBetweenItemsOnInvoice";
	public static final String DOCUMENT_PRINT_BLANK_LINE_BETWEEN_ITEMS_ON_QUOTE = "documentPrintBlankLineBetweenItemsOnQuote";
	public static final String DOCUMENT_CUSTOMER_ADDRESS_POSITION = "documentCustomerAddressPosition";	
	
	public static final String CC_ME_ON_STATEMENT_EMAIL = "ccMeOnStatementEmail";
	public static final String CC_ME_ON_QUOTE_EMAIL = "ccMeOnQuoteEmail";
	public static final String CC_ME_ON_INVOICE_EMAIL = "ccMeOnInvoiceEmail";	
	
	public static final String INVOICE_PAYMENT_INFORMATION = "invoicePaymentInformation";
	public static final String QUOTE_INFORMATION = "quoteInformation";
	public static final String STATEMENT_INFORMATION = "statementInformation";
	public static final String INVOICE_RECEIPT_INFORMATION = "invoiceReceiptInformation";
	public static final String STATEMENT_OVERDUE_TEXT = "statementOverdueText";
	
	/**
	 * settingsLoaded becomes true only once at least one row has been read into settingsMap; reset
	 * clears both fields together.
	 */
	private static boolean settingsLoaded = false;
	private static Map<String, SystemSetting> settingsMap = null;

	public GSTRate getDefaultGSTRate()
	{
		try
		{
			// Reads entityId as the id of a GSTRate; any exception, including a failed cast,
			// yields null.
			return (GSTRate) DomainDBEntity.getEntityForId(GSTRate.class, getEntityId());
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
	
	public Boolean getMandatory()
	{
		// A null column reads as false, so a setting is optional unless mandatory was stored as
		// true.
		if (mandatory == null)
			return false;
		
		return mandatory;
	}

	public Boolean getMultiline()
	{
		// A null column reads as true, the reverse of getMandatory's default.
		if (multiline == null)
			return true;
		
		return multiline;
	}
	
	public static SystemSetting getSystemSettingForName(String settingName)
	{
		// Falls back to the application context and returns null when none is available yet.
		Context c = WelriZaApplication.getAppContextCanBeNull();
		
		if (c == null)
			return null;
		
		return getSystemSettingForName(c, settingName);
	}
	
	public static SystemSetting getSystemSettingForName(Context context, String settingName)
	{	
		// Runs on every call, but returns at once after a successful load.
		loadSettings(context);
		
		// Once the map exists, a name missing from it returns null without a database query. The
		// query below runs only when loadSettings left the map null, which happens when no Context
		// could be found.
		if (settingsMap != null)
			return settingsMap.get(settingName);
		
		return getFromDatabase(context, settingName);
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}
	
	public String getDescription(Context c)
	{
		if (!SSUtil.empty(getDescriptionTranslationKey()))
		{
			// getIdentifier returns 0 when no string resource has that name, so the check below
			// falls back to the stored description.
			int stringId = c.getResources().getIdentifier(getDescriptionTranslationKey(), "string", c.getPackageName());
			
			if (stringId > 0)
			{
				return c.getString(stringId);
			}
		}
		
		return getDescription();
	}	

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescriptionTranslationKey()
	{
		return descriptionTranslationKey;
	}

	public void setDescriptionTranslationKey(String descriptionTranslationKey)
	{
		this.descriptionTranslationKey = descriptionTranslationKey;
	}

	public String getInformation()
	{
		return information;
	}
	
	public String getInformation(Context c)
	{
		if (!SSUtil.empty(getInformationTranslationKey()))
		{
			// As in getDescription(Context), a key with no matching string resource falls back to
			// the stored text.
			int stringId = c.getResources().getIdentifier(getInformationTranslationKey(), "string", c.getPackageName());
			
			if (stringId > 0)
			{
				return c.getString(stringId);
			}
		}
		
		return getInformation();
	}	

	public void setInformation(String information)
	{
		this.information = information;
	}

	public String getInformationTranslationKey()
	{
		return informationTranslationKey;
	}

	public void setInformationTranslationKey(String informationTranslationKey)
	{
		this.informationTranslationKey = informationTranslationKey;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	public Integer getIntegerValue()
	{
		// A null integer reads as 0, whereas the other value getters return null for an unset
		// column.
		if (integerValue == null)
			return 0;
		
		return integerValue;
	}

	public void setIntegerValue(Integer integerValue)
	{
		this.integerValue = integerValue;
	}	
	
	public BigDecimal getNumberValue()
	{
		return numberValue;
	}

	public void setNumberValue(BigDecimal numberValue)
	{
		this.numberValue = numberValue;
	}

	public Boolean getBooleanValue()
	{
		return booleanValue;
	}

	public void setBooleanValue(Boolean booleanValue)
	{
		this.booleanValue = booleanValue;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public void setEntityId(String entityId)
	{
		this.entityId = entityId;
	}
	
	public Integer getType()
	{
		return type;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}

	public void setMandatory(Boolean mandatory)
	{
		this.mandatory = mandatory;
	}
	
	public void setMultiline(Boolean multiline)
	{
		this.multiline = multiline;
	}

	/**
	 * Column names for query builders; of these, only NAME is used in this class.
	 */
	public enum COLUMNS
	{
		ID("id"),
		VERSION("version"),
		LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
		LAST_MODIFIED_BY("lastModifiedBy"),
		NAME("name"),
		DESCRIPTION("description"),
		STRING_VALUE("stringValue"),
		NUMBER_VALUE("numberValue"),
		BOOLEAN_VALUE("booleanValue"),
		ENTITY_ID("entityId"),
		TYPE("type"),
		MANDATORY("mandatory");
		
		public final String name;
		
		COLUMNS(String name)
		{
			this.name = name;
		}
	}
	
	public void notifyChanged(boolean deleted)
	{
		// SettingsHelper's cache is cleared first, before the reload is queued on the
		// application's executor.
		SettingsHelper.instance().clearCache();
		
		WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
		{
			public void run()
			{
				// With a null argument, loadSettings looks up the application context itself.
				// Because loadSettings returns at once while settingsLoaded is true and the map
				// exists, this call fills the map only when it has not been loaded yet.
				loadSettings(null); // populate cache on a background thread
			}
		});

		super.notifyChanged(deleted);
	}	
	
	public static synchronized void loadSettings(Context c)
	{
		// This fast path applies once loading has succeeded. Because the method is synchronized,
		// the background reload and a foreground lookup cannot fill the map at the same time.
		if (settingsLoaded && (settingsMap != null))
			return;
		
		if (c == null)
		{
			c = WelriZaApplication.getAppContextCanBeNull();
		}
		
		if (c == null)
			return;
		
		// The map is created before the query, so after any call that finds a Context it is
		// non-null, even if the query fails or the table is empty.
		if (settingsMap == null)
		{
			settingsMap = new HashMap<String, SystemSetting>();
		}
		
		try
		{
			Dao<SystemSetting, String> systemSettingDao = DatabaseHelper.getHelper(c).getSystemSettingDao();
			List<SystemSetting> systemSettings = systemSettingDao.queryForAll();
			
			for (SystemSetting ss : systemSettings)
			{
				// The flag is set inside the loop, so with an empty table or a failed query it
				// stays false, and the next call queries again and puts each row into the existing
				// map.
				settingsLoaded = true;
				String n = ss.getName();
				settingsMap.put(n, ss);
			}
		}
		catch (Exception ex)
		{
		}
		
		return; 
	}

	protected static SystemSetting getFromDatabase(Context c, String settingName)
	{
		try
		{
			Dao<SystemSetting, String> systemSettingDao = DatabaseHelper.getHelper(c).getSystemSettingDao();		
	
			QueryBuilder<SystemSetting, String> qb = systemSettingDao.queryBuilder();
			
			Where<SystemSetting, String> where = qb.where();
			where.eq(SystemSetting.COLUMNS.NAME.name, settingName);
			
			PreparedQuery<SystemSetting> pq = qb.prepare();      
			
			// Returns the first row with that name, or null when none matches.
			return systemSettingDao.queryForFirst(pq);
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
	
	public static void reset()
	{
		// Clearing both static fields makes the next lookup create a new map and reload every row.
		settingsMap = null;
		settingsLoaded = false;
	}
}

/*
 * Holds one row of the global settings table and keeps a cache in static maps of the rows that
 * apply to the current tenant. The first lookup calls loadSettings, which reads every row through
 * the ORMLite DAO and sorts each into one of three maps keyed by setting name: global rows, rows
 * for the current tenant's country and rows for the current tenant. getSettingForName then checks
 * the tenant map first, then the country map, then the global map, so a more specific row
 * overrides a more general one with the same name. reset clears the cache, and the next lookup
 * loads it again.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings from the global settings table
 * 
 */
@DatabaseTable
public class GlobalSetting extends DomainDBEntity
{
	/**
	 * Set to true only when at least one row is read, so an empty table or a failed query leaves
	 * it false and each later lookup queries the database again.
	 */
	private static boolean settingsLoaded = false;
	/**
	 * The three caches are null before the first load and after reset; lookups check for null
	 * before using them.
	 */
	private static Map<String, GlobalSetting> globalMap = null;
	private static Map<String, GlobalSetting> countryMap = null;
	private static Map<String, GlobalSetting> tenantMap = null;
	public static boolean initialized = false;
	public static final String USE_EINVOICE = "USE_EINVOICE";
	public static final String USE_FACTURX = "USE_FACTURX";
	public static final String GST_ROUNDING_MODE = "GST_ROUNDING_MODE";
	public static final String CALCULATE_GST_ON_SUMMARY = "CALCULATE_GST_ON_SUMMARY";
	public static final String USE_TAX_REGIME_CODE = "USE_TAX_REGIME_CODE";
	public static final String MAX_QUOTE_DAYS_TO_SYNC = "MAX_QUOTE_DAYS_SYNC";
	public static final String MAX_INVOICE_DAYS_TO_SYNC = "MAX_INV_DAYS_SYNC";
	public static final String MAX_EXPORT_ROWS = "MAX_EXPORT_ROWS";
	public static final String MAX_IMPORT_UPLOAD_SIZE = "MAX_IMP_UPLOAD_SIZE";
	public static final String MAX_IMPORT_ROWS = "MAX_IMP_ROWS";
	public static final String MAX_IMAGES_PER_DOCUMENT = "MAX_IMAGES_PER_DOCUMENT";
	public static final String MAX_IMAGE_SIZE = "MAX_IMAGE_SIZE";
	public static final String MAX_DOCUMENT_BACKGROUND_IMAGE_SIZE = "MAX_DOCUMENT_BACKGROUND_IMAGE_SIZE";
	public static final String MAX_LOGO_IMAGE_SIZE = "MAX_LOGO_IMAGE_SIZE";
	public static final String RESIZE_IMAGES_TO_SIZE = "RESIZE_IMAGES_TO_SIZE";
	public static final String MAX_AMOUNT_FOR_ROT_RUT = "MAX_AMOUNT_FOR_ROT_RUT";
	public static final String USE_ROT_RUT = "USE_ROT_RUT";
	public static final String ADDRESS_FORMATTING_MULTI_LINE = "ADDRESS_FORMATTING_MULTI_LINE";
	public static final String ADDRESS_FORMATTING_SINGLE_LINE = "ADDRESS_FORMATTING_SINGLE_LINE";
	public static final String TRIAL_PERIOD_EXTENSION_DAYS = "TRIAL_PERIOD_EXTENSION_DAYS";
	public static final String EINVOICE_PLATFORM_REGISTRATION_QUERY_INTERVAL = "EINVOICE_PLATFORM_REGISTRATION_QUERY_INTERVAL";
	public static final String EINVOICE_QUERY_INTERVAL = "EINVOICE_QUERY_INTERVAL";
	public static final String ALLOW_EINVOICE_PLATFORM_SELF_REGISTRATION = "ALLOW_EINVOICE_PLATFORM_SELF_REGISTRATION";
	public static final String DAYS_TO_KEEP_ACTIVE_CUSTOMERS = "DAYS_TO_KEEP_ACTIVE_CUSTOMERS";
	public static final String DAYS_TO_KEEP_PAYING_CUSTOMERS = "DAYS_TO_KEEP_PAYING_CUSTOMERS";

	/**
	 * Null for global and country rows; loadSettings uses it to tell rows for one tenant from rows
	 * for everyone.
	 */
	@DatabaseField(foreign = true)
	private transient Tenant tenant;
	public Tenant getTenant()
	{
		return tenant;
	}

	public void setTenant(Tenant tenant)
	{
		this.tenant = tenant;
	}

	private String tenantId;
	/**
	 * Prefers the id of the attached Tenant over the stored string, so the two can differ until
	 * prepareToSync copies one into the other.
	 */
	public String getTenantId()
	{
		if(tenant != null)
			return tenant.getId();
		else
			return tenantId;
	}

	/**
	 * Looks up a Tenant only when none is attached, so a tenant that is already attached is kept
	 * even if it has a different id.
	 */
	public void setTenantId(String tenantId)
	{
		this.tenantId = tenantId;
		if(tenantId != null && tenant == null)
			this.tenant = (Tenant) getEntityForId(Tenant.class,tenantId);
	}

	@DatabaseField(canBeNull = false, width = 50)
	private String name;
	public String getName()
	{
		return name;
	}

	@DatabaseField(width = 3)
	private String countryIsoCode;
	public String getCountryIsoCode()
	{
		return countryIsoCode;
	}

	@DatabaseField(width = 100)
	private String description;
	public String getDescription()
	{
		return description;
	}

	@DatabaseField(width = 1000)
	private String stringValue;
	public String getStringValue()
	{
		return stringValue;
	}

	@DatabaseField
	private BigDecimal numberValue;
	public BigDecimal getNumberValue()
	{
		return numberValue;
	}

	@DatabaseField
	private Integer integerValue;
	public Integer getIntegerValue()
	{
		return integerValue;
	}

	@DatabaseField
	private Integer type;

	@DatabaseField
	private Boolean booleanValue;
	public Boolean getBooleanValue()
	{
		return booleanValue;
	}

	@Override
	public void prepareToSync()
	{
		// Need to update the tenant id just before sync to ensure that is up to date
		super.prepareToSync();
		// With no tenant attached, the string id is cleared as well, so the synced row carries no
		// tenant.
		if(getTenant() != null)
		{
			setTenantId(getTenant().getId());
		}
		else
		{
			setTenantId(null);
		}
	}

	public static GlobalSetting getSettingForName(String name)
	{
		return getSettingForName(WelriZaApplication.getAppContextCanBeNull(),name);
	}

	/**
	 * Example: if a tenant row, a country row and a global row are all named MAX_EXPORT_ROWS, the
	 * tenant row wins; with only the global row, that row is returned. Any exception during lookup
	 * is swallowed and gives null.
	 */
	public static GlobalSetting getSettingForName(Context context,String name)
	{
		loadSettings(context);
		Tenant tenant = Tenant.getTenant(context);
		String countryCode = null;
		if(tenant != null) {
			countryCode = tenant.getCountryIsoCode();
		}
		try
		{
			if(tenantMap != null && tenantMap.containsKey(name))
				return tenantMap.get(name);
			GlobalSetting s = getSettingForCountry(context, name, countryCode);
			if (s != null)
			{
				return s;
			}
			else
			{
				if(globalMap != null)
					return globalMap.get(name);
			}
		} catch (Exception ex)
		{
		}
		return null;
	}

	/**
	 * The country map was already filtered at load time to rows whose country matches the current
	 * tenant's country, so the lookup here needs only the name.
	 */
	public static GlobalSetting getSettingForCountry(Context context, String name, String countryCode)
	{
		loadSettings(context);
		if(countryMap != null)
		{
			return countryMap.get(name);
		}
		return null;
	}

	/**
	 * Synchronized so that two threads cannot run the query and fill the maps at the same time.
	 */
	public static synchronized void loadSettings(Context context)
	{
		if (settingsLoaded)
		{
			return;
		}
		else
		{
			// If no context can be found, it returns before creating the maps, and every lookup
			// then returns null.
			if (context == null)
			{
				context = WelriZaApplication.getAppContextCanBeNull();
			}

			if (context == null)
			{
				return;
			}

			if(globalMap == null)
				globalMap = new HashMap<String, GlobalSetting>();
			if(countryMap == null)
				countryMap = new HashMap<String, GlobalSetting>();
			if(tenantMap == null)
				tenantMap = new HashMap<String, GlobalSetting>();

			try
			{
				Dao<GlobalSetting, String> settingDAO = DatabaseHelper.getHelper(context).getGlobalSettingDao();
				List<GlobalSetting> clients = settingDAO.queryForAll();
				for (GlobalSetting s : clients)
				{
					settingsLoaded = true;
					String name = s.getName();
					String countryCode = s.getCountryIsoCode();
					Tenant sTenant = s.getTenant();
					String sTenantId = null;
					if(sTenant != null)
						sTenantId = sTenant.getId();
					String uCountryCode = null;
					String uTenantId = null;
					// The current tenant is read again for each row, so every row is compared with
					// the same user tenant and country.
					Tenant tenant = Tenant.getTenant(context);
					if(tenant != null) {
						uCountryCode = tenant.getCountryIsoCode();
						uTenantId = tenant.getId();
					}

					// A row with neither country nor tenant is global. A row for another tenant
					// is skipped and never reaches the country check below.
					if(SSUtil.empty(countryCode) && sTenantId == null)
					{
						// Rows with the same name overwrite each other, so the last one the query
						// returns stays in the map.
						globalMap.put(name, s);
					}
					else if(sTenantId != null && uTenantId != null && sTenantId.equals(uTenantId))
					{
						// A row for another tenant does not match here and falls into the skip
						// branch below because sTenantId is set.
						tenantMap.put(name,s);
					}
					else if(SSUtil.empty(countryCode) || uCountryCode == null || sTenantId != null)
					{
						// Not applicable to the current tenant
					}
					else if (countryCode.equalsIgnoreCase(uCountryCode))
					{
						// Example: a row with country "se" and no tenant, read while the current
						// tenant's country is "SE", matches because case is ignored and goes into
						// countryMap.
						countryMap.put(name, s);
					}
				}
			} catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Only the cache is dropped; the next lookup reads the table again, for example after the
	 * tenant has changed.
	 */
	public static synchronized void reset()
	{
		globalMap = null;
		countryMap = null;
		tenantMap = null;
		settingsLoaded = false;
	}

	/**
	 * Database column names for building queries; TENANT_ID uses the name of the foreign key
	 * column, not the Java field name.
	 */
	public static enum COLUMNS
	{
		ID("id"), VERSION("version"), LAST_MODIFIED_LOCALLY("lastModifiedLocally"), LAST_MODIFIED_BY(
				"lastModifiedBy"), TENANT_ID("tenant_id"), NAME("name"), COUNTRY_ISO_CODE(
				"countryIsoCode"), DESCRIPTION("description"), STRING_VALUE("stringValue"), NUMBER_VALUE(
				"numberValue");
		public final String name;

		COLUMNS(String name)
		{
			this.name = name;
		}
	}
}

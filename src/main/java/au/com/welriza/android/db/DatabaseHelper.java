/*
 * Gives the app one shared ORMLite helper over a SQLite database. Each entity's DAO is created on
 * first request, recorded in a field and registered in a map keyed by entity class, and the whole
 * set is handed to the base class through getAllDao. getHelper builds the single instance, and its
 * constructor preloads every DAO. On a version upgrade it first runs PutDBChangesOperation, then
 * lets the base class upgrade, then sets the reset-content-next-sync preference. close drops the
 * cached DAO fields so the getters rebuild them, and getData runs raw SQL, returning the rows
 * together with a status cursor.
 */
package au.com.welriza.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.AppPermission;
import au.com.welriza.android.model.AppRole;
import au.com.welriza.android.model.AppRolePermission;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.AppUserRole;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DeletedEntity;
import au.com.welriza.android.model.DocumentBackgroundImage;
import au.com.welriza.android.model.DocumentStandardAttachment;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Note;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.model.PaymentAllocation;
import au.com.welriza.android.model.Product;
import au.com.welriza.android.model.ProductInfo;
import au.com.welriza.android.model.ProductType;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.model.SavedSyncRequest;
import au.com.welriza.android.model.SettingCategory;
import au.com.welriza.android.model.SyncError;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.service.PutDBChangesOperation;
import au.com.welriza.android.util.ObjectValueCache;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends AbstractDatabaseHelper {
	private static final String DATABASE_NAME = "welriza.db";
	/**
	 * Passed to the open helper as the schema version; raising it makes the platform call
	 * onUpgrade when an existing database file with a lower stored version is opened.
	 */
	private static final int DATABASE_VERSION = 89;

	/**
	 * Built by getHelper and then reused; it is only assigned inside the static synchronized
	 * getHelper, so only one thread at a time can create it.
	 */
	private static DatabaseHelper instance = null;

	private static final boolean USE_DAO_CACHE = false;

	/**
	 * Each DAO field starts null and is filled on the first call to its getter, which also
	 * registers it in daoMap; the setters assign the field directly and do not touch daoMap.
	 */
	private Dao<AppPermission, String> appPermissionDao = null;
	private Dao<AppRole, String> appRoleDao = null;
	private Dao<AppUser, String> appUserDao = null;
	private Dao<AppUserRole, String> appUserRoleDao = null;
	private Dao<AppRolePermission, String> appRolePermissionDao = null;

	private Dao<GlobalSetting, String> globalSettingDao = null;
	private Dao<SettingCategory, String> settingCategoryDao = null;

	private Dao<DocumentBackgroundImage, String> documentBackgroundImageDao = null;
	private Dao<SystemSetting, String> systemSettingDao = null;
	private Dao<Address, String> addressDao = null;
	private Dao<Language, String> languageDao = null;
	private Dao<Customer, String> customerDao = null;
	private Dao<GSTRate, String> gstRateDao = null;
	private Dao<Image, String> imageDao = null;
	private Dao<DocumentStandardAttachment, String> documentStandardAttachmentDao = null;
	private Dao<Invoice, String> invoiceDao = null;
	private Dao<InvoiceDetail, String> invoiceDetailDao = null;
	private Dao<Item, String> itemDao = null;
	private Dao<Quote, String> quoteDao = null;
	private Dao<QuoteDetail, String> quoteDetailDao = null;
	private Dao<Unit, String> unitDao = null;
	private Dao<Note, String> noteDao = null;
	private Dao<Tenant, String> tenantDao = null;
	private Dao<Product, String> productDao = null;
	private Dao<ProductInfo, String> productInfoDao = null;
	private Dao<ProductType, String> productTypeDao = null;
	private Dao<TenantProduct, String> tenantProductDao = null;
	private Dao<DeletedEntity, String> deletedEntityDao = null;
	private Dao<SavedSyncRequest, String> savedSyncRequestDao = null;
	private Dao<SyncError, String> syncErrorDao = null;
	private Dao<Payment, String> paymentDao = null;
	private Dao<PaymentAllocation, String> paymentAllocationDao = null;
	private Dao<IncomingInvoice, String> incomingInvoicesDao = null;

	// map of class to Dao
	private Map<Class, Dao> daoMap = new HashMap<Class, Dao>();

	/**
	 * Uses the default cursor factory (null) and preloads the DAOs so later getter calls only
	 * return the stored fields.
	 */
	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// If getAllDao throws part way through, the DAOs created before the failure stay set and
		// the rest stay null; their getters try again lazily on first use.
		try {
			// pre-load all DAOs
			getAllDao();
		} catch (SQLException sqle) {
			// ignore
		}
	}

	/**
	 * The first caller's context decides the instance, and the context of every later call is
	 * ignored. The application context is preferred so the helper does not keep a shorter-lived
	 * context alive, with the given context used only when getApplicationContext returns null.
	 */
	public static synchronized DatabaseHelper getHelper(final Context context) {
		if (instance == null) {
			if (context.getApplicationContext() != null) {
				instance = new DatabaseHelper(context.getApplicationContext());
			} else {
				instance = new DatabaseHelper(context);
			}
		}
		return instance;
	}

	/**
	 * Set to true by PushChangesPriorToUpgrade.run and read by the wait loop in onUpgrade.
	 */
	private boolean changesPushed = false;

	/**
	 * Order matters here: the change push and wait run before super.onUpgrade touches the schema,
	 * and the reset flag is written only after the upgrade has finished.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {

		// The application context may not be available yet during early startup, so the context
		// held by this helper is the fallback.
		Context context = WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			context = this.context;
		}

		// Cleared first so that a true left from an earlier upgrade cannot end the wait below
		// before this push has run.
		changesPushed = false;
		// run() is called directly, not on a new thread, so it runs on the upgrade thread and sets
		// changesPushed once execute() has returned or thrown.
		new PushChangesPriorToUpgrade(context).run();

		long start = System.currentTimeMillis();
		long now = start;
		// The bound is 1000 * 30 = 30000 ms, so the loop ends when the flag is true or 30 seconds
		// have passed since start, whichever comes first.
		while (!changesPushed && now - start < (1000 * 30)) {
			// wait up to 30 seconds or until changes are pushed
			try {
				// Any exception thrown here is swallowed; the loop then re-reads the clock and
				// keeps checking both the flag and the 30-second bound.
				Thread.currentThread().wait(1000);
			} catch (Exception e) {
			}
			now = System.currentTimeMillis();
		}

		// The base class performs the schema upgrade only after the push attempt has finished or
		// the wait has timed out.
		super.onUpgrade(database, connectionSource, oldVersion, newVersion);

		// The context can still be null if neither source gave one; in that case the preference is
		// not written.
		if (context != null) {
			PreferenceHelper.instance().setResetContentNextSync(context, true);
		}
	}

	/**
	 * Automatically add any missing columns from current entity definitions
	 * into the existing SQLite database — ONLY adds, never modifies/removes anything.
	 */
	private void autoSynchronizeSchemaColumns(SQLiteDatabase database) {
		// Every ALTER runs on its own statement, so columns added before a failure stay in place;
		// any failure is logged and rethrown unchecked, which aborts the remaining tables.
		try {
			// getAllDao also creates any DAO that is still null, so every entity table is visited.
			for (Dao dao : getAllDao()) {
				TableInfo tableInfo = dao.getTableInfo();
				String tableName = tableInfo.getTableName();

				// Read current columns
				Set<String> existingColumns = new HashSet<>();
				android.database.Cursor cursor = null;
				try {
					cursor = database.rawQuery("PRAGMA table_info('" + tableName + "')", null);
					if (cursor != null) {
						int nameIndex = cursor.getColumnIndex("name");
						while (cursor.moveToNext()) {
							// Both sides are lower-cased because SQLite column names are
							// case-insensitive, so a schema column "CustomerId" matches a field
							// column "customerid" and is not added twice.
							existingColumns.add(cursor.getString(nameIndex).toLowerCase());
						}
					}
				} finally {
					if (cursor != null) cursor.close();
				}

				// Add missing columns one-by-one
				for (FieldType fieldType : tableInfo.getFieldTypes()) {
					// Foreign collections have no column of their own in this table; their rows
					// are found through the foreign key in the other table.
					if (fieldType.isForeignCollection()) {
						continue;
					}
					String columnName = fieldType.getColumnName();
					if (!existingColumns.contains(columnName.toLowerCase())) {
						String sqlType = getSqlTypeForField(fieldType);
						// Example: a missing integer field "dueDays" on table "invoice" produces
						// ALTER TABLE 'invoice' ADD COLUMN 'dueDays' INTEGER DEFAULT 0;.
						String alterSql = "ALTER TABLE '" + tableName + "' ADD COLUMN '"
								+ columnName + "' " + sqlType + ";";
						// SQLite ADD COLUMN only appends a column, and existing rows take its
						// default: 0 for numeric types, NULL for text and blobs.
						database.execSQL(alterSql);
						android.util.Log.i("DatabaseHelper", "Auto-added missing column: " + tableName + "." + columnName);
					}
				}
			}
		} catch (Exception e) {
			android.util.Log.e("DatabaseHelper", "Failed to auto-synchronize schema columns", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps ORMLite field type to suitable SQLite column type & default.
	 */
	private String getSqlTypeForField(FieldType fieldType) {
		// A field with no SqlType falls back to a nullable text column.
		if (fieldType.getSqlType() == null) {
			return "TEXT DEFAULT NULL";
		}

		switch (fieldType.getSqlType()) {
			// Whole-number and boolean types share INTEGER with default 0, so rows that predate
			// the column read as 0, or false for booleans.
			case INTEGER:
			case LONG:
			case SHORT:
			case BYTE:
			case BOOLEAN:
				return "INTEGER DEFAULT 0";

			// Fractional types, BIG_DECIMAL included, become REAL defaulting to 0.
			case DOUBLE:
			case BIG_DECIMAL:
			case FLOAT:
				return "REAL DEFAULT 0";

			// Binary and serialized values get BLOB with no default, so existing rows hold NULL.
			case BYTE_ARRAY:
			case SERIALIZABLE:
				return "BLOB";

			// Every other SqlType, such as STRING or DATE, is stored as nullable text.
			default:
				return "TEXT DEFAULT NULL";
		}
	}

	/**
	 * Hook from the base class for a database reset. It clears the in-memory value cache, the
	 * bitmap cache and Tenant's reset state so none of them keep data read before the reset.
	 */
	@Override
	protected void resetDBHook(final Context context) {
		ObjectValueCache.clearCache();
		BitmapCache.instance().clear();
		Tenant.reset();
	}

	/**
	 * Calls every getter, so it both returns the DAOs and creates any that are still null, 33 in
	 * all and in this order. A SQLException from one getter stops the list there and propagates to
	 * the caller.
	 */
	@Override
	protected List<Dao> getAllDao() throws SQLException {
		List<Dao> list = new ArrayList<Dao>();
		list.add(getAppPermissionDao());
		list.add(getAppRoleDao());
		list.add(getAppUserDao());
		list.add(getAppUserRoleDao());
		list.add(getAppRolePermissionDao());
		list.add(getGlobalSettingDao());
		list.add(getSettingCategoryDao());
		list.add(getDocumentBackgroundImageDao());

		list.add(getSystemSettingDao());
		list.add(getAddressDao());
		list.add(getLanguageDao());
		list.add(getCustomerDao());
		list.add(getGSTRateDao());
		list.add(getImageDao());
		list.add(getDocumentStandardAttachmentDao());
		list.add(getInvoiceDao());
		list.add(getInvoiceDetailDao());
		list.add(getItemDao());
		list.add(getQuoteDao());
		list.add(getQuoteDetailDao());
		list.add(getUnitDao());
		list.add(getNoteDao());
		list.add(getTenantDao());
		list.add(getProductDao());
		list.add(getProductInfoDao());
		list.add(getProductTypeDao());
		list.add(getTenantProductDao());
		list.add(getDeletedEntityDao());
		list.add(getSavedSyncRequestDao());
		list.add(getSyncErrorDao());
		list.add(getPaymentDao());
		list.add(getPaymentAllocationDao());
		list.add(getIncomingInvoicesDao());

		return list;
	}

	/**
	 * Every getXxxDao below follows this pattern: on first use it asks the base class's getDao for
	 * the entity class, registers the result in daoMap through adjustDao, keeps it in the field
	 * and returns the stored instance on later calls.
	 */
	public Dao<AppPermission, String> getAppPermissionDao() throws SQLException {
		if (appPermissionDao == null) {
			appPermissionDao = getDao(AppPermission.class);
			adjustDao(appPermissionDao);
		}
		return appPermissionDao;
	}

	/**
	 * Set the appPermission Dao.
	 */
	public void setAppPermissionDao(final Dao<AppPermission, String> appPermissionDao_) {
		// Every setter below follows this pattern and only replaces the field: daoMap keeps the
		// DAO registered earlier, so getEntityDao for this class can still return the earlier one.
		appPermissionDao = appPermissionDao_;
	}

	public Dao<AppRole, String> getAppRoleDao() throws SQLException {
		if (appRoleDao == null) {
			appRoleDao = getDao(AppRole.class);
			adjustDao(appRoleDao);
		}
		return appRoleDao;
	}

	/**
	 * Set the appRole Dao.
	 */
	public void setAppRoleDao(final Dao<AppRole, String> appRoleDao_) {
		appRoleDao = appRoleDao_;
	}

	public Dao<AppUser, String> getAppUserDao() throws SQLException {
		if (appUserDao == null) {
			appUserDao = getDao(AppUser.class);
			adjustDao(appUserDao);
		}
		return appUserDao;
	}

	/**
	 * Set the appUser Dao.
	 */
	public void setAppUserDao(final Dao<AppUser, String> appUserDao_) {
		appUserDao = appUserDao_;
	}

	public Dao<AppUserRole, String> getAppUserRoleDao() throws SQLException {
		if (appUserRoleDao == null) {
			appUserRoleDao = getDao(AppUserRole.class);
			adjustDao(appUserRoleDao);
		}
		return appUserRoleDao;
	}

	/**
	 * Set the appUserRoles Dao.
	 */
	public void setAppUserRolesDao(final Dao<AppUserRole, String> appUserRoleDao_) {
		appUserRoleDao = appUserRoleDao_;
	}

	public Dao<AppRolePermission, String> getAppRolePermissionDao() throws SQLException {
		if (appRolePermissionDao == null) {
			appRolePermissionDao = getDao(AppRolePermission.class);
			adjustDao(appRolePermissionDao);
		}
		return appRolePermissionDao;
	}

	/**
	 * Set the appRolePermission Dao.
	 */
	public void setAppRolePermissionDao(final Dao<AppRolePermission, String> appRolePermissionDao_) {
		appRolePermissionDao = appRolePermissionDao_;
	}

	public Dao<Address, String> getAddressDao() throws SQLException {
		if (addressDao == null) {
			addressDao = getDao(Address.class);
			adjustDao(addressDao);
		}
		return addressDao;
	}

	/**
	 * Set the address Dao.
	 */
	public void setAddressDao(final Dao<Address, String> addressDao_) {
		addressDao = addressDao_;
	}

	public Dao<Language, String> getLanguageDao() throws SQLException {
		if (languageDao == null) {
			languageDao = getDao(Language.class);
			adjustDao(languageDao);
		}
		return languageDao;
	}

	/**
	 * Set the language Dao.
	 */
	public void setLanguageDao(final Dao<Language, String> languageDao_) {
		languageDao = languageDao_;
	}

	public Dao<Customer, String> getCustomerDao() throws SQLException {
		if (customerDao == null) {
			customerDao = getDao(Customer.class);
			adjustDao(customerDao);
		}
		return customerDao;
	}

	/**
	 * Set the customer Dao.
	 */
	public void setCustomerDao(final Dao<Customer, String> customerDao_) {
		customerDao = customerDao_;
	}

	public Dao<GSTRate, String> getGSTRateDao() throws SQLException {
		if (gstRateDao == null) {
			gstRateDao = getDao(GSTRate.class);
			adjustDao(gstRateDao);
		}
		return gstRateDao;
	}

	/**
	 * Set the gSTRate Dao.
	 */
	public void setGSTRateDao(final Dao<GSTRate, String> gstRateDao_) {
		gstRateDao = gstRateDao_;
	}

	public Dao<Image, String> getImageDao() throws SQLException {
		if (imageDao == null) {
			imageDao = getDao(Image.class);
			adjustDao(imageDao);
		}
		return imageDao;
	}

	/**
	 * Set the image Dao.
	 */
	public void setImageDao(final Dao<Image, String> imageDao_) {
		imageDao = imageDao_;
	}

	public Dao<DocumentStandardAttachment, String> getDocumentStandardAttachmentDao() throws SQLException {
		if (documentStandardAttachmentDao == null) {
			documentStandardAttachmentDao = getDao(DocumentStandardAttachment.class);
			adjustDao(documentStandardAttachmentDao);
		}
		return documentStandardAttachmentDao;
	}

	/**
	 * Set the documentStandardAttachment Dao.
	 */
	public void setDocumentStandardAttachmentDao(final Dao<DocumentStandardAttachment, String> documentStandardAttachmentDao_) {
		documentStandardAttachmentDao = documentStandardAttachmentDao_;
	}

	public Dao<Invoice, String> getInvoiceDao() throws SQLException {
		if (invoiceDao == null) {
			invoiceDao = getDao(Invoice.class);
			adjustDao(invoiceDao);
		}
		return invoiceDao;
	}

	/**
	 * Set the invoice Dao.
	 */
	public void setInvoiceDao(final Dao<Invoice, String> invoiceDao_) {
		invoiceDao = invoiceDao_;
	}

	public Dao<InvoiceDetail, String> getInvoiceDetailDao() throws SQLException {
		if (invoiceDetailDao == null) {
			invoiceDetailDao = getDao(InvoiceDetail.class);
			adjustDao(invoiceDetailDao);
		}
		return invoiceDetailDao;
	}

	/**
	 * Set the invoiceDetail Dao.
	 */
	public void setInvoiceDetailDao(final Dao<InvoiceDetail, String> invoiceDetailDao_) {
		invoiceDetailDao = invoiceDetailDao_;
	}

	public Dao<Payment, String> getPaymentDao() throws SQLException {
		if (paymentDao == null) {
			paymentDao = getDao(Payment.class);
			adjustDao(paymentDao);
		}
		return paymentDao;
	}

	/**
	 * Set the payment Dao.
	 */
	public void setPaymentDao(final Dao<Payment, String> paymentDao_) {
		paymentDao = paymentDao_;
	}

	public Dao<PaymentAllocation, String> getPaymentAllocationDao() throws SQLException {
		if (paymentAllocationDao == null) {
			paymentAllocationDao = getDao(PaymentAllocation.class);
			adjustDao(paymentAllocationDao);
		}
		return paymentAllocationDao;
	}

	/**
	 * Set the paymentAllocation Dao.
	 */
	public void setPaymentAllocationDao(final Dao<PaymentAllocation, String> paymentAllocationDao_) {
		paymentAllocationDao = paymentAllocationDao_;
	}

	public Dao<Item, String> getItemDao() throws SQLException {
		if (itemDao == null) {
			itemDao = getDao(Item.class);
			adjustDao(itemDao);
		}
		return itemDao;
	}

	/**
	 * Set the item Dao.
	 */
	public void setItemDao(final Dao<Item, String> itemDao_) {
		itemDao = itemDao_;
	}

	public Dao<Quote, String> getQuoteDao() throws SQLException {
		if (quoteDao == null) {
			quoteDao = getDao(Quote.class);
			adjustDao(quoteDao);
		}
		return quoteDao;
	}

	/**
	 * Set the quote Dao.
	 */
	public void setQuoteDao(final Dao<Quote, String> quoteDao_) {
		quoteDao = quoteDao_;
	}

	public Dao<QuoteDetail, String> getQuoteDetailDao() throws SQLException {
		if (quoteDetailDao == null) {
			quoteDetailDao = getDao(QuoteDetail.class);
			adjustDao(quoteDetailDao);
		}
		return quoteDetailDao;
	}

	/**
	 * Set the quoteDetail Dao.
	 */
	public void setQuoteDetailDao(final Dao<QuoteDetail, String> quoteDetailDao_) {
		quoteDetailDao = quoteDetailDao_;
	}

	public Dao<GlobalSetting, String> getGlobalSettingDao() throws SQLException {
		if (globalSettingDao == null) {
			globalSettingDao = getDao(GlobalSetting.class);
			adjustDao(globalSettingDao);
		}
		return globalSettingDao;
	}

	/**
	 * Set the globalSetting Dao.
	 */
	public void setGlobalSettingDao(final Dao<GlobalSetting, String> globalSettingDao_) {
		globalSettingDao = globalSettingDao_;
	}

	public Dao<SettingCategory, String> getSettingCategoryDao() throws SQLException {
		if (settingCategoryDao == null) {
			settingCategoryDao = getDao(SettingCategory.class);
			adjustDao(settingCategoryDao);
		}
		return settingCategoryDao;
	}

	/**
	 * Set the settingCategory Dao.
	 */
	public void setSettingCategoryDao(final Dao<SettingCategory, String> settingCategoryDao_) {
		settingCategoryDao = settingCategoryDao_;
	}

	public Dao<DocumentBackgroundImage, String> getDocumentBackgroundImageDao() throws SQLException {
		if (documentBackgroundImageDao == null) {
			documentBackgroundImageDao = getDao(DocumentBackgroundImage.class);
			adjustDao(documentBackgroundImageDao);
		}
		return documentBackgroundImageDao;
	}

	/**
	 * Set the documentBackgroundImage Dao.
	 */
	public void setDocumentBackgroundImageDao(final Dao<DocumentBackgroundImage, String> documentBackgroundImageDao_) {
		documentBackgroundImageDao = documentBackgroundImageDao_;
	}

	public Dao<SystemSetting, String> getSystemSettingDao() throws SQLException {
		if (systemSettingDao == null) {
			systemSettingDao = getDao(SystemSetting.class);
			adjustDao(systemSettingDao);
		}
		return systemSettingDao;
	}

	/**
	 * Set the systemSetting Dao.
	 */
	public void setSystemSettingDao(final Dao<SystemSetting, String> systemSettingDao_) {
		systemSettingDao = systemSettingDao_;
	}

	public Dao<Unit, String> getUnitDao() throws SQLException {
		if (unitDao == null) {
			unitDao = getDao(Unit.class);
			adjustDao(unitDao);
		}
		return unitDao;
	}

	/**
	 * Set the unit Dao.
	 */
	public void setUnitDao(final Dao<Unit, String> unitDao_) {
		unitDao = unitDao_;
	}

	public Dao<IncomingInvoice, String> getIncomingInvoicesDao() throws SQLException {
		if (incomingInvoicesDao == null) {
			incomingInvoicesDao = getDao(IncomingInvoice.class);
			adjustDao(incomingInvoicesDao);
		}
		return incomingInvoicesDao;
	}

	/**
	 * Set the incomingInvoices Dao.
	 */
	public void setIncomingInvoicesDao(final Dao<IncomingInvoice, String> incomingInvoicesDo_) {
		incomingInvoicesDao = incomingInvoicesDo_;
	}

	public Dao<Note, String> getNoteDao() throws SQLException {
		if (noteDao == null) {
			noteDao = getDao(Note.class);
			adjustDao(noteDao);
		}
		return noteDao;
	}

	/**
	 * Set the note Dao.
	 */
	public void setNoteDao(final Dao<Note, String> noteDao_) {
		noteDao = noteDao_;
	}

	public Dao<Tenant, String> getTenantDao() throws SQLException {
		if (tenantDao == null) {
			tenantDao = getDao(Tenant.class);
			adjustDao(tenantDao);
		}
		return tenantDao;
	}

	/**
	 * Set the tenant Dao.
	 */
	public void setTenantDao(final Dao<Tenant, String> tenantDao_) {
		tenantDao = tenantDao_;
	}

	public Dao<Product, String> getProductDao() throws SQLException {
		if (productDao == null) {
			productDao = getDao(Product.class);
			adjustDao(productDao);
		}
		return productDao;
	}

	/**
	 * Set the product Dao.
	 */
	public void setProductDao(final Dao<Product, String> productDao_) {
		productDao = productDao_;
	}

	public Dao<ProductInfo, String> getProductInfoDao() throws SQLException {
		if (productInfoDao == null) {
			productInfoDao = getDao(ProductInfo.class);
			adjustDao(productInfoDao);
		}
		return productInfoDao;
	}

	/**
	 * Set the productInfo Dao.
	 */
	public void setProductInfoDao(final Dao<ProductInfo, String> productInfoDao_) {
		productInfoDao = productInfoDao_;
	}

	public Dao<ProductType, String> getProductTypeDao() throws SQLException {
		if (productTypeDao == null) {
			productTypeDao = getDao(ProductType.class);
			adjustDao(productTypeDao);
		}
		return productTypeDao;
	}

	/**
	 * Set the productType Dao.
	 */
	public void setProductTypeDao(final Dao<ProductType, String> productTypeDao_) {
		productTypeDao = productTypeDao_;
	}

	public Dao<TenantProduct, String> getTenantProductDao() throws SQLException {
		if (tenantProductDao == null) {
			tenantProductDao = getDao(TenantProduct.class);
			adjustDao(tenantProductDao);
		}
		return tenantProductDao;
	}

	/**
	 * Set the tenantProduct Dao.
	 */
	public void setTenantProductDao(final Dao<TenantProduct, String> tenantProductDao_) {
		tenantProductDao = tenantProductDao_;
	}

	public Dao<DeletedEntity, String> getDeletedEntityDao() throws SQLException {
		if (deletedEntityDao == null) {
			deletedEntityDao = getDao(DeletedEntity.class);
			adjustDao(deletedEntityDao);
		}
		return deletedEntityDao;
	}

	/**
	 * Set the deletedEntity Dao.
	 */
	public void setDeletedEntityDao(final Dao<DeletedEntity, String> deletedEntityDao_) {
		deletedEntityDao = deletedEntityDao_;
	}

	public Dao<SavedSyncRequest, String> getSavedSyncRequestDao() throws SQLException {
		if (savedSyncRequestDao == null) {
			savedSyncRequestDao = getDao(SavedSyncRequest.class);
			adjustDao(savedSyncRequestDao);
		}
		return savedSyncRequestDao;
	}

	/**
	 * Set the savedSyncRequest Dao.
	 */
	public void setSavedSyncRequestDao(final Dao<SavedSyncRequest, String> savedSyncRequestDao_) {
		savedSyncRequestDao = savedSyncRequestDao_;
	}

	public Dao<SyncError, String> getSyncErrorDao() throws SQLException {
		if (syncErrorDao == null) {
			syncErrorDao = getDao(SyncError.class);
			adjustDao(syncErrorDao);
		}
		return syncErrorDao;
	}

	/**
	 * Set the syncError Dao.
	 */
	public void setSyncError(final Dao<SyncError, String> syncErrorDao_) {
		// Replaces the SyncError DAO field; like the other setters it leaves daoMap unchanged.
		syncErrorDao = syncErrorDao_;
	}

	/**
	 * Close the database connections.
	 */
	@Override
	public void close() {
		// super.close runs first, then the fields listed below are nulled so their getters build
		// fresh DAOs on the next call. daoMap is not cleared, so getEntityDao still returns the
		// DAOs from before close until the matching getter runs again and overwrites the map
		// entry.
		super.close();

		appPermissionDao = null;
		appRoleDao = null;
		appUserDao = null;
		appUserRoleDao = null;
		appRolePermissionDao = null;
		globalSettingDao = null;
		settingCategoryDao = null;
		documentBackgroundImageDao = null;
		systemSettingDao = null;
		addressDao = null;
		languageDao = null;
		customerDao = null;
		gstRateDao = null;
		imageDao = null;
		documentStandardAttachmentDao = null;
		invoiceDao = null;
		invoiceDetailDao = null;
		itemDao = null;
		quoteDao = null;
		quoteDetailDao = null;
		unitDao = null;
		noteDao = null;
		tenantDao = null;
		productDao = null;
		productInfoDao = null;
		productTypeDao = null;
		tenantProductDao = null;
		deletedEntityDao = null;
		savedSyncRequestDao = null;
		syncErrorDao = null;
		paymentDao = null;
		paymentAllocationDao = null;
	}

	/**
	 * Register the dao in the map of class to Dao.
	 */
	@SuppressWarnings("unchecked")
	protected void adjustDao(final Dao dao) {
		// Registers with useCache set to true.
		adjustDao(dao, true);
	}

	@SuppressWarnings("unchecked")
	protected void adjustDao(final Dao dao, final boolean useCache) {
		// Keyed by the DAO's entity class, so registering a second DAO for the same class replaces
		// the first.
		daoMap.put(dao.getDataClass(), dao);
	}

	public Dao getEntityDao(final Class clazz) {
		// Returns null for a class whose getter has not yet run since construction, and for any
		// class that is not one of the registered entities.
		return daoMap.get(clazz);
	}

	/**
	 * Runs any SQL text through rawQuery on the writable database and returns a two-slot list.
	 * Slot 0 holds the result cursor moved to its first row, or null. Slot 1 holds a one-column
	 * "mesage" cursor with "Success" or the exception message. For example, a SELECT matching 3
	 * rows gives [rows, "Success"], one matching none gives [null, "Success"], and invalid SQL
	 * gives [null, the error text].
	 */
	public ArrayList<Cursor> getData(String query) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columnHeads = { "mesage" };

		ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
		MatrixCursor Cursor2 = new MatrixCursor(columnHeads);
		// The two nulls are added first because set() on an empty list would throw, and they also
		// stand for "no rows" in slot 0 and "no status" in slot 1.
		alc.add(null);
		alc.add(null);

		try {
			Cursor cursor = db.rawQuery(query, null);

			Cursor2.addRow(new Object[] { "Success" });

			alc.set(1, Cursor2);
			// getCount runs inside the try, so an error raised while the query executes is caught
			// below; a result with zero rows leaves slot 0 null, so callers check for null rather
			// than counting rows.
			if (null != cursor && cursor.getCount() > 0) {

				alc.set(0, cursor);
				// Positions the cursor on its first row before it is returned.
				cursor.moveToFirst();

				return alc;
			}
			return alc;
		} catch (android.database.SQLException sqlEx) {
			Log.d("printing exception", sqlEx.getMessage());
			// The empty-string prefix turns a null exception message into the text "null" instead
			// of putting a null value in the row.
			Cursor2.addRow(new Object[] { "" + sqlEx.getMessage() });
			alc.set(1, Cursor2);
			return alc;
		} catch (Exception ex) {
			Log.d("printing exception", ex.getMessage());
			Cursor2.addRow(new Object[] { "" + ex.getMessage() });
			alc.set(1, Cursor2);
			return alc;
		}
	}

	/**
	 * A non-static inner class, so run() can set the enclosing helper's changesPushed flag that
	 * onUpgrade waits on.
	 */
	private class PushChangesPriorToUpgrade implements Runnable {
		private Context context;

		public PushChangesPriorToUpgrade(final Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				// Any exception from the operation is swallowed, so a failed push does not stop
				// the upgrade.
				new PutDBChangesOperation(context).execute();
			} catch (Exception e) {
				// ignore
			}
			// Set after the try so the flag becomes true whether execute() succeeded or threw,
			// which ends the wait in onUpgrade either way.
			DatabaseHelper.this.changesPushed = true;

		}

	}
}

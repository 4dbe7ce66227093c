/*
 * Pulls database changes from the server and applies them to the local ORMLite database, recording
 * which kinds of data changed. execute sends a request with the last sync timestamp and the tenant
 * and product options. It then either hands off to a full content reset, when the server asks for
 * one, or passes the response to updateDB. updateDB deletes the listed entities inside one
 * transaction, then upserts each entity list as a batch in a fixed order, clearing caches and
 * posting a change event and a progress tick per entity. Callers read the resulting flags through
 * the are...Changed accessors, which also report true after a reset or a failed sync. updateDB
 * only ever sets flags to true, so they accumulate if execute runs more than once on one instance.
 */
package au.com.welriza.android.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import au.com.welriza.android.activity.task.ResetContent;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.db.sync.SyncRequestOutgoing;
import au.com.welriza.android.db.sync.SyncResponseOutgoing;
import au.com.welriza.android.db.sync.SyncResponseOutgoingJSONWrapper;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ResetContentUpdateProgressEvent;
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
import au.com.welriza.android.model.DomainDBEntity;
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
import au.com.welriza.android.model.SettingCategory;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One sync pass: the fields hold its input (context, reset, extra parameters), its outcome
 * (failure, message) and per-entity-type change flags that UI code can query once execute has
 * returned.
 */
public class GetDBChangesOperation implements DatabaseSyncOperation {

    /**
     * Set only when the server answers with a message; an exception during the sync or a null
     * network result leaves it false.
     */
    protected boolean syncFailed = false;
    /**
     * Server-supplied code and text for a failed sync, copied from the NetworkResult; both stay at
     * their defaults unless syncFailed is set.
     */
    protected int messageCode;
    protected String message;
    protected Context context;
    protected DatabaseHelper dbHelper;
    /**
     * Change flags, one per data area, set by updateDB when a matching entity is deleted or
     * written; several entity types can share one flag, such as Payment and PaymentAllocation both
     * setting paymentsChanged.
     */
    protected boolean itemsChanged = false;
    protected boolean unitsChanged = false;
    protected boolean notesChanged = false;
    protected boolean gstRatesChanged = false;
    protected boolean languagesChanged = false;
    protected boolean customersChanged = false;
    protected boolean addressesChanged = false;
    protected boolean quotesChanged = false;
    protected boolean quoteDetailsChanged = false;
    protected boolean invoicesChanged = false;
    protected boolean invoiceDetailsChanged = false;
    protected boolean settingsChanged = false;
    protected boolean imagesChanged = false;
    protected boolean usersChanged = false;
    protected boolean productsChanged = false;
    protected boolean productTypesChanged = false;
    protected boolean tenantProductsChanged = false;
    protected boolean paymentsChanged = false;
    protected boolean documentBackgroundImagesChanged = false;
    /**
     * Set only when an existing tenant is replaced by one with a different language id; unlike the
     * other flags it is not forced true by reset or syncFailed.
     */
    protected boolean languageChanged = false;
    protected boolean incomingInvoicesChanged = false;

    /**
     * When true, execute wipes the image-load state and the last sync timestamp before requesting,
     * so the server is asked for everything.
     */
    protected boolean reset;
    /**
     * Optional request options looked up by key in addExtraParameters: "includeProducts"
     * (Boolean), "tenantCode" and "tenantId" (String); null or empty means none are sent.
     */
    protected Map<String, Object> extraParameters;

    /**
     * Progress counters for broadcastProgress: entityCount is the running total of processed
     * entities, entityBlockCount counts since the last progress event and is reset every 25.
     */
    protected int entityCount = 0;
    protected int entityBlockCount = 0;

    /**
     * The context is used for preferences, the database helper and the network call, so it must be
     * valid for the whole of execute.
     */
    public GetDBChangesOperation(Context context, boolean reset, Map<String, Object> extraParameters) {
        this.context = context;
        this.reset = reset;
        this.extraParameters = extraParameters;
    }

    /**
     * Incremental sync: no reset and no extra parameters, so products are only requested when no
     * previous sync timestamp is stored.
     */
    public GetDBChangesOperation(Context context) {
        this(context, false, null);
    }

    /**
     * True only when the server replied with an error message; see getMessageCode and getMessage
     * for the details.
     */
    public boolean syncFailed() {
        return syncFailed;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getExtraParameters() {
        return extraParameters;
    }
    
    public boolean isReset() {
    	return reset;
    }

    public void setExtraParameters(Map<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
    }

    /**
     * Each are...Changed accessor ORs its own flag with reset and syncFailed, so after a full
     * reset or a failed sync every area reports changed and callers refresh everything; for
     * example itemsChanged false, reset false, syncFailed true gives true.
     */
    public boolean areItemsChanged() {
        return itemsChanged || reset || syncFailed;
    }

    public boolean areUnitsChanged() {
        return unitsChanged || reset || syncFailed;
    }

    public boolean areNotesChanged() {
        return notesChanged || reset || syncFailed;
    }

    public boolean areGSTRatesChanged() {
        return gstRatesChanged || reset || syncFailed;
    }

    /**
     * Quotes also count as changed when only quote lines changed, so a screen listing quotes
     * refreshes its totals when a detail row arrives.
     */
    public boolean areQuotesChanged() {
        return areQuoteDetailsChanged() || quotesChanged || reset || syncFailed;
    }

    public boolean areQuoteDetailsChanged() {
        return quoteDetailsChanged || reset || syncFailed;
    }

    /**
     * As with quotes, a change to any invoice detail makes the invoices report changed too.
     */
    public boolean areInvoicesChanged() {
        return areInvoiceDetailsChanged() || invoicesChanged || reset || syncFailed;
    }

    public boolean areInvoiceDetailsChanged() {
        return invoiceDetailsChanged || reset || syncFailed;
    }

    /**
     * Depends only on reset: sync errors are reported changed after a full reset and never because
     * of individual entity updates.
     */
    public boolean areSyncErrorsChanged() {
        return reset;
    }

    public boolean areLanguagesChanged() {
        return languagesChanged || reset || syncFailed;
    }

    public boolean areCustomersChanged() {
        return customersChanged || reset || syncFailed;
    }

    public boolean areAddressesChanged() {
        return addressesChanged || reset || syncFailed;
    }

    public boolean areSettingsChanged() {
        return settingsChanged || reset || syncFailed;
    }

    public boolean areImagesChanged() {
        return imagesChanged || reset || syncFailed;
    }

    public boolean areDocumentBackgroundImagesChanged() {
        return documentBackgroundImagesChanged || reset || syncFailed;
    }

    public boolean areUsersChanged() {
        return usersChanged || reset || syncFailed;
    }

    public boolean areProductsChanged() {
        return productsChanged || reset || syncFailed;
    }

    public boolean areProductTypesChanged() {
        return productTypesChanged || reset || syncFailed;
    }

    public boolean areTenantProductsChanged() {
        return tenantProductsChanged || reset || syncFailed;
    }

    public boolean arePaymentsChanged() {
        return paymentsChanged || reset || syncFailed;
    }

    /**
     * Returns the raw flag with no reset or failure override, so a reset with an unchanged tenant
     * language still gives false.
     */
    public boolean isLanguageChanged() {
        return languageChanged;
    }
    
    /**
     * Unlike its neighbours this flag also has a setter, which lets other code force or clear it
     * directly; reset and syncFailed still override a false value here.
     */
    public boolean areIncomingInvoicesChanged() {
    	return incomingInvoicesChanged || reset || syncFailed;
    }
    public void setIncomingInvoicesChanged(boolean changed) {
    	this.incomingInvoicesChanged = changed;
    }

    /**
     * Runs one complete sync: prepares image-load state, sends the request, then either triggers a
     * content reset or applies the response and schedules further image loading. Every exception
     * is caught and logged, so callers learn of failures only through syncFailed and the message
     * fields.
     */
    @Override
    public void execute() {

        boolean skipImageLoad = false;
        // On reset, the background image loader is stopped and all image-paging and timestamp
        // preferences are cleared, so the next request carries a null timestamp and image loading
        // starts again from scratch afterwards.
        if (reset) {
            ImageLoader.stopImageLoad();
            PreferenceHelper.instance().setMoreImagesToLoad(context, false);
            PreferenceHelper.instance().setLastLoadedImageId(context, null);
            PreferenceHelper.instance().setMoreDocumentBackgroundImagesToLoad(context, false);
            PreferenceHelper.instance().setLastLoadedDocumentBackgroundImageId(context, null);
            PreferenceHelper.instance().setLastSyncTimestamp(context, null);
            PreferenceHelper.instance().setImageLoadTimestamp(context, null);
        } else {
        	// Without a reset, an interrupted image load may be resumed instead; when that happens
        	// the image-paging values in this response are not stored, so they do not overwrite
        	// the resumed loader's position.
        	skipImageLoad = ImageLoader.maybeRestartImageLoad(context);
        }

        try {
            dbHelper = DatabaseHelper.getHelper(context);
            // The stored timestamp is read before the request and reused below as the image-load
            // timestamp, so images are paged against the same point in time as the data sync.
            final Long timestamp = getTimestamp();

            final SyncRequestOutgoing dbSync = new SyncRequestOutgoing();
            dbSync.setTimestamp(timestamp);
            // Adds includeProducts, tenantCode and tenantId; this must happen after setTimestamp
            // only because addExtraParameters reads the timestamp through getTimestamp, not from
            // the request.
            addExtraParameters(dbSync);
       
            // The call is synchronous, so execute must run off the main thread; a null result
            // leaves the operation with no flags set and syncFailed false.
            final NetworkResult result = NetworkUtilitiesSpring.instance().databaseSyncOutgoing(context, dbSync);
            if (result != null) {

                // A result with a message is treated as a server-side failure; otherwise the
                // payload is expected to be a SyncResponseOutgoingJSONWrapper, and a different
                // type would throw and be caught below.
                if (!result.hasMessage()) {
                    final SyncResponseOutgoing response = ((SyncResponseOutgoingJSONWrapper) result.getResult()).getSyncResponseOutgoing();
                    // When the server demands a reset, nothing from this response is written;
                    // ResetContent is set up to wipe the database without syncing first.
                    if (response.getResetContentNeeded()) {
                        ResetContent resetContent = new ResetContent();
                        resetContent.setSyncBefore(false);
                        resetContent.setResetDb(true);
                        // The sync-running flag is cleared before resetContent runs rather than
                        // after it.
                        DatabaseSynchHelper.setSyncRunning(false);
                        resetContent.resetContent(context);
                    } else {

                        // Applies deletions and upserts; on success updateDB also stores the
                        // server timestamp, which becomes the starting point of the next sync.
                        updateDB(response);

                        // Image-paging state is only written when no loader is active and none was
                        // resumed, so a running loader keeps its own paging position.
                        if (!skipImageLoad && !ImageLoader.isRunning()) {
                            PreferenceHelper.instance().setMoreImagesToLoad(context, response.isMoreImages());
                            // A missing last image id is stored as an empty string instead of
                            // null; the same rule applies to document background images below.
                            String lastImageId = response.getLastImageId() != null ? response.getLastImageId() : "";
                            PreferenceHelper.instance().setLastLoadedImageId(context, lastImageId);
                            PreferenceHelper.instance().setMoreDocumentBackgroundImagesToLoad(context, response.isMoreDocumentBackgroundImages());
                            String lastDocumentBackgroundImageId = response.getLastDocumentBackgroundImageId() != null ? response.getLastDocumentBackgroundImageId() : "";
                            PreferenceHelper.instance().setLastLoadedDocumentBackgroundImageId(context, lastDocumentBackgroundImageId);
                            // The image-load timestamp is the one sent in this request, not the
                            // new server timestamp saved by updateDB.
                            PreferenceHelper.instance().setImageLoadTimestamp(context, timestamp);

                            // The background loader starts only if the server reports more regular
                            // images or more document background images than it sent inline.
                            if (response.isMoreImages() || response.isMoreDocumentBackgroundImages()) {
                                ImageLoader.startImageLoad(context, lastImageId, lastDocumentBackgroundImageId, timestamp);
                            }
                        }
                    }
                } else {
                    // Records the server's error so callers can show it; this also makes every
                    // are...Changed accessor return true.
                    syncFailed = true;
                    messageCode = result.getMessageCode();
                    message = result.getMessageText();
                    Log.e("WelriZa", "Error in database synch operation: " + message);
                }
            }
        } catch (Exception e) {
            // Network, cast and database-helper exceptions all end here; syncFailed is not set, so
            // callers see no failure for them.
            Log.e("WelriZa", "Error in database synch operation", e);
        }
    }

    /**
     * Last successful sync time from preferences, or null after a reset or before the first sync;
     * subclasses can override it to change the request window.
     */
    protected Long getTimestamp() {
        return PreferenceHelper.instance().getLastSyncTimestamp(context);
    }

    /**
     * Fills the request options. includeProducts is forced true when no timestamp is stored, since
     * a first or reset sync needs the full product list; otherwise it comes from the
     * "includeProducts" entry, and defaults to false. Example: a stored timestamp and extras
     * {"includeProducts": true} give includeProducts true, with tenantCode and tenantId left null.
     */
    protected void addExtraParameters(final SyncRequestOutgoing dbSync) {
        Boolean includeProducts = Boolean.FALSE;
        if (getTimestamp() == null) {
            includeProducts = Boolean.TRUE;
        } else if (getExtraParameters() != null && getExtraParameters().size() > 0 && getExtraParameters().containsKey("includeProducts")) {
            includeProducts = (Boolean) getExtraParameters().get("includeProducts");
        }

        dbSync.setIncludeProducts(includeProducts);
        // Tenant code and id are sent only when present in the extras map, otherwise null; both
        // casts require String values.
        dbSync.setTenantCode(getExtraParameters() != null && getExtraParameters().size() > 0 && getExtraParameters().containsKey("tenantCode") ? (String) getExtraParameters().get("tenantCode") : null);
        dbSync.setTenantId(getExtraParameters() != null && getExtraParameters().size() > 0 && getExtraParameters().containsKey("tenantId") ? (String) getExtraParameters().get("tenantId") : null);
    }

    /**
     * Writes one server response into the local database. Deletions run first in a single
     * transaction, then every non-null entity list is upserted through its DAO's batch mode, then
     * preferences and static caches are refreshed. Any exception stops the remaining steps and is
     * logged, and because the last sync timestamp is saved only at the end, the next sync then
     * asks again from the old timestamp.
     */
    @SuppressWarnings("unchecked")
    protected void updateDB(final SyncResponseOutgoing dbSync) {
        try {

            // The unchecked casts narrow each DAO to its entity type with String ids, which the
            // deleteById and createOrUpdate calls below rely on.
            final Dao<AppUser, String> userDao = (Dao<AppUser, String>) dbHelper.getAppUserDao();
            final Dao<AppRole, String> roleDao = (Dao<AppRole, String>) dbHelper.getAppRoleDao();
            final Dao<AppPermission, String> permissionDao = (Dao<AppPermission, String>) dbHelper.getAppPermissionDao();
            final Dao<AppUserRole, String> userRoleDao = (Dao<AppUserRole, String>) dbHelper.getAppUserRoleDao();
            final Dao<AppRolePermission, String> rolePermissionDao = (Dao<AppRolePermission, String>) dbHelper.getAppRolePermissionDao();

            final Dao<GlobalSetting, String> globalSettingDao = (Dao<GlobalSetting, String>) dbHelper.getGlobalSettingDao();
            final Dao<SettingCategory, String> settingCategoryDao = (Dao<SettingCategory, String>) dbHelper.getSettingCategoryDao();
            final Dao<SystemSetting, String> systemSettingDao = (Dao<SystemSetting, String>) dbHelper.getSystemSettingDao();

            final Dao<Unit, String> unitDao = (Dao<Unit, String>) dbHelper.getUnitDao();
            final Dao<Note, String> notesDao = (Dao<Note, String>) dbHelper.getNoteDao();
            final Dao<Image, String> imageDao = (Dao<Image, String>) dbHelper.getImageDao();
            final Dao<DocumentBackgroundImage, String> documentBackgroundImageDao = (Dao<DocumentBackgroundImage, String>) dbHelper.getDocumentBackgroundImageDao();
            final Dao<DocumentStandardAttachment, String> standardAttachmentDao = (Dao<DocumentStandardAttachment, String>) dbHelper.getDocumentStandardAttachmentDao();
            final Dao<GSTRate, String> gstRateDao = (Dao<GSTRate, String>) dbHelper.getGSTRateDao();
            final Dao<Invoice, String> invoiceDao = (Dao<Invoice, String>) dbHelper.getInvoiceDao();
            final Dao<InvoiceDetail, String> invoiceDetailDao = (Dao<InvoiceDetail, String>) dbHelper.getInvoiceDetailDao();
            final Dao<Payment, String> paymentDao = (Dao<Payment, String>) dbHelper.getPaymentDao();
            final Dao<PaymentAllocation, String> paymentAllocationDao = (Dao<PaymentAllocation, String>) dbHelper.getPaymentAllocationDao();
            final Dao<Quote, String> quoteDao = (Dao<Quote, String>) dbHelper.getQuoteDao();
            final Dao<QuoteDetail, String> quoteDetailDao = (Dao<QuoteDetail, String>) dbHelper.getQuoteDetailDao();
            final Dao<Item, String> itemDao = (Dao<Item, String>) dbHelper.getItemDao();
            final Dao<Language, String> languageDao = (Dao<Language, String>) dbHelper.getLanguageDao();
            final Dao<Customer, String> customerDao = (Dao<Customer, String>) dbHelper.getCustomerDao();
            final Dao<Address, String> addressDao = (Dao<Address, String>) dbHelper.getAddressDao();
            final Dao<Tenant, String> tenantDao = (Dao<Tenant, String>) dbHelper.getTenantDao();
            final Dao<Product, String> productDao = (Dao<Product, String>) dbHelper.getProductDao();
            final Dao<ProductInfo, String> productInfoDao = (Dao<ProductInfo, String>) dbHelper.getProductInfoDao();
            final Dao<ProductType, String> productTypeDao = (Dao<ProductType, String>) dbHelper.getProductTypeDao();
            final Dao<TenantProduct, String> tenantProductDao = (Dao<TenantProduct, String>) dbHelper.getTenantProductDao();
            final Dao<IncomingInvoice, String> incomingInvoiceDao = (Dao<IncomingInvoice, String>) dbHelper.getIncomingInvoicesDao();

            // The server's total count is the denominator for progress percentages; every deleted
            // or upserted entity except the tenant adds one step.
            final int totalEntityCount = dbSync.getTotalEntitiesCount();
            // Passing true only zeroes the progress counters, so counts from an earlier run on
            // this instance do not carry over.
            broadcastProgress(totalEntityCount, true);

            ConnectionSource connectionSource = dbHelper.getConnectionSource();
            // Deletions run as one transaction: if any delete throws, all of them roll back and
            // the exception propagates to the outer catch, so none of the upserts are applied
            // either.
            Callable<Void> deleteCallable = new Callable<Void>() {
            	@Override
                public Void call() throws Exception {
                	// Each deleted entity is matched by its simple class name; a name that matches
                	// no branch deletes nothing but is still broadcast and counted for progress.
                	if (dbSync.getDeletedEntities() != null) {
                		for (DeletedEntity ent : dbSync.getDeletedEntities()) {
                			// Each branch follows the same order: clear the loaded entity's own
                			// cache while its row still exists, drop the DAO's object cache so no
                			// stale instance is served, delete the row, then set the area flag.
                			if (ent.getEntityClass().equals("AppPermission")) {
                				clearDeletedEntityCache(permissionDao, ent.getEntityId());
                				permissionDao.clearObjectCache();
                				permissionDao.deleteById(ent.getEntityId());
                				usersChanged = true;
                			} else if (ent.getEntityClass().equals("AppRole")) {
                				clearDeletedEntityCache(roleDao, ent.getEntityId());
                				roleDao.clearObjectCache();
                				roleDao.deleteById(ent.getEntityId());
                				usersChanged = true;
                			} else if (ent.getEntityClass().equals("AppUser")) {
                				clearDeletedEntityCache(userDao, ent.getEntityId());
                				userDao.clearObjectCache();
                				userDao.deleteById(ent.getEntityId());
                				usersChanged = true;
                			} else if (ent.getEntityClass().equals("AppUserRole")) {
                				clearDeletedEntityCache(userRoleDao, ent.getEntityId());
                				userRoleDao.clearObjectCache();
                				userRoleDao.deleteById(ent.getEntityId());
                				usersChanged = true;
                			} else if (ent.getEntityClass().equals("AppRolePermission")) {
                				clearDeletedEntityCache(rolePermissionDao, ent.getEntityId());
                				rolePermissionDao.clearObjectCache();
                				rolePermissionDao.deleteById(ent.getEntityId());
                				usersChanged = true;
                			} else if (ent.getEntityClass().equals("GlobalSetting")) {
                				clearDeletedEntityCache(globalSettingDao, ent.getEntityId());
                				globalSettingDao.clearObjectCache();
                				globalSettingDao.deleteById(ent.getEntityId());
                				settingsChanged = true;
                			} else if (ent.getEntityClass().equals("SettingCategory")) {
                				// Setting categories and system settings also reset the
                				// SystemSetting statics before deletion, so later lookups reload
                				// settings from the database.
                				SystemSetting.reset();
                				clearDeletedEntityCache(settingCategoryDao, ent.getEntityId());
                				settingCategoryDao.clearObjectCache();
                				settingCategoryDao.deleteById(ent.getEntityId());
                				settingsChanged = true;
                			} else if (ent.getEntityClass().equals("DocumentBackgroundImage")) {
                				clearDeletedEntityCache(documentBackgroundImageDao, ent.getEntityId());
                				documentBackgroundImageDao.clearObjectCache();
                				documentBackgroundImageDao.deleteById(ent.getEntityId());
                				documentBackgroundImagesChanged = true;
                			} else if (ent.getEntityClass().equals("SystemSetting")) {
                				SystemSetting.reset();
                				clearDeletedEntityCache(systemSettingDao, ent.getEntityId());
                				systemSettingDao.clearObjectCache();
                				// System settings also drop the SettingsHelper cache, since it can
                				// hold values of the setting being removed.
                				SettingsHelper.instance().clearCache();
                				systemSettingDao.deleteById(ent.getEntityId());
                				settingsChanged = true;
                			} else if (ent.getEntityClass().equals("Item")) {
                				clearDeletedEntityCache(itemDao, ent.getEntityId());
                				itemDao.clearObjectCache();
                				itemDao.deleteById(ent.getEntityId());
                				itemsChanged = true;
                			} else if (ent.getEntityClass().equals("Unit")) {
                				clearDeletedEntityCache(unitDao, ent.getEntityId());
                				unitDao.clearObjectCache();
                				unitDao.deleteById(ent.getEntityId());
                				unitsChanged = true;
                			} else if (ent.getEntityClass().equals("Note")) {
                				clearDeletedEntityCache(notesDao, ent.getEntityId());
                				notesDao.clearObjectCache();
                				notesDao.deleteById(ent.getEntityId());
                				notesChanged = true;
                			} else if (ent.getEntityClass().equals("GSTRate")) {
                				clearDeletedEntityCache(gstRateDao, ent.getEntityId());
                				gstRateDao.clearObjectCache();
                				gstRateDao.deleteById(ent.getEntityId());
                				gstRatesChanged = true;
                			} else if (ent.getEntityClass().equals("Address")) {
                				clearDeletedEntityCache(addressDao, ent.getEntityId());
                				addressDao.clearObjectCache();
                				addressDao.deleteById(ent.getEntityId());
                				addressesChanged = true;
                			} else if (ent.getEntityClass().equals("Language")) {
                				clearDeletedEntityCache(languageDao, ent.getEntityId());
                				languageDao.clearObjectCache();
                				languageDao.deleteById(ent.getEntityId());
                				// The Language statics are reset after the row is gone, so a
                				// reload cannot pick the deleted language back up.
                				Language.reset();
                				languagesChanged = true;
                			} else if (ent.getEntityClass().equals("Customer")) {
                				clearDeletedEntityCache(customerDao, ent.getEntityId());
                				customerDao.clearObjectCache();
                				customerDao.deleteById(ent.getEntityId());
                				customersChanged = true;
                			} else if (ent.getEntityClass().equals("Image")) {
                				clearDeletedEntityCache(imageDao, ent.getEntityId());
                				imageDao.clearObjectCache();
                				imageDao.deleteById(ent.getEntityId());
                                // The bitmap cache is keyed by the string form of the image id, so
                                // the deleted image's decoded bitmap is dropped as well.
                                BitmapCache.instance().clear(ent.getEntityIdString());
                				imagesChanged = true;
                			} else if (ent.getEntityClass().equals("PaymentAllocation")) {
                				clearDeletedEntityCache(paymentAllocationDao, ent.getEntityId());
                				paymentAllocationDao.clearObjectCache();
                				paymentAllocationDao.deleteById(ent.getEntityId());
                				// Payments and their allocations share paymentsChanged, and
                				// ProductInfo below shares productsChanged with Product.
                				paymentsChanged = true;
                			} else if (ent.getEntityClass().equals("Payment")) {
                				clearDeletedEntityCache(paymentDao, ent.getEntityId());
                				paymentDao.clearObjectCache();
                				paymentDao.deleteById(ent.getEntityId());
                				paymentsChanged = true;
                			} else if (ent.getEntityClass().equals("Invoice")) {
                				clearDeletedEntityCache(invoiceDao, ent.getEntityId());
                				invoiceDao.clearObjectCache();
                				invoiceDao.deleteById(ent.getEntityId());
                				invoicesChanged = true;
                			} else if (ent.getEntityClass().equals("InvoiceDetail")) {
                				clearDeletedEntityCache(invoiceDetailDao, ent.getEntityId());
                				invoiceDetailDao.clearObjectCache();
                				invoiceDetailDao.deleteById(ent.getEntityId());
                				invoiceDetailsChanged = true;
                			} else if (ent.getEntityClass().equals("Quote")) {
                				clearDeletedEntityCache(quoteDao, ent.getEntityId());
                				quoteDao.clearObjectCache();
                				quoteDao.deleteById(ent.getEntityId());
                				quotesChanged = true;
                			} else if (ent.getEntityClass().equals("QuoteDetail")) {
                				clearDeletedEntityCache(quoteDetailDao, ent.getEntityId());
                				quoteDetailDao.clearObjectCache();
                				quoteDetailDao.deleteById(ent.getEntityId());
                				quoteDetailsChanged = true;
                			} else if (ent.getEntityClass().equals("TenantProduct")) {
                				clearDeletedEntityCache(tenantProductDao, ent.getEntityId());
                				tenantProductDao.clearObjectCache();
                				tenantProductDao.deleteById(ent.getEntityId());
                				tenantProductsChanged = true;
                			} else if (ent.getEntityClass().equals("Product")) {
                				clearDeletedEntityCache(productDao, ent.getEntityId());
                				productDao.clearObjectCache();
                				productDao.deleteById(ent.getEntityId());
                				productsChanged = true;
                			} else if (ent.getEntityClass().equals("ProductInfo")) {
                				clearDeletedEntityCache(productInfoDao, ent.getEntityId());
                				productInfoDao.clearObjectCache();
                				productInfoDao.deleteById(ent.getEntityId());
                				productsChanged = true;
                			} else if (ent.getEntityClass().equals("ProductType")) {
                				clearDeletedEntityCache(productTypeDao, ent.getEntityId());
                				productTypeDao.clearObjectCache();
                				productTypeDao.deleteById(ent.getEntityId());
                				productTypesChanged = true;
                			} else if (ent.getEntityClass().equals("DocumentStandardAttachment")) {
                				clearDeletedEntityCache(standardAttachmentDao, ent.getEntityId());
                				standardAttachmentDao.clearObjectCache();
                				standardAttachmentDao.deleteById(ent.getEntityId());
                				// Standard attachments report through imagesChanged, the same flag
                				// as images.
                				imagesChanged = true;
                			} else if (ent.getEntityClass().equals("IncomingInvoice")) {
                				clearDeletedEntityCache(incomingInvoiceDao, ent.getEntityId());
                				incomingInvoiceDao.clearObjectCache();
                				incomingInvoiceDao.deleteById(ent.getEntityId());
                				incomingInvoicesChanged = true;
                			}
                			// The event carries the server's class name string, which matches the
                			// getSimpleName value used for upserts, so listeners can compare
                			// deletions and updates by the same name.
                			broadcastChange(ent.getEntityClass(), ent.getEntityId(), true);
                			broadcastProgress(totalEntityCount, false);
                		}
                	}
                	return null;
                }
            };
            // Runs the delete callable inside a database transaction on the helper's connection
            // source.
            TransactionManager.callInTransaction(connectionSource, deleteCallable);
            
            // Upserts follow. Each list is written only when non-null, and each batch first clears
            // the DAO's object cache so instances cached before this sync are not returned over
            // the new rows.
            if (dbSync.getAppPermissions() != null) {
                permissionDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	permissionDao.clearObjectCache();
                        for (AppPermission permission : dbSync.getAppPermissions()) {
                        	permission.clearCache();
                            // createOrUpdate inserts a row whose id is unknown and updates the
                            // existing row otherwise, so resending an entity the client already
                            // has is harmless.
                            permissionDao.createOrUpdate(permission);
                            broadcastChange(permission, false);
                            broadcastProgress(totalEntityCount, false);
                            usersChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getAppRoles() != null) {
                roleDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	roleDao.clearObjectCache();
                        for (AppRole role : dbSync.getAppRoles()) {
                            role.clearCache();
                            roleDao.createOrUpdate(role);
                            broadcastChange(role, false);
                            broadcastProgress(totalEntityCount, false);
                            usersChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getAppUsers() != null) {
                userDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	userDao.clearObjectCache();
                        for (AppUser user : dbSync.getAppUsers()) {
                        	user.clearCache();
                            userDao.createOrUpdate(user);
                            broadcastChange(user, false);
                            broadcastProgress(totalEntityCount, false);
                            usersChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Role-permission links are written after roles and permissions; each link receives
            // stub AppRole and AppPermission objects built from its synced ids, so the reference
            // fields hold objects rather than only raw ids.
            if (dbSync.getAppRolePermissions() != null) {
                rolePermissionDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	rolePermissionDao.clearObjectCache();
                        for (AppRolePermission rolePermission : dbSync.getAppRolePermissions()) {
                        	// A null id leaves that reference unset rather than creating a stub
                        	// with a null id; the same check guards every stub created below.
                        	if (rolePermission.getAppRoleId() != null) {
                        		rolePermission.setAppRole(new AppRole(rolePermission.getAppRoleId()));
                        	}
                        	if (rolePermission.getPermissionId() != null) {
                        		rolePermission.setPermission(new AppPermission(rolePermission.getPermissionId()));
                        	}
                        	rolePermission.clearCache();
                            rolePermissionDao.createOrUpdate(rolePermission);
                            broadcastChange(rolePermission, false);
                            broadcastProgress(totalEntityCount, false);
                            usersChanged = true;
                        }
                        return null;
                    }
                });
            }
            
            if (dbSync.getAppUserRoles() != null) {
                userRoleDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	userRoleDao.clearObjectCache();
                        for (AppUserRole userRole : dbSync.getAppUserRoles()) {
                        	if (userRole.getAppUserId() != null) {
                        		userRole.setAppUser(new AppUser(userRole.getAppUserId()));
                        	}
                        	if (userRole.getRoleId() != null) {
                        		userRole.setRole(new AppRole(userRole.getRoleId()));
                        	}                        		
                        	userRole.clearCache();
                            userRoleDao.createOrUpdate(userRole);
                            broadcastChange(userRole, false);
                            broadcastProgress(totalEntityCount, false);
                            usersChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Global settings get a tenant stub from their tenant id; unlike most lists, no change
            // event is posted for them, only progress.
            if (dbSync.getGlobalSettings() != null) {
                globalSettingDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	globalSettingDao.clearObjectCache();
                        for (GlobalSetting globalSetting : dbSync.getGlobalSettings()) {
                        	if (globalSetting.getTenantId() != null) {
                        		globalSetting.setTenant(new Tenant(globalSetting.getTenantId()));
                        	}
                        	globalSetting.clearCache();
                            globalSettingDao.createOrUpdate(globalSetting);
                            broadcastProgress(totalEntityCount, false);
                            settingsChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Categories are written with SystemSetting statics and the SettingsHelper cache
            // cleared first, so no stale category-to-setting mapping survives the batch.
            if (dbSync.getSettingCategories() != null) {
                settingCategoryDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	SystemSetting.reset();
                    	settingCategoryDao.clearObjectCache();
                    	SettingsHelper.instance().clearCache();
                        for (SettingCategory cat : dbSync.getSettingCategories()) {
                        	cat.clearCache();
                            settingCategoryDao.createOrUpdate(cat);
                            broadcastChange(cat, false);
                            broadcastProgress(totalEntityCount, false);
                            settingsChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getDocumentBackgroundImages() != null) {
                documentBackgroundImageDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {           
                    	documentBackgroundImageDao.clearObjectCache();
                        for (DocumentBackgroundImage dbImage : dbSync.getDocumentBackgroundImages()) {
                        	// Content is decoded before the row is written, and the bitmap cache
                        	// entry for the id is cleared after it, so the next display decodes
                        	// the new image.
                        	dbImage.decodeContent();                        	
                        	dbImage.clearCache();
                        	documentBackgroundImageDao.createOrUpdate(dbImage);
                        	BitmapCache.instance().clear(dbImage.getId());
                        	broadcastChange(dbImage, false);
                            broadcastProgress(totalEntityCount, false);
                            documentBackgroundImagesChanged = true;
                        }
                        return null;
                    }
                });
            }

            // System settings clear the SettingsHelper cache before writing so reads during or
            // after the batch go to the database.
            if (dbSync.getSystemSettings() != null) {
                systemSettingDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                       	
                    	systemSettingDao.clearObjectCache();
                    	SettingsHelper.instance().clearCache();
                        for (SystemSetting systemSetting : dbSync.getSystemSettings()) {
                        	systemSetting.clearCache();
                            systemSettingDao.createOrUpdate(systemSetting);
                            broadcastChange(systemSetting, false);
                            broadcastProgress(totalEntityCount, false);
                            settingsChanged = true;
                        }
                        return null;
                    }
                });
                
                // Settings are reloaded when settingsChanged is true, which can also come from
                // earlier deletions, global settings or categories; the check runs only when this
                // response has a system settings list.
                if (settingsChanged) {
                	SystemSetting.loadSettings(null);
                }
            }

            if (dbSync.getUnits() != null) {
                unitDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	unitDao.clearObjectCache();
                        for (Unit unit : dbSync.getUnits()) {
                        	unit.clearCache();
                            unitDao.createOrUpdate(unit);
                            broadcastChange(unit, false);
                            broadcastProgress(totalEntityCount, false);
                            unitsChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getNotes() != null) {
                notesDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	notesDao.clearObjectCache();
                        for (Note note : dbSync.getNotes()) {
                        	note.clearCache();
                            notesDao.createOrUpdate(note);
                            broadcastChange(note, false);
                            broadcastProgress(totalEntityCount, false);
                            notesChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getGstRates() != null) {
            	// The DAO is copied to a final local so the anonymous Callable can use it; the
            	// lists that follow use the same pattern.
            	final Dao<GSTRate, String> batchDao = gstRateDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (GSTRate gstRate : dbSync.getGstRates()) {
                        	gstRate.clearCache();
                            batchDao.createOrUpdate(gstRate);
                            broadcastChange(gstRate, false);
                            broadcastProgress(totalEntityCount, false);
                            gstRatesChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getAddresses() != null) {
            	final Dao<Address, String> batchDao =  addressDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (Address address : dbSync.getAddresses()) {
                        	address.clearCache();
                            batchDao.createOrUpdate(address);
                            // Addresses, like global settings, post only progress and no
                            // per-entity change event.
                            broadcastProgress(totalEntityCount, false);
                            addressesChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getImages() != null) {
            	final Dao<Image, String> batchDao =  imageDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (Image image : dbSync.getImages()) {
                        	// Images are decoded first, then linked to stub Quote and Invoice
                        	// objects when those ids are present, and their cached bitmap is
                        	// cleared after the write so a changed image is redrawn.
                        	image.decodeContent();
                        	if (image.getQuoteId() != null) {
                        		image.setQuote(new Quote(image.getQuoteId()));
                        	}
                        	if (image.getInvoiceId() != null) {
                        		image.setInvoice(new Invoice(image.getInvoiceId()));
                        	}
                        	image.clearCache();
                            batchDao.createOrUpdate(image);
                            BitmapCache.instance().clear(image.getId());
                            broadcastChange(image, false);
                            broadcastProgress(totalEntityCount, false);
                            imagesChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getItems() != null) {
            	final Dao<Item, String> batchDao =  itemDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (Item item : dbSync.getItems()) {
                        	// Items get stub Unit and GSTRate references; units and GST rates are
                        	// written earlier in this method.
                        	if (item.getUnitId() != null) {
                        		item.setUnit(new Unit(item.getUnitId()));
                        	}
                        	if (item.getGstRateId() != null) {
                        	    item.setGstRate(new GSTRate(item.getGstRateId()));
                        	}
                        	item.clearCache();
                            batchDao.createOrUpdate(item);
                            broadcastChange(item, false);
                            broadcastProgress(totalEntityCount, false);
                            itemsChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getLanguages() != null) {
            	final Dao<Language, String> batchDao =  languageDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                        
                    	// Language statics are reset after every language written, so any lookup
                    	// made inside the batch sees the new rows.
                    	languageDao.clearObjectCache();
                        for (Language language : dbSync.getLanguages()) {
                        	language.clearCache();
                            languageDao.createOrUpdate(language);
                            broadcastChange(language, false);
                            broadcastProgress(totalEntityCount, false);
                            languagesChanged = true;
                            Language.reset();
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getCustomers() != null) {
            	final Dao<Customer, String> batchDao =  customerDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                        
                    	batchDao.clearObjectCache();
                        for (Customer customer : dbSync.getCustomers()) {
                        	// Customers link to stub Address and Language objects; addresses and
                        	// languages are written earlier in this method.
                        	if  (customer.getAddressId() != null) {
                        		customer.setAddress(new Address(customer.getAddressId()));
                        	}
                        	if  (customer.getLanguageId() != null) {
                        		customer.setLanguage(new Language(customer.getLanguageId()));
                        	}
                        	customer.clearCache();
                        	customerDao.createOrUpdate(customer);
                            broadcastChange(customer, false);
                            broadcastProgress(totalEntityCount, false);
                            customersChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getInvoices() != null) {
            	final Dao<Invoice, String> batchDao =  invoiceDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (Invoice invoice : dbSync.getInvoices()) {
                        	if (invoice.getAddressId() != null) {
                        		invoice.setAddress(new Address(invoice.getAddressId()));
                        	}
                        	if (invoice.getCustomerId() != null) {
                        		// Invoices use setCustomerFromSync rather than a plain customer
                        		// setter; the quote stub points at the quote this invoice came
                        		// from.
                        		invoice.setCustomerFromSync(new Customer(invoice.getCustomerId()));
                        	}                        		
                        	if (invoice.getQuoteId() != null) {
                        		invoice.setQuote(new Quote(invoice.getQuoteId()));
                        	}                        		
                        	invoice.clearCache();
                            // The invoice cache is cleared before its content is decoded and
                            // written; quotes below use the same order.
                            invoice.decodeContent();
                            batchDao.createOrUpdate(invoice);
                            broadcastChange(invoice, false);
                            broadcastProgress(totalEntityCount, false);
                            invoicesChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getInvoiceDetails() != null) {
            	final Dao<InvoiceDetail, String> batchDao =  invoiceDetailDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (InvoiceDetail invoiceDetail : dbSync.getInvoiceDetails()) {
                        	if (invoiceDetail.getInvoiceId() != null) {
                        		invoiceDetail.setInvoice(new Invoice(invoiceDetail.getInvoiceId()));
                        	}
                        	if (invoiceDetail.getItemId() != null) {
                        		invoiceDetail.setItemFromSync(new Item(invoiceDetail.getItemId()));
                        	}                        		
                        	invoiceDetail.clearCache();
                        	// The detail's parent cache is cleared as well as the detail's own, so
                        	// any cached parent view of its lines is rebuilt.
                        	invoiceDetail.getParent().clearCache();
                            batchDao.createOrUpdate(invoiceDetail);
                            broadcastChange(invoiceDetail, false);
                            broadcastProgress(totalEntityCount, false);
                            invoiceDetailsChanged = true;
                        }
                        return null;
                    }
                });
            }
            
            if (dbSync.getPayments() != null) {
            	final Dao<Payment, String> batchDao =  paymentDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (Payment payment : dbSync.getPayments()) {
                        	if (payment.getCustomerId() != null) {
                        		payment.setCustomer(new Customer(payment.getCustomerId()));
                        	}
                        	payment.clearCache();
                            batchDao.createOrUpdate(payment);
                            broadcastChange(payment, false);
                            broadcastProgress(totalEntityCount, false);
                            paymentsChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getPaymentAllocations() != null) {
            	final Dao<PaymentAllocation, String> batchDao =  paymentAllocationDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (PaymentAllocation paymentAllocation : dbSync.getPaymentAllocations()) {
                        	if (paymentAllocation.getPaymentId() != null) {
                        		paymentAllocation.setPayment(new Payment(paymentAllocation.getPaymentId()));
                        	}
                        	if (paymentAllocation.getInvoiceId() != null) {
                        		paymentAllocation.setInvoice(new Invoice(paymentAllocation.getInvoiceId()));
                        	}                        		
                        	paymentAllocation.clearCache();
                            batchDao.createOrUpdate(paymentAllocation);
                            broadcastChange(paymentAllocation, false);
                            broadcastProgress(totalEntityCount, false);
                            paymentsChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Quotes are written after invoices, so a quote can carry an invoice stub and an
            // invoice a quote stub, each referring to the other by id.
            if (dbSync.getQuotes() != null) {
            	final Dao<Quote, String> batchDao =  quoteDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (Quote quote : dbSync.getQuotes()) {
                        	if (quote.getAddressId() != null) {
                                quote.setAddress(new Address(quote.getAddressId()));
                            }
                        	if (quote.getCustomerId() != null) {
                                quote.setCustomerFromSync(new Customer(quote.getCustomerId()));
                            }
                        	if  (quote.getInvoiceId() != null) {
                        		quote.setInvoice(new Invoice(quote.getInvoiceId()));
                        	}
                        	quote.clearCache();
                        	quote.decodeContent();
                        	batchDao.createOrUpdate(quote);
                            broadcastChange(quote, false);
                            broadcastProgress(totalEntityCount, false);
                            quotesChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Quote details mirror invoice details: quote and item stubs, then both the detail's
            // and its parent's caches are cleared.
            if (dbSync.getQuoteDetails() != null) {
            	final Dao<QuoteDetail, String> batchDao =  quoteDetailDao;
            	batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                     
                    	batchDao.clearObjectCache();
                        for (QuoteDetail quoteDetail : dbSync.getQuoteDetails()) {
                        	if (quoteDetail.getQuoteId() != null) {
                        		quoteDetail.setQuote(new Quote(quoteDetail.getQuoteId()));
                        	}
                        	if (quoteDetail.getItemId() != null) {
                        		quoteDetail.setItemFromSync(new Item(quoteDetail.getItemId()));
                        	}
                        	quoteDetail.clearCache();
                        	quoteDetail.getParent().clearCache();
                        	batchDao.createOrUpdate(quoteDetail);
                            broadcastChange(quoteDetail, false);
                            broadcastProgress(totalEntityCount, false);
                            quoteDetailsChanged = true;
                        }
                        return null;
                    }
                });
            }

            // The tenant is a single object, not a list, and is not counted in progress. The table
            // is emptied before the write so only the tenant from this response remains.
            if (dbSync.getTenant() != null) {
            	// The previous tenant is read before the table is cleared; when one existed, the
            	// whole bitmap cache is dropped and its language is compared below.
            	Tenant oldTenant = Tenant.getTenant(context);
            	if (oldTenant != null) {
            		BitmapCache.instance().clear();
            	}
            	tenantDao.clearObjectCache();
				// clearTable removes every tenant row directly through the connection source,
				// which is why the DAO's object cache is cleared just before it.
				TableUtils.clearTable(tenantDao.getConnectionSource(), tenantDao.getDataClass());            	
            	Tenant.reset();
            	final Tenant tenant = dbSync.getTenant();
            	if (tenant.getLanguageId() != null) {
            		tenant.setLanguage(new Language(tenant.getLanguageId()));
            	}
            	tenant.clearCache();
            	// The tenant's cache is cleared and its content decoded before it is written, as
            	// done for quotes and invoices.
            	tenant.decodeContent();
            	tenantDao.createOrUpdate(tenant);
                broadcastChange(tenant, false);
                // A new tenant always counts as a settings change, which later triggers
                // GlobalSetting.reset.
                settingsChanged = true;
                // TextUtils.equals treats two nulls as equal. Example: old language id "en" and
                // new "de" set languageChanged; with no previous tenant it stays false even if a
                // language is set.
                if (oldTenant != null && !TextUtils.equals(oldTenant.getLanguageId(), tenant.getLanguageId())) {
   			    	this.languageChanged = true;
                }
            }

            // Product data is written in dependency order: types, then products with type stubs,
            // then product infos with product stubs, then tenant products with tenant and product
            // stubs.
            if (dbSync.getProductTypes() != null) {
            	final Dao<ProductType, String> batchDao =  productTypeDao;
            	batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                        
                    	batchDao.clearObjectCache();
                        for (ProductType productType : dbSync.getProductTypes()) {
                        	productType.clearCache();
                            batchDao.createOrUpdate(productType);
                            broadcastChange(productType, false);
                            broadcastProgress(totalEntityCount, false);
                            productTypesChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getProducts() != null) {
            	final Dao<Product, String> batchDao =  productDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                   
                    	batchDao.clearObjectCache();
                        for (Product product : dbSync.getProducts()) {
                        	if (product.getProductTypeId() != null) {
                        		product.setProductType(new ProductType(product.getProductTypeId()));
                        	}
                        	product.clearCache();
                            batchDao.createOrUpdate(product);
                            broadcastChange(product, false);
                            broadcastProgress(totalEntityCount, false);
                            productsChanged = true;
                        }
                        return null;
                    }
                });
            }
            
            if (dbSync.getProductInfos() != null) {
            	final Dao<ProductInfo, String> batchDao =  productInfoDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                        
                    	batchDao.clearObjectCache();
                        for (ProductInfo info : dbSync.getProductInfos()) {
                        	if (info.getProductId() != null) {
                        		info.setProduct(new Product(info.getProductId()));
                        	}
                        	info.clearCache();
                            batchDao.createOrUpdate(info);
                            broadcastChange(info, false);
                            broadcastProgress(totalEntityCount, false);
                            productsChanged = true;
                        }
                        return null;
                    }
                });
            }

            if (dbSync.getTenantProducts() != null) {
            	final Dao<TenantProduct, String> batchDao =  tenantProductDao;
                batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                 
                    	batchDao.clearObjectCache();
                        for (TenantProduct tenantProduct : dbSync.getTenantProducts()) {
                        	if (tenantProduct.getTenantId() != null) {
                        		tenantProduct.setTenant(new Tenant(tenantProduct.getTenantId()));
                        	}
                        	if (tenantProduct.getProductId() != null) {
                        		tenantProduct.setProduct(new Product(tenantProduct.getProductId()));
                        	}
                        	tenantProduct.clearCache();
                            batchDao.createOrUpdate(tenantProduct);
                            broadcastChange(tenantProduct, false);
                            broadcastProgress(totalEntityCount, false);
                            tenantProductsChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Standard attachments link to image, invoice and quote stubs; images, invoices and
            // quotes are all written earlier in this method.
            if (dbSync.getDocumentStandardAttachments() != null) {
            	final Dao<DocumentStandardAttachment, String> batchDao =  standardAttachmentDao;
            	batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                    	batchDao.clearObjectCache();
                        for (DocumentStandardAttachment attachment : dbSync.getDocumentStandardAttachments()) {
                        	if (attachment.getImageId() != null) {
                        		attachment.setImage(new Image(attachment.getImageId()));
                        	}
                        	if (attachment.getInvoiceId() != null) {
                        		attachment.setInvoice(new Invoice(attachment.getInvoiceId()));
                        	}
                        	if (attachment.getQuoteId() != null) {
                        		attachment.setQuote(new Quote(attachment.getQuoteId()));
                        	}
                        	attachment.clearCache();
                        	batchDao.createOrUpdate(attachment);
                            broadcastChange(attachment, false);
                            broadcastProgress(totalEntityCount, false);
                            imagesChanged = true;
                        }
                        return null;
                    }
                });
            }

            // Incoming invoices are written with no stub references, only a cache clear before
            // each upsert.
            if (dbSync.getIncomingInvoices() != null) {
            	final Dao<IncomingInvoice, String> batchDao =  incomingInvoiceDao;
            	batchDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {                        
                    	batchDao.clearObjectCache();
                        for (IncomingInvoice incomingInvoice : dbSync.getIncomingInvoices()) {
                        	incomingInvoice.clearCache();
                        	batchDao.createOrUpdate(incomingInvoice);
                            broadcastChange(incomingInvoice, false);
                            broadcastProgress(totalEntityCount, false);
                            incomingInvoicesChanged = true;
                        }
                        return null;
                    }
                });
            }

            // The skipped-quote and skipped-invoice flags from the server are stored as they
            // arrive, replacing the previous values.
            PreferenceHelper.instance().setHasOldSkippedQuotes(context, dbSync.getHasOldSkippedQuotes());
            PreferenceHelper.instance().setHasOldSkippedInvoices(context, dbSync.getHasOldSkippedInvoices());
            // Saving the server's timestamp last marks the sync as complete; any earlier failure
            // leaves the old timestamp, so the same window is requested again next time.
            PreferenceHelper.instance().setLastSyncTimestamp(context, dbSync.getTimestamp().getTime());

            // Static user and global-setting caches are reset once after all writes instead of
            // once per entity.
            if (usersChanged) {
                AppUser.reset();
            }
            if (settingsChanged) {
            	GlobalSetting.reset();
            }
            // After a full reset the settings cache is cleared and settings reloaded, even if no
            // settings list arrived.
            if (reset) {
            	SettingsHelper.instance().clearCache();
            	SystemSetting.loadSettings(null);
            }
            
        } catch (Exception e) {
            // Errors from any step end the update here, leaving the deletion transaction committed
            // if it had already finished and any completed batches in place.
            Log.e("WelriZa", "Error during database update", e);
        }
    }
    
    /**
     * Loads the entity about to be deleted and clears its own cache. Lookup failures are ignored
     * and a missing row (null) is skipped, so deleting an id the client never had still succeeds.
     */
    protected void clearDeletedEntityCache(Dao<?, String> dao, String entityId) {
    	DomainDBEntity dbEnt = null;
    	try {
			// The cast assumes every DAO passed in stores DomainDBEntity subclasses, which holds
			// for each DAO used in the deletion loop.
			dbEnt = (DomainDBEntity) dao.queryForId(entityId);
		} catch (SQLException e) {
		}
    	if (dbEnt != null) {
    		dbEnt.clearCache();
    	}
    }
    
    /**
     * Uses the entity's simple class name and id, matching the class-name strings sent by the
     * server for deletions.
     */
    protected void broadcastChange(DomainDBEntity entity, boolean deleted) {
        broadcastChange(entity.getClass().getSimpleName(), entity.getId(), deleted);
    }
    
    /**
     * Posts a change event for one entity; the trailing false is passed for every event this class
     * sends.
     */
    protected void broadcastChange(String entityClass, String entityId, boolean deleted) {
    	EntityChangedEvent event = new EntityChangedEvent(entityClass, entityId, deleted, false);
    	EventHelper.post(event);
    }
	
	/**
	 * Counts processed entities and posts a percentage event every 25 steps; calling it with reset
	 * true only zeroes both counters. Example: with a total of 200, the 25th call posts 12 (12.5
	 * truncated), the 50th posts 25.
	 */
	protected void broadcastProgress(int totalEntityCount, boolean reset) {
		if (reset) {
			entityCount = 0;
			entityBlockCount = 0;
			return;
		}
		
		// Both counters advance on every step, but only entityBlockCount is zeroed after an event,
		// so the percentage stays cumulative.
		entityCount++;
		entityBlockCount++;
		
		// Only post a progress event once every 25 entities
		if (entityBlockCount < 25) {
			return;
		}
		
		// The percentage is truncated toward zero by intValue; with a total of zero the double
		// division gives infinity, and intValue turns that into Integer.MAX_VALUE.
		double progressPc = (double)entityCount / (double)totalEntityCount * 100.0;
		int progressPercent = Double.valueOf(progressPc).intValue();
		ResetContentUpdateProgressEvent event = new ResetContentUpdateProgressEvent();
		event.setProgressPercent(progressPercent);
		EventHelper.post(event);
		
		// Zeroing the block counter starts the next group of 25, so entities left over at the end
		// of the sync post no final event.
		entityBlockCount = 0;
	}
}

/*
 * Gathers local records changed within a time window into the entity lists inherited from
 * SyncEntityHolder. A caller sets the tenant fields and the timestampFrom/timestampTo window, then
 * calls load. Each loader asks DomainDBEntity.getModified for one class within the window, calls
 * prepareToSync on every result, and stores null instead of an empty list. isEmpty then reports
 * whether anything changed by checking those lists for null. Any failure while loading is logged
 * and rethrown unchecked.
 */
package au.com.welriza.android.db.sync;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.AppPermission;
import au.com.welriza.android.model.AppRole;
import au.com.welriza.android.model.AppRolePermission;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.AppUserRole;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DeletedEntity;
import au.com.welriza.android.model.DocumentStandardAttachment;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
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
import au.com.welriza.android.model.ProductType;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Raw List and Class types are used throughout because every loader passes a different entity
 * class to the shared loadModifiedEntities; the annotation silences the resulting warnings.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class SyncRequestIncoming extends SyncEntityHolder {

  /**
   * Unique ID for this sync.
   */
  private String id = UUID.randomUUID().toString();
  /**
   * The id of the tenant
   */
  private String tenantId;
  /**
   * The Code of the tenant
   */
  private String tenantCode;
  /**
   * Start time for record lookup.
   */
  private transient Date timestampFrom;
  /**
   * End time for record lookup.
   */
  private transient Date timestampTo;

  /**
   * @return the id
   */
  public String getId() {
    // A random UUID is assigned when the object is built, so each request has its own id unless
    // setId replaces it.
    return id;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the tenantId
   */
  public String getTenantId() {
    return tenantId;
  }

  /**
   * @param tenantId
   *          the tenantId to set
   */
  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  /**
   * @return the tenantCode
   */
  public String getTenantCode() {
    return tenantCode;
  }

  /**
   * @param tenantCode
   *          the tenantCode to set
   */
  public void setTenantCode(String tenantCode) {
    this.tenantCode = tenantCode;
  }

  /**
   * @return the timestampFrom
   */
  public Date getTimestampFrom() {
    // Both window bounds are transient, so Java serialization and serializers that honor the
    // modifier leave them out; they only steer loadModifiedEntities.
    return timestampFrom;
  }

  /**
   * @param timestampFrom
   *          the timestampFrom to set
   */
  public void setTimestampFrom(Date timestampFrom) {
    // Set both bounds before load, since every loader reads them at query time.
    this.timestampFrom = timestampFrom;
  }

  /**
   * @return the timestampTo
   */
  public Date getTimestampTo() {
    return timestampTo;
  }

  /**
   * @param timestampTo
   *          the timestampTo to set
   */
  public void setTimestampTo(Date timestampTo) {
    this.timestampTo = timestampTo;
  }

  // Relies on each loader storing null rather than an empty list when nothing changed; an empty
  // list would count as data. Languages are not checked, so changes to them alone still leave
  // this true.
  public boolean isEmpty() {
    if (getAppPermissions() != null)
      return false;

    if (getAppRoles() != null)
      return false;

    if (getAppUsers() != null)
      return false;

    if (getAppRolePermissions() != null)
      return false;

    if (getAppUserRoles() != null)
      return false;

    if (getTenant() != null)
      return false;

    if (getSystemSettings() != null)
      return false;

    if (getUnits() != null)
      return false;

    if (getNotes() != null)
      return false;

    if (getGstRates() != null)
      return false;

    if (getItems() != null)
      return false;

    if (getAddresses() != null)
      return false;

    if (getCustomers() != null)
      return false;

    if (getInvoices() != null)
      return false;

    if (getQuotes() != null)
      return false;

    if (getInvoiceDetails() != null)
      return false;

    if (getQuoteDetails() != null)
      return false;

    if (getImages() != null)
      return false;

    if (getDeletedEntities() != null)
      return false;

    if (getProducts() != null)
      return false;

    if (getProductTypes() != null)
      return false;

    if (getTenantProducts() != null)
      return false;

    if (getPayments() != null)
      return false;

    if (getPaymentAllocations() != null)
      return false;

    if (getIncomingInvoices() != null)
      return false;

    if (getDocumentStandardAttachments() != null)
      return false;

    // Reached only when all checked lists and the tenant are null, for example right after a load
    // that found no changes in the window.
    return true;
  }

  // Loaders run in the fixed sequence below; an exception in any one skips the rest, so the lists
  // of later loaders keep whatever values they held before.
  public void load(Context context) {
    try {
      loadAppPermissions(context);
      loadAppRoles(context);
      loadAppUsers(context);
      loadAppRolePermissions(context);
      loadAppUserRoles(context);
      loadProductTypes(context);
      loadProducts(context);
      loadTenant(context);
      loadTenantProducts(context);
      loadSystemSettings(context);
      loadUnits(context);
      loadNotes(context);
      loadGSTRates(context);
      loadItems(context);
      loadAddresses(context);
      loadCustomers(context);
      loadInvoices(context);
      loadQuotes(context);
      loadInvoiceDetails(context);
      loadPayments(context);
      loadPaymentAllocations(context);
      loadQuoteDetails(context);
      loadImages(context);
      loadStandardAttachments(context);
      loadDeletedEntities(context);
      loadIncomingInvoices(context);

      // A request built by load therefore always carries null global settings.
      setGlobalSettings(null);
    } catch (Exception e) {
      Log.e("WelriZa", "Error in database synch operation", e);
      // A partly loaded request is not sent: the sync fails and the changes go with the next one.
      throw new RuntimeException(e);
    }
  }

  protected void loadTenant(Context context) {
    // Only the first returned tenant is used: a window that yields two tenants keeps index 0 and
    // ignores the other. A null or empty result sets the tenant to null, matching the empty rule
    // of the list loaders.
    List tenants = loadModifiedEntities(context, Tenant.class);
    if (tenants != null && tenants.size() > 0) {
      Tenant t = (Tenant) tenants.get(0);
      // When the tenant names a selected background by id, the embedded background content and
      // size are nulled, so the request carries the id alone; SSUtil.empty decides what counts as
      // no id.
      if (t != null && !SSUtil.empty(t.getSelectedDocumentBackgroundId())) {
        t.setDocumentBackgroundContent(null);
        t.setDocumentBackgroundSize(null);
      }
      setTenant(t);
    } else {
      setTenant(null);
    }
  }

  protected void loadSystemSettings(Context context) {
    // Pattern shared by every list loader: store the query result, then replace a size-0 list with
    // null. Zero changed settings gives null, which lets isEmpty return true.
    setSystemSettings(loadModifiedEntities(context, SystemSetting.class));
    if (getSystemSettings() != null && getSystemSettings().size() == 0)
      setSystemSettings(null);
  }

  protected void loadUnits(Context context) {
    setUnits(loadModifiedEntities(context, Unit.class));
    if (getUnits() != null && getUnits().size() == 0)
      setUnits(null);
  }

  protected void loadNotes(Context context) {
    setNotes(loadModifiedEntities(context, Note.class));
    if (getNotes() != null && getNotes().size() == 0)
      setNotes(null);
  }

  // Overrides the holder's loader with the same empty-to-null rule; the four app loaders after it
  // do the same.
  @Override
  protected void loadAppPermissions(Context context) {
    setAppPermissions(loadModifiedEntities(context, AppPermission.class));
    if (getAppPermissions() != null && getAppPermissions().size() == 0)
      setAppPermissions(null);
  }

  @Override
  protected void loadAppRoles(Context context) {
    setAppRoles(loadModifiedEntities(context, AppRole.class));
    if (getAppRoles() != null && getAppRoles().size() == 0)
      setAppRoles(null);
  }

  @Override
  protected void loadAppUsers(Context context) {
    setAppUsers(loadModifiedEntities(context, AppUser.class));
    if (getAppUsers() != null && getAppUsers().size() == 0)
      setAppUsers(null);
  }

  @Override
  protected void loadAppRolePermissions(Context context) {
    setAppRolePermissions(loadModifiedEntities(context, AppRolePermission.class));
    if (getAppRolePermissions() != null && getAppRolePermissions().size() == 0)
      setAppRolePermissions(null);
  }

  @Override
  protected void loadAppUserRoles(Context context) {
    setAppUserRoles(loadModifiedEntities(context, AppUserRole.class));
    if (getAppUserRoles() != null && getAppUserRoles().size() == 0)
      setAppUserRoles(null);
  }

  protected void loadGSTRates(Context context) {
    setGstRates(loadModifiedEntities(context, GSTRate.class));
    if (getGstRates() != null && getGstRates().size() == 0)
      setGstRates(null);
  }

  protected void loadItems(Context context) {
    setItems(loadModifiedEntities(context, Item.class));
    if (getItems() != null && getItems().size() == 0)
      setItems(null);
  }

  protected void loadAddresses(Context context) {
    setAddresses(loadModifiedEntities(context, Address.class));
    if (getAddresses() != null && getAddresses().size() == 0)
      setAddresses(null);
  }

  protected void loadLanguages(Context context) {
    setLanguages(loadModifiedEntities(context, Language.class));
    if (getLanguages() != null && getLanguages().size() == 0)
      setLanguages(null);
  }

  protected void loadCustomers(Context context) {
    setCustomers(loadModifiedEntities(context, Customer.class));
    if (getCustomers() != null && getCustomers().size() == 0)
      setCustomers(null);
  }

  protected void loadInvoices(Context context) {
    setInvoices(loadModifiedEntities(context, Invoice.class));
    if (getInvoices() != null && getInvoices().size() == 0)
      setInvoices(null);
  }

  protected void loadQuotes(Context context) {
    setQuotes(loadModifiedEntities(context, Quote.class));
    if (getQuotes() != null && getQuotes().size() == 0)
      setQuotes(null);
  }

  // Each loader runs its own query, so the order in load only decides which lists are filled when
  // a later loader throws.
  protected void loadInvoiceDetails(Context context) {
    setInvoiceDetails(loadModifiedEntities(context, InvoiceDetail.class));
    if (getInvoiceDetails() != null && getInvoiceDetails().size() == 0)
      setInvoiceDetails(null);
  }

  protected void loadPayments(Context context) {
    setPayments(loadModifiedEntities(context, Payment.class));
    if (getPayments() != null && getPayments().size() == 0)
      setPayments(null);
  }

  protected void loadPaymentAllocations(Context context) {
    setPaymentAllocations(loadModifiedEntities(context, PaymentAllocation.class));
    if (getPaymentAllocations() != null && getPaymentAllocations().size() == 0)
      setPaymentAllocations(null);
  }

  protected void loadQuoteDetails(Context context) {
    setQuoteDetails(loadModifiedEntities(context, QuoteDetail.class));
    if (getQuoteDetails() != null && getQuoteDetails().size() == 0)
      setQuoteDetails(null);
  }

  protected void loadImages(Context context) {
    setImages(loadModifiedEntities(context, Image.class));
    if (getImages() != null && getImages().size() == 0)
      setImages(null);
  }

  protected void loadStandardAttachments(Context context) {
    // Fills the documentStandardAttachments list even though the loader has a shorter name; load
    // calls it by that name.
    setDocumentStandardAttachments(loadModifiedEntities(context, DocumentStandardAttachment.class));
    if (getDocumentStandardAttachments() != null && getDocumentStandardAttachments().size() == 0)
      setDocumentStandardAttachments(null);
  }

  protected void loadDeletedEntities(Context context) {
    // Deletions are collected as DeletedEntity rows from the same window query, so they go in the
    // same request as the changed records.
    setDeletedEntities(loadModifiedEntities(context, DeletedEntity.class));
    if (getDeletedEntities() != null && getDeletedEntities().size() == 0)
      setDeletedEntities(null);
  }

  // Shared by all loaders. A null from getModified is returned unchanged. Otherwise each entity is
  // cast to DomainDBEntity, so a class outside that hierarchy throws ClassCastException, which
  // load turns into a RuntimeException.
  protected List loadModifiedEntities(Context context, Class clazz) {
    List entities = DomainDBEntity.getModified(context, clazz, getTimestampFrom(), getTimestampTo());
    if (entities != null) {
      for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
        DomainDBEntity entity = (DomainDBEntity) iterator.next();
        // The entities are prepared in place before the caller stores the list, so the stored list
        // holds the prepared objects.
        entity.prepareToSync();
      }
    }
    return entities;
  }

  protected void loadProducts(Context context) {
    setProducts(loadModifiedEntities(context, Product.class));
    if (getProducts() != null && getProducts().size() == 0)
      setProducts(null);
  }

  protected void loadProductTypes(Context context) {
    setProductTypes(loadModifiedEntities(context, ProductType.class));
    if (getProductTypes() != null && getProductTypes().size() == 0)
      setProductTypes(null);
  }

  protected void loadTenantProducts(Context context) {
    setTenantProducts(loadModifiedEntities(context, TenantProduct.class));
    if (getTenantProducts() != null && getTenantProducts().size() == 0)
      setTenantProducts(null);
  }

  protected void loadIncomingInvoices(Context context) {
    // Last loader in load's sequence, so this list keeps its earlier value if any loader before it
    // throws.
    setIncomingInvoices(loadModifiedEntities(context, IncomingInvoice.class));
    if (getIncomingInvoices() != null && getIncomingInvoices().size() == 0)
      setIncomingInvoices(null);
  }

}

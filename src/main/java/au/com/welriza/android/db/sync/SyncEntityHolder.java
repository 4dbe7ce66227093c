/*
 * Carries one batch of synced rows as a list per entity type plus a single tenant, filled through
 * the setters or by subclasses and read back through the getters. getTotalEntitiesCount adds the
 * list sizes, treating a null list as empty and the tenant as one, to give a total for progress.
 * The no-op load hooks take a Context and let a subclass fill the user and permission lists; the
 * class is abstract, so only subclasses are made.
 */
package au.com.welriza.android.db.sync;

import android.content.Context;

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
import au.com.welriza.android.model.SettingCategory;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.model.Unit;

import java.util.List;

/**
 * The entity lists exchanged in a sync, shared by the request that sends the local changes and
 * the response that brings the server's changes. The field names are the JSON keys. A null list
 * means "nothing for this type"; the tenant is a single object, sent only when it changed.
 */
public abstract class SyncEntityHolder {

  /**
   * These five user, role and permission lists each have a matching load hook below.
   */
  private List<AppPermission> appPermissions;
  private List<AppRole> appRoles;
  private List<AppUser> appUsers;
  private List<AppRolePermission> appRolePermissions;
  private List<AppUserRole> appUserRoles;
  /**
   * A single object, not a list, so the count adds one for it when it is set and nothing when it
   * is null.
   */
  private Tenant tenant;
  /**
   * System settings, global settings and setting categories travel as three separate lists.
   */
  private List<SystemSetting> systemSettings;
  private List<Unit> units;
  private List<Note> notes;
  private List<GSTRate> gstRates;
  private List<Item> items;
  private List<Address> addresses;
  private List<Customer> customers;
  private List<Invoice> invoices;
  private List<Quote> quotes;
  /**
   * Invoice and quote detail lists are separate from their headers and are counted separately.
   */
  private List<InvoiceDetail> invoiceDetails;
  private List<QuoteDetail> quoteDetails;
  /**
   * images and documentBackgroundImages are the two types whose transfer SyncRequestOutgoing
   * continues with its start ids.
   */
  private List<Image> images;
  /**
   * Counted like any other entity list, so a batch of deletions also moves the progress total.
   */
  private List<DeletedEntity> deletedEntities;
  private List<Product> products;
  private List<ProductType> productTypes;
  private List<ProductInfo> productInfos;
  private List<TenantProduct> tenantProducts;
  /**
   * Payments and their allocations are separate lists, each counted in full.
   */
  private List<Payment> payments;
  private List<PaymentAllocation> paymentAllocations;
  private List<IncomingInvoice> incomingInvoices;
  private List<Language> languages;
  private List<DocumentStandardAttachment> documentStandardAttachments;
  private List<GlobalSetting> globalSettings;
  private List<SettingCategory> settingCategories;
  private List<DocumentBackgroundImage> documentBackgroundImages;

  /**
   * Getters return the held list itself, not a copy, so changes made through it show in this
   * holder and in the count.
   */
  public List<AppPermission> getAppPermissions() {
    return appPermissions;
  }

  /**
   * Setters keep the caller's list by reference; passing null removes the type from the count.
   */
  public void setAppPermissions(List<AppPermission> appPermissions) {
    this.appPermissions = appPermissions;
  }

  public List<AppRole> getAppRoles() {
    return appRoles;
  }

  public void setAppRoles(List<AppRole> appRoles) {
    this.appRoles = appRoles;
  }

  public List<AppUser> getAppUsers() {
    return appUsers;
  }

  public void setAppUsers(List<AppUser> appUsers) {
    this.appUsers = appUsers;
  }

  public List<AppRolePermission> getAppRolePermissions() {
    return appRolePermissions;
  }

  public void setAppRolePermissions(List<AppRolePermission> appRolePermissions) {
    this.appRolePermissions = appRolePermissions;
  }

  public List<AppUserRole> getAppUserRoles() {
    return appUserRoles;
  }

  public void setAppUserRoles(List<AppUserRole> appUserRoles) {
    this.appUserRoles = appUserRoles;
  }

  /**
   * Null whenever no tenant was set.
   */
  public Tenant getTenant() {
    return tenant;
  }

  /**
   * Setting null drops the tenant from the count.
   */
  public void setTenant(Tenant tenant) {
    this.tenant = tenant;
  }

  public List<SystemSetting> getSystemSettings() {
    return systemSettings;
  }

  public void setSystemSettings(List<SystemSetting> systemSettings) {
    this.systemSettings = systemSettings;
  }

  public List<Unit> getUnits() {
    return units;
  }

  public void setUnits(List<Unit> units) {
    this.units = units;
  }

  public List<Note> getNotes() {
    return notes;
  }

  public void setNotes(List<Note> notes) {
    this.notes = notes;
  }

  public List<GSTRate> getGstRates() {
    return gstRates;
  }

  public void setGstRates(List<GSTRate> gstRates) {
    this.gstRates = gstRates;
  }

  public List<Item> getItems() {
    return items;
  }

  public void setItems(List<Item> items) {
    this.items = items;
  }

  public List<Address> getAddresses() {
    return addresses;
  }

  public void setAddresses(List<Address> addresses) {
    this.addresses = addresses;
  }

  public List<Customer> getCustomers() {
    return customers;
  }

  public void setCustomers(List<Customer> customers) {
    this.customers = customers;
  }

  public List<Invoice> getInvoices() {
    return invoices;
  }

  public void setInvoices(List<Invoice> invoices) {
    this.invoices = invoices;
  }

  public List<Quote> getQuotes() {
    return quotes;
  }

  public void setQuotes(List<Quote> quotes) {
    this.quotes = quotes;
  }

  public List<InvoiceDetail> getInvoiceDetails() {
    return invoiceDetails;
  }

  public void setInvoiceDetails(List<InvoiceDetail> invoiceDetails) {
    this.invoiceDetails = invoiceDetails;
  }

  public List<QuoteDetail> getQuoteDetails() {
    return quoteDetails;
  }

  public void setQuoteDetails(List<QuoteDetail> quoteDetails) {
    this.quoteDetails = quoteDetails;
  }

  public List<Image> getImages() {
    return images;
  }

  public void setImages(List<Image> images) {
    this.images = images;
  }

  public List<DeletedEntity> getDeletedEntities() {
    return deletedEntities;
  }

  public void setDeletedEntities(List<DeletedEntity> deletedEntities) {
    this.deletedEntities = deletedEntities;
  }

  public List<Product> getProducts() {
    return products;
  }

  public void setProducts(List<Product> products) {
    this.products = products;
  }

  public List<ProductType> getProductTypes() {
    return productTypes;
  }

  public void setProductTypes(List<ProductType> productTypes) {
    this.productTypes = productTypes;
  }

  public List<ProductInfo> getProductInfos() {
    return productInfos;
  }

  public List<TenantProduct> getTenantProducts() {
    return tenantProducts;
  }

  public void setTenantProducts(List<TenantProduct> tenantProducts) {
    this.tenantProducts = tenantProducts;
  }

  public List<Payment> getPayments() {
    return payments;
  }

  public void setPayments(List<Payment> payments) {
    this.payments = payments;
  }

  public List<PaymentAllocation> getPaymentAllocations() {
    return paymentAllocations;
  }

  public void setPaymentAllocations(List<PaymentAllocation> paymentAllocations) {
    this.paymentAllocations = paymentAllocations;
  }

  public List<IncomingInvoice> getIncomingInvoices() {
    return incomingInvoices;
  }

  public void setIncomingInvoices(List<IncomingInvoice> incomingInvoices) {
    this.incomingInvoices = incomingInvoices;
  }

  public List<Language> getLanguages() {
    return languages;
  }

  public void setLanguages(List<Language> languages) {
    this.languages = languages;
  }

  public List<DocumentStandardAttachment> getDocumentStandardAttachments() {
    return documentStandardAttachments;
  }

  public void setDocumentStandardAttachments(List<DocumentStandardAttachment> documentStandardAttachments) {
    this.documentStandardAttachments = documentStandardAttachments;
  }

  public List<GlobalSetting> getGlobalSettings() {
    return globalSettings;
  }

  public void setGlobalSettings(List<GlobalSetting> globalSettings) {
    this.globalSettings = globalSettings;
  }

  public List<SettingCategory> getSettingCategories() {
    return settingCategories;
  }

  public List<DocumentBackgroundImage> getDocumentBackgroundImages() {
    return documentBackgroundImages;
  }

  /**
   * Number of entities held over all lists, the tenant counting as one; used to report progress
   * while they are stored.
   */
  public int getTotalEntitiesCount() {
    // Example: two app users, a tenant, three invoices, an empty image list and every other list
    // null give 2 + 1 + 3 + 0 = 6.
    int count = 0;
    count += sizeOf(appPermissions);
    count += sizeOf(appRoles);
    count += sizeOf(appUsers);
    count += sizeOf(appRolePermissions);
    count += sizeOf(appUserRoles);
    // The tenant is added by hand because sizeOf takes only lists.
    if (tenant != null) {
      count++;
    }
    count += sizeOf(systemSettings);
    count += sizeOf(units);
    count += sizeOf(notes);
    count += sizeOf(gstRates);
    count += sizeOf(items);
    count += sizeOf(addresses);
    count += sizeOf(customers);
    count += sizeOf(invoices);
    count += sizeOf(quotes);
    count += sizeOf(invoiceDetails);
    count += sizeOf(quoteDetails);
    count += sizeOf(images);
    count += sizeOf(deletedEntities);
    count += sizeOf(products);
    count += sizeOf(productTypes);
    count += sizeOf(productInfos);
    count += sizeOf(tenantProducts);
    count += sizeOf(payments);
    count += sizeOf(paymentAllocations);
    count += sizeOf(incomingInvoices);
    count += sizeOf(languages);
    count += sizeOf(documentStandardAttachments);
    count += sizeOf(globalSettings);
    count += sizeOf(settingCategories);
    count += sizeOf(documentBackgroundImages);
    // Every field is counted exactly once here, so a new list field needs its own line to be
    // included in progress.
    return count;
  }

  /**
   * Static and protected so subclasses can count their own lists the same way; null gives 0, so
   * types left out of a batch add nothing.
   */
  protected static int sizeOf(List<?> list) {
    return list == null ? 0 : list.size();
  }

  /**
   * Hooks to fill the user and permission lists. They do nothing here; the request that sends
   * local changes loads the modified rows into them.
   */
  protected void loadAppPermissions(Context context) {
  }

  /**
   * Like the other hooks, the base version leaves its list untouched, so it keeps whatever the
   * setter stored, or null.
   */
  protected void loadAppRoles(Context context) {
  }

  protected void loadAppUsers(Context context) {
  }

  protected void loadAppRolePermissions(Context context) {
  }

  protected void loadAppUserRoles(Context context) {
  }
}

/*
 * Stores a tenant's purchase of a product as an ORMLite row, with a lookup by purchase token and
 * factories that record new purchases. Each record holds the linked Tenant and Product objects and
 * also their plain ids; the setters keep the two in step, and prepareToSync refreshes the ids from
 * the objects. Derived getters turn the product type and expiry date into day counts and into
 * trial, expiry, platform and PayPal flags. createNewOrUpdate uses getForPurchaseToken to choose
 * between reusing a row and making one, while createNew always makes one and derives the expiry
 * from the product's validFor.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@DatabaseTable
public class TenantProduct extends DomainDBEntity {

    /**
     * Column names for query builders; TENANT_ID and PRODUCT_ID match ORMLite's naming of foreign
     * fields, which appends _id to the field name.
     */
    public enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        TENANT_ID("tenant_id"),
        PRODUCT_ID("product_id"),
        PRICE("price"),
        EXPIRY_DATE("expiryDate"),
        PURCHASE_TOKEN("purchaseToken"),
        IS_NEW("isNew"),
        CANCELLED("cancelled"),
        CANCEL_AT_PERIOD_END("cancelAtPeriodEnd"),
        ON_HOLD("onHold"),
        PAUSED("paused"),
        PAUSE_RESUME_TIME("pauseResumeTime");

        public final String name;

        private COLUMNS(String name) {
            this.name = name;
        }
    }

    /**
     * Persisted only as the foreign id column; tenantId below holds the same id as a plain string
     * that the setters keep in step.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private transient Tenant tenant;

    private String tenantId;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Product when a row is read, so the
     * product-based getters work on queried rows.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private transient Product product;

    private String productId;

    @DatabaseField
    private BigDecimal price;

    @DatabaseField
    private Date expiryDate;

    @DatabaseField(width = 255)
    private String purchaseToken;

    @DatabaseField(width = 255)
    private String orderId;

    @DatabaseField
    private Boolean isNew = Boolean.TRUE;

    @DatabaseField
    private Boolean cancelled = Boolean.FALSE;

    @DatabaseField
    private Boolean cancelAtPeriodEnd = Boolean.FALSE;

    @DatabaseField
    private Boolean onHold = Boolean.FALSE;

    @DatabaseField
    private Boolean paused = Boolean.FALSE;

    @DatabaseField
    private Date pauseResumeTime;

    public TenantProduct() {
    }

    public TenantProduct(String id) {
        this.setId(id);
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        if(tenant != null) {
            this.setTenantId(tenant.getId());
        } else {
            this.setTenantId(null);
        }
    }

    /**
     * Prefers the attached tenant's id over the stored field, so the result follows the object
     * even if tenantId was set separately.
     */
    public String getTenantId() {
        if(this.tenant != null) {
            return this.tenant.getId();
        }
        return tenantId;
    }

    /**
     * The Tenant is looked up by id only when none is attached; an attached tenant is left as it
     * is.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
        if(tenantId != null && this.tenant == null) {
            this.tenant = (Tenant) DomainDBEntity.getEntityForId(Tenant.class, tenantId);
        }
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
        if(product != null) {
            this.setProductId(this.product.getId());
        } else {
            this.setProductId(null);
        }
    }

    public String getProductId() {
        if(this.product != null) {
            return this.product.getId();
        }
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
        if(productId != null && this.product == null) {
            this.product = (Product) DomainDBEntity.getEntityForId(Product.class, productId);
        }
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * A null column reads as true here, matching the field default, while the flag getters below
     * read null as false.
     */
    public Boolean getIsNew() {
        if(isNew == null) {
            return true;
        }
        return isNew;
    }

    public Boolean getCancelled() {
        if(cancelled == null) {
            return false;
        }
        return cancelled;
    }

    public Boolean getCancelAtPeriodEnd() {
        if(cancelAtPeriodEnd == null) {
            return false;
        }
        return cancelAtPeriodEnd;
    }

    public Boolean getOnHold() {
        if(onHold == null) {
            return false;
        }
        return onHold;
    }

    public Boolean getPaused() {
        if(paused == null) {
            return false;
        }
        return paused;
    }

    public Date getPauseResumeTime() {
        return pauseResumeTime;
    }

    /**
     * A trial is a product whose own productId, lowercased with Locale.US, ends in _trial or
     * _demo; for example PRO_TRIAL gives true.
     */
    public Boolean getIsTrial() {
        Product product = this.getProduct();

        if(product != null) {
            String productId = this.getProduct().getProductId().toLowerCase(Locale.US);

            return(productId.endsWith("_trial") || productId.endsWith("_demo"));
        }

        return false;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Whole days from now to expiry, truncated toward zero by integer division: an expiry 36 hours
     * ahead gives 1 and one 36 hours past gives -1. Returns 0 for anything that is not a
     * subscription and 100 when a subscription has no expiry date.
     */
    public int getSubscriptionDaysRemaining() {
        if(this.getProduct() == null) {
            return 0;
        }

        if(this.getProduct().getProductType() == null) {
            return 0;
        }

        if(!this.getProduct().getProductType().getIsSubscription()) {
            return 0;
        }

        if(this.getExpiryDate() == null) {
            return 100;
        }

        return (int)((this.getExpiryDate().getTime() - new Date().getTime()) / 1000 / 60 / 60 / 24);
    }

    /**
     * Adds the product's grace period days to the subscription days; for example 5 subscription
     * days and 31 grace days give 36.
     */
    public int getTotalDaysRemaining() {
        if(this.getProduct() == null) {
            return 0;
        }

        Long gracePeriodDays = 31L;
        if(this.getProduct() != null) {
            gracePeriodDays = this.getProduct().getGracePeriodDays();
        }

        return getSubscriptionDaysRemaining() + gracePeriodDays.intValue();
    }

    /**
     * True only when the product type's provider is ProductProvider.ANDROID; a missing product,
     * type or provider gives false.
     */
    public boolean isAndroid() {
        return(this.getProduct() != null &&
                this.getProduct().getProductType() != null &&
                this.getProduct().getProductType().getProductProvider() != null &&
                this.getProduct().getProductType().getProductProvider() == ProductProvider.ANDROID);
    }

    /**
     * Because of truncation, 71 hours past expiry still gives -2 and is not expired, while 72
     * hours gives -3 and is. Non-subscriptions give 0 and so never count as expired.
     */
    public boolean getIsExpired() {
        return (getSubscriptionDaysRemaining() < -2);
    }

    /**
     * Case-insensitive substring match on the product type name; a null type or name throws inside
     * the try and yields false.
     */
    public boolean getIsPayPal() {
        if(this.getProduct() != null) {
            try {
                return (this.getProduct().getProductType().getName().toLowerCase().contains("paypal"));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * After the base preparation, copies the current tenant and product ids into the plain id
     * fields, clearing each when its object is null.
     */
    @Override
    public void prepareToSync() {
        super.prepareToSync();

        if(this.getTenant() != null) {
            this.setTenantId(this.getTenant().getId());
        } else {
            this.setTenantId(null);
        }

        if(this.getProduct() != null) {
            this.setProductId(this.getProduct().getId());
        } else {
            this.setProductId(null);
        }
    }

    /**
     * Returns the current tenant's records for the given product, or null when no application
     * context is available or the query fails, including for a null product.
     */
    public static List<TenantProduct> getAllForProduct(Product product) {
        try {
            Context c = WelriZaApplication.getAppContextCanBeNull();
            if(c == null) {
                return null;
            }

            Dao<TenantProduct, String> lineItemDao = DatabaseHelper.getHelper(c).getTenantProductDao();
            QueryBuilder<TenantProduct, String> builder = lineItemDao.queryBuilder();
            Where<TenantProduct, String> where = builder.where();
            where.eq(COLUMNS.TENANT_ID.name, Tenant.getTenant(c).getId())
                    .and()
                    .eq(COLUMNS.PRODUCT_ID.name, product.getId());

            return (List<TenantProduct>) lineItemDao.query(builder.prepare());
        } catch (Exception e) {
            Log.e("WelriZa", "Error when getting tenant products", e);
            return null;
        }

    }

    /**
     * Returns the tenant product associated with the given purchase token
     * @param c context
     * @param purchaseToken purchase token to search for
     */
    public static TenantProduct getForPurchaseToken(Context c, String purchaseToken) {
        try {
            // A null context falls back to the application context; null is returned when neither
            // is available, when no row matches, or on any query error.
            if(c == null) {
                c = WelriZaApplication.getAppContextCanBeNull();
            }

            if(c == null) {
                return null;
            }

            Dao<TenantProduct, String> lineItemDao = DatabaseHelper.getHelper(c).getTenantProductDao();
            QueryBuilder<TenantProduct, String> builder = lineItemDao.queryBuilder();
            Where<TenantProduct, String> where = builder.where();
            where.eq(COLUMNS.TENANT_ID.name, Tenant.getTenant(c).getId())
                    .and()
                    .eq(COLUMNS.PURCHASE_TOKEN.name, purchaseToken);

            return (TenantProduct) lineItemDao.queryForFirst(builder.prepare());

        } catch (Exception e) {
            Log.e("WelriZa", "Error when getting tenant product for purchase token", e);
            return null;
        }
    }

    /**
     * Creates a new tenant product or updates an existing one (using the purchase token to detect a match)
     */
    public static void createNewOrUpdate(Context c, String domainProductId, String purchaseToken, String orderId, Date expiryDate) {
        // Products are matched on their productId column, not the record id; only the first match
        // is used, and an unknown id returns without doing anything.
        List products = DomainDBEntity.getAllFor(Product.class, Product.COLUMNS.PRODUCT_ID.name, domainProductId);
        if(products == null || products.isEmpty()) {
            return;
        }

        Product product = (Product) products.get(0);

        // A record for this token under the current tenant is reused with its tenant and product
        // kept; its old expiry is remembered to decide below whether to save.
        TenantProduct tenantProduct = TenantProduct.getForPurchaseToken(c, purchaseToken);
        boolean hadTenantProduct = true;
        long oldExpiryDate = 0;
        if(tenantProduct == null) {
            tenantProduct = new TenantProduct(UUID.randomUUID().toString());
            tenantProduct.setTenant(Tenant.getTenant(c));
            tenantProduct.setProduct(product);
            tenantProduct.setPurchaseToken(purchaseToken);
            hadTenantProduct = false;
        } else {
            oldExpiryDate = tenantProduct.getExpiryDate().getTime();
        }

        // These fields are overwritten on both new and reused records; the price is copied only
        // when the product has one, otherwise an existing price stays.
        tenantProduct.setIsNew(true);
        tenantProduct.setPurchaseToken(purchaseToken);
        tenantProduct.setOrderId(orderId);
        if(tenantProduct.getProduct().getPrice() != null) {
            tenantProduct.setPrice(tenantProduct.getProduct().getPrice());
        }

        tenantProduct.setExpiryDate(expiryDate);

        // A renewal 30 days later differs by 2,592,000,000 ms, above the 86,400,000 ms threshold,
        // and is saved; an unchanged or earlier expiry is not, and the changes above then stay in
        // memory only.
        if(hadTenantProduct) {
            // there was an update to an existing one (subscription) - don't re-add to DB if the change in expiry dates is less than a day
            if(tenantProduct.getExpiryDate().getTime() - oldExpiryDate > 1 * 1000 * 60 * 60 * 24) {
                DomainDBEntity.updateOrAdd(c, tenantProduct, true);
            }
        } else {
            DomainDBEntity.updateOrAdd(c, tenantProduct, true);
        }
    }

    /**
     * Creates a new tenant product
     */
    public static void createNew(Context c, String domainProductId, String purchaseToken, String orderId) {

        List products = DomainDBEntity.getAllFor(Product.class, Product.COLUMNS.PRODUCT_ID.name, domainProductId);
        if(products == null || products.isEmpty()) {
            return;
        }

        Product product = (Product) products.get(0);

        // Unlike createNewOrUpdate, this always creates a fresh record with a random UUID id and
        // never checks for an existing token.
        TenantProduct tenantProduct = new TenantProduct(UUID.randomUUID().toString());
        tenantProduct.setTenant(Tenant.getTenant(c));
        tenantProduct.setProduct(product);
        tenantProduct.setIsNew(true);
        tenantProduct.setPurchaseToken(purchaseToken);
        tenantProduct.setOrderId(orderId);
        if(tenantProduct.getProduct().getPrice() != null) {
            tenantProduct.setPrice(tenantProduct.getProduct().getPrice());
        }

        // validFor is added to the current time as milliseconds, so 86,400,000 gives an expiry one
        // day ahead. A null or non-positive validFor leaves the expiry null, which
        // getSubscriptionDaysRemaining reports as 100 days for subscriptions.
        long currentTime = System.currentTimeMillis();
        if(tenantProduct.getProduct().getValidFor() != null && tenantProduct.getProduct().getValidFor() > 0) {
            long expiryMillis = currentTime + tenantProduct.getProduct().getValidFor();
            tenantProduct.setExpiryDate(new Date(expiryMillis));
        }

        DomainDBEntity.updateOrAdd(c, tenantProduct, true);
    }
}

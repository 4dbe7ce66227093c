/*
 * Models one line of a document: an item with quantity, unit price, cost price, percentage
 * discount, text, tax codes, and a GST description and rate copied from the item. Amounts are
 * built in layers. Quantity times price is taken at scale 7 and rounded to cents, then a discount
 * percentage of that is subtracted, and GST is either extracted from the result (GST-inclusive
 * documents) or added on top. Concrete subclasses supply the parent Document, which provides the
 * GST flags and fixed price; its cache is cleared whenever a line changes, is deleted or clears
 * its own cache. A line counts as ready to sync only when its parent is.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public abstract class DocumentDetail extends DomainDBEntity {

	public static final String DOCUMENT_ID = "au.com.welriza.android.documentId";
	
	@DatabaseField(width=100)
    private String GSTDescription;
    /**
     * Stored in the column GSTRate; setGSTRate never leaves it null and stores zero instead.
     */
    @DatabaseField(columnName = "GSTRate")
    private BigDecimal GSTRate_2;
    /**
     * Not persisted; kept alongside the item reference and refreshed from it in prepareToSync.
     */
    private String itemId;
    @DatabaseField
    private BigDecimal price;
    @DatabaseField
    private BigDecimal costPrice;
    @DatabaseField
    private BigDecimal discount;
    @DatabaseField(canBeNull = false)
    private BigDecimal quantity;
    /**
     * Loaded together with the line because of foreignAutoRefresh; marked transient, so Java
     * serialization leaves it out.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private transient Item item;
    @DatabaseField(width=5000)
    private String text;
    @DatabaseField
    private Date creationDate;
    @DatabaseField
    private Boolean rotRut = false;
    @DatabaseField(width=25)
    private String taxExemptCode;
    @DatabaseField(width=25)
    private String taxOperationCode;
    @DatabaseField(width=25)
    private String taxRegimeCode;
    
    protected DocumentDetail() {
        super();
    }

    /**
     * Clears the parent's cache before the base notification, so totals computed from the parent
     * reflect this change.
     */
    @Override
    public void notifyChanged(boolean deleted) {
        Document doc = getParent();
        if (doc != null) {
            doc.clearCache();
        }
        super.notifyChanged(deleted);
    }
    
    /**
     * The sync flag passed to the delete comes from the parent through isReadyToSync, and the
     * parent's cache is cleared afterwards; with no parent, nothing is cleared.
     */
    public void delete(Context context) {
        DomainDBEntity.delete(context, this, isReadyToSync());
        if (getParent() != null) {
            getParent().clearCache();
        }
    }
    
    public abstract Document getParent();
    
    public abstract void setParent(Document doc);
    
    @Override
    public void clearCache() {
        if (getParent() != null) {
            getParent().clearCache();
        }
        super.clearCache();
    }
    
    public String getItemId() {
        if (item != null) {
            return item.getId();
        }
        return itemId;
    }
    
    public String getItemTypeName() {
        if (getItem() == null) {
            return "";            
        }
        return getItem().getItemTypeName();
    }
    
    public BigDecimal getQuantity() {
        return quantity;
    }
    
    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }
    
    public Item getItem() {
        return item;
    }
    
    /**
     * Assigns the item before calling setItemId so that no lookup by id is done. It then copies
     * the item's GST description and rate onto the line; a missing item or rate clears both, and
     * the rate becomes zero.
     */
    public void setItem(Item item) {
        this.item = item;
        if (item != null) {
            setItemId(item.getId());
            if (item.getGstRate() != null) {
                setGSTDescription(item.getGstRate().getDescription());
                setGSTRate(item.getGstRate().getRate());
            } else {
                setGSTDescription(null);
                setGSTRate(null);
            }
        } else {
            setItemId(null);
            setGSTDescription(null);
            setGSTRate(null);
        }
    }
    
    public void setItemId(String itemId) {
        this.itemId = itemId;
        // The item is fetched by id only when no item object is held yet, so an item already set
        // is kept even if the id differs.
        if (itemId != null && item == null) {
            item = (Item) getEntityForId(Item.class, itemId);
        }
    }
    
    /**
     * Unlike setItem, leaves the line's GST description and rate as they are, keeping values
     * received from sync.
     */
    public void setItemFromSync(Item item) {
        this.item = item;
        if (item != null) {
            setItemId(item.getId());
        } else {
            setItemId(null);
        }
    }
    
    public BigDecimal getPrice() {
        return price;
    }
    
    public void setPrice(BigDecimal price) {
        this.price = price;
    }
    
    public BigDecimal getCostPrice() {
        return costPrice;
    }
    
    public void setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
    }
    
    public BigDecimal getDiscount() {
        return discount;
    }
    
    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }
    
    public String getGSTDescription() {
        // Filled lazily from the item's GST rate, and only when nothing is stored.
        if (GSTDescription == null) {
            if (item != null && item.getGstRate() != null) {
                setGSTDescription(item.getGstRate().getDescription());
            }
        }
        return GSTDescription;
    }

    public void setGSTDescription(String gSTDescription) {
        GSTDescription = gSTDescription;
    }

    public BigDecimal getGSTRate() {
        // The rate is filled from the item only while the field is null; after setGSTRate(null) it
        // holds zero and is no longer refreshed.
        if (GSTRate_2 == null) {
            if (item != null && item.getGstRate() != null) {
                setGSTRate(item.getGstRate().getRate());
            }
        }
        return GSTRate_2;
    }

    public void setGSTRate(BigDecimal gSTRate) {
        if (gSTRate == null) {
            GSTRate_2 = BigDecimal.ZERO;
        } else {
            GSTRate_2 = gSTRate;
        }
    }

    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public Date getCreationDate() {
        return creationDate;
    }
    
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }    
    
    public Boolean getRotRut() {
        // Rows with no stored value read as false.
        if (rotRut == null) {
            return false;
        }
        return rotRut;
    }

    public void setRotRut(Boolean rotRut) {
        this.rotRut = rotRut;
    }
    
    public String getTaxExemptCode() {
        return taxExemptCode;
    }
    
    public void setTaxExemptCode(String taxExemptCode) {
        this.taxExemptCode = taxExemptCode;
    }
    
    public String getTaxOperationCode() {
        return taxOperationCode;
    }
    
    public void setTaxOperationCode(String taxOperationCode) {
        this.taxOperationCode = taxOperationCode;
    }
    
    public String getTaxRegimeCode() {
        return taxRegimeCode;
    }
    
    public void setTaxRegimeCode(String taxRegimeCode) {
        this.taxRegimeCode = taxRegimeCode;
    }
    
    @Override
    public boolean isReadyToSync() {
        if (getParent() == null) {
            return false;
        }
        return getParent().isReadyToSync();
    }
    
    public BigDecimal getCostAmount() {
        if (getCostPrice() == null) {
            return null;
        }
        // Null when no cost price is set; for example, quantity 3 and cost 12.5 give 37.5000000.
        return getQuantity().multiply(getCostPrice()).setScale(7, RoundingMode.HALF_UP);
    }
    
    public BigDecimal getAmount() {
        // Needs a parent; passes the parent's fixed price through to the line amount, then rounds
        // to cents.
        return getAmountRaw(getParent().getFixedPrice()).setScale(2, RoundingMode.HALF_UP);
    }
    
    public BigDecimal getAmountRaw() {
        return getAmountBeforeDiscount(null).subtract(getDiscountAmount());
    }
    
    public BigDecimal getAmountRaw(BigDecimal itemPrice) {
        return getAmountBeforeDiscount(itemPrice).subtract(getDiscountAmount());
    }

    public BigDecimal getAmountBeforeDiscount(BigDecimal itemPrice) {
        return getAmountBeforeDiscountRaw(itemPrice).setScale(2, RoundingMode.HALF_UP);
    }
    
    protected BigDecimal getAmountBeforeDiscountRaw(BigDecimal itemPrice) {
        // Any non-null itemPrice makes the line amount zero, so every call that passes a parent's
        // fixed price gets zero when that price is set; otherwise a missing price or quantity also
        // gives zero.
        if (itemPrice != null) {            
            return BigDecimal.ZERO;
        }
        
        if (getPrice() == null) {
            return BigDecimal.ZERO;
        }
        if (getQuantity() == null) {
            return BigDecimal.ZERO;
        }
        // For quantity 3 and price 19.99 this is 59.9700000, which getAmountBeforeDiscount rounds
        // to 59.97.
        return getQuantity().multiply(getPrice()).setScale(7, RoundingMode.HALF_UP);
    }
    
    public BigDecimal getDiscountAmount() {
        Document d = getParent();
        if (d != null) {
            return getDiscountAmountRaw(d.getFixedPrice()).setScale(2, RoundingMode.HALF_EVEN);
        } else {
            return getDiscountAmountRaw(null).setScale(2, RoundingMode.HALF_EVEN);
        }
    }
    
    public BigDecimal getDiscountAmountRaw(BigDecimal itemPrice) {
        BigDecimal discount = getDiscount();
        if (discount == null) {
            return BigDecimal.ZERO;
        }
        
        if (discount.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        
        BigDecimal amount = getAmountBeforeDiscount(itemPrice);
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        // The discount is a percentage of the rounded amount before discount: 10 on 59.97 gives
        // 59.97 × 0.1000000 = 5.997, which getDiscountAmount rounds half-even to 6.00, making
        // getAmountRaw 53.97.
        return amount.multiply(discount.divide(new BigDecimal(100), 7, RoundingMode.HALF_EVEN));
    }
    
    public BigDecimal getTotalAmount() {
        BigDecimal amount = BigDecimal.ZERO;
        
        // On GST-inclusive documents the line amount already contains GST, so only exclusive
        // documents add it on top.
        if (getParent().getGstInclusive()) {
            amount = getAmountRaw(getParent().getFixedPrice());
        } else {
            amount = getAmountRaw(getParent().getFixedPrice()).add(getGSTAmountRaw());
        }
        
        return amount.setScale(2, RoundingMode.HALF_UP);
    }
   
    public BigDecimal getAmountExcludingGSTRaw() {
        if (getParent().getGstInclusive()) {
            // Uses the amount computed without the parent's fixed price, while the GST part is
            // computed with it.
            return getAmountRaw().subtract(getGSTAmountRaw());
        } else {
            return getAmountRaw();
        }
    }

    public BigDecimal getReversedGstAmount() {
        return getGSTAmountRaw(true, null, null, getParent().getFixedPrice()).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getGSTAmount() {
        return getGSTAmountRaw(false, null, null, getParent().getFixedPrice()).setScale(2, RoundingMode.HALF_EVEN);
    }
    
    public BigDecimal getReversedGstAmountRaw() {
        return getGSTAmountRaw(true, null, null, getParent().getFixedPrice());
    }
    
    public BigDecimal getGSTAmountRaw() {
        return getGSTAmountRaw(false, null, null, getParent().getFixedPrice());
    }
    
    /**
     * Checks run in order, and each of these returns zero: no parent, GST unused, a missing or
     * non-positive rate, or a reverse-GST request on a document that is not reverse-GST. The
     * chargeGST and gstInclusive arguments override the parent's flags only when they are
     * non-null.
     */
    public BigDecimal getGSTAmountRaw(boolean reverseGst, Boolean chargeGST, Boolean gstInclusive, BigDecimal fixedPrice) {
        if (getParent() == null) {
            return BigDecimal.ZERO;
        }

        if (getParent().getUseGst() == false) {
            return BigDecimal.ZERO;
        }

        BigDecimal gstRate = getGSTRate();
        
        if (gstRate == null || gstRate.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        
        if (reverseGst == true && getReverseGst() == false) {
            return BigDecimal.ZERO;
        }
        
        boolean cGST = getChargeGST();
        if (chargeGST != null) {
            cGST = chargeGST;
        }
        
        boolean gInc = getParent().getGstInclusive();
        if (gstInclusive != null) {
            gInc = gstInclusive;
        }
        
        // Normal (non-reverse) GST is only charged when the charge flag is set
        if (!reverseGst && !cGST) {
            return BigDecimal.ZERO;
        }
        
        BigDecimal amount = getAmountRaw(fixedPrice);
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        // The rate becomes a multiplier; 10 gives 1.1000000. For an exclusive amount of 53.97 the
        // GST is 53.97 × 1.1 − 53.97 = 5.397, rounded to 5.40; for an inclusive 53.97 it is 53.97
        // − 49.0636364 = 4.9063636, rounded to 4.91.
        BigDecimal rateValue = gstRate.divide(new BigDecimal(100), 7, RoundingMode.HALF_EVEN);
        rateValue = rateValue.add(new BigDecimal(1));
        if (gInc) {
            return amount.subtract(amount.divide(rateValue, 7, RoundingMode.HALF_EVEN)).setScale(2, RoundingMode.HALF_EVEN);
        } else {
            return amount.multiply(rateValue).subtract(amount).setScale(2, RoundingMode.HALF_EVEN);
        }
    }
    
    public Boolean getChargeGST() {
        return getParent().getChargeGST();
    }
    
    public Boolean getReverseGst() {
        return getParent().getReverseGst();
    }
    
    /**
     * Formats the quantity for input and appends a space and the unit description when the item
     * has a unit.
     */
    public String getQuantityString(Context c) {
        if (getItem() == null || getItem().getUnit() == null) {
            return SSUtil.formatNumberForInput(c, getQuantity());
        }
        
        return SSUtil.formatNumberForInput(c, getQuantity()) + " " + getItem().getUnit().getDescription();
    }
    
    public String getItemString() {
        return getItem().toString();
    }
    
    /**
     * Refreshes the unpersisted itemId from the item reference after the base preparation, so
     * itemId matches the item held.
     */
    @Override
    public void prepareToSync() {
        super.prepareToSync();
        if (getItem() != null) {
            setItemId(getItem().getId());
        } else {
            setItemId(null);
        }
    }
    
    /**
     * Needs an item; shows its description, followed by the unit description in parentheses when
     * the item has a unit.
     */
    @Override
    public String toString() {
        String itemDescription = getItem().getDescription();
        if (getItem().getUnit() != null) {
            itemDescription += " (" + getItem().getUnit().getDescription() + ")";
        }
        return itemDescription;
    }
}

/*
 * Models a catalogue entry stored through ORMLite, holding description, code, prices, active flag,
 * item type and links to a Unit and a GSTRate. Each link is kept twice: as the transient foreign
 * object that ORMLite persists and auto-refreshes, and as a plain id string that
 * setUnitId/setGstRateId fill and prepareToSync refreshes from the object before a sync. Long
 * descriptions may contain placeholder tokens that expandLongDescription replaces with the current
 * user's name and today's date. Static helpers scan the item table to find an item by description
 * and unit, test that pair for uniqueness, and count items.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

@DatabaseTable
public class Item extends DomainDBEntity {
    
    /**
     * Column names used when building queries; each must match the column ORMLite generates, for
     * example unit_id for the unit foreign key, as getUserDefinedCount relies on for
     * lastModifiedBy.
     */
    public static enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        CODE("code"),
        DESCRIPTION("description"),
        LONG_DESCRIPTION("longDescription"),
        ACTIVE("active"),
        ITEM_TYPE("item_type"),
        UNIT_ID("unit_id"),
        PRICE("price"),
        COST_PRICE("costPrice"),
        GSTRATE_ID("gstRate_id");
        
        public final String name;

        COLUMNS(String name) {
            this.name = name;
        }
    }
    
    @DatabaseField(canBeNull = false)
    private Boolean active = true;
    
    @DatabaseField(width = 50)
    private String code;
    
    @DatabaseField(canBeNull = false, width = 100, index = true)
    private String description;
    
    @DatabaseField(width = 500)
    private String longDescription;
    
    /**
     * Stored as a foreign key column; foreignAutoRefresh loads the full Unit whenever an Item is
     * read, and transient keeps it out of Java serialization.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient Unit unit;
    
    /**
     * Not a database field; it mirrors the unit's id for sync, and getUnitId prefers the loaded
     * unit's id over it.
     */
    private String unitId;
    
    @DatabaseField
    private BigDecimal price;
    
	@DatabaseField
    private BigDecimal costPrice;
	
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient GSTRate gstRate;
    
    private String gstRateId;
    
    @DatabaseField
    private ItemType itemType;
    
    public Item() {
    }
    public Item(String aId) {
    	setId(aId);
    }
    
    public String getUnitId() {
    	if (unit != null) return unit.getId();
    	return unitId;
    }
    public void setUnitId(String aUnitId) {
    	// The unit is looked up only when none is loaded yet; a unit that is already loaded is
    	// kept as is, and getUnitId keeps reporting that unit's id.
    	unitId = aUnitId;
    	if (unitId != null && unit == null) unit = DomainDBEntity.getEntityForId(Unit.class, unitId);
    }
    public ItemType getItemType() {
    	// A null stored type reads as MATERIAL, so callers of this getter get a type even for rows
    	// saved without one.
    	return itemType == null ? ItemType.getDefault() : itemType;
    }
    public void setItemType(ItemType aItemType) {
    	itemType = aItemType;
    }
    public String getItemTypeName() {
    	if (getItemType() == null) return "";
    	return getItemType().getTranslatedName();
    }
    public String getGstRateId() {
    	if (gstRate != null) return gstRate.getId();
    	return gstRateId;
    }
    public void setGstRateId(String aGstRateId) {
    	gstRateId = aGstRateId;
    	if (gstRateId != null && gstRate == null) gstRate = DomainDBEntity.getEntityForId(GSTRate.class, gstRateId);
    }
    public String getCode() {
        return code;
    }
    public void setCode(String aCode) {
        code = aCode;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String aDescription) {
        description = aDescription;
    }
    public String getLongDescription() {
        return longDescription;
    }
    public String getLongDescriptionExpanded(final Context aContext, boolean aClearSubstitutions) {
        return expandLongDescription(aContext, getLongDescription(), aClearSubstitutions);
    }
    /**
     * Text that SSUtil.empty reports as empty is returned unchanged, with no user or date lookup.
     */
    public static String expandLongDescription(final Context aContext, final String aLongDescription, boolean aClearSubstitutions) {
        if (SSUtil.empty(aLongDescription)) return aLongDescription;
        String user = "";
        String date = "";
        
        // With aClearSubstitutions true, user and date stay empty, so each token is deleted: "Done
        // by |A|" becomes "Done by ". Otherwise the current user's name (empty when there is none)
        // and today's date formatted by SSUtil.formatDate are used.
        if (!aClearSubstitutions) {
            Date currentDate = new Date();
            AppUser currentUser = AppUser.getCurrentUser(aContext);
            if (currentUser != null) user = currentUser.getName();
            date = SSUtil.formatDate(aContext, currentDate);
        }
        // Tokens |1|, |A| and |a| all become the user name, and |2|, |B| and |b| all become the
        // date; String.replace is literal, so "|a| on |B|" becomes "<user name> on <date>".
        String expanded = aLongDescription.replace("|1|", user)
                .replace("|2|", date)
                .replace("|A|", user)
                .replace("|a|", user)
                .replace("|B|", date)
                .replace("|b|", date);
        
        return expanded;
    }
    public void setLongDescription(String aLongDescription) {
        longDescription = aLongDescription;
    }
    public Boolean getActive() {
        return active;
    }
    public void setActive(Boolean aActive) {
        active = aActive;
    }
    public Unit getUnit() {
        return unit;
    }
    public void setUnit(Unit aUnit) {
        // Assigns the unit before calling setUnitId, so that call only copies the id and skips its
        // own lookup; a null unit clears the id.
        unit = aUnit;
        if (unit != null) setUnitId(unit.getId());
        else setUnitId(null);
    }
    public BigDecimal getPrice() {
        return price;
    }
    public void setPrice(BigDecimal aPrice) {
        price = aPrice;
    }
    public BigDecimal getCostPrice() {
        return costPrice;
    }
    public void setCostPrice(BigDecimal aCostPrice) {
    	costPrice = aCostPrice;
    }
    public GSTRate getGstRate() {
		return gstRate;
	}
	/**
	 * Same pattern as setUnit: the rate is assigned first, then its id is copied, and a null rate
	 * clears the id.
	 */
	public void setGstRate(GSTRate aGstRate) {
		gstRate = aGstRate;
		if (gstRate != null) setGstRateId(gstRate.getId());
        else setGstRateId(null);
	}
	
	@Override
	public String toString() {
		String out = getDescription();
		// Appends the unit's description in brackets, e.g. "Copper pipe (metre)"; without a unit
		// only the description is shown.
		if (getUnit() != null) out = out + " (" + getUnit().getDescription() + ")";
		return out;
	}
	
	@Override
	public void prepareToSync() {
		// Runs the base preparation first, then copies the linked objects' ids into the plain id
		// fields so they match what is synced.
		super.prepareToSync();
        if (getUnit() != null) setUnitId(getUnit().getId());
        else setUnitId(null);
        if (getGstRate() != null) setGstRateId(getGstRate().getId());
        else setGstRateId(null);
	}
	
	public boolean isLabour() {
		return getItemType() == ItemType.LABOUR;
	}
	
    /** 
     * Retrieve item from DB given its description and unit
     * @param aContext    App context, for DB access
     * @param aDescription      Item's description
     * @param aUnit       Item's unit
     * @return    Returns item or null if none found
     */
    public static Item getByDescriptionAndUnit(final Context aContext, final String aDescription, final Unit aUnit) {
        Item item = null;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(aContext);
            Dao<Item, String> dao = dbHelper.getItemDao();
            // Reads every item through a closeable iterator and filters in Java, returning the
            // first match; descriptions and unit ids match ignoring case, and with aUnit null only
            // items without a unit qualify.
            CloseableWrappedIterable<Item> candidates = dao.getWrappedIterable();
            try {
                for (Item candidate : candidates) {
                    if (aUnit == null) {
                        if (candidate.getUnit() == null && candidate.getDescription().equalsIgnoreCase(aDescription)) return candidate;
                    } else {
                        if (candidate.getDescription().equalsIgnoreCase(aDescription) &&
                            candidate.getUnit() != null && candidate.getUnit().getId().equalsIgnoreCase(aUnit.getId())) return candidate;
                    }
                }
            } finally {
                // The iterator holds a database cursor, so it is closed in finally even when the
                // loop returns early with a match.
                try {
                    candidates.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Reached when nothing matched or any exception was swallowed; both cases return null.
        return item;
    }
    
    /**
     * Check that new description/unit pair are unique in DB. Exclude this item from check by its id,
     * so that it is ok to use current description and unit for this item itself.
     * @param aContext        App context, for DB access
     * @param anItem          Item whose description/unit might have changed
     * @param aNewDescription New description proposed for this item
     * @param aNewUnit        New unit to use for this item (may be null)
     * @return true if pair is unique (so can be used/saved), false otherwise
     */
    public static boolean isDescriptionAndUnitUnique(final Context aContext, final Item anItem, final String aNewDescription, final Unit aNewUnit) {
        try {
            String newDescription = null;
            // The proposed description is trimmed before lookup, while stored descriptions are
            // compared as they are.
            if (aNewDescription != null) newDescription = aNewDescription.trim();
            Item existing = Item.getByDescriptionAndUnit(aContext, newDescription, aNewUnit);
            if (existing == null) return true;
            // A match that is the item itself still counts as unique, so re-saving an item with
            // its current description and unit passes; any exception answers false, which blocks
            // the save.
            if (existing.getId().equals(anItem.getId())) return true;
            return false;
        } catch (Exception e) {
            return false;            
        }
    }
	
    /**
     * Retrieve total number of items in DB
     * @param aContext Current activity
     * @return Number of items in DB
     */
    public static long getCount(final Context aContext) {
    	long count = 0;
    	try {
    		DatabaseHelper dbHelper = DatabaseHelper.getHelper(aContext);
    		Dao<Item, String> dao = dbHelper.getItemDao();
    		// setCountOf turns the query into a row count; on error it logs and returns 0.
    		PreparedQuery<Item> query = dao.queryBuilder().setCountOf(true).prepare();
    		count = dao.countOf(query);
    	} catch (Exception e) {
    		Log.e("WelriZa", "Error when counting items", e);
    	}
    	return count;
    }
    
    /**
     * Retrieve number of items in DB that have a last modifying user set
     * @param aContext Current activity
     * @return Number of items in DB with a non-null lastModifiedBy
     */
    public static long getUserDefinedCount(final Context aContext) {
    	long count = 0;
    	try {
    		DatabaseHelper dbHelper = DatabaseHelper.getHelper(aContext);
    		Dao<Item, String> dao = dbHelper.getItemDao();
    		// Counts only rows whose lastModifiedBy column is non-null; on error it logs and
    		// returns 0.
    		PreparedQuery<Item> query = dao.queryBuilder().setCountOf(true).where().isNotNull(COLUMNS.LAST_MODIFIED_BY.name).prepare();
    		count = dao.countOf(query);
    	} catch (Exception e) {
    		Log.e("WelriZa", "Error when counting items", e);
    	}
    	return count;
    }
    
}

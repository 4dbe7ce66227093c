/*
 * Lists the three kinds of item and turns each into a user-facing label from string resources,
 * falling back to the fixed English name when no application context is available.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum ItemType {
    LABOUR ("Labour"),
    MATERIAL ("Material"),
    OTHER ("Other");
    
    public final String name;
    
    private ItemType(String aName) {
		name = aName;
	}
    
    public String getTranslatedName() {
    	Context context = WelriZaApplication.getAppContextCanBeNull();
    	if (context == null) return name;
    	if (this == LABOUR) return context.getString(R.string.item_type_labour);
    	if (this == MATERIAL) return context.getString(R.string.item_type_material);
    	if (this == OTHER) return context.getString(R.string.item_type_other);
    	return name;
    }
    
    /**
     * Item.getItemType returns this value when an item has no stored type.
     */
    public static ItemType getDefault() {
    	return MATERIAL;
    }
    
    @Override
    public String toString() {
    	return getTranslatedName();
    }
    
    public static List<ItemType> getAll() {
    	return Arrays.asList(ItemType.class.getEnumConstants());
	}
    
}

/*
 * Persists a product category through ORMLite. A category has a unique name, the ProductProvider
 * it belongs to and whether its products are subscriptions. Product links to one ProductType, and
 * Product.getProducts filters products on the provider and subscription flag held here.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProductType extends DomainDBEntity {
	/**
	 * Unique and indexed, so no two types can share a name.
	 */
	@DatabaseField(canBeNull = false, index = true, unique = true, width = 255)
	private String name;
	
	@DatabaseField(canBeNull = false)
	private ProductProvider productProvider;
	
	/**
	 * Defaults to true, so a new type counts as a subscription unless this is changed.
	 */
	@DatabaseField(canBeNull=false)
	private Boolean isSubscription = true;
	
	public static enum COLUMNS {
		ID ("id"),
		VERSION ("version"),
		LAST_MODIFIED_LOCALLY ("lastModifiedLocally"),
		LAST_MODIFIED_BY ("lastModifiedBy"),
		NAME ("name"),
		PRODUCT_PROVIDER ("productProvider"),
		IS_SUBSCRIPTION ("isSubscription");
		
		public final String name;
		COLUMNS(final String name) {
			this.name = name;
		}
	}
	
	public ProductType() {}
	
	public ProductType(String id) {
		setId(id);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProductProvider getProductProvider() {
		return productProvider;
	}

	public void setProductProvider(ProductProvider productProvider) {
		this.productProvider = productProvider;
	}

	public Boolean getIsSubscription() {
		return isSubscription;
	}

	public void setIsSubscription(Boolean isSubscription) {
		this.isSubscription = isSubscription;
	}
}

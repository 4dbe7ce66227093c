/*
 * Persists a purchasable product through ORMLite and resolves its locale-specific text. The
 * product links to a ProductType through the same paired fields PaymentAllocation uses: a foreign
 * entity reference plus an unmapped id string. Title and description lookups first pick the
 * ProductInfo that best matches the current locale, stepping through substitute languages when
 * needed. Durations are stored in milliseconds and converted to days by helper accessors.
 * getProducts loads every product, then drops those that fail the active, provider and
 * subscription filters.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@DatabaseTable
public class Product extends DomainDBEntity {
	/**
	 * Unique, indexed identifier that is separate from the entity id.
	 */
	@DatabaseField(canBeNull = false, index = true, unique = true, width = 255)
	private String productId;
	
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private transient ProductType productType;
	
	/**
	 * Not a column; this is what getProductTypeId returns while no ProductType entity is held.
	 */
	private String productTypeId;
	
	@DatabaseField
	private Integer numberOfUsers;
	
	@DatabaseField(width=3)
	private String countryIsoCode;
	
	@DatabaseField(canBeNull = false, width=255)
	private String productTitle;
	
	@DatabaseField(width=500)
	private String productDescription;
	
	@DatabaseField
	private BigDecimal price;
	
	/**
	 * Stored in milliseconds; getValidForDays and setValidForDays convert to and from whole days.
	 */
	@DatabaseField
	private Long validFor;
	
	@DatabaseField
	private Long gracePeriod;
	
	/**
	 * Defaults to true; getProducts drops products whose flag is false.
	 */
	@DatabaseField(canBeNull = false)
	private Boolean active = true;
	
	public static enum COLUMNS {
		ID ("id"),
		VERSION ("version"),
		LAST_MODIFIED_LOCALLY ("lastModifiedLocally"),
		LAST_MODIFIED_BY ("lastModifiedBy"),
		PRODUCT_ID ("productId"),
		PRODUCT_TYPE_ID ("productType_id"),
		PRODUCT_DESCRIPTION ("productDescription"),
		PRICE ("price"),
		VALID_FOR ("validFor"),
		GRACE_PERIOD ("gracePeriod");
		
		public final String name;
		COLUMNS(final String name) {
			this.name = name;
		}
	}
	
	public Product() {}
	
	public Product(String id) {
		setId(id);
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
		if (productType != null) {
			setProductTypeId(productType.getId());
		} else {
			setProductTypeId(null);
		}
	}
	
	public String getProductTypeId() {
		if (productType != null) {
			return productType.getId();
		}
		return productTypeId;
	}

	public void setProductTypeId(String productTypeId) {
		this.productTypeId = productTypeId;
		if (productTypeId != null && productType == null) {
			productType = getEntityForId(ProductType.class, productTypeId);
		}
	}

	public Integer getNumberOfUsers() {
		return numberOfUsers;
	}

	public void setNumberOfUsers(Integer numberOfUsers) {
		this.numberOfUsers = numberOfUsers;
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public String getCurrentProductTitle(Context context) {
		ProductInfo currentProductInfo = getCurrentProductInfo(context);
		// An info whose title is missing or empty falls through to the stored title.
		if (currentProductInfo != null && !SSUtil.empty(currentProductInfo.getProductTitle())) {
			return currentProductInfo.getProductTitle();
		}
		return getProductTitle();
	}
	
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public String getCurrentProductDescription(Context context) {
		ProductInfo currentProductInfo = getCurrentProductInfo(context);
		if (currentProductInfo != null && !SSUtil.empty(currentProductInfo.getProductDescription())) {
			return currentProductInfo.getProductDescription();
		}
		return getProductDescription();
	}
	
	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Long getValidFor() {
		return validFor;
	}

	public void setValidFor(Long validFor) {
		this.validFor = validFor;
	}

	public Long getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(Long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public Long getValidForDays() {
		Long validForDays = null;
		if (getValidFor() != null && getValidFor() != 0) {
			// Integer division truncates, so 129600000 ms (1.5 days) becomes 1. Null or 0 gives
			// null.
			validForDays = getValidFor() / (1000 * 60 * 60 * 24);
		}

		return validForDays;
	}
	
	public void setValidForDays(Long validForDays) {
		if (validForDays == null || validForDays == 0) {
			setValidFor(null);
		} else {
			// The int constant 86400000 is widened to long by the Long operand, so 30 days gives
			// 2592000000 without int overflow. A value of 0 is stored as null.
			Long validForMillis = validForDays * (1000 * 60 * 60 * 24);
			setValidFor(validForMillis);
		}
	}
	
	public Long getGracePeriodDays() {
		// Unlike getValidForDays, an unset grace period returns 0 rather than null.
		Long gracePeriodDays = 0l; 
		if (getGracePeriod() != null && getGracePeriod() != 0) {
			gracePeriodDays = getGracePeriod() / (1000 * 60 * 60 * 24);
		}
		
		return gracePeriodDays;
	}
	
	public void setGracePeriodDays(Long gracePeriodDays) {
		if (gracePeriodDays == null || gracePeriodDays == 0) {
			setGracePeriod(null);
		}
		else {
			Long gracePeriodMillis = gracePeriodDays * (1000 * 60 * 60 * 24);
			setGracePeriod(gracePeriodMillis);
		}
	}
	
	/**
	 * Tries the locale's exact language and country first. It then asks ProductInfo for substitute
	 * languages, passing every code already tried so that no code is repeated. Each substitute is
	 * paired with the same country, and the search stops at a match or when no substitute remains.
	 * The result can be null.
	 */
	public ProductInfo getCurrentProductInfo(Context context) {		
		Locale locale = WelriZaLocaleHelper.instance().getLocale(context);
		String languageCode = locale.getLanguage();
		String countryCode = locale.getCountry();
		
		// Null language or country codes are turned into empty strings so that the
		// equalsIgnoreCase comparisons below can run.
		if (languageCode == null) {
			languageCode = "";
		}
		if (countryCode == null) {
			countryCode = "";
		}
		
		ProductInfo info = getCurrentProductInfoFor(languageCode, countryCode);
		
		if (info == null) {
			List<String> languagesDescended = new ArrayList<String>();
			languagesDescended.add(languageCode);
			String substituteLanguage = ProductInfo.getSubstituteLanguageCode(languageCode, languagesDescended);
			while (info == null && !SSUtil.empty(substituteLanguage)) {
				info = getCurrentProductInfoFor(substituteLanguage, countryCode);
				if (info == null) {
					languagesDescended.add(substituteLanguage);
					substituteLanguage = ProductInfo.getSubstituteLanguageCode(languageCode, languagesDescended);
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Returns the info whose language and country both match. Failing that, it returns the last
	 * info with a matching language. Example: for en/AU with infos en/US and en/GB, the result is
	 * en/GB; adding en/AU makes en/AU the result. A null info country counts as empty, so it
	 * matches a locale that has no country.
	 */
	protected ProductInfo getCurrentProductInfoFor(String languageIsoCode, String countryIsoCode) {
		List<ProductInfo> productInfos = getProductInfo();
		
		ProductInfo languageSubstitution = null;
		for (ProductInfo productInfo: productInfos) {
			if (productInfo.getLanguageIsoCode().equalsIgnoreCase(languageIsoCode)) {
				String prodCountryIso = productInfo.getCountryIsoCode();
				
				if (prodCountryIso == null) {
					prodCountryIso = "";
				}
				
				if (prodCountryIso.equalsIgnoreCase(countryIsoCode)) {
					return productInfo;
				} else {
					languageSubstitution = productInfo;
				}
			}
		}
		
		return languageSubstitution;
	}
	
	public List<ProductInfo> getProductInfo() {
		// The infos are fetched again from ProductInfo on every call; they are not cached here.
		return ProductInfo.getProductInfoForProduct(this);
	}
	
	@Override
	public void prepareToSync() {
		super.prepareToSync();
		
		if (getProductType() != null) {
			// Refreshes the id string from the entity, or clears it, before syncing.
			setProductTypeId(getProductType().getId());
		} else {
			setProductTypeId(null);
		}
	}
	
	/**
	 * A null provider or null isSubscription skips that filter. Removal goes through the iterator
	 * so the list can be changed while it is being walked.
	 */
	public static List<Product> getProducts(ProductProvider provider, Boolean isSubscription) {
		List<Product> products = getAll(Product.class);
		if (products != null && products.size() > 0) {
			Iterator<Product> productsIterator = products.iterator();
			while (productsIterator.hasNext()) {
				Product product = productsIterator.next();
				if (product.getActive() == false) {
					productsIterator.remove();
					continue;
				}
				
				if (provider != null && product.getProductType().getProductProvider() != provider) {
					productsIterator.remove();
					continue;
				}
				
				if (isSubscription != null && product.getProductType().getIsSubscription() != isSubscription) {
					productsIterator.remove();
					continue;
				}
			}
		}
		
		return products;
	}
}

/*
 * Maps one localised product text row for ORMLite and keeps its product link in two forms, the
 * foreign Product object and a plain id. setProduct and setProductId keep the two in step, and
 * getProductId prefers the object. prepareToSync copies the object's id into the plain field
 * before the entity is synced. The static part picks fallback language codes one step at a time,
 * while the caller records which codes it has already tried.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Localised title and description of a Product for one language, optionally narrowed to a
 * country. The product link is held twice, as a foreign object and as the plain product id.
 */
@DatabaseTable
public class ProductInfo extends DomainDBEntity {

	/**
	 * Column names for queries; PRODUCT_ID matches the column ORMLite gives the foreign product
	 * field, which is its name plus "_id".
	 */
	public static enum COLUMNS {
		ID ("id"),
		VERSION ("version"),
		LAST_MODIFIED_LOCALLY ("lastModifiedLocally"),
		LAST_MODIFIED_BY ("lastModifiedBy"),
		PRODUCT_ID ("product_id"),
		COUNTRY_ISO_CODE ("countryIsoCode"),
		LANGUAGE_ISO_CODE ("languageIsoCode");

		public final String name;
		COLUMNS(final String name) {
			this.name = name;
		}
	}

	/**
	 * Language codes that stand in for each other, in the order they are tried. Java reports some
	 * languages under old codes (iw, in, ji) while data may use the current ones (he, id, yi), and
	 * Norwegian text may be stored as no, nb or nn.
	 */
	private static final Map<String, List<String>> SUBSTITUTE_LANGUAGES = new HashMap<String, List<String>>();

	static {
		SUBSTITUTE_LANGUAGES.put("he", Arrays.asList("iw"));
		SUBSTITUTE_LANGUAGES.put("iw", Arrays.asList("he"));
		SUBSTITUTE_LANGUAGES.put("id", Arrays.asList("in"));
		SUBSTITUTE_LANGUAGES.put("in", Arrays.asList("id"));
		SUBSTITUTE_LANGUAGES.put("yi", Arrays.asList("ji"));
		SUBSTITUTE_LANGUAGES.put("ji", Arrays.asList("yi"));
		SUBSTITUTE_LANGUAGES.put("nb", Arrays.asList("no", "nn"));
		SUBSTITUTE_LANGUAGES.put("nn", Arrays.asList("no", "nb"));
		SUBSTITUTE_LANGUAGES.put("no", Arrays.asList("nb", "nn"));
	}

	/**
	 * foreignAutoRefresh makes ORMLite load the whole Product when a row is read; transient keeps
	 * the object out of serialization, so productId carries the link there.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private transient Product product;

	/**
	 * Not a database field; holds the product id when the product object is not loaded.
	 */
	private String productId;

	@DatabaseField(width = 3)
	private String countryIsoCode;

	@DatabaseField(canBeNull = false, width = 3)
	private String languageIsoCode;

	@DatabaseField(width = 255)
	private String productTitle;

	@DatabaseField(width = 500)
	private String productDescription;

	/**
	 * No-argument constructor, which ORMLite needs to build rows read from the database.
	 */
	public ProductInfo() {}

	public ProductInfo(String id) {
		setId(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
		if (product != null) {
			setProductId(product.getId());
		} else {
			setProductId(null);
		}
	}

	/**
	 * An attached product takes precedence over the stored id.
	 */
	public String getProductId() {
		if (product != null) {
			return product.getId();
		}
		return productId;
	}

	/**
	 * Looks up the product only when none is attached, so an existing object is never swapped out.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
		// With a product already attached, setProduct(p) passes p's own id here and no lookup
		// happens; only a bare id leads to getEntityForId.
		if (productId != null && product == null) {
			product = (Product) getEntityForId(Product.class, productId);
		}
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

	public String getLanguageIsoCode() {
		return languageIsoCode;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public String getProductDescription() {
		return productDescription;
	}

	@Override
	public void prepareToSync() {
		super.prepareToSync();

		// Copies the attached product's id into the plain field, which is what a serialized copy
		// holds, since product is transient.
		if (getProduct() != null) {
			setProductId(getProduct().getId());
		} else {
			setProductId(null);
		}
	}

	/**
	 * Queried on every call. Any error gives an empty list.
	 */
	public static List<ProductInfo> getProductInfoForProduct(Product product) {
		return DomainDBEntity.<ProductInfo>getAllFor(ProductInfo.class, COLUMNS.PRODUCT_ID.name, product);
	}

	/**
	 * The next language to try in place of languageCode, skipping every code already in
	 * languagesDescended; null when there is none left.
	 */
	public static String getSubstituteLanguageCode(String languageCode, List<String> languagesDescended) {
		if (languageCode == null) {
			return null;
		}
		// Locale.US keeps the lowering fixed; under a Turkish default locale, "IN" would lower to
		// a dotless i and miss the "in" entry.
		List<String> substitutes = SUBSTITUTE_LANGUAGES.get(languageCode.toLowerCase(Locale.US));
		if (substitutes == null) {
			return null;
		}
		// Tried in table order: "nb" with ["nb", "no"] already descended skips "no" and gives
		// "nn"; a further call for "nn" with all three descended gives null.
		for (String substitute : substitutes) {
			if (languagesDescended == null || !languagesDescended.contains(substitute)) {
				return substitute;
			}
		}
		return null;
	}
}

/*
 * Names the sources a product type can belong to, each with a display string; getAll returns the
 * constants in declaration order.
 */
package au.com.welriza.android.model;

import java.util.Arrays;
import java.util.List;

public enum ProductProvider {
	ANDROID ("Android"),
	APPLE ("Apple"),
	SPEEDSOLUTIONS ("SpeedSolutions");
	
	public final String name;
	private ProductProvider(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public static List<ProductProvider> getAll() {
		ProductProvider[] itemTypes = ProductProvider.class.getEnumConstants();
		return Arrays.asList(itemTypes);
	}
}

/*
 * Pairs an ISO currency code with a display name that can be changed; because it is Serializable,
 * it can be put in a Bundle or Intent as a whole.
 */
package au.com.welriza.android.util;

import java.io.Serializable;

// Model class that contains a currency's iso code and its display name
public class Currency implements Serializable {

	private static final long serialVersionUID = 1L;

	private String isoCode;
	private String name;

	public Currency(String isoCode, String name) {
		this.isoCode = isoCode;
		this.name = name;
	}

	public String getIsoCode() {
		// A null code reads as an empty string, so callers never get null from this getter.
		return isoCode == null ? "" : isoCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Shows the currency name, or its iso code when it has no name
	@Override
	public String toString() {
		return SSUtil.empty(getName()) ? getIsoCode() : getName();
	}

}

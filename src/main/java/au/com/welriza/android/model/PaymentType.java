/*
 * Lists the kinds of payment. Each kind has a fixed English name and a display name read from
 * Android string resources when an application context exists; toString returns the display name.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum PaymentType {
	MANUAL("Manual"),
	MINT("Mint"),
	MINT_REFUND("Mint Refund");
	
	public final String name;
	
	private PaymentType (String name) {
		this.name = name;
	}
	
	public String getTranslatedName() {
		Context appContext = WelriZaApplication.getAppContextCanBeNull();
		// Without a context, the fixed English name is used.
		if (appContext == null) {
			return name;
		}
		
		if (this == PaymentType.MANUAL) {
			return appContext.getString(R.string.payment_type_manual);
		}
		else if (this == PaymentType.MINT) {
			return appContext.getString(R.string.payment_type_mint);
		}
		else if (this == PaymentType.MINT_REFUND) {
			return appContext.getString(R.string.payment_type_mint_refund);
		}
		
		// Reached only by a constant that has no branch above.
		return name;
	}
	
	public static List<PaymentType> getAll() {
		PaymentType[] itemTypes = PaymentType.class.getEnumConstants();
		// Constants come back in declaration order, wrapped in a fixed-size list.
		return Arrays.asList(itemTypes);
	}
	
	@Override
	public String toString() {
		return getTranslatedName();
	}
}

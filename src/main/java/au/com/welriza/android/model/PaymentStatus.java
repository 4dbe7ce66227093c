/*
 * Lists the states a payment can be in. Each state has a fixed English name and a display name
 * read from Android string resources when an application context exists; toString returns the
 * display name.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum PaymentStatus {
	CONFIRMED("Confirmed"),
	PENDING("Pending"),
	REJECTED("Rejected");
	
	public final String name;
	
	private PaymentStatus(String name) {
		this.name = name;
	}
	
	public String getTranslatedName() {
		Context appContext = WelriZaApplication.getAppContextCanBeNull();
		// Without a context, the fixed English name is used.
		if (appContext == null) {
			return name;
		}
		
		if (this == PaymentStatus.CONFIRMED) {
			return appContext.getString(R.string.payment_status_confirmed);
		}
		else if (this == PaymentStatus.PENDING) {
			return appContext.getString(R.string.payment_status_pending);
		}
		else if (this == PaymentStatus.REJECTED) {
			return appContext.getString(R.string.payment_status_rejected);
		}
		
		// Reached only by a constant that has no branch above.
		return name;
	}
	
	public static List<PaymentStatus> getAll() {
		PaymentStatus[] paymentStatuses = PaymentStatus.class.getEnumConstants();
		// getEnumConstants gives the constants in declaration order, and Arrays.asList wraps them
		// in a fixed-size list.
		return Arrays.asList(paymentStatuses);
	}
	
	@Override
	public String toString() {
		// Anything that prints a constant therefore shows localized text, not the enum name.
		return getTranslatedName();
	}
}

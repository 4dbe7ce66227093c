/*
 * Whether a report shows amounts, quantities or both, each with a fixed English name, a translated
 * name and a list of all choices.
 */
package au.com.welriza.android.report;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum ReportAmountQuantity {
	AMOUNT("Amount"), QUANTITY("Quantity"), BOTH("Both");

	public final String name;

	private ReportAmountQuantity(String name) {
		this.name = name;
	}

	public String getTranslatedName() {
		// Without an application context the English name is returned; otherwise the matching
		// string resource, and the final return covers any constant without a branch.
		Context context = WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			return name;
		}
		if (this == AMOUNT) {
			return context.getString(R.string.report_amount);
		} else if (this == QUANTITY) {
			return context.getString(R.string.report_quantity);
		} else if (this == BOTH) {
			return context.getString(R.string.report_both);
		}
		return name;
	}

	public static List<ReportAmountQuantity> getAll() {
		// Gives a fixed-size list in declaration order, so add or remove on it throws
		// UnsupportedOperationException.
		return Arrays.asList(ReportAmountQuantity.class.getEnumConstants());
	}
	
}

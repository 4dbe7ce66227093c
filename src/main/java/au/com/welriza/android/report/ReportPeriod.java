/*
 * Reporting periods, monthly, quarterly and yearly, each with a fixed English name, a translated
 * name and a list of all periods.
 */
package au.com.welriza.android.report;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum ReportPeriod {
	MONTHLY("Monthly"), QUARTERLY("Quarterly"), YEARLY("Yearly");

	public final String name;

	private ReportPeriod(String name) {
		this.name = name;
	}

	public String getTranslatedName() {
		// With no application context the English name is used; the last return handles any
		// constant without its own branch.
		Context context = WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			return name;
		}
		if (this == MONTHLY) {
			return context.getString(R.string.report_period_monthly);
		} else if (this == QUARTERLY) {
			return context.getString(R.string.report_period_quarterly);
		} else if (this == YEARLY) {
			return context.getString(R.string.report_period_yearly);
		}
		return name;
	}

	public static List<ReportPeriod> getAll() {
		// Fixed-size list in declaration order, MONTHLY first, so adding to it throws.
		return Arrays.asList(ReportPeriod.class.getEnumConstants());
	}
	
}

/*
 * The two payment report kinds, summary and detailed, each with a fixed English name and a
 * translated name read from app resources.
 */
package au.com.welriza.android.report;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum PaymentReportType {
	SUMMARY("Summary report"), DETAILED("Detailed report");

	public final String name;

	private PaymentReportType(String name) {
		this.name = name;
	}

	/**
	 * When getAppContextCanBeNull gives null, the fixed English name is returned; the last return
	 * covers any constant that has no branch of its own.
	 */
	public String getTranslatedName() {
		Context context = WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			return name;
		}
		if (this == SUMMARY) {
			return context.getString(R.string.report_summary_report);
		} else if (this == DETAILED) {
			return context.getString(R.string.report_detailed_report);
		}
		return name;
	}

	public static List<GraphType> getAll() {
		return Arrays.asList(GraphType.class.getEnumConstants());
	}
	
}

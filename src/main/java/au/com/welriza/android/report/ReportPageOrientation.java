/*
 * The two page orientations, portrait and landscape, with fixed English names, translated names
 * and a list of both.
 */
package au.com.welriza.android.report;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.List;

public enum ReportPageOrientation {
	PORTRAIT("Portrait"), LANDSCAPE("Landscape");

	public final String name;

	private ReportPageOrientation(String name) {
		this.name = name;
	}

	public String getTranslatedName() {
		// A null context means the English name is returned rather than a resource string.
		Context context = WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			return name;
		}
		if (this == PORTRAIT) {
			return context.getString(R.string.report_page_orientation_portrait);
		} else if (this == LANDSCAPE) {
			return context.getString(R.string.report_page_orientation_landscape);
		}
		return name;
	}

	public static List<ReportPageOrientation> getAll() {
		// A fixed-size list in declaration order, PORTRAIT then LANDSCAPE.
		return Arrays.asList(ReportPageOrientation.class.getEnumConstants());
	}

}

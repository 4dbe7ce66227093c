/*
 * Page sizes a report can use; getAll lists them in declaration order.
 */
package au.com.welriza.android.report;

import java.util.Arrays;
import java.util.List;

public enum ReportPageSize {
	LETTER, NOTE, LEGAL, A0, A1, A2, A3, A4, A5; 
	
	public static List<ReportPageSize> getAll() {
		return Arrays.asList(ReportPageSize.class.getEnumConstants());
	}
}

/*
 * Three graph sizes from smallest to largest; getAll returns them as a fixed-size list in
 * declaration order.
 */
package au.com.welriza.android.report;

import java.util.Arrays;
import java.util.List;

/**
 * Sizes offered for the graphs in a report; the order here is the order getAll returns.
 */
public enum GraphSize {
	SMALL, MEDIUM, LARGE;

	public static List<GraphSize> getAll() {
		return Arrays.asList(GraphSize.class.getEnumConstants());
	}
}

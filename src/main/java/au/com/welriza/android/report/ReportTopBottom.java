/*
 * Nine row limits in display order, each with the English text the spinner shows; getAll returns
 * them in that order as a fixed-size list.
 */
package au.com.welriza.android.report;

import java.util.Arrays;
import java.util.List;

/**
 * Limits a report to its highest or lowest entries. ALL comes first and means no limit; the
 * selection spinner shows it as "no choice" and stores null for it.
 */
public enum ReportTopBottom {
	ALL("All"),
	TOP_5("Top 5"), TOP_10("Top 10"), TOP_20("Top 20"), TOP_50("Top 50"),
	BOTTOM_5("Bottom 5"), BOTTOM_10("Bottom 10"), BOTTOM_20("Bottom 20"), BOTTOM_50("Bottom 50");

	/**
	 * toString returns this text, so valueOf must be given name(), for example TOP_5, and not the
	 * shown "Top 5".
	 */
	public final String name;

	private ReportTopBottom(String name) {
		this.name = name;
	}

	/**
	 * The spinner shows each entry by this text.
	 */
	@Override
	public String toString() {
		return name;
	}

	public static List<ReportTopBottom> getAll() {
		return Arrays.asList(ReportTopBottom.class.getEnumConstants());
	}
}

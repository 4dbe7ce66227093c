package au.com.welriza.android.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Null-safe comparisons of stored values with edited values, used to tell whether an edit screen
 * changed anything.
 */
public class SSComparer {

	protected SSComparer() {}

	/**
	 * Null and an empty string count as equal; otherwise the comparison is exact (case and white
	 * space count).
	 */
	public static boolean isNotEqual(String value1, String value2) {
		String s1 = value1 == null ? "" : value1;
		String s2 = value2 == null ? "" : value2;

		return !s1.equals(s2);
	}

	/**
	 * Null counts as false, so an unset flag equals an unchecked box.
	 */
	public static boolean isNotEqual(Boolean value1, Boolean value2) {
		boolean b1 = value1 != null && value1.booleanValue();
		boolean b2 = value2 != null && value2.booleanValue();

		return b1 != b2;
	}

	public static boolean isNotEqual(Integer value1, Integer value2) {
		if (value1 == null || value2 == null)
			return value1 != value2;

		return value1.intValue() != value2.intValue();
	}

	public static boolean isNotEqual(Long value1, Long value2) {
		if (value1 == null || value2 == null)
			return value1 != value2;

		return value1.longValue() != value2.longValue();
	}

	/**
	 * Numbers are compared by value, so 1.5 and 1.50 are equal; null equals only null.
	 */
	public static boolean isNotEqual(BigDecimal value1, BigDecimal value2) {
		if (value1 == null || value2 == null)
			return value1 != value2;

		return value1.compareTo(value2) != 0;
	}

	/**
	 * With dateOnly only the calendar day (in the device's time zone) is compared, ignoring the
	 * time of day; null equals only null.
	 */
	public static boolean isNotEqual(Date value1, Date value2, boolean dateOnly) {
		if (value1 == null || value2 == null)
			return value1 != value2;

		if (!dateOnly)
			return value1.getTime() != value2.getTime();

		Calendar c1 = Calendar.getInstance();
		c1.setTime(value1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(value2);

		return c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)
				|| c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR);
	}
}

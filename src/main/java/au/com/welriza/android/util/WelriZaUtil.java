/*
 * Collects stateless static helpers: pixel conversion from display metrics, calendar arithmetic
 * that first truncates dates to midnight, and a device check based on core count and per-app
 * memory class. startOfDay serves daysBetween and works in the device's default time zone, while
 * startOfYear takes its zone from the caller.
 */
package au.com.welriza.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.TypedValue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * App specific helpers: dates for report ranges, dp conversion and a rough device speed check.
 */
public class WelriZaUtil {

	/**
	 * A device with at least this many cores and this much memory per app (MB) counts as high
	 * performing.
	 */
	private static final int HIGH_PERFORMANCE_MIN_CORES = 4;
	/**
	 * The memory class is compared in megabytes, the unit ActivityManager.getMemoryClass reports.
	 */
	private static final int HIGH_PERFORMANCE_MIN_MEMORY_CLASS = 192;

	protected WelriZaUtil() {}

	// Converts density independent pixels to pixels for the context's screen
	public static int dpToPixels(Context context, int dp) {
		// For example, 16 dp on a screen of density 1.5 gives 24.0, which rounds to 24 pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	// Whole calendar days from one date to another (negative when to is before from), e.g. 1 Jan to 31 Dec is 364
	public static long daysBetween(Date from, Date to) {
		// Both dates must be non-null, because startOfDay passes them straight to Calendar.setTime
		// with no fallback to the current date.
		Calendar c1 = startOfDay(from);
		Calendar c2 = startOfDay(to);
		// Rounded, so a day that is 23 or 25 hours long (daylight saving) still counts as one
		return Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000d);
	}

	// Midnight on 1 January of the date's year, in the given time zone (the device's when null)
	public static Date startOfYear(TimeZone timeZone, Date date) {
		Calendar calendar = timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
		// A null date means the current moment; any date in July, for example, gives 1 January of
		// that year at 00:00:00.000.
		calendar.setTime(date == null ? new Date() : date);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * False for a low-RAM device, one with fewer than four cores or a small per-app memory class;
	 * used to pick how long list searches wait for typing to pause.
	 */
	public static boolean isHighPerformingDevice(Context context) {
		if (context == null)
			return false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing service and a low-RAM device both end the check here, before cores or memory
		// are read.
		if (activityManager == null || activityManager.isLowRamDevice())
			return false;

		// Both limits must hold, so eight cores with a memory class of 128 still gives false.
		return Runtime.getRuntime().availableProcessors() >= HIGH_PERFORMANCE_MIN_CORES
				&& activityManager.getMemoryClass() >= HIGH_PERFORMANCE_MIN_MEMORY_CLASS;
	}

	protected static Calendar startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
}

/*
 * Validates Swedish personal and organisation numbers in two steps: a regular expression splits
 * each accepted layout into digit groups, then the digits are reduced to a ten-digit string for
 * luhnValid. For personal numbers, isPnrLegal also checks the century and the birth date before
 * the Luhn check. Spaces are removed before matching, so "811218 9876" is read as "8112189876".
 */
package au.com.welriza.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks Swedish personal identity numbers (personnummer, and the coordination numbers that add
 * 60 to the day) and organisation numbers (organisationsnummer), as ROT/RUT deductions need them.
 * Both end in a Luhn (mod 10) check digit computed over the ten-digit form.
 */
public class ValidatePersonalNumber {

	// YYMMDD-NNNN, YYMMDD+NNNN (aged 100 or more), YYMMDDNNNN, YYYYMMDD-NNNN or YYYYMMDDNNNN
	private static final Pattern PNR = Pattern.compile("^(\\d{2})?(\\d{2})(\\d{2})(\\d{2})[-+]?(\\d{4})$");

	// NNNNNN-NNNN or NNNNNNNNNN, optionally with the "16" prefix of the twelve-digit form
	private static final Pattern ORGNR = Pattern.compile("^(16)?(\\d{6})-?(\\d{4})$");

	/**
	 * Indexed by month minus one. The year is never checked, so February allows 29 days in every
	 * year and the 29th passes the date step for any year.
	 */
	private static final int[] DAYS_IN_MONTH = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * True for a personnummer or coordination number with a possible birth date and a correct
	 * check digit, e.g. "811218-9876" or "19811218-9876". Spaces are ignored.
	 */
	public static boolean isPnrLegal(String pnr) {
		if (pnr == null) {
			return false;
		}
		Matcher m = PNR.matcher(pnr.replace(" ", "").trim());
		if (!m.matches()) {
			return false;
		}
		String century = m.group(1);
		// Only the twelve-digit form fills group 1, so ten-digit input skips this check.
		if (century != null && !century.equals("18") && !century.equals("19") && !century.equals("20")) {
			return false;
		}
		int month = Integer.parseInt(m.group(3));
		int day = Integer.parseInt(m.group(4));
		// Coordination numbers carry the day of birth plus 60
		if (day > 60) {
			// For example, a coordination day of 78 becomes 18 before the month and day are
			// checked.
			day -= 60;
		}
		// This runs after the coordination adjustment, so a day of 00 fails here, as does any day
		// from 32 to 60 or a month of 13.
		if (month < 1 || month > 12 || day < 1 || day > DAYS_IN_MONTH[month - 1]) {
			return false;
		}
		// The century is left out, so "19811218-9876" and "811218-9876" give the same ten digits,
		// 8112189876. The doubled digits 8, 1, 1, 9, 7 give 7+2+2+9+5 = 25 and the others
		// 1+2+8+8+6 = 25, for a total of 50, which is valid.
		return luhnValid(m.group(2) + m.group(3) + m.group(4) + m.group(5));
	}

	/**
	 * True for an organisation number with a correct check digit, e.g. "556036-0793". The third
	 * digit of a legal entity's number is 2 or more, which tells it from a personnummer. Spaces
	 * are ignored.
	 */
	public static boolean isOrgnrLegal(String orgnr) {
		if (orgnr == null) {
			return false;
		}
		Matcher m = ORGNR.matcher(orgnr.replace(" ", "").trim());
		if (!m.matches()) {
			return false;
		}
		// The optional "16" prefix and the dash are dropped, leaving the ten digits that the check
		// digit covers.
		String digits = m.group(2) + m.group(3);
		// Counting starts at zero, so index 2 is the third digit; "556036-0793" has '6' there.
		if (digits.charAt(2) < '2') {
			return false;
		}
		return luhnValid(digits);
	}

	/**
	 * Luhn check over the digits: from the left, every other digit (the first, third, ...) is
	 * doubled and digit sums are added; the total including the check digit ends in 0.
	 */
	protected static boolean luhnValid(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(i) - '0';
			// With ten digits this doubles the digits at indexes 0, 2, 4, 6 and 8, so the last
			// (check) digit is never doubled.
			if (i % 2 == 0) {
				d *= 2;
				if (d > 9) {
					// Subtracting 9 gives the sum of the product's two digits; for example, 7
					// doubled is 14, and 1+4 = 5 = 14-9.
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}
}

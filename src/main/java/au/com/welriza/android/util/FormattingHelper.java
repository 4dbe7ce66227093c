/*
 * Turns BigDecimal amounts and percentages into display text. Each call reads the locale from
 * WelriZaLocaleHelper, falling back to the device default, and the currency from the current
 * company's stored code, falling back to the locale's own currency. It then builds a fresh
 * NumberFormat. The single instance lives in a protected static field with a protected
 * constructor, so code in the package or a subclass can replace it.
 */
package au.com.welriza.android.util;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.Tenant;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats amounts in the company's currency and percentages in the app's locale. Formats are
 * built on each call, so a change of language or currency shows at once.
 */
public class FormattingHelper {

	protected static FormattingHelper instance = new FormattingHelper();

	public static FormattingHelper instance() {
		return instance;
	}

	/**
	 * A number in text: digits with an optional decimal part after a point or comma.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");

	protected FormattingHelper() {}

	// Amount in the company currency; a whole amount is shown without decimals, e.g. "$150"
	public String formatCurrency(BigDecimal amount) {
		return formatCurrency(amount, true);
	}

	/**
	 * Amount in the company's currency with its usual decimals, e.g. "$150.00". With
	 * wholeAmountWithoutDecimals a whole amount drops the decimals ("$150"). Null gives an empty
	 * string.
	 */
	public String formatCurrency(BigDecimal amount, boolean wholeAmountWithoutDecimals) {
		if (amount == null)
			return "";

		Locale locale = getLocale();
		NumberFormat format = NumberFormat.getCurrencyInstance(locale);

		java.util.Currency currency = getCurrency(locale);
		if (currency != null) {
			format.setCurrency(currency);
			// Fraction digits follow the currency, for example 2 for AUD and 0 for JPY.
			// getDefaultFractionDigits returns -1 for pseudo-currencies, and Math.max turns that
			// into 0.
			int digits = Math.max(0, currency.getDefaultFractionDigits());
			format.setMinimumFractionDigits(digits);
			format.setMaximumFractionDigits(digits);
		}

		// Runs after the currency digits are set, so it overrides them: when SSUtil.isIntegerValue
		// accepts the amount, 150.00 becomes "$150", while 150.50 stays "$150.50".
		if (wholeAmountWithoutDecimals && SSUtil.isIntegerValue(amount)) {
			format.setMinimumFractionDigits(0);
			format.setMaximumFractionDigits(0);
		}

		return format.format(amount);
	}

	// Percentage held as percent (10 means 10 %), e.g. "10%" or "12.5%"; null is shown as zero
	public String formatPercent(BigDecimal percent) {
		return SSUtil.formatPercent(getLocale(), percent, false, false);
	}

	/**
	 * Replaces every number in the text with the number given, formatted as for input; e.g. "GST
	 * 10%" with 12.5 gives "GST 12.5%". The text is returned as it is when it or the number is
	 * missing.
	 */
	public String replaceNumbersInString(Context context, String text, BigDecimal number) {
		if (SSUtil.empty(text) || number == null)
			return text;

		Matcher matcher = NUMBER.matcher(text);
		// quoteReplacement stops a "$" or backslash in the formatted number from being read as a
		// group reference. Every match gets the same number, so "5 to 10" with 7 becomes "7 to 7".
		return matcher.replaceAll(Matcher.quoteReplacement(SSUtil.formatNumberForInput(context, number)));
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// HELPERS
	// -----------------------------------------------------------------------------------------------------------------------------

	protected Locale getLocale() {
		Locale locale = WelriZaLocaleHelper.instance().getLocale();
		return locale == null ? Locale.getDefault() : locale;
	}

	// The company's currency, or the locale's currency when there is no company or code
	protected java.util.Currency getCurrency(Locale locale) {
		Context context = WelriZaApplication.getInstance();
		Tenant tenant = context == null ? null : Tenant.getTenant(context);

		if (tenant != null && !SSUtil.empty(tenant.getCurrencyCode())) {
			// When CurrencyHelper returns null for the stored code, the locale's currency is used
			// instead.
			java.util.Currency currency = CurrencyHelper.getJavaCurrency(tenant.getCurrencyCode());
			if (currency != null)
				return currency;
		}

		try {
			// Currency.getInstance throws for a locale without a supported country; returning null
			// then leaves the NumberFormat's own currency in place.
			return java.util.Currency.getInstance(locale);
		} catch (Exception ex) {
			return null;
		}
	}
}

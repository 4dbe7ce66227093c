package au.com.welriza.android.util;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CurrencyHelper {

	// Currency cache per locale
	protected static Map<String, Map<String, String>> currencyMap = new HashMap<String, Map<String, String>>();
	/**
	 * Shared by all locales; once filled it is returned unchanged until reset() is called, even
	 * after a locale change.
	 */
	protected static List<Currency> currencies = null;

	// Currency codes known to java that should not be shown in the app
	private static final String[] currencyCodesToSkip = { "AFA", "AYM", "AZM", "BYB", "BEF", "BOV", "BGL", "CYP", "NLG", "EEK", "XBA", "XBB", "XBC", "XBD", "FIM", "FRF", "XFO", "XFU", "DEM", "GHC", "XAU", "GRD", "ITL", "LVL", "LUF", "MZM", "XPD", "XPT", "PTE", "ROL", "RUR", "CSD", "XAG", "ESP", "XDR", "SDD", "SRG", "XTS", "TRL", "TMM", "XXX", "USN", "USS", "VEB", "XSU",
			"XUA", "YUM", "ZWD", "ZWR", "ZWL", "ZWN" };

	// -----------------------------------------------------------------------------------------------------------------------------
	// CURRENCY HELPERS
	// -----------------------------------------------------------------------------------------------------------------------------

	// Retrieves the currency map for a specific locale
	public static Map<String, String> getCurrencyMap(Context context) {

		Locale locale = Locale.getDefault();

		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		// Keys are Locale.toString() of the context locale.
		if (currencyMap != null && currencyMap.containsKey(locale.toString()))
			return currencyMap.get(locale.toString());

		return null;

	}

	// Adds a currency map for a specific locale
	public static void setCurrencyMap(Context context, Map<String, String> map) {
		Locale locale = Locale.getDefault();

		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		CurrencyNameComparator comparator = new CurrencyNameComparator(map);
		// The TreeMap orders currency codes by their names taken from the map passed in.
		Map<String, String> sortedMap = new TreeMap<String, String>(comparator);

		sortedMap.putAll(map);
		currencyMap.put(locale.toString(), sortedMap);
	}

	// Returns a list of currencies
	public static List<Currency> getCurrencies(Context context) {

		// Return if already done
		if (currencies != null && !currencies.isEmpty())
			return currencies;

		// Create from the currency map
		Map<String, String> list = getCurrencyMap(context);
		if (list != null && !list.isEmpty()) {

			currencies = new ArrayList<Currency>();

			for (String isoCode : list.keySet()) {
				Currency currency = new Currency(isoCode, list.get(isoCode));
				currencies.add(currency);
			}

			// Return the list
			return currencies;
		}

		// Create if from java
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			currencies = getCurrenciesFallbackKitkat(context);
		else
			currencies = getCurrenciesFallback(context);

		return currencies;
	}

	// Currency retrieval method using the getAvailableCurrencies method on the java.util.Currency class
	protected static List<Currency> getCurrenciesFallbackKitkat(Context context) {

		// Create new
		List<Currency> currencies = new ArrayList<Currency>();

		Locale defaultLocale = Locale.getDefault();
		if (context != null)
			defaultLocale = LocaleHelper.instance().getLocale(context);
		if (defaultLocale == null)
			defaultLocale = Locale.getDefault();

		java.util.List<String> skipList = Arrays.asList(CurrencyHelper.currencyCodesToSkip);

		Set<java.util.Currency> currencySet = java.util.Currency.getAvailableCurrencies();
		for (java.util.Currency c : currencySet) {
			// Skip codes are compared upper case.
			if (skipList.contains(c.getCurrencyCode().toUpperCase()))
				continue;

			String currencyName = c.getDisplayName(defaultLocale);
			// Name lookup goes from the context locale to the default locale to US English.
			if (SSUtil.empty(currencyName))
				currencyName = c.getDisplayName();

			if (SSUtil.empty(currencyName))
				currencyName = c.getDisplayName(Locale.US);

			Currency currency = new Currency(c.getCurrencyCode(), currencyName);
			currencies.add(currency);
		}
		return currencies;

	}

	// Currency retrieval method using java.util.Currency
	protected static List<Currency> getCurrenciesFallback(Context context) {

		// Create new
		List<Currency> currencies = new ArrayList<Currency>();

		// In pre-Kitkat go through locales to get currencies
		Set<java.util.Currency> currencySet = new HashSet<java.util.Currency>();
		for (Locale locale : Locale.getAvailableLocales()) {
			try {
				// getInstance throws for locales without a country; the set drops currencies
				// shared by several locales.
				java.util.Currency c = java.util.Currency.getInstance(locale);
				currencySet.add(c);

				// These can fail for some locales
			} catch (Exception ex) {
			}
		}

		java.util.List<String> skipList = Arrays.asList(CurrencyHelper.currencyCodesToSkip);
		for (java.util.Currency c : currencySet) {
			if (skipList.contains(c.getCurrencyCode().toUpperCase()))
				continue;

			// No display names are used on this path, so the code doubles as the name.
			Currency currency = new Currency(c.getCurrencyCode(), c.getCurrencyCode());
			currencies.add(currency);
		}

		return currencies;
	}

	// Retrieves a currency object from an iso code for the current locale. Tries to find an instance from the list before returning a fallback object.
	public static Currency getCurrency(Context context, String isoCode) {

		Map<String, String> list = getCurrencyMap(context);
		if (list != null && list.containsKey(isoCode)) {
			return new Currency(isoCode, list.get(isoCode));
		}

		// Default locale
		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		// Get java currency and convert to api
		java.util.Currency c = CurrencyHelper.getJavaCurrency(isoCode);
		Currency currency = null;

		// Below KitKat the iso code is used as the name.
		if (c != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			currency = new Currency(isoCode, c.getDisplayName(locale));
		else
			currency = new Currency(isoCode, isoCode);

		return currency;

	}

	public static boolean hasNoCurrencies(Context context) {

		// True when no locale has a map yet, or the current locale has none or an empty one.
		if (CurrencyHelper.currencyMap == null || CurrencyHelper.currencyMap.size() == 0)
			return true;

		Map<String, String> list = CurrencyHelper.getCurrencyMap(context);
		return list == null || list.size() == 0;
	}

	// Retrieves the java currency for an iso code, falling back to ZMK for ZMW
	public static java.util.Currency getJavaCurrency(String isoCode) {

		java.util.Currency c = null;

		try {
			// A null or empty code returns the default locale's currency.
			if (!SSUtil.empty(isoCode))
				c = java.util.Currency.getInstance(isoCode);
			else
				c = java.util.Currency.getInstance(Locale.getDefault());
		} catch (Exception ex) {

			try {
				// Only ZMW gets a second attempt; any other unknown code returns null.
				if (isoCode.equalsIgnoreCase("ZMW"))
					c = java.util.Currency.getInstance("ZMK");
			} catch (Exception ex2) {
			}

		}

		return c;

	}

	// Resets the currency list to its default
	public static void reset() {
		currencies = null;
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// HELPER CLASSES
	// -----------------------------------------------------------------------------------------------------------------------------

	// Comparator that sorts the currencies in a map by name (regardless of its key).
	static class CurrencyNameComparator implements Comparator<String> {

		Map<String, String> base;

		public CurrencyNameComparator(Map<String, String> base) {
			this.base = base;
		}

		@Override
		public int compare(String a, String b) {
			// Entries without a name sort first; equal names are ordered by code.
			int result;
			if (base.get(a) != null && base.get(b) != null)
				result = base.get(a).compareTo(base.get(b));
			else
				result = (base.get(a) == null ? 0 : 1) - (base.get(b) == null ? 0 : 1);
			return result != 0 ? result : a.compareTo(b);
		}
	}

}

package au.com.welriza.android.util;

import android.content.Context;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// Model class that contains country information, and its related timezones
public class Country implements Serializable {

	/**
	 * Map keys are Locale.toString() of the context locale, e.g. "en_US"; each locale keeps its
	 * own country list.
	 */
	private static final long serialVersionUID = 1L;

	// List of country codes that show the Street number on the left of route in the address
	public static final String[] countriesWithStreetNumberOnLeft = { "AU", "CA", "FR", "HK", "IN", "IE", "MY", "NZ", "PK", "PH", "SA", "SG", "LK", "TH", "GB", "US", "VN" };

	// Maps that contain countries and timezones
	protected static Map<String, Map<String, Country>> countriesMap = new HashMap<String, Map<String, Country>>();
	/**
	 * Inner maps are keyed by country iso code.
	 */
	protected static Map<String, Map<String, List<SSTimeZone>>> timezoneMap = new HashMap<String, Map<String, List<SSTimeZone>>>();

	private String isoCode;
	private String abbreviation;
	private String name;

	private List<String> languageCodes;

	public Country(String isoCode, String abbreviation, String name) {
		this.isoCode = isoCode;
		this.abbreviation = abbreviation;
		this.name = name;
	};

	public String getIsoCode() {
		return isoCode == null ? "" : isoCode;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public String getAbbreviation() {
		return abbreviation == null ? "" : abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getName() {

		if (SSUtil.empty(getIsoCode()) || !SSUtil.empty(name))
			return name;

		// The name is only rebuilt from the iso code in the default locale and cached with
		// setName when no name is stored; a stored name is returned as it is.
		Locale locale = new Locale("", getIsoCode());
		String countryName = locale.getDisplayCountry();

		// Falls back to the US English name when the default locale has no display name.
		if (SSUtil.empty(countryName))
			countryName = locale.getDisplayCountry(Locale.US);

		setName(countryName);

		return countryName;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Shows the country name
	@Override
	public String toString() {
		return getName();
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// MAP ACCESS
	// -----------------------------------------------------------------------------------------------------------------------------

	// Retrieves time zones from data source for a specific locale
	public static Map<String, List<SSTimeZone>> getTimeZoneMap(Context context) {
		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		if (timezoneMap != null && timezoneMap.containsKey(locale.toString()))
			return timezoneMap.get(locale.toString());

		return null;

	}

	// Retrieves the country list from data source for a specific locale
	public static Map<String, Country> getCountriesMap(Context context) {

		Locale locale = Locale.getDefault();

		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		if (countriesMap != null && countriesMap.containsKey(locale.toString()))
			return countriesMap.get(locale.toString());

		return null;
	}

	// Gets the languages available to a specific country in the platform
	public List<String> getLanguageCodes() {

		if (languageCodes == null) {

			languageCodes = new ArrayList<String>();

			Locale[] locales = Locale.getAvailableLocales();
			// Built once and cached, so later changes to the iso code are not reflected; duplicate
			// languages are skipped.
			for (Locale loc : locales)
				if (loc.getCountry().equalsIgnoreCase(getIsoCode()) && !languageCodes.contains(loc.getLanguage()))
					languageCodes.add(loc.getLanguage());

		}

		return languageCodes;

	}

	// Gets the language display names using the context locale
	public List<String> getLanguages(Context context) {
		return getLanguages(context, null);
	}

	// Gets the language display names that are available to this country
	public List<String> getLanguages(Context context, Locale locale) {

		// Get locale if not provided
		if (locale == null)
			locale = LocaleHelper.instance().getLocale(context);

		if (locale == null)
			locale = Locale.getDefault();

		List<String> displayLanguages = new ArrayList<String>();
		for (String lang : getLanguageCodes()) {
			Locale l = new Locale(lang, getIsoCode());
			if (!displayLanguages.contains(l.getDisplayLanguage(locale)))
				displayLanguages.add(l.getDisplayLanguage(locale));
		}

		return displayLanguages;

	}

	public static List<String> getLanguagesFor(Context context, String isoCode) {
		// getCountry returns null for a null or blank code, so this call needs a non-blank iso
		// code.
		return getCountry(context, isoCode).getLanguages(context);
	}

	// Retrieves a country instance from a country code. Tries to find an instance from the country map before falling back to a new instance
	public static Country getCountry(Context context, String isoCode) {

		if (isoCode == null || isoCode.trim().length() == 0)
			return null;

		// Find the country in the list
		List<Country> countries = getCountries(context);
		if (countries != null)
			for (Country country : countries)
				if (country.getIsoCode().equalsIgnoreCase(isoCode))
					return country;

		// Create if list is null or country is not there
		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		Locale countryLocale = new Locale("", isoCode);
		// The created country is not added to the cached map.
		return new Country(isoCode, isoCode, countryLocale.getDisplayCountry(locale));

	}

	// Retrieves a country instance from its name
	public static Country getCountryForName(Context context, String name) {
		// Throws if getCountries returns null or name is null.
		for (Country country : getCountries(context))
			if (country.getName().trim().equalsIgnoreCase(name.trim()))
				return country;

		return null;
	}

	// Returns the country list sorted by its name in the default system locale
	public static synchronized List<Country> getCountriesSorted(Context context) {

		// Sorting is done on a fresh list copied from the map, so the cached map is never
		// reordered.
		List<Country> list = getCountries(context);

		// Sort if necessary
		if (list != null && list.size() > 0)
			Collections.sort(list, new CountryComparator());

		return list;
	}

	// Returns the country list
	public static synchronized List<Country> getCountries(Context context) {

		// Return from the map
		Map<String, Country> countries = getCountriesMap(context);
		if (countries != null && countries.size() > 0)
			return new ArrayList<Country>(countries.values());

		// If country is not available in the map return a default list from Java
		countries = getCountriesFallback(context);
		// The fallback list is cached for this locale, so later calls are served from the map.
		if (countries != null && countries.size() > 0) {
			setCountries(context, countries);
			return new ArrayList<Country>(countries.values());
		}

		return null;
	}

	// Retrieves a default country list from java for the current default locale
	protected static Map<String, Country> getCountriesFallback(Context context) {

		String[] locales = Locale.getISOCountries();
		Map<String, Country> list = new HashMap<String, Country>();

		Locale defaultLocale = Locale.getDefault();
		if (context != null)
			defaultLocale = LocaleHelper.instance().getLocale(context);

		if (defaultLocale == null)
			defaultLocale = Locale.getDefault();

		for (String countryCode : locales) {
			Locale countryLocale = new Locale("", countryCode);
			String name = countryLocale.getDisplayCountry(defaultLocale);

			// Name lookup goes from the context locale to the default locale to US English.
			if (SSUtil.empty(name))
				name = countryLocale.getDisplayCountry();

			if (SSUtil.empty(name))
				name = countryLocale.getDisplayCountry(Locale.US);

			list.put(countryCode, new Country(countryCode, null, name));
		}

		return list;

	}

	// Sets the country list for a locale
	public static void setCountries(Context context, Map<String, Country> countries) {
		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		// Replaces any list already stored for this locale.
		countriesMap.put(locale.toString(), countries);
	}

	// Sets the time zones list for a locale
	public static void setCountryTimeZones(Context context, Map<String, List<SSTimeZone>> timeZones) {
		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);

		timezoneMap.put(locale.toString(), timeZones);
	}

	// Validates if the country data has been initialized and populated
	public static boolean hasNoCountries(Context context) {
		Map<String, Country> countries = getCountriesMap(context);
		return countries == null || countries.size() == 0;
	}

	// Validates if the time zone data has been initialized and populated
	public static boolean hasNoTimeZones(Context context) {
		Map<String, List<SSTimeZone>> countries = getTimeZoneMap(context);
		return countries == null || countries.size() == 0;
	}

	public static boolean hasTimeZonesFor(Context context, Country country) {
		if (hasNoTimeZones(context))
			return false;

		return hasTimeZonesFor(context, country.getIsoCode());
	}

	// Validates if a specific country key has time zones
	public static boolean hasTimeZonesFor(Context context, String isoCode) {
		if (hasNoTimeZones(context))
			return false;

		Map<String, List<SSTimeZone>> countries = getTimeZoneMap(context);

		if (countries == null || countries.size() == 0)
			return false;

		return countries.containsKey(isoCode);

	}

	// Retrieves timezones for a country either from the map or from a Java fallback method
	public static List<SSTimeZone> getTimeZones(Context context, String isoCode) {

		// Countries without an entry get a single-item list holding the device's default time
		// zone.
		if (hasNoTimeZones(context) || !hasTimeZonesFor(context, isoCode))
			return getTimeZonesFallback(context, isoCode);

		Map<String, List<SSTimeZone>> countries = getTimeZoneMap(context);

		if (countries != null && countries.size() > 0) {
			return countries.get(isoCode);
		}

		return getTimeZonesFallback(context, isoCode);
	}

	// Retrieves a default list of time zones for the current default locale
	protected static List<SSTimeZone> getTimeZonesFallback(Context context, String countryCode) {

		List<SSTimeZone> timezones = new ArrayList<SSTimeZone>();

		Locale locale = Locale.getDefault();
		if (context != null)
			locale = LocaleHelper.instance().getLocale(context);
		if (locale == null)
			locale = Locale.getDefault();

		TimeZone tz = TimeZone.getDefault();
		SSTimeZone timezone = new SSTimeZone(tz.getID());
		timezone.setName(tz.getDisplayName(locale));

		timezones.add(timezone);

		return timezones;
	}

	public static SSTimeZone getTimeZone(Context context, String countryCode, String timeZoneId) {
		List<SSTimeZone> timezones = getTimeZones(context, countryCode);
		for (SSTimeZone tz : timezones) {
			if (tz.getId().equalsIgnoreCase(timeZoneId))
				return tz;
		}

		// Unknown ids still return an object, but without a display name.
		return new SSTimeZone(timeZoneId);
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// ORDERING HELPER CLASSES
	// -----------------------------------------------------------------------------------------------------------------------------

	static class CountryComparator implements Comparator<Country> {
		/**
		 * Collator orders names by the default locale's rules, so accented names sort next to
		 * their base letters.
		 */
		private Comparator comparator = Collator.getInstance();

		@Override
		public int compare(Country lhs, Country rhs) {
			return comparator.compare(lhs.getName(), rhs.getName());
		}
	};

}

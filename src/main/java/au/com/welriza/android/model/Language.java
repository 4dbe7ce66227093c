/*
 * Models a language row stored through ORMLite by ISO language code, optional country code and
 * script, and builds a Locale from those parts to produce display names. Two static caches hold
 * all languages, sorted by native name and by name in the app's current locale, and reset clears
 * both so the next call reloads from the database. A static map from country ISO code to language
 * id, set by setDefaultLanguagePerCountryMap, supplies each country's default language.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable
public class Language extends DomainDBEntity {
    @DatabaseField(canBeNull = false, width = 3)
    private String languageIsoCode;
    
    @DatabaseField(width = 3)
    private String countryIsoCode;
    
    @DatabaseField(width = 50)
    private String script;
    
    @DatabaseField(canBeNull = false, width = 200)
    private String name;
    
    /**
     * Lazily filled caches: null means not loaded, and an empty list means a load is under way.
     */
    private static List<Language> languagesNativeSortList = null;
    private static List<Language> languagesLocalSortList = null;
    
    /**
     * Keys are country ISO codes and values are language ids, which getDefaultLanguageForCountry
     * loads with getEntityForId.
     */
    private static Map<String,String> defaultLanguagePerCountryMap = null;
    
    public Language() {
        
    }
    
    public Language(String aId) {
        setId(aId);
    }
    
    public String getLanguageIsoCode() {
        return languageIsoCode;       
    }
    
    public String getCountryIsoCode() {
        return countryIsoCode;       
    }
    
    public String getScript() {
        return script;
    }
    
    public void setScript(String aScript) {
        script = aScript;
    }
    
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return getDisplayName();
    }
    
    public Locale getLocale() {
        // Locale.Builder rejects malformed codes with IllformedLocaleException, and a null script
        // or region leaves that part out.
        Locale.Builder b = new Locale.Builder();
        b.setLanguage(getLanguageIsoCode());
        b.setScript(getScript());
        b.setRegion(getCountryIsoCode());
        return b.build();
    }
    
    public String getDisplayName() {
        return getDisplayName(null);
    }
    
    public String getDisplayNameNative() {
        return getDisplayName(getLocale());
    }
    
    /**
     * A null locale means the app's current locale from WelriZaLocaleHelper. Each part falls back
     * to the device default locale and then to US English when it comes back empty, and a known
     * country is appended in brackets: code "fr" with region "CA" shown in English gives "French
     * (Canada)".
     */
    public String getDisplayName(Locale aLocale) {
        Locale displayLocale = aLocale;
        if (displayLocale == null) displayLocale = WelriZaLocaleHelper.instance().getLocale();
        
        Locale locale = getLocale();
        String language = locale.getDisplayLanguage(displayLocale);
        
        if (SSUtil.empty(language)) language = locale.getDisplayLanguage();
        if (SSUtil.empty(language)) language = locale.getDisplayLanguage(Locale.US);
    
        String country = locale.getDisplayCountry(displayLocale);
        if (SSUtil.empty(country)) country = locale.getDisplayCountry();
        if (SSUtil.empty(country)) country = locale.getDisplayCountry(Locale.US);
    
        if (!SSUtil.empty(country)) language += " (" + country + ")";
        
        // A display name equal to "Norwegian Bokmål", ignoring case and surrounding spaces, is
        // replaced by the lower-case native form.
        if (!SSUtil.empty(language) && language.trim().equalsIgnoreCase("Norwegian Bokm\u00e5l")) language = "norsk bokm\u00e5l";
        
        return language;
    }
    
    /**
     * Sorted by native display name once, then served from the cache until reset. An empty or
     * failed database read sets the cache back to null so the next call retries, and an exception
     * returns null.
     */
    public static List<Language> getAllNativeSort() {
        try {
            List<Language> languages = languagesNativeSortList;
            if (languages == null) {
                // Cache an empty list while loading; only a non-empty sorted list replaces it
                languagesNativeSortList = new ArrayList<Language>();
                languages = getAll();
                if (languages != null && !languages.isEmpty()) {
                    languages = SSUtil.asSortedList(languages, new Comparator<Language>() {
                        @Override
                        public int compare(Language aLanguage1, Language aLanguage2) {
                            if (aLanguage1 == null || aLanguage2 == null || aLanguage1.getDisplayNameNative() == null || aLanguage2.getDisplayNameNative() == null) return 1;
                            return aLanguage1.getDisplayNameNative().compareToIgnoreCase(aLanguage2.getDisplayNameNative());
                        }
                    });
                    languagesNativeSortList = languages;
                } else {
                    languagesNativeSortList = null;
                }
            }
            return languages;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same caching as getAllNativeSort, but sorted by display name in the app's current locale;
     * the cached order keeps the locale that applied at load time until reset clears it.
     */
    public static List<Language> getAllLocalSort() {
        try {
            List<Language> languages = languagesLocalSortList;
            if (languages == null) {
                // Cache an empty list while loading; only a non-empty sorted list replaces it
                languagesLocalSortList = new ArrayList<Language>();
                languages = getAll();
                if (languages != null && !languages.isEmpty()) {
                    languages = SSUtil.asSortedList(languages, new Comparator<Language>() {
                        @Override
                        public int compare(Language aLanguage1, Language aLanguage2) {
                            if (aLanguage1 == null || aLanguage2 == null || aLanguage1.getDisplayName() == null || aLanguage2.getDisplayName() == null) return 1;
                            return aLanguage1.getDisplayName().compareToIgnoreCase(aLanguage2.getDisplayName());
                        }
                    });
                    languagesLocalSortList = languages;
                } else {
                    languagesLocalSortList = null;
                }
            }
            return languages;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no application context exists yet or the query throws; the sorting methods
     * treat null and empty the same.
     */
    protected static List<Language> getAll() {
        List<Language> out = null;
        try {
            Context context = WelriZaApplication.getAppContextCanBeNull();
            if (context == null) return null;
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
            Dao<Language, String> dao = dbHelper.getLanguageDao();
            out = dao.queryForAll();
        } catch (Exception e) {
        }
        return out;
    }
    
    public static void reset() {
        languagesNativeSortList = null;
        languagesLocalSortList = null;
    }
    
    /**
     * True when the map has not been set or holds no entries.
     */
    public static boolean hasNoDefaultLanguages(Context aContext) {
        if (defaultLanguagePerCountryMap == null || defaultLanguagePerCountryMap.size() == 0) return true;
        return false;
    }
    
    /**
     * Returns null for a missing country, ISO code or map, or for a country without an entry;
     * otherwise it loads the language by its stored id.
     */
    public static Language getDefaultLanguageForCountry(Country aCountry) {
        if (aCountry == null || aCountry.getIsoCode() == null || getDefaultLanguagePerCountryMap() == null) return null;
        String defaultLanguageId = getDefaultLanguagePerCountryMap().get(aCountry.getIsoCode());
        if (defaultLanguageId == null) return null;
        return DomainDBEntity.getEntityForId(Language.class, defaultLanguageId);
    }
    
    public static Map<String,String> getDefaultLanguagePerCountryMap() {
        return defaultLanguagePerCountryMap;
    }
    
    public static void setDefaultLanguagePerCountryMap(Map<String,String> aMap) {
        defaultLanguagePerCountryMap = aMap;
    }
}

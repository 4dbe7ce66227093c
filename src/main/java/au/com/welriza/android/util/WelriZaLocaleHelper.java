/*
 * Resolves the app's locale through LocaleHelper, supplies the company's language as its hook and
 * registers one shared instance. When no application object exists yet, getLocale() without a
 * context falls back to the temporary locale.
 */
package au.com.welriza.android.util;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Tenant;

import java.util.Locale;

/**
 * The app's locale: a temporary locale (chosen in the setup wizard) first, then the language of
 * the company (the local Tenant), then the device's locale. It replaces the LocaleHelper instance
 * when first used, so LocaleHelper.instance() resolves the same locale everywhere.
 */
public class WelriZaLocaleHelper extends LocaleHelper {

	/**
	 * Static initialisers run in source order, so this object is built before the block below
	 * hands it to LocaleHelper.
	 */
	private static final WelriZaLocaleHelper welrizaInstance = new WelriZaLocaleHelper();

	static {
		LocaleHelper.instance = welrizaInstance;
	}

	public static WelriZaLocaleHelper instance() {
		return welrizaInstance;
	}

	protected WelriZaLocaleHelper() {}

	/**
	 * The locale for the application context; before the application exists it is the temporary
	 * locale or the JVM default.
	 */
	public Locale getLocale() {
		Context context = WelriZaApplication.getInstance();
		if (context != null)
			return getLocale(context);

		Locale locale = getTempLocale();
		return locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * The company's language; null (so the configuration's locale is used) when there is no tenant,
	 * it has no language, or the language's codes do not make a valid locale.
	 */
	@Override
	protected Locale getLocaleHook(Context context) {
		if (context == null)
			return null;

		Tenant tenant = Tenant.getTenant(context);
		if (tenant == null)
			return null;

		Language language = tenant.getLanguage();
		// An empty ISO code is turned away here, before Language.getLocale is asked to build a
		// locale from it.
		if (language == null || SSUtil.empty(language.getLanguageIsoCode()))
			return null;

		try {
			return language.getLocale();
		} catch (Exception ex) {
			return null;
		}
	}
}

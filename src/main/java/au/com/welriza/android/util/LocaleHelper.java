/*
 * Resolves the locale the app should use and applies it to a Context. getLocale tries, in order, a
 * static temporary override, the getLocaleHook subclass hook and the configuration's primary
 * locale, then falls back to Locale.getDefault(). setLocale also sets the process default locale.
 * On API 17 and later it returns a new context carrying that locale; on older versions it updates
 * the given Resources in place and returns the same context.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {
	protected static LocaleHelper instance = new LocaleHelper();
	public static LocaleHelper instance(){
		return instance;
	}
	
	/**
	 * Static and shared by every instance; while non-null it overrides every other locale source
	 * in getLocale.
	 */
	protected static Locale tempLocale = null;
	
	protected LocaleHelper() {}
	
	public void setTempLocale(Locale tempLocale) {
        LocaleHelper.tempLocale = tempLocale;
    }
	
	public Locale getTempLocale() {
	   return tempLocale;
	}
	
	@SuppressWarnings("deprecation")
	public Locale getLocale(Context context) {
		if (tempLocale != null) {
			return tempLocale;
		}
		Locale locale = getLocaleHook(context);
		if (locale == null) {
			Configuration conf = context.getResources().getConfiguration();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// On Android N and later the first entry of the locale list is the user's primary
				// locale.
				locale = conf.getLocales().get(0);
			} else {
				locale = getLocaleLegacy(conf);
			}
		}
		return locale == null ? Locale.getDefault() : locale;
	}
	
	@SuppressWarnings("deprecation")
	protected Locale getLocaleLegacy(Configuration configuration) {
		return configuration.locale;
	}
	
	public Context setLocale(Context context) {
		return setLocale(context, null);
	}
	
	public Context setLocale(Context context, Locale loc) {
		if (loc == null) {
			loc = getLocale(context);
			if (loc == null) return context;
		}  
		// This changes the default for the whole process, so locale-sensitive formatting elsewhere
		// also follows it.
		Locale.setDefault(loc);
		
		Resources res = context.getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			conf.setLocale(loc);
			// The passed context is left unchanged here, so callers must use the returned context.
			context = context.createConfigurationContext(conf);
		} else {
			setLocaleLegacy(res, conf, loc);
		}
		return context;
	}

	@SuppressWarnings("deprecation")
	private void setLocaleLegacy(Resources resource, Configuration conf, Locale loc) {
		conf.locale = loc;
		resource.updateConfiguration(conf, resource.getDisplayMetrics());
	}
	
	/**
	 * Returning null makes getLocale read the configuration; a subclass overrides this to supply
	 * its own locale.
	 */
	protected Locale getLocaleHook(Context context) {
		return null;
	}
}

/*
 * Wraps one lazily created SharedPreferences instance in typed getters and setters for connection
 * settings (server, port, domain), credentials, supplier and start-up flags. Subclasses supply the
 * store through createPreferences, and every accessor goes through getPreferences, so the first
 * call with a Context fixes the store for the helper's lifetime. Setting server, port or domain
 * first copies the current value into a matching "previous" key, which resetBackend later swaps
 * back in. Writes go through the setAndCommit overloads, which commit synchronously; remove
 * applies asynchronously.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Locale;

/**
 * Subclasses only decide which SharedPreferences file backs the helper; key names and the encoding
 * of stored values are fixed here.
 */
public abstract class AbstractPreferenceHelper {
	/**
	 * Keys shared by every subclass; renaming one orphans values already saved under the old name.
	 */
	private static final String	PREF_SERVER	= "server",
                                    PREF_PORT	= "port",
								    PREF_DOMAIN	= "domain",
                                    PREF_USERNAME	= "username",
								    PREF_PASSWORD	= "password",
                                    PREF_SUPPLIER	= "supplier",
                                    PREF_FIRST_USE	= "first_use",
                                    PREF_OPEN_MENU_ON_START = "open_menu_on_start",
                                    PREF_PREVIOUS_SERVER	= "previousServer",
								    PREF_PREVIOUS_PORT	= "previousPort",
								    PREF_PREVIOUS_DOMAIN	= "previousDomain";
	/**
	 * Cached store, null until the first getPreferences call; guarded by the synchronized
	 * accessor.
	 */
	private SharedPreferences 		preferences;
	
	/**
	 * Each sub-class has to make sure that the preferences are instantiated in this method.
	 * @param context The application context.
	 * @return The shared preferences to be used for all shared preference requests.
	 */
	protected abstract SharedPreferences createPreferences(Context context);
	
	/**
	 * Synchronized so two threads racing on first use cannot both call createPreferences; later
	 * calls return the cached instance and ignore the Context passed in.
	 */
	public synchronized SharedPreferences getPreferences(Context context) {
		
		SharedPreferences preferences = this.preferences;
		
		if (preferences == null) {
			preferences = createPreferences(context);
			this.preferences = preferences;
        }
		
        return preferences;
    }
	
	public String getServer(Context context) {
		return getPreferences(context).getString(PREF_SERVER, "");
	}
	
	protected String getPreviousServer(Context context) {
		return getPreferences(context).getString(PREF_PREVIOUS_SERVER, "");
	}
	
	public int getPort(Context context) {
		// -1 is returned when no port has ever been saved, so callers can tell "unset" apart from
		// a real port.
		return getPreferences(context).getInt(PREF_PORT, -1);
	}
	
	protected int getPreviousPort(Context context) {
		return getPreferences(context).getInt(PREF_PREVIOUS_PORT, -1);
	}
	
	public String getDomain(Context context) {
		return getPreferences(context).getString(PREF_DOMAIN, "");
	}
	
	protected String getPreviousDomain(Context context) {
		return getPreferences(context).getString(PREF_PREVIOUS_DOMAIN, "");
	}
	
	public String getUsername(Context context) {
		// Lower-cased with the device locale on read as well as on write, so values stored before
		// lower-casing was applied still compare consistently.
		return getPreferences(context).getString(PREF_USERNAME, "").toLowerCase(Locale.getDefault());
	}
	
	public String getPassword(Context context){

        String pref = getPreferences(context).getString(PREF_PASSWORD, "");

        // Only non-blank values are Base64-decoded; an empty or whitespace-only value is returned
        // unchanged, because setPassword never encodes blanks either.
        if (pref != null && pref.trim().length() > 0) {
            // Decoding uses the platform default charset, the same one getBytes uses in
            // setPassword, so the round trip holds only while both run on the same default.
            pref = new String(Base64.decode(pref, Base64.DEFAULT));
        }
		
		return pref;
	}

    /**
     * Same decoding as the single-argument form, but for any key, so several passwords can be kept
     * under caller-chosen names.
     */
    public String getPassword(Context context, String prefName) {

        String pref = getPreferences(context).getString(prefName, "");

        if (pref != null && pref.trim().length() > 0) {
            pref = new String(Base64.decode(pref, Base64.DEFAULT));
        }

        return pref;
    }
	
	public String getSupplier(Context context) {
		return getPreferences(context).getString(PREF_SUPPLIER, "").toLowerCase(Locale.getDefault());
	}

	public boolean getFirstUse(Context context) {
		// An unconfigured server always counts as first use; otherwise the stored setting is used (default true).
		return getServer(context).trim().length() == 0 || getPreferences(context).getBoolean(PREF_FIRST_USE, true);
	}

    /**
     * Both start-up flags default to true, and an empty or blank server forces true regardless of
     * the stored value.
     */
    public boolean getOpenMenuOnStart(Context context) {

        boolean openMenuOnStart;

        if (getServer(context).trim().length() == 0) {
            // App is not configured, always open menu first.
            openMenuOnStart = true;
        } else {
            openMenuOnStart = getPreferences(context).getBoolean(PREF_OPEN_MENU_ON_START, true);
        }

        return openMenuOnStart;
    }

    public void setServer(Context context, String theValue) {
        // The current value must be read before it is overwritten; swapping these two lines would
        // store the new value as "previous" too.
        setPreviousServer(context, getServer(context));
        setAndCommit(context, PREF_SERVER, theValue);
    }
	
	protected void setPreviousServer(Context context, String theValue) {
		setAndCommit(context, PREF_PREVIOUS_SERVER, theValue);
	}
	
	public void setPort(Context context, int theValue) {
        setPreviousPort(context, getPort(context));
        setAndCommit(context, PREF_PORT, theValue);
    }
	
	protected void setPreviousPort(Context context, int theValue) {
		setAndCommit(context, PREF_PREVIOUS_PORT, theValue);
	}
	
	public void setDomain(Context context, String theValue) {
        setPreviousDomain(context, getDomain(context));
        setAndCommit(context, PREF_DOMAIN, theValue);
    }
	
	protected void setPreviousDomain(Context context, String theValue) {
		setAndCommit(context, PREF_PREVIOUS_DOMAIN, theValue);
	}
	
	/**
	 * Reset back-end preferences to previous values.
	 * @param context The application context
	 */
	public void resetBackend(Context context) {
		// Each setter saves the current value as previous before writing, so this swaps the pairs:
		// server A with previous B becomes server B with previous A, and calling reset twice
		// restores A.
		setServer(context, getPreviousServer(context));
		setPort(context, getPreviousPort(context));
		setDomain(context, getPreviousDomain(context));
	}
	
	public void setUsername(Context context, String theValue){
		// Empty input is stored as given and only non-empty input is lower-cased, matching the
		// lower-casing in getUsername.
		setAndCommit(context, PREF_USERNAME, SSUtil.empty(theValue) ? theValue : theValue.toLowerCase(Locale.getDefault()));
	}
	
	public void setPassword(Context context, String theValue){

        if (theValue != null && theValue.trim().length() > 0) {
            // Non-blank passwords are stored Base64-encoded, e.g. "abc" is saved as "YWJj" plus a
            // trailing newline added by Base64.DEFAULT, which decode ignores.
            theValue = Base64.encodeToString(theValue.getBytes(), Base64.DEFAULT);
        }
		setAndCommit(context, PREF_PASSWORD, theValue);
	}

    public void setPassword(Context context, String prefName, String theValue){

        if (theValue != null && theValue.trim().length() > 0) {
            theValue = Base64.encodeToString(theValue.getBytes(), Base64.DEFAULT);
        }

        setAndCommit(context, prefName, theValue);
    }

	public void setSupplier(Context context, String theValue) {
		setAndCommit(context, PREF_SUPPLIER, SSUtil.empty(theValue) ? theValue : theValue.toLowerCase(Locale.getDefault()));
	}

    public void setFirstUse(Context context, boolean theValue) {
        setAndCommit(context, PREF_FIRST_USE, theValue);
    }

    public void setOpenMenuOnStart(Context context, boolean theValue) {
        setAndCommit(context, PREF_OPEN_MENU_ON_START, theValue);
    }

	/**
	 * Each setter opens its own editor and commits immediately, blocking until the write reaches
	 * disk; several settings saved in a row mean several separate writes.
	 */
	protected void setAndCommit(Context context, String preference, String theValue) {
		 SharedPreferences.Editor editor = getPreferences(context).edit();
		 editor.putString(preference, theValue);
         editor.commit();
	}
	
	protected void setAndCommit(Context context, String preference, boolean theValue) {
		 SharedPreferences.Editor editor = getPreferences(context).edit();
		 editor.putBoolean(preference, theValue);
         editor.commit();
	}
	
	protected void setAndCommit(Context context, String preference, int theValue) {
		 SharedPreferences.Editor editor = getPreferences(context).edit();
		 editor.putInt(preference, theValue);
         editor.commit();
	}
	
	protected void setAndCommit(Context context, String preference, long theValue) {
		 SharedPreferences.Editor editor = getPreferences(context).edit();
		 editor.putLong(preference, theValue);
         editor.commit();
	}

    /**
     * Clear all preferences.
     * @param context The current context.
     */
    public void clear(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Remove the data for a single preference key.
     * @param context The current context.
     * @param key The preference key to remove.
     */
    public void remove(Context context, String key) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(key);
        // Unlike the other writers this uses apply, so the removal is visible in memory at once
        // but written to disk in the background.
        editor.apply();
    }
}

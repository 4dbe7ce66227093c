/*
 * Reads and writes the app's settings and remembered state in one private SharedPreferences file
 * through a single shared instance, with a typed getter and setter for each key. Most setters go
 * through setAndCommit from the base class. Each getter supplies the default returned when its key
 * is absent. Some values are encoded before storage: saved company codes are joined into one
 * separated string, timestamps and dates are longs where 0 means unset, and the setup wizard state
 * is a Bundle flattened through a Parcel into Base64 text. Related entries share a key prefix plus
 * a code or view name, and the bulk helpers remove entries by scanning every stored key for such
 * prefixes.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import au.com.welriza.android.model.Tenant;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Helper for a key value store to store preferences.
 *
 */
public class PreferenceHelper extends AbstractPreferenceHelper {

	/**
	 * Created when the class loads, and instance() hands this same object to every caller.
	 */
	private static PreferenceHelper instance = new PreferenceHelper();

	public static PreferenceHelper instance() {
		return instance;
	}

	/**
	 * Opens the app's shared preferences, creating them if necessary.
	 */
	@Override
	protected SharedPreferences createPreferences(final Context context) {
		// All keys live in one private file named "WelriZa". Renaming it would leave every
		// stored value behind in the old file.
		SharedPreferences preferences = context.getSharedPreferences("WelriZa",
				Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Company codes live as a single "|"-separated string under savedCompanies and are split back
	 * into a set here. setSavedCompanies does the reverse join with the same separator and flag,
	 * so the two methods must change together or stored lists will no longer parse.
	 */
	public Set<String> getSavedCompanies(Context context) {
		return SSUtil.formatSeparatedToStringSet(
				getPreferences(context).getString("savedCompanies", null), "|", true);
	}

	public void setSavedCompanies(Context context, Set<String> savedCompanies) {
		setAndCommit(context, "savedCompanies",
				SSUtil.formatStringSetToSeparated(savedCompanies, "|", true));
	}

	public String getCompany(Context context) {
		return getPreferences(context).getString("company", "");
	}

	public void setCompany(Context context, String value) {
		setAndCommit(context, "company", value);
	}

	/**
	 * Records a company in the saved list and stores its login under per-company keys. The code is
	 * upper-cased with the UK locale for the set entry and for both key names. Example: code "abc"
	 * stores "ABC_user" and "ABC_password", and getSavedCompanyUser finds them whatever casing it
	 * is given, because it upper-cases the same way.
	 */
	public void addSavedCompany(Context context, String code, String username, String password) {
		Set<String> savedCompanies = getSavedCompanies(context);
		if (!savedCompanies.contains(code)) {
			savedCompanies.add(code.toUpperCase(Locale.UK));
		}
		// The whole set is rewritten, even when no code was added.
		setSavedCompanies(context, savedCompanies);

		setAndCommit(context, code.toUpperCase(Locale.UK) + "_user", username);
		// The password goes through the base class's setPassword rather than setAndCommit, so it
		// must be read back with getPassword, as getSavedCompanyPassword does, not with a plain
		// getString.
		setPassword(context, code.toUpperCase(Locale.UK) + "_password", password);
	}

	public String getSavedCompanyUser(Context context, String code) {
		// A code that SSUtil.empty rejects returns null without building a key or reading the
		// store.
		if (SSUtil.empty(code)) {
			return null;
		}

		return getPreferences(context).getString(code.toUpperCase(Locale.UK) + "_user", null);
	}

	public String getSavedCompanyPassword(Context context, String code) {
		if (SSUtil.empty(code)) {
			return null;
		}

		return getPassword(context, code.toUpperCase(Locale.UK) + "_password");
	}

	/**
	 * A stored 0 marks "never synced", so a stored 0 and a missing key both come back as null.
	 * Example: after setLastSyncTimestamp(context, null) writes 0, this returns null.
	 */
	public Long getLastSyncTimestamp(Context context) {
		Long ret = getPreferences(context).getLong("lastSyncTimestamp", 0);
		if (ret == 0)
			ret = null;
		return ret;
	}

	public void setLastSyncTimestamp(Context context, Long epoch) {
		// null is stored as 0, the value the getter maps back to null, instead of removing the
		// key.
		if (epoch == null) {
			epoch = (long) 0;
		}
		setAndCommit(context, "lastSyncTimestamp", epoch.longValue());
	}

	public boolean getMoreImagesToLoad(Context context) {
		return getPreferences(context).getBoolean("moreImagesToLoad", false);
	}

	public void setMoreImagesToLoad(Context context, boolean status) {
		setAndCommit(context, "moreImagesToLoad", status);
	}

	public String getLastLoadedImageId(Context context) {
		return getPreferences(context).getString("lastLoadedImageId", null);
	}

	public void setLastLoadedImageId(Context context, String id) {
		setAndCommit(context, "lastLoadedImageId", id);
	}

	public boolean getMoreDocumentBackgroundImagesToLoad(Context context) {
		return getPreferences(context).getBoolean("moreDocumentBackgroundImagesToLoad", false);
	}

	public void setMoreDocumentBackgroundImagesToLoad(Context context, boolean status) {
		setAndCommit(context, "moreDocumentBackgroundImagesToLoad", status);
	}

	public String getLastLoadedDocumentBackgroundImageId(Context context) {
		return getPreferences(context).getString("lastLoadedDocumentBackgroundImageId", null);
	}

	public void setLastLoadedDocumentBackgroundImageId(Context context, String id) {
		setAndCommit(context, "lastLoadedDocumentBackgroundImageId", id);
	}

	public Long getImageLoadTimestamp(Context context) {
		// Same 0-means-null convention as the last sync timestamp.
		Long ret = getPreferences(context).getLong("imageLoadTimestamp", 0);
		if (ret == 0)
			ret = null;
		return ret;
	}

	public void setImageLoadTimestamp(Context context, Long epoch) {
		if (epoch == null) {
			epoch = (long) 0;
		}
		setAndCommit(context, "imageLoadTimestamp", epoch.longValue());
	}

	public boolean getAddToGallery(Context context) {
		// Defaults to true when the key has never been written, unlike most flags here.
		return getPreferences(context).getBoolean("addToGallery", true);
	}

	public void setAddToGallery(Context context, boolean addToGallery) {
		setAndCommit(context, "addToGallery", addToGallery);
	}

	public boolean getSettingsMenuOpen(Context context) {
		return getPreferences(context).getBoolean("settingsMenuOpen", false);
	}

	/**
	 * Closing the settings menu also closes its nested "more settings" menu, so
	 * getMoreSettingsMenuOpen then returns false. Opening it leaves that flag untouched. The two
	 * writes are committed separately.
	 */
	public void setSettingsMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "settingsMenuOpen", isOpen);
		if (!isOpen) {
			setAndCommit(context, "moreSettingsMenuOpen", false);
		}
	}

	public boolean getReportSettingsMenuOpen(Context context) {
		// Unlike the other menu flags, this one defaults to open (true).
		return getPreferences(context).getBoolean("reportSettingsMenuOpen", true);
	}

	public void setReportSettingsMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "reportSettingsMenuOpen", isOpen);
	}

	public boolean getReportsMenuOpen(Context context) {
		return getPreferences(context).getBoolean("reportsMenuOpen", false);
	}

	public void setReportsMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "reportsMenuOpen", isOpen);
	}

	public boolean getMoreSettingsMenuOpen(Context context) {
		return getPreferences(context).getBoolean("moreSettingsMenuOpen", false);
	}

	public void setMoreSettingsMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "moreSettingsMenuOpen", isOpen);
	}

	public boolean getHelpMenuOpen(Context context) {
		return getPreferences(context).getBoolean("helpMenuOpen", false);
	}

	public void setHelpMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "helpMenuOpen", isOpen);
	}

	public boolean getCompanyMenuOpen(Context context) {
		return getPreferences(context).getBoolean("companyMenuOpen", false);
	}

	public void setCompanyMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "companyMenuOpen", isOpen);
	}

	public boolean getUsersMenuOpen(Context context) {
		return getPreferences(context).getBoolean("usersMenuOpen", false);
	}

	public void setUsersMenuOpen(Context context, boolean isOpen) {
		setAndCommit(context, "usersMenuOpen", isOpen);
	}

	public boolean getResetContentNextSync(Context context) {
		return getPreferences(context).getBoolean("resetContentNextSync", false);
	}

	public void setResetContentNextSync(Context context, boolean resetContentNextSync) {
		setAndCommit(context, "resetContentNextSync", resetContentNextSync);
	}

	/**
	 * One flag per view, keyed by "hideViewHelp_" plus the view's text, so that resetViewHelp can
	 * find them all by prefix. Example: view "Invoices" uses the key "hideViewHelp_Invoices".
	 */
	public boolean getHideViewHelp(Context context, CharSequence view) {
		return getPreferences(context).getBoolean("hideViewHelp_" + view, false);
	}

	public void setHideViewHelp(Context context, CharSequence view, boolean hide) {
		setAndCommit(context, "hideViewHelp_" + view, hide);
	}

	public void resetViewHelp(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();

		// Scans every stored key and queues removal of those with the help prefix in one editor,
		// then commits once. No view name has to be known in advance.
		for (String key : getPreferences(context).getAll().keySet()) {
			if (key.startsWith("hideViewHelp_")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public long getLastSubscritionCheckTimestamp(Context context) {
		// 0 means "never checked". Unlike the sync timestamp, it is returned as 0 rather than
		// null.
		return getPreferences(context).getLong("lastSubscriptionCheckTimestamp", 0);
	}

	public void setLastSubscritionCheckTimestamp(Context context, long timestamp) {
		setAndCommit(context, "lastSubscriptionCheckTimestamp", timestamp);
	}

	public long getLastCompanySetupCheckTimestamp(Context context) {
		return getPreferences(context).getLong("lastCompanySetupCheckTimestamp", 0);
	}

	public void setLastCompanySetupCheckTimestamp(Context context, long timestamp) {
		setAndCommit(context, "lastCompanySetupCheckTimestamp", timestamp);
	}

	public String getSetupWizardCompanyCode(Context context) {
		return getPreferences(context).getString("setupWizardCompanyCode", null);
	}

	public void setSetupWizardCompanyCode(Context context, String code) {
		setAndCommit(context, "setupWizardCompanyCode", code);
	}

	public String getSetupWizardCompanyEmail(Context context) {
		return getPreferences(context).getString("setupWizardCompanyEmail", null);
	}

	public void setSetupWizardCompanyEmail(Context context, String email) {
		setAndCommit(context, "setupWizardCompanyEmail", email);
	}

	public boolean getAutomaticSynch(Context context) {
		// Stored under "automaticSync", and defaults to on when never set.
		return getPreferences(context).getBoolean("automaticSync", true);
	}

	public void setAutomaticSynch(Context context, boolean value) {
		setAndCommit(context, "automaticSync", value);
	}

	public int getSynchFrequencyInMinutes(Context context) {
		// Defaults to 60 minutes when never set.
		return getPreferences(context).getInt("synchFrequency", 60);
	}

	public void setSynchFrequencyInMinutes(Context context, int minutes) {
		setAndCommit(context, "synchFrequency", minutes);
	}

	/**
	 * Restores the Bundle saved by setSetupWizardData. The Base64 text is decoded to bytes,
	 * unmarshalled into a fresh Parcel, rewound and read as a Bundle. Any failure in decoding or
	 * reading is swallowed and yields null, the same result as when nothing was saved.
	 */
	public Bundle getSetupWizardData(Context context) {
		Bundle ret = null;
		try {
			String data = getPreferences(context).getString("setupWizardData", null);
			if (data != null) {
				Parcel parcel = Parcel.obtain();
				try {
					byte[] bytes = Base64.decode(data, Base64.DEFAULT);
					parcel.unmarshall(bytes, 0, bytes.length);
					// unmarshall leaves the read position at the end of the data, so without
					// rewinding to 0, readBundle would start past the bytes just loaded.
					parcel.setDataPosition(0);
					ret = parcel.readBundle();
				} finally {
					// The Parcel is recycled whether or not reading succeeded.
					parcel.recycle();
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Flattens the Bundle with writeToParcel, takes the raw bytes from marshall and stores them as
	 * Base64 text under setupWizardData. The getter mirrors these steps in reverse. Any exception,
	 * including a null Bundle, skips the write and leaves the previously stored value in place.
	 */
	public void setSetupWizardData(Context context, Bundle data) {
		Parcel parcel = Parcel.obtain();
		try {
			data.writeToParcel(parcel, 0);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(parcel.marshall());
			String savedState = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
			if (savedState != null)
				setAndCommit(context, "setupWizardData", savedState);
		} catch (Exception e) {
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Removes the key outright, after which getSetupWizardData returns null.
	 */
	public void removeSetupWizardData(Context context) {
		remove(context, "setupWizardData");
	}

	public boolean getShowShareDocumentWarning(Context context) {
		return getPreferences(context).getBoolean("showShareDocumentWarning", true);
	}

	public void setShowShareDocumentWarning(Context context, boolean value) {
		setAndCommit(context, "showShareDocumentWarning", value);
	}

	public boolean getShowShareAttachmentsWarning(Context context) {
		return getPreferences(context).getBoolean("showShareAttachmentsWarning", true);
	}

	public void setShowShareAttachmentsWarning(Context context, boolean value) {
		setAndCommit(context, "showShareAttachmentsWarning", value);
	}

	public boolean getShowSomeGraphsUnavailableWarning(Context context) {
		return getPreferences(context).getBoolean("showSomeGraphsUnavailableWarning", true);
	}

	public void setShowSomeGraphsUnavailableWarning(Context context, boolean value) {
		setAndCommit(context, "showSomeGraphsUnavailableWarning", value);
	}

	public boolean getShowGraphSelectionsDisabledWarning(Context context) {
		// Stored under "graphSelectionsDisabledWarning", without the "show" prefix that the
		// neighbouring warning keys use.
		return getPreferences(context).getBoolean("graphSelectionsDisabledWarning", true);
	}

	public void setShowGraphSelectionsDisabledWarning(Context context, boolean value) {
		setAndCommit(context, "graphSelectionsDisabledWarning", value);
	}

	public boolean getShowPDFViewerWarningAtStartup(Context context) {
		return getPreferences(context).getBoolean("showPDFViewerWarningAtStartup", true);
	}

	public void setShowPDFViewerWarningAtStartup(Context context, boolean value) {
		setAndCommit(context, "showPDFViewerWarningAtStartup", value);
	}

	public boolean getShowPDFViewerWarningAtReports(Context context) {
		return getPreferences(context).getBoolean("showPDFViewerWarningAtReports", true);
	}

	public void setShowPDFViewerWarningAtReports(Context context, boolean value) {
		setAndCommit(context, "showPDFViewerWarningAtReports", value);
	}

	public long getSetupCompletedFirstChecked(Context context) {
		// The key is scoped to the current tenant when Tenant.getTenant returns one. Example:
		// tenant code X1 gives "setupCompletedFirstChecked_X1". With no tenant, or if the lookup
		// throws, the unscoped key is used. The setter builds its key the same way, so the two
		// must stay in step. A result of 0 means nothing has been recorded.
		String key = "setupCompletedFirstChecked";
		try {
			Tenant tenant = Tenant.getTenant(context);
			if (tenant != null) {
				key = "setupCompletedFirstChecked_" + tenant.getCode();
			}
		} catch (Exception e) {
			;
		}
		long ret = getPreferences(context).getLong(key, 0);
		return ret == 0 ? 0 : ret;
	}

	public void setSetupCompletedFirstChecked(Context context, long timestamp) {
		// The key is derived exactly as in the getter, so a value written under one tenant is not
		// visible under another.
		String key = "setupCompletedFirstChecked";
		try {
			Tenant tenant = Tenant.getTenant(context);
			if (tenant != null) {
				key = "setupCompletedFirstChecked_" + tenant.getCode();
			}
		} catch (Exception e) {
			;
		}

		setAndCommit(context, key, timestamp);
	}

	public Date getCustomerStatementFromDate(Context context) {
		// A stored 0 marks "no date" and is returned as null; otherwise the millisecond value is
		// wrapped in a Date.
		long ret = getPreferences(context).getLong("customerStatementFromDate", 0);
		if (ret == 0)
			return null;
		return new Date(ret);
	}

	public void setCustomerStatementFromDate(Context context, Date date) {
		// Passing null leaves the stored date unchanged rather than clearing it.
		if (date == null)
			return;

		setAndCommit(context, "customerStatementFromDate", date.getTime());
	}

	public Date getCustomerStatementToDate(Context context) {
		long ret = getPreferences(context).getLong("customerStatementToDate", 0);
		if (ret == 0)
			return null;
		return new Date(ret);
	}

	public void setCustomerStatementToDate(Context context, Date date) {
		// Same null handling as the from-date setter.
		if (date == null)
			return;

		setAndCommit(context, "customerStatementToDate", date.getTime());
	}

	public boolean getHasOldSkippedQuotes(Context context) {
		return getPreferences(context).getBoolean("hasOldSkippedQuotes", false);
	}

	public void setHasOldSkippedQuotes(Context context, boolean value) {
		setAndCommit(context, "hasOldSkippedQuotes", value);
	}

	public boolean getHasOldSkippedInvoices(Context context) {
		return getPreferences(context).getBoolean("hasOldSkippedInvoices", false);
	}

	public void setHasOldSkippedInvoices(Context context, boolean value) {
		setAndCommit(context, "hasOldSkippedInvoices", value);
	}

	public boolean getMuteAllSounds(Context context) {
		return getPreferences(context).getBoolean("muteAllSounds", false);
	}

	public void setMuteAllSounds(Context context, boolean value) {
		setAndCommit(context, "muteAllSounds", value);
	}

	public boolean getTenantInvalid(Context context) {
		return getPreferences(context).getBoolean("tenantInvalid", false);
	}

	public void setTenantInvalid(Context context, boolean value) {
		setAndCommit(context, "tenantInvalid", value);
	}

	public boolean getHideMenuEinvoice(Context context) {
		return getPreferences(context).getBoolean("hideMenuEinvoice", false);
	}

	public void setHideMenuEinvoice(Context context, boolean value) {
		setAndCommit(context, "hideMenuEinvoice", value);
	}

	public boolean getShowEinvoiceSendInfo(Context context) {
		return getPreferences(context).getBoolean("showEinvoiceSendInfo", true);
	}

	public void setShowEinvoiceSendInfo(Context context, boolean value) {
		setAndCommit(context, "showEinvoiceSendInfo", value);
	}

	public boolean getShowEinvoiceQueryInfo(Context context) {
		return getPreferences(context).getBoolean("showEinvoiceQueryInfo", true);
	}

	public void setShowEinvoiceQueryInfo(Context context, boolean value) {
		setAndCommit(context, "showEinvoiceQueryInfo", value);
	}

	public boolean getEinvoiceReminderStopped(Context context) {
		return getPreferences(context).getBoolean("einvoiceReminderStopped", false);
	}

	public void setEinvoiceReminderStopped(Context context, boolean value) {
		setAndCommit(context, "einvoiceReminderStopped", value);
	}

	/**
	 * Time in milliseconds before which the e-invoice registration reminder is not shown; 0 until
	 * the user first asks to be reminded later.
	 */
	public long getEinvoiceRemindAfter(Context context) {
		return getPreferences(context).getLong("einvoiceRemindAfter", 0);
	}

	public void setEinvoiceRemindAfter(Context context, long timestamp) {
		setAndCommit(context, "einvoiceRemindAfter", timestamp);
	}

	/**
	 * Shows the e-invoice registration reminder again: clears both the stop and the remind-later
	 * time.
	 */
	public void resetEinvoiceReminder(Context context) {
		// Removing the keys rather than writing false and 0 lets both getters fall back to those
		// same defaults.
		remove(context, "einvoiceReminderStopped");
		remove(context, "einvoiceRemindAfter");
	}

	/**
	 * Generic accessors for keys that have no named method. The getters use fixed defaults (false
	 * and null), except getInt, whose caller supplies the default.
	 */
	public void set(Context context, String key, boolean value) {
		setAndCommit(context, key, value);
	}

	public void set(Context context, String key, String value) {
		setAndCommit(context, key, value);
	}

	public void set(Context context, String key, int value) {
		setAndCommit(context, key, value);
	}

	public boolean getBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public String getString(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public int getInt(Context context, String key, int nullVal) {
		return getPreferences(context).getInt(key, nullVal);
	}

	/**
	 * Drops saved list filters and per-list state by key prefix, while all other keys survive. The
	 * removals go through apply() rather than commit(), so in-memory reads see them at once but
	 * the method returns before they reach disk.
	 */
	public void clearAfterResetData(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		if (prefs != null) {
			for (String key : prefs.getAll().keySet()) {
				if (key.startsWith("au.com.welriza.android.activity.listFilterPrefix") || key.startsWith("InvoiceList_")
						|| key.startsWith("QuoteList_") || key.startsWith("CustomerInvoiceList_")
						|| key.startsWith("CustomerQuoteList_")) {
					editor.remove(key);
				}
			}
		}

		editor.apply();
	}

	/**
	 * Removes every key that starts with prefix. A prefix rejected by SSUtil.empty returns early,
	 * because an empty prefix would match every key under startsWith and wipe the whole store.
	 */
	public void removeAll(Context context, String prefix) {
		if (SSUtil.empty(prefix)) {
			return;
		}

		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		if (prefs != null) {
			for (String key : prefs.getAll().keySet()) {
				if (key.startsWith(prefix)) {
					editor.remove(key);
				}
			}
		}

		// Like clearAfterResetData, this uses apply(), so the disk write finishes after the method
		// returns.
		editor.apply();
	}

	/**
	 * Writes each entry to the log. The value type is not known from getAll's key set, so each
	 * accessor is tried in turn.
	 */
	public void logAllSettings(Context context) {
		SharedPreferences prefs = getPreferences(context);
		Object obj;

		if (prefs != null) {
			for (String key : prefs.getAll().keySet()) {
				try {
					// SharedPreferences throws ClassCastException when the stored type differs
					// from the requested one. The nested catches therefore fall through from
					// String to int, then long, and finally boolean.
					obj = prefs.getString(key, null);
				} catch (Exception e) {
					try {
						obj = prefs.getInt(key, 0);
					} catch (Exception e2) {
						try {
							obj = prefs.getLong(key, 0);
						} catch (Exception e3) {
							obj = prefs.getBoolean(key, false);
						}
					}
				}
				// Every stored value is written to the log at error level, except user names,
				// passwords and the saved setup wizard data, which are masked.
				Log.e("Preferences", "Key:" + key + " Value: "
						+ (key.endsWith("_user") || key.endsWith("password") || key.equals("username")
								|| key.equals("setupWizardData") ? "***" : obj));
			}
		}
	}
}

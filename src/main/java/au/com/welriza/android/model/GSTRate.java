/*
 * Stores a named tax rate with a unique description and a required BigDecimal rate, and builds
 * display labels pairing the description with the formatted percentage. Lookups by description
 * load every rate and compare ignoring case in Java, and isDescriptionUnique uses that lookup
 * while letting a record keep its own description. Errors in the static helpers are swallowed and
 * come back as null or false.
 */
package au.com.welriza.android.model;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class GSTRate extends DomainDBEntity {

	public static enum COLUMNS {
		ID("id"), VERSION("version"), LAST_MODIFIED_LOCALLY(
				"lastModifiedLocally"), LAST_MODIFIED_BY("lastModifiedBy"), DESCRIPTION(
				"description"), RATE("rate");

		public final String name;

		private COLUMNS(String name) {
			this.name = name;
		}
	}

	@DatabaseField(canBeNull = false, unique = true, width = 100)
	private String description;

	@DatabaseField(canBeNull = false)
	private BigDecimal rate;

	public GSTRate() {

	}

	/**
	 * Takes a given id in place of the random one the base constructor assigns.
	 */
	public GSTRate(String id) {
		super();
		setId(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	@Override
	public String toString() {
		return getDescription() + " ("
				+ FormattingHelper.instance().formatPercent(getRate()) + ")";
	}

	public static GSTRate getByDescription(Context context, String description) {
		try {
			Dao<GSTRate, String> gstRateDao = DatabaseHelper.getHelper(context)
					.getGSTRateDao();
			List<GSTRate> allGstRates = gstRateDao.queryForAll();
			// Comparison ignores case, so "gst" finds "GST"; a null description matches nothing,
			// and any failure gives null.
			for (GSTRate gstRate : allGstRates) {
				if (gstRate.getDescription().equalsIgnoreCase(description))
					return gstRate;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Unlike DomainDBEntity.getAll, this returns null, not an empty list, when the context is
	 * missing or the query fails.
	 */
	public static List<GSTRate> getAll() {
		try {
			Context appContext = WelriZaApplication
					.getAppContextCanBeNull();
			if (appContext == null)
				return null;
			Dao<GSTRate, String> gstRateDao = DatabaseHelper.getHelper(
					appContext).getGSTRateDao();
			return gstRateDao.queryForAll();
		} catch (Exception ex) {
		}
		return null;
	}

	public static boolean isDescriptionUnique(Context context, GSTRate gstRate,
			String description) {
		try {
			GSTRate rate = getByDescription(context, description);
			if (rate == null)
				return true;
			// A match with the same id is the record being edited, so keeping its own description
			// still counts as unique.
			if (rate.getId().equals(gstRate.getId()))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	public static List<String> getAllGSTRateLabels(Context context) {
		try {
			Dao<GSTRate, String> gstRatesDao = DatabaseHelper
					.getHelper(context).getGSTRateDao();
			// Only two columns are requested with explicit types, so each row arrives as a String
			// and a BigDecimal, the shapes buildGSTRateLabels casts to.
			GenericRawResults<Object[]> rawResults = gstRatesDao.queryRaw(
					"select description, rate from gstrate", new DataType[] {
							DataType.STRING, DataType.BIG_DECIMAL });
			List<Object[]> results = rawResults.getResults();
			return buildGSTRateLabels(results);
		} catch (Exception ex) {
		}
		return null;
	}

	public static List<String> buildGSTRateLabels(List<Object[]> rawGSTRates) {
		List<String> ret = new ArrayList<String>();
		if (rawGSTRates == null || rawGSTRates.size() == 0) {
			return ret;
		}
		for (Object[] row : rawGSTRates) {
			String description = (String) row[0];
			BigDecimal rate = (BigDecimal) row[1];
			ret.add(buildGSTRateLabel(description, rate));
		}
		return ret;
	}

	public static String buildGSTRateLabel(String description, BigDecimal rate) {
		String ret = "";
		if (rate == null)
			rate = BigDecimal.ZERO;
		// If formatPercent gives "10%", description "GST" becomes "GST (10%)" while "GST 10%"
		// already contains it and stays as is; a null rate formats as zero, and an empty
		// description gives the percentage alone.
		String strRate = FormattingHelper.instance().formatPercent(rate);
		if (!SSUtil.empty(description)) {
			if (!description.toLowerCase().contains(strRate.toLowerCase())) {
				ret = description + " (" + strRate + ")";
			} else {
				ret = description;
			}
		} else {
			ret = strRate;
		}
		return ret;
	}
}

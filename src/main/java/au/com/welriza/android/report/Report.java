/*
 * Lists the server's reports with their English name, preference key and disallowed graph types.
 * getTranslatedName swaps the English name for the app's string resource when an application
 * context exists.
 */
package au.com.welriza.android.report;

import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The reports the server can produce. Each has the preference key its last selection is saved
 * under and the graph types that make no sense for its data.
 */
public enum Report {
	/**
	 * SALES and VAT pass no graph types, so the varargs array is empty and every graph is allowed.
	 */
	SALES("Sales", "report_selection_sales"),
	CUSTOMER("Customer", "report_selection_customer", GraphType.LINE_GRAPH),
	ITEM("Item", "report_selection_item", GraphType.LINE_GRAPH),
	// Profit can be negative, which a pie cannot show.
	ITEM_PROFIT("Item profit", "report_selection_item_profit", GraphType.LINE_GRAPH, GraphType.PIE_CHART,
			GraphType.THREED_PIE_CHART),
	ITEM_TYPE("Item type", "report_selection_item_type", GraphType.LINE_GRAPH),
	PAYMENT("Payment", "report_selection_payment", GraphType.LINE_GRAPH),
	VAT("VAT", "report_selection_vat");

	/**
	 * Separate from the enum's name(), which gives the constant name such as ITEM_PROFIT rather
	 * than "Item profit".
	 */
	public final String name;
	private final String preferenceKey;
	/**
	 * Reports over periods (sales, VAT) can use every graph; the others group by customer, item
	 * or type, where a line between groups means nothing.
	 */
	private final List<GraphType> disallowedGraphTypes;

	private Report(String name, String preferenceKey, GraphType... disallowedGraphTypes) {
		this.name = name;
		this.preferenceKey = preferenceKey;
		// Wrapped read-only, so callers cannot change the list shared by every user of the
		// constant.
		this.disallowedGraphTypes = Collections.unmodifiableList(Arrays.asList(disallowedGraphTypes));
	}

	/**
	 * Distinct per report, so each report keeps its own last selection.
	 */
	public String getPreferenceKey() {
		return preferenceKey;
	}

	public List<GraphType> getDisallowedGraphTypes() {
		return disallowedGraphTypes;
	}

	public String getTranslatedName() {
		// With no app context, the English name is returned.
		Context context = WelriZaApplication.getAppContextCanBeNull();
		if (context == null) {
			return name;
		}
		// A new constant needs a branch here and a report_name string, or it keeps the English
		// name.
		if (this == SALES) {
			return context.getString(R.string.report_name_sales);
		} else if (this == CUSTOMER) {
			return context.getString(R.string.report_name_customer);
		} else if (this == ITEM) {
			return context.getString(R.string.report_name_item);
		} else if (this == ITEM_PROFIT) {
			return context.getString(R.string.report_name_item_profit);
		} else if (this == ITEM_TYPE) {
			return context.getString(R.string.report_name_item_type);
		} else if (this == PAYMENT) {
			return context.getString(R.string.report_name_payment);
		} else if (this == VAT) {
			return context.getString(R.string.report_name_vat);
		}
		// Reached only by a constant with no branch above.
		return name;
	}
}

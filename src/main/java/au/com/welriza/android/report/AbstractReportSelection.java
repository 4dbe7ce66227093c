/*
 * Holds the options shared by every report selection (graph choices, page size and orientation)
 * and saves them as JSON in preferences. The constructor stores the report and then runs init,
 * which subclasses extend to set their own defaults. saveToPreferences and fromPreferences build
 * the same key, with the tenant code appended when a tenant exists, so each tenant keeps its own
 * saved choices.
 */
package au.com.welriza.android.report;

import android.content.Context;

import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReportSelection implements ReportSelection {

	private Report report;
	private boolean showValuesInGraphs = true;
	private boolean formatAmounts = true;
	
	private List<GraphType> graphTypes = new ArrayList<GraphType>();
	private GraphSize graphSize = GraphSize.SMALL;
	private ReportPageSize reportPageSize = ReportPageSize.A4;
	private ReportPageOrientation reportPageOrientation = ReportPageOrientation.PORTRAIT;
	
	public AbstractReportSelection(Report report) {
		super();
		this.report = report;
		// init runs inside this constructor, before any subclass field initializers, so an
		// override must not depend on subclass fields already holding their values.
		init();
	}

	protected void init() {
		setGraphSize(GraphSize.SMALL);
		setReportPageSize(ReportPageSize.A4);
		setReportPageOrientation(ReportPageOrientation.PORTRAIT);
	}

	@Override
	public Report getReport() {
		return report;
	}

	@Override
	public boolean getShowValuesInGraphs() {
		return showValuesInGraphs;
	}

	public void setShowValuesInGraphs(boolean showValuesInGraphs) {
		this.showValuesInGraphs = showValuesInGraphs;
	}

	public boolean getFormatAmounts() {
		return formatAmounts;
	}

	public void setFormatAmounts(boolean formatAmounts) {
		this.formatAmounts = formatAmounts;
	}

	@Override
	public List<GraphType> getGraphTypes() {
		// Returns the selection's own list, so changes a caller makes to it change this selection.
		return graphTypes;
	}

	public void setGraphTypes(List<GraphType> graphTypes) {
		this.graphTypes = graphTypes;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	@Override
	public GraphSize getGraphSize() {
		// Falls back to SMALL when the field is null, for example after setGraphSize(null);
		// getReportPageSize and getReportPageOrientation fall back to A4 and PORTRAIT the same
		// way.
		if (graphSize == null) {
			return GraphSize.SMALL;
		}
		return graphSize;
	}

	public void setGraphSize(GraphSize graphSize) {
		this.graphSize = graphSize;
	}

	@Override
	public ReportPageSize getReportPageSize() {
		if (reportPageSize == null) {
			return ReportPageSize.A4;
		}
		return reportPageSize;
	}

	public void setReportPageSize(ReportPageSize reportPageSize) {
		this.reportPageSize = reportPageSize;
	}
	
	@Override
	public ReportPageOrientation getReportPageOrientation() {
		if (reportPageOrientation == null) {
			return ReportPageOrientation.PORTRAIT;
		}
		return reportPageOrientation;
	}

	public void setReportPageOrientation(ReportPageOrientation reportPageOrientation) {
		this.reportPageOrientation = reportPageOrientation;
	}

	@Override
	public void saveToPreferences(Context context) {
		// With preference key "sales" and tenant code "ABC" the JSON is stored under "sales_ABC";
		// without a tenant it goes under plain "sales".
		Tenant tenant = Tenant.getTenant(context);
		if (tenant != null) {
			PreferenceHelper.instance().set(context, getReport().getPreferenceKey() + "_" + tenant.getCode(), toJson());
		} else {
			PreferenceHelper.instance().set(context, getReport().getPreferenceKey(), toJson());
		}
	}
	
	public String toJson() {
		// Gson writes the fields of the runtime class, so fields declared in subclasses are saved
		// too.
		return new Gson().toJson(this);
	}
	
	public static ReportSelection fromPreferences(Context context, Report report, Class clazz) {
		try {
			String json = null;
			Tenant tenant = Tenant.getTenant(context);
			if (tenant != null) {
				// The tenant key is tried first, and the plain key is used when that gives
				// nothing, so a selection saved without a tenant still loads.
				json = PreferenceHelper.instance().getString(context, report.getPreferenceKey() + "_" + tenant.getCode());
			}
			if (SSUtil.empty(json)) {
				json = PreferenceHelper.instance().getString(context, report.getPreferenceKey());
			}
			if (SSUtil.empty(json)) {
				return null;
			}
			return fromJson(json, clazz);
		} catch (Exception ex) {
			return null;
		}
	}

	public static ReportSelection fromJson(String json) {
		return fromJson(json, null);
	}
	
	public static ReportSelection fromJson(String json, Class clazz) {
		Gson gson = new Gson();
		if (clazz == null) {
			return gson.fromJson(json, ReportSelection.class);
		} else {
			return (ReportSelection)gson.fromJson(json, clazz);
		}
	}
}

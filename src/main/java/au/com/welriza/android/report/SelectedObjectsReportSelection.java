/*
 * Adds the ids of the objects a report is limited to; the array starts null and the setter keeps
 * the caller's array itself.
 */
package au.com.welriza.android.report;

public abstract class SelectedObjectsReportSelection extends TopBottomReportSelection {

	private String[] selectedObjectIds = null;
	
	public SelectedObjectsReportSelection(Report report) {
		super(report);
	}

	public String[] getSelectedObjectIds() {
		return selectedObjectIds;
	}

	public void setSelectedObjectIds(String[] selectedObjectIds) {
		this.selectedObjectIds = selectedObjectIds;
	}
	
}

/*
 * Read access to a report's chosen graph and page options plus saving them; extending Serializable
 * lets a whole selection be serialized.
 */
package au.com.welriza.android.report;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public interface ReportSelection extends Serializable {

	Report getReport();

	boolean getShowValuesInGraphs();
	
	List<GraphType> getGraphTypes();
	
	GraphSize getGraphSize();
	
	ReportPageSize getReportPageSize();
	
	ReportPageOrientation getReportPageOrientation();
	
	void saveToPreferences(Context context);
	
}

/*
 * Seven graph kinds without data or behaviour; each Report lists those it does not allow, and the
 * bar graphs are allowed for every report.
 */
package au.com.welriza.android.report;

/**
 * Graphs a report can include. The "_1" bar graphs show one series and the "_2" ones two series
 * side by side (for example this year and the previous year); the 3D variants are drawn with
 * depth.
 */
public enum GraphType {
	BAR_GRAPH_1, BAR_GRAPH_2, THREED_BAR_GRAPH_1, THREED_BAR_GRAPH_2, LINE_GRAPH, PIE_CHART, THREED_PIE_CHART;
}

/*
 * Holds the report page and graph options in a collapsible form: page size and graph size
 * spinners, portrait or landscape radios, and checkboxes for amount formatting, value display and
 * seven graph types. onInflate reads a layout flag that onCreateView later uses to show or hide
 * the graph section, and onCreateView binds every view and fills both spinners from the getAll
 * lists. Callers push a saved selection in through load and read the user's choices back with the
 * getters. Most getters and setters check getActivity first and fall back to fixed defaults when
 * the fragment is detached. Whether the form starts expanded follows a shared preference that the
 * header click flips and adjustView reads back on create and resume.
 */
package au.com.welriza.android.activity.report;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.GraphSize;
import au.com.welriza.android.report.GraphType;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportPageOrientation;
import au.com.welriza.android.report.ReportPageSize;
import au.com.welriza.android.util.AnimationHelper;
import au.com.welriza.android.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportGraphSelectionFragment extends WelriZaFragment {

    /**
     * Collapsible container that the header click, toggle and adjustView slide up and down; it is
     * separate from graphSectionForm, which setGraphSectionVisible controls.
     */
    protected View graphSelectionForm;
    protected TextView graphSelectionToggle;
    protected View graphSectionForm;
    protected Spinner pageSizeSpinner;
    protected RadioButton radioPortrait;
    protected RadioButton radioLandscape;
    protected CheckBox formatAmountValuesView;
    protected CheckBox checkboxBarGraph1;
    protected CheckBox checkboxBarGraph2;
    protected CheckBox checkbox3DBarGraph1;
    protected CheckBox checkbox3DBarGraph2;
    protected CheckBox checkboxLineGraph;
    protected CheckBox checkboxPieChart;
    protected CheckBox checkbox3DPieChart;
    protected Spinner graphSizeSpinner;
    protected CheckBox showValuesView;

    /**
     * Built in onCreateView and null before that, so the size getters and setters need the view to
     * have been created.
     */
    protected ArrayAdapter<ReportPageSize> pageSizesAdapter = null;
    protected ArrayAdapter<GraphSize> graphSizesAdapter = null;
    /**
     * Set from the layout attribute in onInflate with a default of false, and used when
     * onCreateView decides whether the graph section is visible.
     */
    protected boolean hideGraphSelections;

    public boolean getHideGraphSelections() {
        return hideGraphSelections;
    }

    public void setHideGraphSelections(boolean hideGraphSelections) {
        this.hideGraphSelections = hideGraphSelections;
    }

    /**
     * A spinner reports a negative position (INVALID_POSITION) when nothing is selected, for
     * example with an empty adapter, so A4 is returned then instead of indexing the adapter.
     */
    public ReportPageSize getPageSize() {
        if (pageSizeSpinner.getSelectedItemPosition() < 0) {
            return ReportPageSize.A4;
        } else {
            return pageSizesAdapter.getItem(pageSizeSpinner.getSelectedItemPosition());
        }
    }

    /**
     * Scans the adapter comparing with ==, so the argument must be one of the instances getAll
     * returned. If nothing matches, including a null argument, the spinner keeps its current
     * selection.
     */
    public void setPageSize(ReportPageSize pageSize) {
        int size = pageSizesAdapter.getCount();
        for (int ii = 0; ii < size; ii++) {
            ReportPageSize selectedScheduleRun = pageSizesAdapter.getItem(ii);
            if (selectedScheduleRun == pageSize) {
                pageSizeSpinner.setSelection(ii);
                break;
            }
        }
    }

    /**
     * Same fallback as getPageSize, giving MEDIUM when the spinner has no selection.
     */
    public GraphSize getGraphSize() {
        if (graphSizeSpinner.getSelectedItemPosition() < 0) {
            return GraphSize.MEDIUM;
        } else {
            return graphSizesAdapter.getItem(graphSizeSpinner.getSelectedItemPosition());
        }
    }

    /**
     * Reference match against the adapter entries as in setPageSize; an unmatched value leaves the
     * current graph size selected.
     */
    public void setGraphSize(GraphSize graphSize) {
        int size = graphSizesAdapter.getCount();
        for (int ii = 0; ii < size; ii++) {
            GraphSize selectedScheduleRun = graphSizesAdapter.getItem(ii);
            if (selectedScheduleRun == graphSize) {
                graphSizeSpinner.setSelection(ii);
                break;
            }
        }
    }

    /**
     * Returns PORTRAIT whenever the fragment is detached or neither radio is checked, so only a
     * checked landscape radio yields LANDSCAPE.
     */
    public ReportPageOrientation getPageOrientation() {
        if (getActivity() != null) {
            if (radioPortrait.isChecked()) {
                return ReportPageOrientation.PORTRAIT;
            } else if (radioLandscape.isChecked()) {
                return ReportPageOrientation.LANDSCAPE;
            } else {
                return ReportPageOrientation.PORTRAIT;
            }
        } else {
            return ReportPageOrientation.PORTRAIT;
        }
    }

    /**
     * Does nothing while detached; any constant other than LANDSCAPE checks the portrait radio.
     */
    public void setPageOrientation(ReportPageOrientation orientation) {
        if (getActivity() != null) {
            switch (orientation) {
                case PORTRAIT:
                    radioPortrait.setChecked(true);
                    break;
                case LANDSCAPE:
                    radioLandscape.setChecked(true);
                    break;
                default:
                    radioPortrait.setChecked(true);
                    break;
            }
        }
    }

    /**
     * False when detached, or when the layout has no format-amounts checkbox, which the null check
     * allows for.
     */
    public boolean getFormatAmountValues() {
        if (getActivity() != null) {
            if (formatAmountValuesView != null) {
                return formatAmountValuesView.isChecked();
            } else {
                return false;
            }
        } else
            return false;
    }

    public void setFormatAmountValues(boolean formatAmountValues) {
        if (getActivity() != null) {
            if (formatAmountValuesView != null) {
                formatAmountValuesView.setChecked(formatAmountValues);
            }
        }
    }

    /**
     * Builds a new list in the fixed checkbox order, not the order the user ticked them. For
     * example, with the line graph and the first bar graph ticked the result is [BAR_GRAPH_1,
     * LINE_GRAPH]. Detached, or nothing ticked, gives an empty list.
     */
    public List<GraphType> getGraphTypes() {
        List<GraphType> chartTypes = new ArrayList<GraphType>();

        if (getActivity() != null) {
            if (checkboxBarGraph1.isChecked()) {
                chartTypes.add(GraphType.BAR_GRAPH_1);
            }

            if (checkboxBarGraph2.isChecked()) {
                chartTypes.add(GraphType.BAR_GRAPH_2);
            }

            if (checkbox3DBarGraph1.isChecked()) {
                chartTypes.add(GraphType.THREED_BAR_GRAPH_1);
            }

            if (checkbox3DBarGraph2.isChecked()) {
                chartTypes.add(GraphType.THREED_BAR_GRAPH_2);
            }

            if (checkboxLineGraph.isChecked()) {
                chartTypes.add(GraphType.LINE_GRAPH);
            }

            if (checkboxPieChart.isChecked()) {
                chartTypes.add(GraphType.PIE_CHART);
            }

            if (checkbox3DPieChart.isChecked()) {
                chartTypes.add(GraphType.THREED_PIE_CHART);
            }
        }

        return chartTypes;
    }

    /**
     * Only ever checks boxes: a type missing from the list leaves its checkbox as it was, so
     * clearing earlier ticks is up to the caller. A detached fragment ignores the call, and a
     * duplicate in the list just checks the same box again.
     */
    public void setGraphTypes(List<GraphType> graphTypes) {
        if (getActivity() != null) {
            for (GraphType oneGraphType : graphTypes) {
                if (oneGraphType == GraphType.BAR_GRAPH_1) {
                    checkboxBarGraph1.setChecked(true);
                }
                if (oneGraphType == GraphType.BAR_GRAPH_2) {
                    checkboxBarGraph2.setChecked(true);
                }
                if (oneGraphType == GraphType.THREED_BAR_GRAPH_1) {
                    checkbox3DBarGraph1.setChecked(true);
                }
                if (oneGraphType == GraphType.THREED_BAR_GRAPH_2) {
                    checkbox3DBarGraph2.setChecked(true);
                }
                if (oneGraphType == GraphType.LINE_GRAPH) {
                    checkboxLineGraph.setChecked(true);
                }
                if (oneGraphType == GraphType.PIE_CHART) {
                    checkboxPieChart.setChecked(true);
                }
                if (oneGraphType == GraphType.THREED_PIE_CHART) {
                    checkbox3DPieChart.setChecked(true);
                }
            }
        }
    }

    /**
     * Same detached and missing-view fallback to false as getFormatAmountValues.
     */
    public boolean getShowValues() {
        if (getActivity() != null) {
            if (showValuesView != null) {
                return showValuesView.isChecked();
            } else {
                return false;
            }
        } else
            return false;
    }

    public void setShowValues(boolean showValues) {
        if (getActivity() != null) {
            if (showValuesView != null) {
                showValuesView.setChecked(showValues);
            }
        }
    }

    @Override
    public void onResume() {
        // Re-applies the collapsed or expanded state from the stored preference each time the
        // fragment resumes.
        super.onResume();
        adjustView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before onCreateView has run, graphSelectionForm is still null, so on a first creation
        // this call returns without doing anything.
        adjustView();
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // When the fragment is declared in a layout this runs before onCreateView, so the flag
        // read here is in place when the graph section's visibility is chosen. The TypedArray is
        // recycled once the value has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Reports);
        setHideGraphSelections(a.getBoolean(R.styleable.Reports_hideGraphSelections, false));
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.report_graph_selection, container, false);
        graphSelectionForm = view.findViewById(R.id.graph_selection_form);
        graphSelectionToggle = view.findViewById(R.id.graph_selection_toggle);
        graphSectionForm = view.findViewById(R.id.graph_section_form);
        pageSizeSpinner = view.findViewById(R.id.page_size_spinner);
        radioPortrait = view.findViewById(R.id.radio_portrait);
        radioLandscape = view.findViewById(R.id.radio_landscape);
        formatAmountValuesView = view.findViewById(R.id.format_amount_values);
        checkboxBarGraph1 = view.findViewById(R.id.checkbox_bar_graph_1);
        checkboxBarGraph2 = view.findViewById(R.id.checkbox_bar_graph_2);
        checkbox3DBarGraph1 = view.findViewById(R.id.checkbox_3D_bar_graph_1);
        checkbox3DBarGraph2 = view.findViewById(R.id.checkbox_3D_bar_graph_2);
        checkboxLineGraph = view.findViewById(R.id.checkbox_line_graph);
        checkboxPieChart = view.findViewById(R.id.checkbox_pie_chart);
        checkbox3DPieChart = view.findViewById(R.id.checkbox_3D_pie_chart);
        graphSizeSpinner = view.findViewById(R.id.graph_size_spinner);
        showValuesView = view.findViewById(R.id.show_values);

        // Each click slides the form and flips the stored open flag, then reads the flag back to
        // pick the arrow: up when open, down when closed. adjustView reads the same preference, so
        // the state is carried across resume.
        graphSelectionToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.toggleSlideUpDown(graphSelectionForm, 300);
                PreferenceHelper.instance().setReportSettingsMenuOpen(getContext(), ! PreferenceHelper.instance().getReportSettingsMenuOpen(getContext()));
                if (PreferenceHelper.instance().getReportSettingsMenuOpen(getContext())) {
                    graphSelectionToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_dark_grey, 0);
                } else {
                    graphSelectionToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_dark_grey, 0);
                }
            }
        });

        // Both spinners use the shared spinner layouts. The set and get methods above depend on
        // these adapters holding exactly the instances getAll returns.
        List<ReportPageSize> pageSizes = ReportPageSize.getAll();
        pageSizesAdapter = new ArrayAdapter<ReportPageSize>(getActivity(), R.layout.spinner, pageSizes);
        pageSizesAdapter.setDropDownViewResource(R.layout.spinner_droppeddown);
        pageSizeSpinner.setAdapter(pageSizesAdapter);

        List<GraphSize> graphSizes = GraphSize.getAll();
        graphSizesAdapter = new ArrayAdapter<GraphSize>(getActivity(), R.layout.spinner, graphSizes);
        graphSizesAdapter.setDropDownViewResource(R.layout.spinner_droppeddown);
        graphSizeSpinner.setAdapter(graphSizesAdapter);

        // Applies the layout flag: hideGraphSelections set to true makes the graph section
        // invisible.
        setGraphSectionVisible(!getHideGraphSelections());

        return view;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden section still takes up its space in the
     * layout. Before the view exists the call is ignored.
     */
    public void setGraphSectionVisible(boolean graphSectionVisible) {
        if (graphSectionForm != null) {
            if (graphSectionVisible) {
                graphSectionForm.setVisibility(View.VISIBLE);
            } else {
                graphSectionForm.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Affects only the first 3D bar graph, pie chart and 3D pie chart checkboxes: true makes them
     * visible, false removes them from the layout with GONE. Showing them here can undo hiding
     * done by hideDisallowedGraphTypes.
     */
    public void hideOrShowSomeGraphSelections(boolean hideOrShow) {
        if (checkbox3DBarGraph1 != null) {
            if (hideOrShow) {
                checkbox3DBarGraph1.setVisibility(View.VISIBLE);
            } else {
                checkbox3DBarGraph1.setVisibility(View.GONE);
            }
        }

        if (checkboxPieChart != null) {
            if (hideOrShow) {
                checkboxPieChart.setVisibility(View.VISIBLE);
            } else {
                checkboxPieChart.setVisibility(View.GONE);
            }
        }

        if (checkbox3DPieChart != null) {
            if (hideOrShow) {
                checkbox3DPieChart.setVisibility(View.VISIBLE);
            } else {
                checkbox3DPieChart.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the checkbox for each type the report disallows but never shows any, so a box hidden
     * for an earlier report stays hidden unless hideOrShowSomeGraphSelections shows it again.
     * Hidden boxes keep their checked state, so getGraphTypes still reports them if they were
     * ticked.
     */
    public void hideDisallowedGraphTypes(Report report) {
        List<GraphType> disallowedGraphTypes = report.getDisallowedGraphTypes();
        for (GraphType oneGraphType : disallowedGraphTypes) {
            switch (oneGraphType) {
                case BAR_GRAPH_1:
                    checkboxBarGraph1.setVisibility(View.GONE);
                    break;
                case BAR_GRAPH_2:
                    checkboxBarGraph2.setVisibility(View.GONE);
                    break;
                case THREED_BAR_GRAPH_1:
                    checkbox3DBarGraph1.setVisibility(View.GONE);
                    break;
                case THREED_BAR_GRAPH_2:
                    checkbox3DBarGraph2.setVisibility(View.GONE);
                    break;
                case LINE_GRAPH:
                    checkboxLineGraph.setVisibility(View.GONE);
                    break;
                case PIE_CHART:
                    checkboxPieChart.setVisibility(View.GONE);
                    break;
                case THREED_PIE_CHART:
                    checkbox3DPieChart.setVisibility(View.GONE);
                    break;
                default:
                    //nothing to do
            }
        }
    }

    /**
     * A null selection leaves every control as it is. Otherwise each setter is applied in turn;
     * those guarded by getActivity do nothing while detached, and setGraphTypes adds to existing
     * ticks rather than replacing them.
     */
    protected void load(@Nullable BaseReportSelection reportSelection) {
        if (reportSelection != null) {
            setPageSize(reportSelection.getReportPageSize());
            setPageOrientation(reportSelection.getReportPageOrientation());
            setFormatAmountValues(reportSelection.getFormatAmounts());
            setGraphTypes(reportSelection.getGraphTypes());
            setGraphSize(reportSelection.getGraphSize());
            setShowValues(reportSelection.getShowValuesInGraphs());
        }
    }

    /**
     * Slides the form without changing the stored preference or the arrow icon, unlike the header
     * click listener.
     */
    public void toggle() {
        AnimationHelper.toggleSlideUpDown(graphSelectionForm, 300);
    }

    /**
     * Adds no warnings of its own, and validate below always reports success.
     */
    protected List<String> validateWarning(BaseReportSelection reportSelection) {
        List<String> warnings = new ArrayList<String>();
        return warnings;
    }

    protected boolean validate() {
        boolean ok = true;
        return ok;
    }

    /**
     * Resets the form to GONE with a down arrow. Then, if the stored preference says open, it
     * toggles the form once and switches to an up arrow, so that single toggle always starts from
     * the hidden state.
     */
    protected void adjustView() {
        if (graphSelectionForm != null) { // view only exists if fragment attached to an activity
            graphSelectionForm.setVisibility(View.GONE);
            graphSelectionToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_dark_grey, 0);
            if (PreferenceHelper.instance().getReportSettingsMenuOpen(getContext())) {
                AnimationHelper.toggleSlideUpDown(graphSelectionForm, 300);
                graphSelectionToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_dark_grey, 0);
            }
        }
    }
}

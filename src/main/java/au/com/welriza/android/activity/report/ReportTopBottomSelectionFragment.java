/*
 * Shows a labelled spinner for picking a ReportTopBottom value for a report, and reads or restores
 * that choice. The label can be set from XML attributes when the fragment is inflated. onInflate
 * runs before onCreateView, so the label is kept in a field and put into the TextView once the
 * view exists. getTopBottom and setTopBottom use the spinner and adapter created in onCreateView,
 * so they need that method to have run first.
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
import android.widget.Spinner;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.ReportTopBottom;
import au.com.welriza.android.report.TopBottomReportSelection;

import java.util.ArrayList;
import java.util.List;

public class ReportTopBottomSelectionFragment extends WelriZaFragment {

    /**
     * Kept separately from the TextView so a label set before the view is created is not lost.
     */
    protected CharSequence label;
    protected TextView topBottomSpinnerLabel;
    protected Spinner topBottomSpinner;
    protected ArrayAdapter<ReportTopBottom> topBottomAdapter = null;

    public CharSequence getLabel() {
        return label;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
        // Before onCreateView the TextView does not exist yet, so only the field is updated and
        // onCreateView applies it later.
        if (this.topBottomSpinnerLabel != null) {
            this.topBottomSpinnerLabel.setText(label);
        }
    }

    public ReportTopBottom getTopBottom() {
        // Position 0 counts as no choice, and so does -1, the spinner's value when nothing is
        // selected; either way the first entry of ReportTopBottom.getAll() is never returned.
        if (topBottomSpinner.getSelectedItemPosition() <= 0) {
            return null;
        }

        return topBottomAdapter.getItem(topBottomSpinner.getSelectedItemPosition());
    }

    public void setTopBottom(ReportTopBottom topBottom) {
        int count = topBottomAdapter.getCount();
        for (int i = 0; i < count; i++) {

            ReportTopBottom item = topBottomAdapter.getItem(i);
            // Compares by reference, so only the instance held by the adapter matches; a null or
            // unmatched argument leaves the current selection unchanged.
            if (item == topBottom) {

                topBottomSpinner.setSelection(i);
                return;
            }
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {

        super.onInflate(context, attrs, savedInstanceState);

        // Reads the Reports styleable from the fragment's XML tag; the label is null when the
        // attribute is absent, and the TypedArray is recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Reports);

        setLabel(a.getText(R.styleable.Reports_label));

        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.report_top_bottom_selection, container, false);

        topBottomSpinnerLabel = (TextView) v.findViewById(R.id.top_bottom_spinner_label);
        topBottomSpinner = (Spinner) v.findViewById(R.id.top_bottom_spinner);

        List<ReportTopBottom> all = ReportTopBottom.getAll();
        topBottomAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner, all);
        topBottomAdapter.setDropDownViewResource(R.layout.spinner_droppeddown);
        topBottomSpinner.setAdapter(topBottomAdapter);

        // Puts the label stored during onInflate into the TextView, which did not exist when
        // setLabel was first called.
        if (this.getLabel() != null) {
            topBottomSpinnerLabel.setText(this.getLabel());
        }

        return v;
    }

    /**
     * This selection has no warnings and no validation rules, so callers always get an empty list
     * and true.
     */
    protected List<String> validateWarning(BaseReportSelection selection) {
        return new ArrayList<>();
    }

    protected boolean validate() {
        return true;
    }

    protected void load(TopBottomReportSelection selection) {
        // A null selection leaves the spinner's current choice unchanged.
        if (selection != null) {
            setTopBottom(selection.getReportTopBottom());
        }
    }
}

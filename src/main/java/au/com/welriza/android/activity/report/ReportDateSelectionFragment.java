/*
 * Lets the user choose a from date and a to date for a report and, optionally, a monthly,
 * quarterly or yearly period. Labels and display flags come from XML attributes in onInflate,
 * before any view exists, so the setters store values and touch widgets only once they have been
 * created; onCreateView then copies the stored state into the new views. Tapping a date opens a
 * picker dialog whose target is this fragment, and the dialog writes the chosen date back or
 * clears it. The dates are saved to the instance bundle and restored in onCreate, while subclasses
 * fill the form through load and check it with validate.
 */
package au.com.welriza.android.activity.report;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.ReportPeriod;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSDatePickerDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportDateSelectionFragment extends WelriZaFragment {

	/**
	 * These are set from layout attributes in onInflate and kept here so onCreateView can apply
	 * them to views created later.
	 */
	protected boolean hidePeriodSelection;
	protected boolean showClearButton;
	protected CharSequence fromLabel;
	protected CharSequence toLabel;

	/**
	 * A null date means the user has not picked one yet; validate treats that as a missing
	 * required field.
	 */
	protected Date fromDate;
	protected Date toDate;

	protected TextView fromLabelView;
	protected TextView toLabelView;
	protected TextView fromDateView;
	protected TextView toDateView;
	protected RadioGroup periodRadioGroupView;
	protected RadioButton radioMonthlyView;
	protected RadioButton radioQuarterlyView;
	protected RadioButton radioYearlyView;

    /**
     * These hold the last picker dialogs opened; when they are set, onCreate points them at this
     * fragment again.
     */
    protected PickFromDateDialog pickFromDateDialog;
    protected PickToDateDialog pickToDateDialog;

	public ReportDateSelectionFragment() {
		// Required empty public constructor
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Property methods
	//
	
	public CharSequence getFromLabel() {
		return fromLabel;
	}

	/**
	 * The label view is updated only if it already exists, because onInflate calls this setter
	 * before onCreateView has run.
	 */
	public void setFromLabel(CharSequence fromLabel) {
		this.fromLabel = fromLabel;
		if(fromLabelView != null) {
			fromLabelView.setText(fromLabel);
		}
	}

	public CharSequence getToLabel() {
		return toLabel;
	}

	public void setToLabel(CharSequence toLabel) {
		this.toLabel = toLabel;
		if(toLabelView != null) {
			toLabelView.setText(toLabel);
		}
	}

	public boolean getHidePeriodSelection() {
		return hidePeriodSelection;
	}

	public void setHidePeriodSelection(boolean hidePeriodSelection) {
		this.hidePeriodSelection = hidePeriodSelection;
	}

	public boolean getShowClearButton() {
		return showClearButton;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	public Date getFromDate() {
		return fromDate;
	}

	/**
	 * Formatting the date needs the activity as a Context, so with no activity or no view only the
	 * field changes, and onCreateView shows the value later.
	 */
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
		if (getActivity() != null && fromDateView != null) {
			fromDateView.setText(SSUtil.formatDate(getActivity(), fromDate));
		}
	}

	/**
	 * The text is set to an empty string directly rather than formatting a null date.
	 */
	public void clearFromDate() {
		this.fromDate = null;
		if (getActivity() != null && fromDateView != null) {
			fromDateView.setText("");
		}
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
		if(getActivity() != null && toDateView != null) {
			toDateView.setText(SSUtil.formatDate(getActivity(), toDate));
		}
	}

	public void clearToDate() {
		this.toDate = null;
		if (getActivity() != null && toDateView != null) {
			toDateView.setText("");
		}
	}

	/**
	 * The radio buttons are read without a null check, so the view must already exist whenever an
	 * activity is attached. If there is no activity, or no button is checked, the result falls
	 * back to MONTHLY.
	 */
	public ReportPeriod getReportPeriod() {
		if (getActivity() != null) {
			if (radioMonthlyView.isChecked())
				return ReportPeriod.MONTHLY;
			else if (radioQuarterlyView.isChecked())
				return ReportPeriod.QUARTERLY;
			else if (radioYearlyView.isChecked())
				return ReportPeriod.YEARLY;
			else
				return ReportPeriod.MONTHLY;
		} else {
			return ReportPeriod.MONTHLY;
		}
	}

	public void setReportPeriod(ReportPeriod reportPeriod) {
		// Checking one button in the RadioGroup unchecks the others. Without an activity the call
		// is ignored, and the period is not stored anywhere else.
		if(getActivity() != null) {
			switch(reportPeriod) {
			case MONTHLY:
				radioMonthlyView.setChecked(true);
				break;
			case QUARTERLY:
				radioQuarterlyView.setChecked(true);
				break;
			case YEARLY:
				radioYearlyView.setChecked(true);
				break;
			default:
				radioMonthlyView.setChecked(true);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Lifecycle methods
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The dates are restored before the view exists, so the setters only store them here;
		// onCreateView displays them later.
		if (savedInstanceState != null) {
			this.setFromDate((Date) savedInstanceState.getSerializable("fromDate"));
			this.setToDate((Date) savedInstanceState.getSerializable("toDate"));
		}

        // A dialog still held by this instance is pointed back at this fragment, so its click
        // handlers update this fragment.
        if(pickFromDateDialog != null) {
            pickFromDateDialog.setTarget(this);
        }

        if(pickToDateDialog != null) {
            pickToDateDialog.setTarget(this);
        }

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
		// getActivity() is not available yet
		TypedArray inflateParams = context.obtainStyledAttributes(attrs, R.styleable.Reports);
		
		// getText returns null when an attribute is absent; onCreateView then leaves the label
		// text that comes from the layout.
		CharSequence fromLabel = inflateParams.getText(R.styleable.Reports_fromLabel);
		CharSequence toLabel = inflateParams.getText(R.styleable.Reports_toLabel);
		// Both flags default to false, so the period selector is shown and the dialogs get no
		// clear button unless the layout asks for them.
		boolean hidePeriodSelection = inflateParams.getBoolean(R.styleable.Reports_hidePeriodSelection, false);
		boolean showClearButton = inflateParams.getBoolean(R.styleable.Reports_showClearButton, false);
		
		this.setFromLabel(fromLabel);
		this.setToLabel(toLabel);
		this.setHidePeriodSelection(hidePeriodSelection);
		this.setShowClearButton(showClearButton);
		// The TypedArray must be recycled once all attributes have been read.
		inflateParams.recycle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Date is Serializable, so a null date is saved and later restored as null.
		outState.putSerializable("fromDate", this.getFromDate());
		outState.putSerializable("toDate", this.getToDate());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment manager attaches the returned view to its
		// container itself.
		View rootView = inflater.inflate(R.layout.report_date_selection, container, false);

		// Save references to layout views
		fromLabelView = (TextView) rootView.findViewById(R.id.from_date_label);
		fromDateView = (TextView) rootView.findViewById(R.id.from_date);
		// Each date field opens its own picker when tapped, instead of accepting typed input.
		fromDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromDate();
			}
		});

		toLabelView = (TextView) rootView.findViewById(R.id.to_date_label);
		toDateView = (TextView) rootView.findViewById(R.id.to_date);
		toDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickToDate();
			}
		});

		periodRadioGroupView = (RadioGroup) rootView.findViewById(R.id.period_radio_group);
		radioMonthlyView = (RadioButton) rootView.findViewById(R.id.radio_monthly);
		radioQuarterlyView = (RadioButton) rootView.findViewById(R.id.radio_quarterly);
		radioYearlyView = (RadioButton) rootView.findViewById(R.id.radio_yearly);

		// Load data
		fromDateView.setText(SSUtil.formatDate(getActivity(), this.getFromDate()));
		toDateView.setText(SSUtil.formatDate(getActivity(), this.getToDate()));

		// The layout's default label is replaced only when onInflate or a caller supplied one.
		if(this.getFromLabel() != null) {
			fromLabelView.setText(this.getFromLabel());
		}

		if(this.getToLabel() != null) {
			toLabelView.setText(this.getToLabel());
		}

		boolean hidePeriodSelection = this.getHidePeriodSelection();
		// GONE removes the radio group from the layout entirely instead of leaving an empty space.
		if(hidePeriodSelection) {
			periodRadioGroupView.setVisibility(View.GONE);
		} else {
			periodRadioGroupView.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Lifecycle Action Methods
	//
	protected void load(BaseReportSelection selection) {
		// A null selection leaves the current dates and period unchanged.
		if(selection != null) {
			this.setFromDate(selection.getFromDate());
			this.setToDate(selection.getToDate());
			this.setReportPeriod(selection.getReportPeriod());
		}
	}

	/**
	 * Run default validations that are specific to this form only.
	 *  - Check that both dates are set
	 *  - Check that fromDate is not later than toDate
	 */
	protected boolean validate() {
		// By default both dates are required, and a reversed range uses the standard error
		// message.
		return validate(true, R.string.error_fromdate_later_than_todate);
	}

	/**
	 * With requiredField false, either date may be blank and only the order check applies;
	 * compareDatesErrorId lets callers choose the message for a reversed range.
	 */
	protected boolean validate(boolean requiredField, int compareDatesErrorId) {
		boolean valid = true;

		// Old errors are cleared first, so a field that has since been corrected no longer shows
		// its marker.
		fromDateView.setError(null);
		toDateView.setError(null);

		Date fromDate = this.getFromDate();
		Date toDate = this.getToDate();

		if (fromDate == null && requiredField) {
			fromDateView.setError(getString(R.string.error_field_required));
			valid = false;
		}
		if (toDate == null && requiredField) {
			toDateView.setError(getString(R.string.error_field_required));
			valid = false;
		}

		// check if from date compares to before to date
		if (valid && fromDate != null && toDate != null) {
			int compare = fromDate.compareTo(toDate);
			if (compare > 0) {
				// FROM date is LATER than TO date
				fromDateView.setError(getString(compareDatesErrorId));
				SSUtil.displayErrorToast(getActivity(), compareDatesErrorId);
				return false;
			}
		}

		return valid;
	}

	/**
	 * The base form has no warnings and always returns an empty list; subclasses can override this
	 * to add warnings for their selection.
	 */
	protected List<String> validateWarning(BaseReportSelection selection) {
		List<String> warningMessages = new ArrayList<String>();
		return warningMessages;
	}

	protected void pickFromDate() {
		// The dialog is shown only while the activity is attached and not finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
				pickFromDateDialog = new PickFromDateDialog();
				pickFromDateDialog.setTarget(this);
				pickFromDateDialog.setTitle(getString(R.string.title_select_from_date));
				pickFromDateDialog.setDate(this.getFromDate());
				// The neutral button appears only when the clear button is enabled; tapping it
				// calls clearFromDate on the target.
				if (this.getShowClearButton()) {
					pickFromDateDialog.setNeutralText(getActivity().getString(R.string.action_clear_date));
				}
			// The dialog is shown through the parent fragment manager.
			pickFromDateDialog.show(getParentFragmentManager());
		}
	}

	protected void pickToDate() {
		if (getActivity() != null && !getActivity().isFinishing()) {
				pickToDateDialog = new PickToDateDialog();
				pickToDateDialog.setTarget(this);
				pickToDateDialog.setTitle(getString(R.string.title_select_to_date));
				pickToDateDialog.setDate(this.getToDate());
				if (this.getShowClearButton()) {
					pickToDateDialog.setNeutralText(getActivity().getString(R.string.action_clear_date));
				}
			pickToDateDialog.show(getParentFragmentManager());
		}
	}

	// ===========================================================================================
	//
	// INNER CLASSES
	//
	// ===========================================================================================

    public static class PickFromDateDialog extends SSDatePickerDialogFragment {

		/**
		 * The target is set to this fragment type before the dialog is shown, so the cast holds;
		 * super runs before the chosen date is copied back.
		 */
		@Override
		protected void onPositiveClick() {
			super.onPositiveClick();
            ((ReportDateSelectionFragment) getTargetFragment()).setFromDate(getDate());
        }

		/**
		 * The neutral button clears the from date instead of setting it.
		 */
		@Override
		protected void onNeutralClick() {
			super.onNeutralClick();
            ((ReportDateSelectionFragment) getTargetFragment()).clearFromDate();
        }
	}

	/**
	 * This mirrors PickFromDateDialog but writes to or clears the to date.
	 */
	public static class PickToDateDialog extends SSDatePickerDialogFragment {

		@Override
		protected void onPositiveClick() {
			super.onPositiveClick();
            ((ReportDateSelectionFragment) getTargetFragment()).setToDate(getDate());
        }

		@Override
		protected void onNeutralClick() {
			super.onNeutralClick();
            ((ReportDateSelectionFragment) getTargetFragment()).clearToDate();
        }
	}

}

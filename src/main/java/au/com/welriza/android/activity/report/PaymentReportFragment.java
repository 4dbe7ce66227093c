/*
 * Lets the user pick payment report options and moves them between the screen and a
 * PaymentReportSelection. The options are summary or detailed, an invoice number range, invoice
 * and due date ranges, selected objects and invoice statuses. onCreateView binds the widgets and,
 * on first creation only, fills them from the selection saved in preferences. loadReportSelection
 * later reads the widgets back into a selection object. Both date ranges live in child fragments
 * found by id through the child fragment manager, so both directions depend on those lookups.
 * validate checks the number fields and their order, then the invoice dates, the due dates and the
 * base class, stopping at the first group that fails.
 */
package au.com.welriza.android.activity.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.PaymentReportSelection;
import au.com.welriza.android.report.PaymentReportType;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides the ability for a user to select the options for the payment report
 */
public class PaymentReportFragment extends ReportFragment
{
	/**
	 * Widget references are assigned in onCreateView; until then they are null, so the methods
	 * that read them need the view to exist.
	 */
	protected EditText fromInvoiceView;
	protected EditText toInvoiceView;
	protected RadioButton radioSummaryReport;
	protected RadioButton radioDetailedReport;
	protected CheckBox checkboxOverdue;
	protected CheckBox checkboxOverduePartPaid;
	protected CheckBox checkboxPartPaid;
	protected CheckBox checkboxPaid;
	protected CheckBox checkboxUnpaid;
	protected CheckBox checkboxInCredit;
	
	@Override
	protected ReportSelection getReportSelection()
	{
		// A fresh selection is filled from the current widgets rather than from the stored one.
		PaymentReportSelection reportSelection = new PaymentReportSelection();
		return (PaymentReportSelection) loadReportSelection(reportSelection);
	}

	@Override
	protected ReportSelection loadReportSelection(BaseReportSelection reportSelection)
	{
		super.loadReportSelection(reportSelection);
	
		PaymentReportSelection paymentReportSelection = (PaymentReportSelection) reportSelection; 
		
		// The report type falls back to SUMMARY when no radio button is checked or the fragment
		// has no activity.
		paymentReportSelection.setReportType(getReportType());
		
		// An empty or whitespace-only field leaves the number unset, so that end of the range
		// stays open. For example, from "  42 " gives 42 and a blank to field sets nothing.
		if(fromInvoiceView.getText() != null && fromInvoiceView.getText().toString().trim().length() > 0)
			paymentReportSelection.setFromNumber(Long.parseLong(fromInvoiceView.getText().toString().trim()));
		
		if(toInvoiceView.getText() != null && toInvoiceView.getText().toString().trim().length() > 0)
			paymentReportSelection.setToNumber(Long.parseLong(toInvoiceView.getText().toString().trim()));
		
		ReportDateSelectionFragment invoiceDateSelector = getInvoiceDateSelectionFragment();
		if(invoiceDateSelector != null)
		{
			// A null date from the selector is skipped, so only ends the user actually chose are
			// written.
			Date fromDate = invoiceDateSelector.getFromDate(), toDate = invoiceDateSelector.getToDate();
			
			if(fromDate != null)
				paymentReportSelection.setFromDate(fromDate);
			
			if(toDate != null)
				paymentReportSelection.setToDate(toDate);
		}
		
		ReportDateSelectionFragment dueDateSelector = getDueDateSelectionFragment();
		if(dueDateSelector != null)
		{
			Date fromDate = dueDateSelector.getFromDate(), toDate = dueDateSelector.getToDate();
			
			if(fromDate != null)
				paymentReportSelection.setFromDueDate(fromDate);
			
			if(toDate != null)
				paymentReportSelection.setToDueDate(toDate);
		}

		// The selected object ids are copied only when the object selector fragment exists in this
		// layout.
		ReportObjectSelectionFragment reportProjectSelector = getReportObjectSelectionFragment();
		if(reportProjectSelector != null)
			paymentReportSelection.setSelectedObjectIds(reportProjectSelector.getSelectedObjectIds());

		// Statuses are collected in checkbox order. For example, ticking Paid and Unpaid gives
		// [PAID, UNPAID].
		List<InvoiceStatus> statuses = new ArrayList<InvoiceStatus>();
		if(checkboxOverdue.isChecked())
			statuses.add(InvoiceStatus.OVERDUE);
		
		if(checkboxOverduePartPaid.isChecked())
			statuses.add(InvoiceStatus.PART_PAID_OVERDUE);
		
		if(checkboxPartPaid.isChecked())
			statuses.add(InvoiceStatus.PART_PAID);
		
		if(checkboxPaid.isChecked())
			statuses.add(InvoiceStatus.PAID);
		
		if(checkboxUnpaid.isChecked())
			statuses.add(InvoiceStatus.UNPAID);
		
		if(checkboxInCredit.isChecked())
			statuses.add(InvoiceStatus.IN_CREDIT);
		
		// With no box ticked, the status list on the selection is left as it was, not replaced by
		// an empty list.
		if(statuses.size() > 0)
			paymentReportSelection.setInvoiceStatuses(statuses);
		
		return paymentReportSelection;
    }
	
	/**
	 * Returns the child date fragment declared with the due-date id, or null when there is no
	 * manager.
	 */
	protected ReportDateSelectionFragment getDueDateSelectionFragment()
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		
		if(fragmentManager != null)
			return ((ReportDateSelectionFragment)fragmentManager.findFragmentById(R.id.due_date_selection_fragment));
		
		return null;
	}
	
	/**
	 * Same lookup as the due-date selector, using the invoice-date id.
	 */
	protected ReportDateSelectionFragment getInvoiceDateSelectionFragment()
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		
		if(fragmentManager != null)
			return ((ReportDateSelectionFragment)fragmentManager.findFragmentById(R.id.invoice_date_selection_fragment));
			
		return null;
	}
	
	@Override
	protected PaymentReportSelection getSavedReportSelection()
	{
		PaymentReportSelection savedReportSelection = null;
		// Any failure while reading the stored selection is swallowed, and the method falls
		// through to a new default selection. It therefore does not return null.
		try
		{
			savedReportSelection = (PaymentReportSelection) AbstractReportSelection.fromPreferences(getContext(), Report.PAYMENT, PaymentReportSelection.class);
			if(savedReportSelection != null)
				return savedReportSelection;
		}
		catch(Exception e)
		{
		}

		return new PaymentReportSelection();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		radioSummaryReport = view.findViewById(R.id.radio_summary_report);
		radioDetailedReport = view.findViewById(R.id.radio_detailed_report);
		fromInvoiceView = view.findViewById(R.id.from_invoice_number);
		toInvoiceView = view.findViewById(R.id.to_invoice_number);
		checkboxOverdue = view.findViewById(R.id.checkbox_invoice_status_overdue);
		checkboxOverduePartPaid = view.findViewById(R.id.checkbox_invoice_status_overdue_partpaid);
		checkboxPartPaid = view.findViewById(R.id.checkbox_invoice_status_partpaid);
		checkboxPaid = view.findViewById(R.id.checkbox_invoice_status_paid);
		checkboxUnpaid = view.findViewById(R.id.checkbox_invoice_status_unpaid);
		checkboxInCredit = view.findViewById(R.id.checkbox_invoice_status_incredit);
		
		// Widgets are filled from preferences only on first creation; after recreation, the values
		// the views restore themselves are kept.
		if(savedInstanceState == null)
		{
			PaymentReportSelection reportSelection = getSavedReportSelection();
			
			if(reportSelection != null)
			{
				setReportType(reportSelection.getReportType());
				
				if(reportSelection.getFromNumber() != null)
					fromInvoiceView.setText(Long.toString(reportSelection.getFromNumber()));

				if(reportSelection.getToNumber() != null)
					toInvoiceView.setText(Long.toString(reportSelection.getToNumber()));
				
				// Due dates are pushed end by end, while the invoice-date fragment reads its range
				// from the whole selection through load.
				ReportDateSelectionFragment dueDateSelectionFragment = getDueDateSelectionFragment();
				if(dueDateSelectionFragment != null)
				{
					dueDateSelectionFragment.setFromDate(reportSelection.getFromDueDate());
					dueDateSelectionFragment.setToDate(reportSelection.getToDueDate());
				}
				
				ReportDateSelectionFragment invoiceDateSelectionFragment = getInvoiceDateSelectionFragment();
				if(invoiceDateSelectionFragment != null)
					invoiceDateSelectionFragment.load(reportSelection);

				ReportObjectSelectionFragment reportProjectSelector = getReportObjectSelectionFragment();
				if(reportProjectSelector != null)
					reportProjectSelector.setSelectedObjectIds(reportSelection.getSelectedObjectIds());
				
				// Each stored status ticks its matching checkbox; boxes for statuses not in the
				// list keep their layout default.
				for(InvoiceStatus status : reportSelection.getInvoiceStatuses())
				{
					switch(status)
					{
					case IN_CREDIT:
						if(checkboxInCredit != null)
							checkboxInCredit.setChecked(true);
						break;
						
					case OVERDUE:
						if(checkboxOverdue != null)
							checkboxOverdue.setChecked(true);
						break;
							
					case PART_PAID:
						if(checkboxPartPaid != null)
							checkboxPartPaid.setChecked(true);
						break;
							
					case PART_PAID_OVERDUE:
						if(checkboxOverduePartPaid != null)
							checkboxOverduePartPaid.setChecked(true);
						break;
							
					case PAID:
						if(checkboxPaid != null)
							checkboxPaid.setChecked(true);
						break;
							
					case UNPAID:
						if(checkboxUnpaid != null)
							checkboxUnpaid.setChecked(true);
						break;
					
				
					// Any status without a checkbox here is ignored.
					default:
						continue;
					
					}
				}
			}
		}
		
		return view;
	}

	public PaymentReportType getReportType()
	{
		// Without an activity the radio buttons are not consulted and SUMMARY is returned.
		if(getActivity() != null)
		{
			if(radioSummaryReport.isChecked())
				return PaymentReportType.SUMMARY;
			else if(radioDetailedReport.isChecked())
				return PaymentReportType.DETAILED;
			else
				return PaymentReportType.SUMMARY;
		}
		else
		{
			return PaymentReportType.SUMMARY;
		}
	}
	
	public void setReportType(PaymentReportType reportType)
	{
		// Checking one radio button is expected to clear the other through their shared group in
		// the layout; any type other than DETAILED checks summary.
		if(getActivity() != null)
		{
			switch(reportType)
			{
			case DETAILED:
				radioDetailedReport.setChecked(true);
				break;
				
			case SUMMARY:
				radioSummaryReport.setChecked(true);
				break;
				
			default:
				radioSummaryReport.setChecked(true);
				break;
			}
		}
	}

	@Override
	protected int getLayout()
	{
		return R.layout.report_payment;
	}

	@Override
	public int getActionBarTitleResource()
	{
		return R.string.report_name_payment;
	}
	
	@Override
	protected boolean validate()
	{
		// Validation fails straight away while the fragment is detached or its activity is
		// finishing, so no errors or toasts are shown then.
		if(getActivity() == null || getActivity().isFinishing())
			return false;

		// Errors from an earlier attempt are cleared first, so only problems found in this pass
		// stay marked.
		fromInvoiceView.setError(null);
		toInvoiceView.setError(null);
		
		String fromInvoice = fromInvoiceView.getText().toString();
		String toInvoice = toInvoiceView.getText().toString();
		
		boolean isValid = true;
		
		Long fromInvoiceNumber = null;
		// Each number is parsed on its own, so both fields can be flagged and two toasts shown in
		// one pass.
		if(!SSUtil.empty(fromInvoice.trim()))
		{
			try
			{
				fromInvoiceNumber = Long.parseLong(fromInvoice);
			}
			catch(NumberFormatException e)
			{
				fromInvoiceView.setError(getString(R.string.error_invalid_number));	
				SSUtil.displayErrorToast(getActivity(), R.string.error_invalid_number);
				isValid = false;
			}
		}
		
		Long toInvoiceNumber = null;
		if(!SSUtil.empty(toInvoice.trim()))
		{
			try
			{
				toInvoiceNumber = Long.parseLong(toInvoice);
			}
			catch(NumberFormatException e)
			{
				toInvoiceView.setError(getString(R.string.error_invalid_number));	
				SSUtil.displayErrorToast(getActivity(), R.string.error_invalid_number);
				isValid = false;
			}
		}
		
		// The order check runs only when both numbers parsed. For example, from 120 and to 100
		// flags the from field, while from 100 and to 120 passes.
		if(fromInvoiceNumber != null && toInvoiceNumber != null && fromInvoiceNumber.compareTo(toInvoiceNumber) > 0)
		{
			fromInvoiceView.setError(getString(R.string.error_frominvoice_greater_than_toinvoice));	
			SSUtil.displayErrorToast(getActivity(), R.string.error_frominvoice_greater_than_toinvoice);
			isValid = false;
		}
		
		// The date fragments are checked only after the number fields pass, and then invoice dates
		// before due dates, so at most one date error is reported.
		if(isValid)
		{
			ReportDateSelectionFragment reportOthers = getInvoiceDateSelectionFragment();
			if(reportOthers != null)
				isValid = reportOthers.validate(false, R.string.error_frominvoicedate_later_than_toinvoicedate);
		}
		if(isValid)
		{
			ReportDateSelectionFragment dueDateSelectionFragment = getDueDateSelectionFragment();
			if(dueDateSelectionFragment != null)
				isValid = dueDateSelectionFragment.validate(false, R.string.error_fromduedate_later_than_toduedate);
		}
		// The base class check runs last, only when every payment-specific check has passed.
		if(isValid)
			isValid = super.validate();

		return isValid;
	}
}

/*
 * Dialog fragment that lets the user choose which invoices to include (open, overdue or all) and a
 * from/to invoice date range for a customer statement. It then passes that choice to the target
 * CustomerDisplayFragment, either to email the statement or to download it for the requested type.
 * onCreate seeds the dates from saved state or from stored preferences. getDialogBuilder shows
 * them in two tappable labels. Two nested date-picker dialogs change them by calling back into the
 * setters. On confirm, the range is written back to preferences before dispatch.
 */
package au.com.welriza.android.activity.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.CustomerDisplayActivity;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaUtil;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSDatePickerDialogFragment;

import java.util.Date;

public class CustomerStatementSelectionDialog extends SSConfirmDialogFragment {
	
	/**
	 * Values returned by getInvoicesToInclude and handed on to the target fragment.
	 */
	public static final String ALL = "ALL";
	public static final String OPEN = "OPEN";
	public static final String OVERDUE = "OVERDUE";
	
	/**
	 * Action codes for setType. Only TYPE_EMAIL is routed to emailing; every other code is passed
	 * as-is to downloadCustomerStatement.
	 */
	public static final int TYPE_PREVIEW = 1;
	public static final int TYPE_EMAIL = 2;
	public static final int TYPE_SHARE = 3;
	public static final int TYPE_PRINT = 4;
	
	protected RadioButton radioAllInvoices;
	protected RadioButton radioOpenInvoices;
	protected RadioButton radioOverdueInvoices;
	/**
	 * Stays preview when the caller never calls setType.
	 */
	protected int type = TYPE_PREVIEW;
	
	/**
	 * Held so onCreate can re-point any picker this instance already has back at it.
	 */
	protected PickFromInvoiceDateDialog pickFromInvoiceDateDialog;
	protected PickToInvoiceDateDialog pickToInvoiceDateDialog;
	protected TextView fromInvoiceDateView;
	protected TextView toInvoiceDateView;
	protected Date fromInvoiceDate;
	protected Date toInvoiceDate;
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getFromInvoiceDate() {
		return fromInvoiceDate;
	}

	/**
	 * Stores the date and, once getDialogBuilder has built the labels and the fragment is
	 * attached, refreshes the shown text. Before that, for example when called from onCreate, only
	 * the field changes and getDialogBuilder formats it later.
	 */
	public void setFromInvoiceDate(Date fromInvoiceDate) {
		this.fromInvoiceDate = fromInvoiceDate;
		if (getActivity() != null && fromInvoiceDateView != null) {
			fromInvoiceDateView.setText(SSUtil.formatDate(getActivity(), fromInvoiceDate));
		}
	}

	public Date getToInvoiceDate() {
		return toInvoiceDate;
	}

	public void setToInvoiceDate(Date toInvoiceDate) {
		this.toInvoiceDate = toInvoiceDate;
		if (getActivity() != null && toInvoiceDateView != null) {
			toInvoiceDateView.setText(SSUtil.formatDate(getActivity(), toInvoiceDate));
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden and lets the window resize; set on the window before
		// delegating to super.
		if ((getDialog() != null) && (getDialog().getWindow() != null)) {
			getDialog().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
		}
        super.onActivityCreated(savedInstanceState);
    }    	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the keys written in onSaveInstanceState, so the key strings must stay in step. On
		// a fresh start it uses the dates last stored by returnSelectionAndClose. If no preference
		// exists, it falls back to WelriZaUtil.startOfYear of now for the from date and the
		// current date for the to date.
		if (savedInstanceState != null) {
			setType(savedInstanceState.getInt("type"));
			setFromInvoiceDate((Date) savedInstanceState.getSerializable("fromInvoiceDate"));
			setToInvoiceDate((Date) savedInstanceState.getSerializable("toInvoiceDate"));
		} else {
			Date fromDate = PreferenceHelper.instance().getCustomerStatementFromDate(getContext());
			Date toDate = PreferenceHelper.instance().getCustomerStatementToDate(getContext());
			if (fromDate == null) {
				fromDate = WelriZaUtil.startOfYear(null, new Date());
			}
			if (toDate == null) {
				toDate = new Date();
			}
			setFromInvoiceDate(fromDate);
			setToInvoiceDate(toDate);
		}
		// Re-points any existing picker at this instance so its confirm writes back here.
		if (pickFromInvoiceDateDialog != null) {
			pickFromInvoiceDateDialog.setTarget(this);
		}
		if (pickToInvoiceDateDialog != null) {
			pickToInvoiceDateDialog.setTarget(this);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("type", getType());
		savedInstanceState.putSerializable("fromInvoiceDate", getFromInvoiceDate());
		savedInstanceState.putSerializable("toInvoiceDate", getToInvoiceDate());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected AlertDialog.Builder getDialogBuilder() {
		
		AlertDialog.Builder dialogBuilder = super.getDialogBuilder();
		
		// The layout is inflated without a parent and attached through setView. The view fields
		// assigned here must exist before getInvoicesToInclude or the label refresh in the setters
		// can touch them.
		View v = getActivity().getLayoutInflater().inflate(getLayout(), null);
		
		radioOpenInvoices = (RadioButton) v.findViewById(R.id.radio_open_invoices);
		radioOverdueInvoices = (RadioButton) v.findViewById(R.id.radio_overdue_invoices);
		radioAllInvoices = (RadioButton) v.findViewById(R.id.radio_all_invoices);
		fromInvoiceDateView = (TextView) v.findViewById(R.id.from_invoice_date);
		fromInvoiceDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromInvoiceDate();
			}
		});
		toInvoiceDateView = (TextView) v.findViewById(R.id.to_invoice_date);
		toInvoiceDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickToInvoiceDate();
			}
		});
		
		// Shows the dates seeded in onCreate, since the setters could not update labels that did
		// not exist yet.
		fromInvoiceDateView.setText(SSUtil.formatDate(getActivity(), fromInvoiceDate));
		toInvoiceDateView.setText(SSUtil.formatDate(getActivity(), toInvoiceDate));


		dialogBuilder.setView(v);
		
		return dialogBuilder;
	}
	
	protected void pickFromInvoiceDate() {
		// Skipped while the activity is missing or finishing, so no picker is shown on a closing
		// screen. The picker opens on the current from date and reports back to this dialog as its
		// target.
		if ((getActivity() != null) && !getActivity().isFinishing()) {
			pickFromInvoiceDateDialog = new PickFromInvoiceDateDialog();
			pickFromInvoiceDateDialog.setTarget(this);
			pickFromInvoiceDateDialog.setTitle(getString(R.string.title_select_from_invoice_date));
			pickFromInvoiceDateDialog.setDate(getFromInvoiceDate());
			pickFromInvoiceDateDialog.show(getParentFragmentManager());
		}
	}
	
	protected void pickToInvoiceDate() {
		if ((getActivity() != null) && !getActivity().isFinishing()) {
			pickToInvoiceDateDialog = new PickToInvoiceDateDialog();
			pickToInvoiceDateDialog.setTarget(this);
			pickToInvoiceDateDialog.setTitle(getString(R.string.title_select_from_invoice_date));
			pickToInvoiceDateDialog.setDate(getToInvoiceDate());
			pickToInvoiceDateDialog.show(getParentFragmentManager());
		}
	}	
	
	protected int getLayout() {
		return R.layout.customer_statement_selection_dialog;		
	}

	/**
	 * Checks open, then overdue, then all. If none is checked the result falls back to OPEN, so an
	 * untouched group still yields "OPEN".
	 */
	protected String getInvoicesToInclude() {
		if (radioOpenInvoices.isChecked()) {
			return OPEN;
		} else if (radioOverdueInvoices.isChecked()) {
			return OVERDUE;
		} else if (radioAllInvoices.isChecked()) {
			return ALL;
		} else {
			return OPEN;
		}
	}
	
	@Override
	protected void onPositiveClick() {
		returnSelectionAndClose();
	}

	protected void returnSelectionAndClose() {
        // Saves the range to preferences first so the next fresh onCreate starts from it. It then
        // dispatches: TYPE_EMAIL emails, and any other type, for example TYPE_PRINT (4), goes to
        // downloadCustomerStatement with that code. The target fragment must be a
        // CustomerDisplayFragment, or the cast throws.
        Date fromDate = getFromInvoiceDate();
        Date toDate = getToInvoiceDate();
		PreferenceHelper.instance().setCustomerStatementFromDate(getContext(), fromDate);
		PreferenceHelper.instance().setCustomerStatementToDate(getContext(), toDate);
		if (getType() == TYPE_EMAIL) {
			((CustomerDisplayActivity.CustomerDisplayFragment) getTargetFragment()).emailCustomerStatement(getInvoicesToInclude(), fromDate, toDate);
		} else {
			((CustomerDisplayActivity.CustomerDisplayFragment) getTargetFragment()).downloadCustomerStatement(getType(), getInvoicesToInclude(), fromDate, toDate);
		}
		dismiss();
	}
	
	/**
	 * Date picker whose confirm runs the base handling first, then pushes getDate() into the
	 * target's from date. The target must be a CustomerStatementSelectionDialog.
	 */
	public static class PickFromInvoiceDateDialog extends SSDatePickerDialogFragment {
        @Override
        protected void onPositiveClick() {
                super.onPositiveClick();
                ((CustomerStatementSelectionDialog) getTargetFragment()).setFromInvoiceDate(getDate());
        }
	}
	
	/**
	 * Same flow as the from picker, but sets the target's to date.
	 */
	public static class PickToInvoiceDateDialog extends SSDatePickerDialogFragment {
        @Override
        protected void onPositiveClick() {
                super.onPositiveClick();
                ((CustomerStatementSelectionDialog) getTargetFragment()).setToInvoiceDate(getDate());
        }
	}
}

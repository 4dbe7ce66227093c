/*
 * Shows two report options shared across reports, compare with previous year and include VAT, as
 * checkboxes, and copies them in from a report selection. A layout attribute read in onInflate can
 * hide the VAT box, and the VAT box is also hidden when the GST setting is off. Changes to the
 * compare box are posted as an event so other code can react. validate and validateWarning here
 * accept everything; being protected, they can be overridden.
 */
package au.com.welriza.android.activity.report;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ReportCompareWithPreviousYearChangedEvent;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.util.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportCommonSelectionFragment extends WelriZaFragment
{
	/**
	 * Set from the layout attribute in onInflate, which runs before onCreateView, so the flag is
	 * in place when the VAT box's visibility is decided.
	 */
	protected boolean hideVATSelection;
	
	public boolean getHideVATSelection() 
	{
		return hideVATSelection;
	}
	
	public void setHideVATSelection(boolean hideVATSelection) 
	{
		this.hideVATSelection = hideVATSelection;
	}

	protected CheckBox compareWithPreviousYearView;
	protected CheckBox includeVATView;
	
	/**
	 * Returns false when the fragment is detached or its view has not been created yet, so callers
	 * get a value without a null check.
	 */
	public boolean getCompareWithPreviousYear()
	{
		if(getActivity() != null && compareWithPreviousYearView != null)
			return compareWithPreviousYearView.isChecked();
		else
			return false;
	}
	
	/**
	 * Does nothing when detached or before the view exists, so a value set too early is dropped
	 * rather than stored.
	 */
	public void setCompareWithPreviousYear(boolean value)
	{
		if(getActivity() != null && compareWithPreviousYearView != null)
			compareWithPreviousYearView.setChecked(value);
	}	
	
	public boolean getIncludeVAT()
	{
		if(getActivity() != null && includeVATView != null)
			return includeVATView.isChecked();
		else
			return false;
	}
	
	public void setIncludeVAT(boolean value)
	{
		if(getActivity() != null && includeVATView != null)
			includeVATView.setChecked(value);
	}
	
	@Override
	public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) 
	{
		super.onInflate(context, attrs, savedInstanceState);
		
		// The attribute defaults to false, so the VAT box is shown unless the layout asks to hide
		// it. The TypedArray is recycled once it has been read.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Reports);
		
		setHideVATSelection(attributes.getBoolean(R.styleable.Reports_hideVATSelection, false));
		
        attributes.recycle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The inflated view replaces the one returned by super. It is not attached to container
		// here, because the fragment framework adds it.
		View view = inflater.inflate(R.layout.report_common_selection, container, false);
		
		compareWithPreviousYearView = view.findViewById(R.id.compare_with_previous_year);
		
		includeVATView = view.findViewById(R.id.include_vat);
		
		if(!SettingsHelper.instance().getUseGst() || getHideVATSelection())
			includeVATView.setVisibility(View.GONE);
		else
			includeVATView.setVisibility(View.VISIBLE);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		if(compareWithPreviousYearView != null)
		{
			// The listener fires on any state change, including setChecked from load. Restoring a
			// selection with the box ticked therefore also posts the event.
			compareWithPreviousYearView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
				{
					EventHelper.post(new ReportCompareWithPreviousYearChangedEvent(isChecked));
				}
			});
		}
	}
	
	/**
     * Load the selection information from the given report selection, if provided
     * @param reportSelection The report selection to display
     */
    protected void load(BaseReportSelection reportSelection)
    {
    	// A null selection is ignored and the checkboxes keep their current state; the selection's
    	// GST flag drives the VAT box.
    	if(reportSelection != null)
    	{
			setCompareWithPreviousYear(reportSelection.getCompareWithPreviousYear());
			setIncludeVAT(reportSelection.getIncludeGST());    		
    	}
    }
    
    /**
     * Returns a new empty list, meaning no warnings for the common options.
     */
    protected List<String> validateWarning(BaseReportSelection reportSelection)
    {
    	List<String> validateMessages = new ArrayList<String>();
    	
    	return validateMessages;
    }
    
    protected boolean validate()
	{
    	boolean isValid = true;
    	
		return isValid;
	}
}

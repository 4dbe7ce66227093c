/*
 * Dialog holding a DatePicker whose chosen day is kept in date, with an optional earliest
 * selectable time in minDate. Both values are saved in onSaveInstanceState and restored in
 * onCreate before the base class builds the dialog. The picker's change listener and
 * onPositiveClick both copy the picker's value into date.
 */
package com.ss.android.framework.util.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ss.android.framework.R;
import com.ss.android.framework.util.SSUtil;

import java.util.Calendar;
import java.util.Date;

public class SSDatePickerDialogFragment extends SSConfirmDialogFragment {
	
	private static final String ARGS_DATE	   = "date";
	private static final String ARGS_MINDATE   = "minDate";
	
	protected Date date;	
	/**
	 * Milliseconds as passed to DatePicker.setMinDate; -1, or any value not above 0, means no
	 * lower bound.
	 */
	protected long minDate = -1;
	
	protected DatePicker datePicker;

	public SSDatePickerDialogFragment()	{
	}	
	
	/**
	 * Creates the current date lazily, so callers never get null; a restored state without a date
	 * also ends up here.
	 */
	public Date getDate() {
		if(date == null)
		{
			date = new Date();
		}
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}	
	
	public long getMinDate() {
		return minDate;
	}
	
	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

	@Override
	public String getPositiveText() {
		if (positiveText == null || positiveText.trim().length() == 0)
			setPositiveText(getActivity().getString(R.string.action_pick_date));
		return positiveText;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (getDate() != null)
		{
			savedInstanceState.putSerializable(ARGS_DATE, getDate());
		}
		savedInstanceState.putLong(ARGS_MINDATE, getMinDate());
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {

		// Fields are restored before super.onCreate, so they are in place when onCreateDialog
		// later builds the picker.
		if (savedInstanceState != null) {
			setDate((Date)savedInstanceState.getSerializable(ARGS_DATE));
			setMinDate(savedInstanceState.getLong(ARGS_MINDATE));
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected AlertDialog.Builder getDialogBuilder() {		
		AlertDialog.Builder builder = super.getDialogBuilder();		
		
		datePicker = new DatePicker(getActivity());
		if (getMinDate() > 0)
		{
			datePicker.setMinDate(getMinDate());
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDate());
		// Calendar.MONTH is zero-based, as DatePicker.init expects, so March 5 passes month 2 with
		// no offset.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);
		
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
				setDate(SSUtil.getDateFromDatePicker(datePicker));
			}
		});
		
		builder.setView(datePicker);
		
		return builder;
	}
	@Override
	protected void onPositiveClick() {

		// be sure we have the latest chosen dateObj
		setDate(SSUtil.getDateFromDatePicker(datePicker));

		// The base handler dismisses the dialog, so the picker is read again first.
		super.onPositiveClick();
	}
}

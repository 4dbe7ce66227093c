/*
 * Confirmation dialog that embeds a DatePicker and keeps the chosen date in the date field. The
 * date and the minimum date survive recreation through the saved Bundle. The picker is rebuilt
 * from them each time the dialog is created, and both date changes and the positive click write
 * the picker's value back.
 */
package au.com.welriza.android.util.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import au.com.welriza.android.R;
import au.com.welriza.android.util.SSUtil;

import java.util.Calendar;
import java.util.Date;

public class SSDatePickerDialogFragment extends SSConfirmDialogFragment {
    protected Date date;
    protected DatePicker datePicker;
    /**
     * -1 means no minimum; only positive values are applied to the picker.
     */
    protected long minDate = -1;

    /**
     * Defaults lazily to the current time, so it never returns null and the save step below always
     * stores a date.
     */
    public Date getDate() {
        if (date == null) {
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
        if (positiveText == null || positiveText.trim().length() == 0) {
            setPositiveText(getActivity().getString(R.string.action_pick_date));
        }
        return positiveText;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getDate() != null) {
            outState.putSerializable("date", getDate());
        }
        outState.putLong("minDate", getMinDate());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the fields before super.onCreate, so they are set before the dialog is built.
        if (savedInstanceState != null) {
            setDate((Date) savedInstanceState.getSerializable("date"));
            setMinDate(savedInstanceState.getLong("minDate"));
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    protected AlertDialog.Builder getDialogBuilder() {
        AlertDialog.Builder builder = super.getDialogBuilder();

        datePicker = new DatePicker(getActivity());
        if (getMinDate() > 0) {
            datePicker.setMinDate(getMinDate());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate());
        // Calendar months are zero-based, which is the form DatePicker.init expects.
        int initMonth = calendar.get(Calendar.MONTH);
        int initDay = calendar.get(Calendar.DAY_OF_MONTH);
        int initYear = calendar.get(Calendar.YEAR);
        datePicker.init(initYear, initMonth, initDay, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                setDate(SSUtil.getDateFromDatePicker(view));

            }
        });
        builder.setView(datePicker);

        return builder;
    }

    @Override
    protected void onPositiveClick() {
        // Reads the picker before super dismisses the dialog, so the final date is stored even if
        // no change callback fired.
        setDate(SSUtil.getDateFromDatePicker(datePicker));
        super.onPositiveClick();
    }
}

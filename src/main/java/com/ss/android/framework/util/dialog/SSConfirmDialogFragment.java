/*
 * Confirmation dialog whose blank positive and negative labels are filled on first read with the
 * app's OK and Cancel strings, so both buttons appear. Each getter needs an attached fragment,
 * because getActivity() supplies the string.
 */
package com.ss.android.framework.util.dialog;

import com.ss.android.framework.R;

public class SSConfirmDialogFragment extends SSDialogFragment {

    @Override
    public String getPositiveText() {
        if (positiveText == null || positiveText.trim().length() == 0)
        {
            setPositiveText(getActivity().getString(R.string.action_ok));
        }
        return positiveText;
    }

    @Override
    public String getNegativeText() {
        if (negativeText == null || negativeText.trim().length() == 0)
        {
            setNegativeText(getActivity().getString(R.string.action_cancel));
        }
        return negativeText;
    }
}

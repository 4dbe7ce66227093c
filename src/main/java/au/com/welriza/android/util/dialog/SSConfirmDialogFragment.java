/*
 * Dialog for confirm or cancel choices. Blank positive and negative texts fall back to the app's
 * OK and Cancel strings, stored through the setters so that saved state keeps them.
 */
package au.com.welriza.android.util.dialog;

import au.com.welriza.android.R;

public class SSConfirmDialogFragment extends SSDialogFragment {
    @Override
    public String getPositiveText() {
        if (positiveText == null || positiveText.trim().length() == 0) {
            setPositiveText(getActivity().getString(R.string.action_ok));
        }
        return positiveText;
    }

    @Override
    public String getNegativeText() {
        if (negativeText == null || negativeText.trim().length() == 0) {
            setNegativeText(getActivity().getString(R.string.action_cancel));
        }
        return negativeText;
    }
}

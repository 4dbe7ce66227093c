/*
 * Question dialog whose blank positive and negative texts default to the app's Yes and No strings,
 * stored through the setters so that saved state keeps them. It needs an attached activity.
 */
package au.com.welriza.android.util.dialog;

import au.com.welriza.android.R;

public class SSYesNoDialogFragment extends SSDialogFragment {

    @Override
    public String getPositiveText() {
        if (positiveText == null || positiveText.trim().length() == 0) {
            setPositiveText(getActivity().getString(R.string.action_yes));
        }
        return positiveText;
    }

    @Override
    public String getNegativeText() {
        if (negativeText == null || negativeText.trim().length() == 0) {
            setNegativeText(getActivity().getString(R.string.action_no));
        }
        return negativeText;
    }
}

/*
 * Information dialog whose positive button defaults to the app's OK string when no text is set.
 */
package au.com.welriza.android.util.dialog;

import au.com.welriza.android.R;

public class SSInfoDialogFragment extends SSDialogFragment {

    @Override
    public String getPositiveText() {
        if (positiveText == null || positiveText.trim().length() == 0) {
            setPositiveText(getActivity().getString(R.string.action_ok));
        }
        return positiveText;
    }
}

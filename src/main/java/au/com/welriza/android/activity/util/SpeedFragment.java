/*
 * Base fragment with helpers that hide the soft keyboard and return the host as an
 * AppCompatActivity. Each helper returns quietly when the host or a needed part is absent.
 */
package au.com.welriza.android.activity.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class SpeedFragment extends Fragment {

    protected void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));

        if (imm == null) {
            return;
        }

        // Hiding needs the window token of the focused view; with no focused view or token there
        // is nothing to hide the keyboard from.
        if (getActivity().getCurrentFocus() == null) {
            return;
        }

        if (getActivity().getCurrentFocus().getWindowToken() == null) {
            return;
        }

        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED visible.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public AppCompatActivity getAppCompatActivity() {
        if (getActivity() == null) {
            return null;
        }

        if (!(getActivity() instanceof AppCompatActivity)) {
            return null;
        }

        return (AppCompatActivity) getActivity();
    }

}

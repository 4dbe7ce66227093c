package au.com.welriza.android.activity.util;

import android.content.Context;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

public abstract class SSListFragment extends ListFragment {

    /**
     * The options menu, kept by subclasses when it is created so its items can be updated later.
     */
    protected Menu optionsMenu;
    
    /**
     * Each guard returns quietly: hiding needs an attached activity, the service, and a focused
     * view with a window token.
     */
    protected void hideKeyboard() {
        if(getActivity() == null) {
            return;
        }
        
        InputMethodManager imm = ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        
        if(imm == null) {
            return;
        }
        
        if(getActivity().getCurrentFocus() == null) {
            return;
        }
        
        if(getActivity().getCurrentFocus().getWindowToken() == null) {
            return;
        }
        
        // HIDE_NOT_ALWAYS keeps a keyboard forced open by the user on screen.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    } 

    /**
     * Returns null when detached or hosted by a plain activity, so callers must check.
     */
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

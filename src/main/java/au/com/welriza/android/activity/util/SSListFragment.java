package com.ss.android.framework.activity.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.ListFragment;

public abstract class SpeedListFragment extends ListFragment {
    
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
}

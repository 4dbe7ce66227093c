/*
 * Adapts ListFragment to the app's own list layouts: the layout's list is given the id
 * ListFragment expects, list visibility and empty text act on that list alone, and helpers hide
 * the keyboard and fetch the host as an AppCompatActivity.
 */
package au.com.welriza.android.activity.util;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

public abstract class SSListFragment extends ListFragment {

    /**
     * The options menu, kept by subclasses when it is created so its items can be updated later.
     */
    protected Menu optionsMenu;

    /**
     * The app's list layouts name their list ss_list; ListFragment looks for android.R.id.list
     * when the view is created, and keeps the list it finds.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before super.onViewCreated below, which is where ListFragment looks the list up
        // by its standard id.
        View list = view.findViewById(R.id.ss_list);
        // A layout that already has the standard id is left alone, so two views never share it.
        if (list != null && view.findViewById(android.R.id.list) == null) {
            list.setId(android.R.id.list);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Null while the fragment has no view (callers check for it), where ListFragment throws.
     */
    @Override
    public ListView getListView() {
        if (getView() == null) {
            return null;
        }
        return super.getListView();
    }

    /**
     * The app's list layouts have no progress container of ListFragment's own: only the list is
     * shown or hidden.
     */
    @Override
    public void setListShown(boolean shown) {
        // INVISIBLE keeps the list's space in the layout, so showing and hiding does not move the
        // views around it.
        getListView().setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        // Same effect as setListShown, since there is no animated progress swap to skip.
        setListShown(shown);
    }

    /**
     * Sets the text of the layout's own empty view (android.R.id.empty), when it has one.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        // A list without an empty view returns null here, which fails the instanceof check and
        // leaves the call a no-op.
        View empty = getListView().getEmptyView();
        if (empty instanceof TextView) {
            ((TextView) empty).setText(text);
        }
    }
    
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

/*
 * Single-choice list of GST rates shown inside SelectGSTRateActivity. Tapping a row sets RESULT_OK
 * with that row's id under SELECTED_GSTRATE_ID and finishes the popup. The fragment uses the
 * select_list layout and shows its floating add button only to users with the MAINTAIN_GSTRATE
 * permission, wiring it to the inherited add().
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SelectGSTRateFragment extends GSTRateListFragment {

    public SelectGSTRateFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        View view = inflater.inflate(R.layout.select_list, null);
        activateFloatingAdd((FloatingActionButton) view.findViewById(R.id.floatingAddButton));
        return view;
    }

    /**
     * Users without the permission get the button set to GONE. A null button, when the layout
     * lacks it, leaves nothing to do.
     */
    public void activateFloatingAdd(FloatingActionButton addButton) {
        if (addButton != null) {
            if (AppUser.hasPermission(getActivity(), "MAINTAIN_GSTRATE")) {
                if (addButton != null) {
                    addButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(addButton.getContext(),
                        R.color.other_background_start)));
                    if (addButton != null) {
                        addButton.setVisibility(View.VISIBLE);
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                add();
                            }
                        });
                    }
                }
            } else {
                addButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Left empty, so list-position callbacks from the base list have no effect in this picker.
     */
    @Override
    protected void onListPositioned(int top) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // The id for the tapped position is what the caller receives. No other row data is
        // returned.
        intent.putExtra(SelectGSTRateActivity.SELECTED_GSTRATE_ID, getIdForPosition(position));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

}

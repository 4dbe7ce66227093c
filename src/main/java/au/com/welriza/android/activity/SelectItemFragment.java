/*
 * Single-choice item list shown in SelectItemActivity that answers true to onlyActive. Tapping a
 * row returns that row's id under SELECTED_ITEM_ID with RESULT_OK and finishes the popup. A
 * floating add button appears only for users with the MAINTAIN_ITEM permission. Each resume
 * schedules, after 500 ms, up to two one-time balloon tips. One points at the add button while
 * there is at most one user-defined item. The other points at a list row while there are no
 * invoice or quote detail lines.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.util.BalloonTips;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.skydoves.balloon.ArrowOrientation;

public class SelectItemFragment extends ItemListFragment {

    /**
     * Kept as a field so the delayed tip code can anchor a balloon to the button. It is set in
     * onCreateView.
     */
    FloatingActionButton floatingAddButton;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // Only the id of the tapped row goes back to the caller.
        intent.putExtra(SelectItemActivity.SELECTED_ITEM_ID, getIdForPosition(position));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the root's layout parameters from select_list are not applied.
        View view = inflater.inflate(R.layout.select_list, null);
        floatingAddButton = view.findViewById(R.id.floatingAddButton);
        activateFloatingAdd(floatingAddButton);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tips are re-checked on every resume, and the checks inside skip any tip already recorded
        // as displayed.
        maybeDisplayBalloonTips();
    }

    /**
     * Users without permission get the button set to GONE, and a null button is ignored.
     */
    public void activateFloatingAdd(FloatingActionButton addButton) {
        if (addButton != null) {
            if (AppUser.hasPermission(getActivity(), "MAINTAIN_ITEM")) {
                if (addButton != null) {
                    addButton.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(addButton.getContext(),
                            R.color.item_background_start)));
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

    @Override
    protected void maybeDisplayBalloonTips() {
        try {
            // The handler is created on the main thread from onResume, so the delayed runnable
            // runs on the UI thread where the list and button views live.
            Handler handler = new Handler();
            // After the 500 ms delay the user may already have left, which is why the runnable
            // first checks the activity.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            // User has navigated away - don't do tips
                            return;
                        }
                        // Properties for both tips are gathered into this one instance and shown
                        // together at the end.
                        BalloonTips tips = new BalloonTips(SelectItemFragment.this.getContext());
                        if (!BalloonTips.isTipDisplayed(SelectItemFragment.this.getContext(),
                            "select_item_list_add")) {

                            // With 0 or 1 user-defined items the add tip is offered. With 2 or
                            // more the tip is marked displayed without being shown, so it stays
                            // suppressed even if items are later deleted.
                            long itemsCount = Item.getUserDefinedCount(getActivity());
                            if (itemsCount <= 1) {
                                // Without the permission nothing is recorded, so the same check
                                // runs again on later resumes.
                                if (AppUser.hasPermission(getActivity(), "MAINTAIN_ITEM")) {
                                    // Direct the user to the add button
                                    BalloonTips.BalloonProperties addButtonBallonProperties =
                                            new BalloonTips.BalloonProperties("select_item_list_add",
                                                floatingAddButton);
                                    addButtonBallonProperties
                                            .setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.TOP);
                                    addButtonBallonProperties.setArrowOrientation(ArrowOrientation.BOTTOM);
                                    addButtonBallonProperties.setShowHeading(false);
                                    addButtonBallonProperties.setText(
                                        SelectItemFragment.this.getText(R.string.balloon_tip_add_item));
                                    addButtonBallonProperties.setLifecycleOwner(getViewLifecycleOwner());
                                    tips.addBallonProperties(addButtonBallonProperties);
                                }
                            } else {
                                BalloonTips.setTipDisplayed(getContext(), "select_item_list_add");
                            }
                        }
                        if (!BalloonTips.isTipDisplayed(SelectItemFragment.this.getContext(),
                            "select_item_list_select")) {
                            // Show the select tip only while there are no invoice or quote details
                            if (InvoiceDetail.getCount(getActivity()) == 0
                                    && QuoteDetail.getCount(getActivity()) == 0) {
                                // Point the user at the first visible item
                                if (getListView().getAdapter().getCount() > 0) {
                                    BalloonTips.BalloonProperties addButtonBallonProperties = new BalloonTips.BalloonProperties(
                                        getListView().getChildAt(getListView().getFirstVisiblePosition()));
                                    // The id is set separately because this constructor takes only
                                    // the anchor view.
                                    addButtonBallonProperties.setId("select_item_list_select");
                                    addButtonBallonProperties.setShowHeading(false);
                                    addButtonBallonProperties
                                            .setText(SelectItemFragment.this.getText(R.string.balloon_tip_select_item));
                                    addButtonBallonProperties
                                            .setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                    addButtonBallonProperties.setArrowOrientation(ArrowOrientation.TOP);
                                    addButtonBallonProperties.setLifecycleOwner(getViewLifecycleOwner());
                                    tips.addBallonProperties(addButtonBallonProperties);
                                }
                            } else {
                                // Once any invoice or quote detail line exists, the select tip is
                                // marked displayed and never shown.
                                BalloonTips.setTipDisplayed(getContext(), "select_item_list_select");
                            }
                        }
                        // Whatever tips were added above are shown in one call.
                        tips.show();
                    } catch (Exception e) {
                        // Problems with balloon tips are ignored; the tips are just not shown.
                    }
                }
            }, 500);
        } catch (Exception e) {
            // If tips can't be displayed - so be it.
        }
    }

    /**
     * Left empty, so list-position callbacks do nothing in this picker.
     */
    @Override
    protected void onListPositioned(int top) {
    }

    /**
     * Overrides onlyActive to return true for the inherited item list.
     */
    @Override
    protected boolean onlyActive() {
        return true;
    }

}

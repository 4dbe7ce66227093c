/*
 * Customer list used for picking one customer: only active customers are shown, and tapping a row
 * returns that row's id in the result intent with RESULT_OK and finishes the activity. It inflates
 * its own layout with a floating add button, shown and wired to add only for users with the
 * MAINTAIN_CUSTOMER permission. View help and tips on list positioning are switched off; instead
 * each resume schedules balloon tips half a second later for the add button and the first visible
 * row, shown only while there are no invoices and no quotes.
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
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.BalloonTips;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.skydoves.balloon.ArrowOrientation;

public class SelectCustomerFragment extends CustomerListFragment {
	FloatingActionButton floatingAddButton = null;

	@Override
	protected boolean onlyActive() {
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {


		Intent returnIntent = new Intent();
		// The id comes from the inherited getIdForPosition for the tapped row.
		returnIntent.putExtra(SelectCustomerActivity.SELECTED_CUSTOMER_ID,getIdForPosition(position));
		getActivity().setResult(Activity.RESULT_OK,returnIntent);
		getActivity().finish();

	}

	protected void initViewHelp() {
		// No view help on this fragment
	}	

	@Override
	protected void onListPositioned(int position) {
		// No balloon tips when the list is positioned
	}	

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View selectListview = inflater.inflate(R.layout.select_list, null);
		floatingAddButton = (FloatingActionButton) selectListview.findViewById(R.id.floatingAddButton);

		// Setup click listener for floating add button
		activateFloatingAdd(floatingAddButton);

		return selectListview;
	}

	public void activateFloatingAdd(FloatingActionButton floatingAddButton) {
		if (floatingAddButton == null) return;
		// Without the permission the button is hidden and gets no click listener.
		if (!AppUser.hasPermission(this.getActivity(), "MAINTAIN_CUSTOMER")) {
			floatingAddButton.setVisibility(View.GONE);
			return;
		}
		// The button is tinted with the customer background colour.
		int colorResId = R.color.customer_background_start;
		if (floatingAddButton != null) {
			floatingAddButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(floatingAddButton.getContext(), colorResId)));
		}
		if (floatingAddButton != null) {
			floatingAddButton.setVisibility(View.VISIBLE);
			floatingAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					add();
				}
			});
		}
	}

	@Override
	public void onResume() {
		// Tips are scheduled on every resume, after the superclass has resumed.
		super.onResume();

		// Display balloon tips (amongst other things)
		maybeDisplayBalloonTips();		
	}

	@Override
	protected void maybeDisplayBalloonTips() {
		try {
			// Post a delayed process to wait for view to be rendered
			final Handler handler = new Handler();
			// A 500 ms delay lets the list render so the tip anchors exist.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Skip if the fragment is no longer attached to a running activity
						if (getActivity() == null || getActivity().isFinishing()) return;
						// Display balloon tips as required
						BalloonTips balloonTips = new BalloonTips(getContext());
						// Display add button tip
						if (!BalloonTips.isTipDisplayed(getContext(), "select_customer_list_add")) {
							if (Invoice.getCount(getActivity()) == 0 && Quote.getCount(getActivity()) == 0) {
								if (AppUser.hasPermission(getActivity(), "MAINTAIN_CUSTOMER")) {
									final BalloonTips.BalloonProperties fragmentProperties = new BalloonTips.BalloonProperties("select_customer_list_add", floatingAddButton);
									fragmentProperties.setShowHeading(false);
									fragmentProperties.setText(getText(R.string.balloon_tip_add_customer));
									fragmentProperties.setLifecycleOwner(getViewLifecycleOwner());
									fragmentProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.TOP);
									fragmentProperties.setArrowOrientation(ArrowOrientation.BOTTOM);
	
									balloonTips.addBallonProperties(fragmentProperties);
								}
							} else {
								BalloonTips.setTipDisplayed(getContext(), "select_customer_list_add");
							}
						}
						// Display select tip
						if (!BalloonTips.isTipDisplayed(getContext(), "select_customer_list_select")) {
							if (Invoice.getCount(getActivity()) == 0 && Quote.getCount(getActivity()) == 0) {
								// The select tip needs at least one row to anchor on.
								if (getListView().getAdapter().getCount() > 0) {
									final BalloonTips.BalloonProperties fragmentProperties = new BalloonTips.BalloonProperties(getListView().
											getChildAt(getListView().getFirstVisiblePosition()));
									fragmentProperties.setId("select_customer_list_select");
									fragmentProperties.setShowHeading(false);
									fragmentProperties.setText(getText(R.string.balloon_tip_select_customer));
									fragmentProperties.setLifecycleOwner(getViewLifecycleOwner());
									fragmentProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
									fragmentProperties.setArrowOrientation(ArrowOrientation.TOP);
	
									balloonTips.addBallonProperties(fragmentProperties);
								}
							} else {
								BalloonTips.setTipDisplayed(getContext(), "select_customer_list_select");
							}
						}
						// Shows whatever tips were added above, possibly none.
						balloonTips.show();
					} catch(Exception e) {
						// Do nothing
					}
				}
			},500);
			
		} catch(Exception e) {
			// Do nothing
		}			
	}
}

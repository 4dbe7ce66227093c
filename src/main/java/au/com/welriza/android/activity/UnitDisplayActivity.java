/*
 * Popup that shows one unit's description and whether it may be sold in fractions. The activity
 * adds the display fragment only when the content container is empty, passing the intent extras as
 * arguments. Tapping anywhere on the unit form or choosing the edit menu item calls the base
 * class's edit. This class names UnitEditActivity as the edit screen and "MAINTAIN_UNIT" as the
 * edit permission. load either fills the two fields or switches to the nothing-selected
 * placeholder.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Unit;

public class UnitDisplayActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment displayFragment = fragmentManager.findFragmentById(android.R.id.content);
        if (displayFragment == null) {
            displayFragment = new UnitDisplayFragment();
            Bundle args = getIntent().getExtras();
            displayFragment.setArguments(args);
            fragmentManager.beginTransaction().add(android.R.id.content, displayFragment).commit();
        }
    }
    
    public static class UnitDisplayFragment extends EntityDisplayFragment {

    	protected TextView descriptionView;
    	protected TextView allowDecimalsView;
		/**
		 * The whole form is clickable and leads to edit, set up in onCreateView.
		 */
		protected View unitForm;

		public UnitDisplayFragment() {
    		super();
    	}
    	
    	public Unit getUnit() {
    		return (Unit)getEntity();
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		View v = super.onCreateView(inflater, container, savedInstanceState);
    		unitForm = v.findViewById(R.id.unit_form);
    		this.descriptionView = (TextView)v.findViewById(R.id.description);
    		this.allowDecimalsView = (TextView)v.findViewById(R.id.allow_decimals);
			// A tap on any part of the form behaves the same as the edit menu item.
			this.unitForm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View cView) {
					edit();
				}
			});
    		return v;
    	}

		@Override
		public boolean onOptionsItemSelected(final MenuItem item) {
			if (item.getItemId() == R.id.menu_edit) {
				this.edit();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

    	@Override
    	public void load() {
    		entity = null;

    		if (this.getUnit() != null) {
				contentLayout.setVisibility(View.VISIBLE);
				nothingSelected.setVisibility(View.GONE);
				this.descriptionView.setText(this.getUnit().getDescription());
				// The allow-decimals flag is shown as one of two label strings rather than as a
				// checkbox.
				if (this.getUnit().getAllowDecimals()) {
					this.allowDecimalsView.setText(R.string.lbl_sale_allowed_in_fractions);
				}
				else {
					this.allowDecimalsView.setText(R.string.lbl_sale_not_allowed_in_fractions);
				}
			}
			else {
				contentLayout.setVisibility(View.GONE);
				nothingSelected.setVisibility(View.VISIBLE);
			}

    		// The base load runs after the views are filled.
    		super.load();
    	}
    	
    	@Override
    	protected int getLayoutRes() {
    		return R.layout.unit_display;
    	}

    	@Override
    	protected int getOptionsMenuRes() {
    		return R.menu.unit_display_menu;
    	}
    	
    	@Override
    	protected Class getEntityClass() {
    		return Unit.class;
    	}
    	
    	@Override
    	protected Class getEditActivityClass() {
    		return UnitEditActivity.class;
    	}
    	
    	@Override
    	protected String getEntityEditPermissionName() {
    		// Permission name passed to the base class for editing units.
    		return "MAINTAIN_UNIT";
    	}
    }
}

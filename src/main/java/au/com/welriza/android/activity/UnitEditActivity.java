/*
 * Popup form for adding or editing a unit, with a description and an allow-decimals switch, sized
 * by two integer resources. load fills the fields from the unit, or for an add leaves the
 * description empty and checks the switch. validate requires a non-blank description that
 * Unit.isDescriptionUnique accepts. applyChanges writes only when anyChanges finds a difference,
 * then saves through updateOrAdd and starts a sync. For an add, a fresh Unit stands in for the
 * missing entity, both in the uniqueness check and as the baseline for change detection.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;

public class UnitEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment editFragment = fragmentManager.findFragmentById(android.R.id.content);
        if (editFragment == null) {
            editFragment = new UnitEditFragment();
            Bundle args = getIntent().getExtras();
            editFragment.setArguments(args);
            fragmentManager.beginTransaction().add(android.R.id.content, editFragment).commit();
        }
    }
    
    @Override
    protected int getWidthPercentRes() {
    	return R.integer.unit_edit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
    	return R.integer.unit_edit_height_percent;
    }
    
    public static class UnitEditFragment extends EntityEditFragment {

        EditText descriptionView = null;
        CompoundButton allowDecimalsView = null;

        public UnitEditFragment() {
            super();
        }
    	
    	public Unit getUnit() {
    		return (Unit)getEntity();
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		View v = super.onCreateView(inflater, container, savedInstanceState);
    		this.descriptionView = (EditText)v.findViewById(R.id.description);
    		this.allowDecimalsView = (CompoundButton)v.findViewById(R.id.allow_decimals);
    		return v;
    	}
    	    	
    	@Override
    	public void load() {
    		this.entity = null;
    		// The switch is reset before filling so no earlier state remains.
    		this.allowDecimalsView.setChecked(false);
    		if (this.getUnit() != null) {
    			this.descriptionView.setText(this.getUnit().getDescription());
    			this.allowDecimalsView.setChecked(this.getUnit().getAllowDecimals());
    		}
    		else {//Unit defaults
    			// A new unit defaults to allowing decimals.
    			this.allowDecimalsView.setChecked(true);
    		}
    		super.load();
    	}
    	
    	@Override
    	public boolean validate() {
    		// Returning false stops the save when the activity is gone or closing.
    		if (getActivity() == null || getActivity().isFinishing()) return false;
    		boolean dataInvalid = false;
			// Clears any earlier error so a corrected field no longer shows it.
			descriptionView.setError(null);
			// Whitespace-only input such as "   " trims to empty and counts as missing. The
			// uniqueness check below gets the untrimmed text.
			if(SSUtil.empty(this.descriptionView.getText().toString().trim())) {
				descriptionView.setError(this.getString(R.string.error_field_required));
				descriptionView.requestFocus();
				dataInvalid = true;
			}
			else {//Ensure description is unique
				Unit unit = this.getUnit();
				if (unit == null) {//In case it is an add
					// A fresh Unit is passed for an add, so the check always receives a unit.
					unit = new Unit();
				}
				if (!Unit.isDescriptionUnique(getActivity(), unit, this.descriptionView.getText().toString())) {
					descriptionView.setError(this.getString(R.string.error_unit_description_already_used));
					descriptionView.requestFocus();
					dataInvalid = true;
				}
			}
			// True only when no field was flagged.
			return !dataInvalid;
    	}
    	
    	@Override
    	protected Unit applyChanges() {
    		Unit unit = this.getUnit();
    		// With no changes nothing is written or synced and the current unit is returned as is,
    		// which is null for an untouched add.
    		if (this.anyChanges()) {
    			if (unit == null) {
    				unit = new Unit();
    			}
    			unit.setDescription(this.descriptionView.getText().toString());
    			unit.setAllowDecimals(this.allowDecimalsView.isChecked());
    			Unit.updateOrAdd(this.getActivity(), unit);
    			// Sync starts only after the save above.
    			this.performSync();
    		}
    		return unit;
    	}
    	    	
    	@Override
    	public boolean anyChanges() {
    		Unit unit = this.getUnit();
    		// For an add, the form is compared with a fresh Unit's values.
    		if (unit == null) {
    			unit = new Unit();
    		}
    		if (SSComparer.isNotEqual(unit.getDescription(), this.descriptionView.getText().toString())) return true;
    		// The switch state counts as a change in the same way as the description text.
    		if (SSComparer.isNotEqual(unit.getAllowDecimals(), this.allowDecimalsView.isChecked())) return true;
			return false;
   		}

    	@Override
    	protected int getLayoutRes() {
    		return R.layout.unit_edit;
    	}
    	
    	@Override
    	protected int getAddTitleRes() {
    		return R.string.title_add_unit;
    	}
    	
    	@Override
    	protected int getEditTitleRes() {
    		return R.string.title_edit_unit;
    	}

    	@Override
    	protected int getOptionsMenuRes() {
    		return R.menu.unit_edit_menu;
    	}

        @Override
        protected Class getEntityClass() {
            return Unit.class;
        }

    	protected void initViewHelp() {
    	}
    }
}

/*
 * Adds an editor fragment for one Item to the activity's content view, passing the launch extras
 * as its arguments; the fragment edits description, prices, active flag, item type, long
 * description, unit and GST rate. Unit and GST rate are held as ids and loaded by id on demand,
 * and each setter drops the cached object so the next getter reloads it. Both are picked in
 * separate selection activities whose results set the id and a changed flag. validate checks the
 * form, and applyChanges writes the views into the item and saves and syncs it when anyChanges
 * finds a difference. The ids and flags travel through saved instance state across recreation.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.math.BigDecimal;
import java.util.List;

/**
 * Sub-activity for editing an Item
 */
public class ItemEditActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fragment is only created when none is attached at the content id; after recreation the
		// fragment manager restores the existing one, so a second editor is not stacked on top.
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new ItemEditFragment();
			// The intent extras become the fragment arguments, so UNIT_ID and GSTRATE_ID extras
			// seed the unit and GST rate in onCreateView when there is no saved state.
			fragment.setArguments(this.getIntent().getExtras());
			fm.beginTransaction()
			.add(android.R.id.content, fragment)
			.commit();
		}
	}

	public static class ItemEditFragment extends EntityEditFragment {
		/**
		 * These keys are read from the launch arguments and are also used to write and read the
		 * saved instance state.
		 */
		public static final String UNIT_ID = "au.com.welriza.android.unitId";
		public static final String GSTRATE_ID = "au.com.welriza.android.gstrateId";
		// UI references
		protected EditText descriptionView;
		protected View unitForm;
		protected TextView unitView;
		protected EditText priceView;
		protected EditText costPriceView;
		protected CompoundButton activeView;
		
		protected ConfirmChangeUnitDialog confirmChangeUnitDialog;
	
		/**
		 * Set when the user clears the unit, so loadUnit shows an empty unit instead of refilling
		 * the id from the stored item.
		 */
		protected boolean unitRemoved = false;
		protected String unitId;
		protected Unit unit;
		protected String gstRateId;
		protected GSTRate gstRate;
		
		protected Spinner itemTypeSpinner = null;
		protected EditText longDescriptionView;
		protected View gstRateLabelView;
		protected View gstRateForm;
		protected TextView gstRateView;
		
		/**
		 * These flags make anyChanges report a change after a pick or clear, because the unit and
		 * GST rate are not compared with the item there; applyChanges resets both after saving.
		 */
		protected boolean unitChanged = false;
		protected boolean gstRateChanged = false;
		
		public Unit getUnit() {
			// Returns the cached unit if present, else looks it up by id and caches it; with no
			// id, or when the lookup finds nothing, the result is null and the next call queries
			// again.
			if (this.unit != null) {
				return this.unit;
			}
			
			if (this.getUnitId() != null) {
				this.unit = (Unit) DomainDBEntity.getEntityForId(this.getActivity(), Unit.class, this.getUnitId());
			}
			
			return this.unit;
		}
		
		public String getUnitId() {
			return this.unitId;
		}
		
		public void setUnitId(String unitId) {
			// The cache is dropped even when the id is unchanged, so getUnit always reloads after
			// a set.
			this.unit = null;
			this.unitId = unitId;
		}
		
		/*
		 * Falls back to the default GST rate when none is set
		 */
		public GSTRate getGSTRate() {
			// When the default is used, its id is also stored, so validate's GST id check and
			// later calls see it as the chosen rate; with no id and no default configured, both
			// stay null.
			if (this.gstRate != null) {
				return this.gstRate;
			}
			
			if (this.getGSTRateId() != null) {
				this.gstRate = (GSTRate) DomainDBEntity.getEntityForId(this.getActivity(), GSTRate.class, this.getGSTRateId());
			}
			
			if (this.gstRate == null) {
				this.gstRate = SettingsHelper.instance().getDefaultGstRate();
				
				if (this.gstRate != null) {
					this.gstRateId = this.gstRate.getId();
				}
			}
			
			return this.gstRate;
		}
		
		public String getGSTRateId() {
			return this.gstRateId;
		}

		
		
		public void setGSTRateId(String gstRateId) {
			// Clearing the cached rate forces getGSTRate to resolve the new id, or to fall back to
			// the default when the id is null.
			this.gstRate = null;
			this.gstRateId = gstRateId;
		}	
		
		public Item getItem() {
			return (Item) this.getEntity();
		}
		
		/**
		 * The dialog is not shown once the activity is gone or finishing. Positive selects a new
		 * unit through changeUnit, negative clears it through clearUnit, and neutral only cancels.
		 */
		protected void confirmChangeUnit() {
			if (this.getActivity() == null || this.getActivity().isFinishing())
				return;
			
			this.confirmChangeUnitDialog = new ConfirmChangeUnitDialog();
			this.confirmChangeUnitDialog.setTarget(this);			
			this.confirmChangeUnitDialog.setTitle(this.getString(R.string.title_confirm_change_unit));			
			this.confirmChangeUnitDialog.setMessage(this.getString(R.string.message_confirm_change_unit));
			this.confirmChangeUnitDialog.setPositiveText(this.getString(R.string.action_select_new_unit));				
			this.confirmChangeUnitDialog.setNegativeText(this.getString(R.string.action_clear_unit));				
			this.confirmChangeUnitDialog.setNeutralText(this.getString(R.string.action_cancel));				
			this.confirmChangeUnitDialog.show(this.getParentFragmentManager());
		}	
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// When a dialog reference is still held, it is re-targeted at this instance so its
			// button handlers reach the current fragment.
			if (this.confirmChangeUnitDialog != null) {
				this.confirmChangeUnitDialog.setTarget(this);
			}

			// Result launchers are registered in onCreate because the AndroidX result API requires
			// registration before the fragment is started; registering later throws.
			selectUnitActivityResultLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if (getActivity() == null || getActivity().isFinishing())
								return;

							if (result.getResultCode() == Activity.RESULT_OK)
							{
								final Intent intent = result.getData();
								// The new id replaces the cached unit, unitRemoved is reset so
								// loadUnit displays it, and unitChanged makes the pick count as an
								// unsaved change.
								setUnitId(intent.getStringExtra("au.com.welriza.android.activity.selectedUnitId"));
								ItemEditFragment.this.unitRemoved = false;
								ItemEditFragment.this.unitChanged = true;
								ItemEditFragment.this.loadUnit();
							}
						}
					});
			
			selectGSTRateActivityResultLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if (getActivity() == null || getActivity().isFinishing())
								return;

							if (result.getResultCode() == Activity.RESULT_OK)
							{
								final Intent intent = result.getData();
								// As with the unit, the new id clears the cached rate and the
								// changed flag marks the form dirty before the label is refreshed.
								setGSTRateId(intent.getStringExtra("au.com.welriza.android.activity.selectedGSTRateId"));
								ItemEditFragment.this.gstRateChanged = true;
								ItemEditFragment.this.loadGstRate();
							}
						}
					});
			
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The view returned by the base class holds all the ids looked up below.
			View view = super.onCreateView(inflater, container, savedInstanceState);
			
			this.descriptionView					= (EditText) view.findViewById(R.id.description);
            this.unitForm         					= view.findViewById(R.id.unit_form);
            this.unitView 							= (TextView) view.findViewById(R.id.unit);
            this.priceView 							= (EditText) view.findViewById(R.id.price);
            this.costPriceView 						= (EditText) view.findViewById(R.id.cost_price);
            this.activeView 						= (CompoundButton) view.findViewById(R.id.active);
            this.itemTypeSpinner 					= (Spinner) view.findViewById(R.id.item_type_spinner);
            this.gstRateLabelView 					= view.findViewById(R.id.gstrate_label);
            this.gstRateForm 						= view.findViewById(R.id.gstrate_form);
            this.gstRateView 						= (TextView) view.findViewById(R.id.gstrate);
            this.longDescriptionView 				= (EditText) view.findViewById(R.id.long_description);
            
            // getItemTypePositionFor compares entries with ==, so an item's type is only matched
            // when it is the same object as one in this list.
            List<ItemType> itemTypes 				= ItemType.getAll();
            
            this.itemTypeAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.spinner, itemTypes);
            this.itemTypeAdapter.setDropDownViewResource(R.layout.spinner_droppeddown);
            itemTypeSpinner.setAdapter(this.itemTypeAdapter);
            
			// Saved state wins over the launch arguments so a rotation keeps the unit and GST rate
			// picked in this session, along with the flags that mark them as changed.
			if (savedInstanceState != null) {
	        	this.setUnitId(savedInstanceState.getString(ItemEditFragment.UNIT_ID));
	        	this.setGSTRateId(savedInstanceState.getString(ItemEditFragment.GSTRATE_ID));
	        	this.unitRemoved = savedInstanceState.getBoolean("unitRemoved");
	        	this.unitChanged = savedInstanceState.getBoolean("unitChanged");
	        	this.gstRateChanged = savedInstanceState.getBoolean("gstRateChanged");
			} else if (this.getArguments() != null) {
				this.setUnitId(this.getArguments().getString(ItemEditFragment.UNIT_ID));
				this.setGSTRateId(this.getArguments().getString(ItemEditFragment.GSTRATE_ID));
			}
			
		    // When the soft keyboard hides, focus is taken off the price field; showing the
		    // keyboard does nothing.
		    SoftKeyboardHandledLinearLayout root = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.main_view);
			root.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {				
				@Override
				public void onSoftKeyboardShow() {					
				}
				
				@Override
				public void onSoftKeyboardHide() {
					priceView.clearFocus();
				}
			});
            
            // With no resolvable unit the picker opens directly; otherwise the user first chooses
            // to replace, clear or cancel. A unit id whose lookup fails also counts as no unit
            // here.
            this.unitForm.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Unit unit = getUnit();	        			
					if (unit == null)	        						
	        			changeUnit();
	        		else
        				confirmChangeUnit();
        		}	        	
        	});
            
            // Any earlier required-rate error on the label is cleared before the picker opens.
            this.gstRateForm.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			ItemEditFragment.this.gstRateView.setError(null);
        			Intent intent = new Intent();
        			intent.setClass(ItemEditFragment.this.getActivity(), SelectGSTRateActivity.class);
        			selectGSTRateActivityResultLauncher.launch(intent);
        		}	        	
        	});
            
            SSUtil.setSelectAllOnFocus(this.priceView);
            SSUtil.setSelectAllOnFocus(this.costPriceView);

			return view;
		}
		
 
		
		/**
		 * For adapter entries [A, B, C] with default B, a null type or a type not in the list
		 * gives 1; the default is only sought by identity too, and 0 is returned when neither
		 * matches.
		 */
		protected int getItemTypePositionFor(ItemType itemType) {
			if (itemType != null)
				for (int i = 0; i < this.itemTypeAdapter.getCount(); i++) {
					if (this.itemTypeAdapter.getItem(i) == itemType)
						return i;
				}
			
			for (int i = 0; i < this.itemTypeAdapter.getCount(); i++) {
				if (this.itemTypeAdapter.getItem(i) == ItemType.getDefault())
					return i;
			}
			
			return 0;
		}
		
		protected void changeUnit() {
			// The error set by a failed validation is cleared so it does not linger after a new
			// unit is chosen.
			this.unitView.setError(null);
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), SelectUnitActivity.class);
			selectUnitActivityResultLauncher.launch(intent);			
		}
		
		protected void clearUnit() {
			// Setting unitRemoved stops loadUnit from restoring the item's unit, and unitChanged
			// lets the save go through, where getUnit then returns null and the item's unit is
			// cleared.
			this.unitView.setError(null);
			this.setUnitId(null);
    		this.unitRemoved = true;
    		this.unitChanged = true;
			this.loadUnit();
    	}
		
		@Override
        public void onSaveInstanceState(Bundle outState) {
			// Only ids and flags are saved; the unit and rate objects are resolved again from the
			// ids after restore.
			outState.putString(ItemEditFragment.UNIT_ID, this.getUnitId());
			outState.putString(ItemEditFragment.GSTRATE_ID, this.getGSTRateId());
			outState.putBoolean("unitRemoved", this.unitRemoved);
			outState.putBoolean("unitChanged", this.unitChanged);
			outState.putBoolean("gstRateChanged", this.gstRateChanged);
		  	super.onSaveInstanceState(outState);
		}
		
		@Override
		protected void entityChangedHook() {
			// When the edited entity switches, the per-entity selections are dropped so loadUnit
			// and loadGstRate re-read the ids from the new item.
			this.unitRemoved 			= false;
			this.setUnitId(null);
			this.setGSTRateId(null);
		}	

    	@Override
    	public void load() {
    		this.entity 				= null;
    		// The active box starts checked, so a new item is active unless the user unchecks it.
    		this.activeView.setChecked(true);
    		
    		Item item = this.getItem();
    		
    		if (item != null) {    			
	    		this.descriptionView.setText(item.getDescription());
	    		this.priceView.setText(SSUtil.formatNumberForInput(this.getActivity(), item.getPrice()));
	    		this.costPriceView.setText(SSUtil.formatNumberForInput(this.getActivity(), item.getCostPrice()));
	    		this.activeView.setChecked(item.getActive());
	    		this.longDescriptionView.setText(item.getLongDescription());
	    		this.itemTypeSpinner.setSelection(this.getItemTypePositionFor(item.getItemType()));
    		} else {
    			// With no item, the spinner selects the default item type.
    			this.itemTypeSpinner.setSelection(this.getItemTypePositionFor(null));
    		}

    		// loadUnit fills the unit id from the item only if no id came from arguments, saved
    		// state or a pick.
    		this.loadUnit();
    		
    		// When GST is off, loadGstRate is not called here, but applyChanges still calls
    		// getGSTRate, which can fall back to the default rate.
    		if (SettingsHelper.instance().getUseGst()) {
    			this.gstRateLabelView.setVisibility(View.VISIBLE);
    			this.gstRateForm.setVisibility(View.VISIBLE);
    			this.loadGstRate();
    		} else {
    			this.gstRateLabelView.setVisibility(View.GONE);
    			this.gstRateForm.setVisibility(View.GONE);
    		}
    		
    		super.load();
    	}

    	protected void loadUnit() {
    		// Load the units name
    		Item item 					= this.getItem();

    		// On first load populate the units Id from the item ...
    		if (item != null && this.getUnitId() == null && !unitRemoved)
    			this.setUnitId(item.getUnitId());
    		
    		// Example: the item has unit U and the user clears it, so the id is null and
    		// unitRemoved is true; the refill above is skipped and the label stays blank, whereas
    		// without the flag U would return.
    		if (this.unitRemoved) {
    			this.unitView.setText("");
    			return;
    		}
    		
    		if (SSUtil.empty(this.getUnitId())) {
    			this.unitView.setText("");
    			return;
    		}
    		
    		// If an id is set but no unit is found, the label keeps its previous text.
    		if (this.getUnit() != null)
    			this.unitView.setText(this.getUnit().toString());
    	}
    	
    	/**
    	 * Unlike the unit, there is no removed flag: a null id is always refilled from the item,
    	 * and an item without a rate shows the default rate through getGSTRate.
    	 */
    	protected void loadGstRate() {
    		// Load the GST rate name
    		Item item 					= this.getItem();

    		// On first load populate the gstRateId from the item ...
    		if (item !=null && this.getGSTRateId() == null)
    			this.setGSTRateId(item.getGstRateId());
    		
    		GSTRate gstRate = this.getGSTRate();
    		
    		if (gstRate == null)
    			this.gstRateView.setText("");
    		else
    			this.gstRateView.setText(gstRate.toString());
    	}

        @Override
        public boolean validate() {
        	// Returns false without checking anything once the activity is gone or finishing.
        	if (this.getActivity() == null || this.getActivity().isFinishing())
        		return false;
        		
			// Reset errors.
			this.descriptionView.setError(null);
			this.priceView.setError(null);
			this.costPriceView.setError(null);
			
			// Store the entered values.
			String description 			= this.descriptionView.getText().toString().trim();
			String price 				= this.priceView.getText().toString().trim();
			String costPrice 			= this.costPriceView.getText().toString().trim();
			
			boolean cancel 				= false;
			View focusView 				= null;
	
			// Check for a valid description.
			if (SSUtil.empty(description.trim()))
			{
				this.descriptionView.setError(this.getString(R.string.error_field_required));
				focusView 				= this.descriptionView;
				cancel 					= true;
			}
	
			// Check for a valid price.
			if (!SSUtil.empty(price))
				try {
					// Any exception from parsing, or the range check below, lands in the catch.
					// For example, 10000000000.00 exceeds 9999999999.99 and is reported as an
					// invalid price.
					BigDecimal value = SSUtil.parseNumberFromInput(this.priceView);
	
					if (value.compareTo(new BigDecimal("-9999999999.99")) < 0
							|| value.compareTo(new BigDecimal("9999999999.99")) > 0)
						throw new NumberFormatException("amount out of range"); 
					
				} catch (Exception ex) {
					this.priceView.setError(this.getString(R.string.error_invalid_price));
					// focusView keeps the first field in error: a description error keeps focus on
					// description even if the price is also bad.
					focusView 			= cancel ? focusView : this.priceView;
					cancel 				= true;
				}
	
			// Check for a valid cost price.
			if (!SSUtil.empty(costPrice))
				try {
					BigDecimal value = SSUtil.parseNumberFromInput(this.costPriceView);
					
					if (value.compareTo(new BigDecimal("-9999999999.99")) < 0
							|| value.compareTo(new BigDecimal("9999999999.99")) > 0)
						throw new NumberFormatException("amount out of range"); 
					
				} catch (Exception ex) {
					this.costPriceView.setError(this.getString(R.string.error_invalid_cost_price));
					focusView 			= cancel ? focusView : this.costPriceView;
					cancel 				= true;
				} 
			
			// Focus the first form field with an error.
			if (focusView != null)
				focusView.requestFocus();
			
			// This check runs after the focus step and returns at once, showing a message, even
			// when field errors were already found. It passes when a rate was picked or when
			// getGSTRate stored the default id during load.
			if (SettingsHelper.instance().getUseGst() && SSUtil.empty(this.getGSTRateId())) {
				DialogHelper.displayMessage(this, this.getString(R.string.error_gstrate_required));
		        this.gstRateView.setError(this.getString(R.string.error_gstrate_required));
		        return false;        	        					
			}
			
			if (!cancel) {
				// When adding, a fresh Item is passed to the uniqueness check; the check is only
				// reached when no field error was found.
				Item item 				= this.getItem() == null ? new Item() : this.getItem();
				
				// Check for a valid description and unit.
	        	if (!Item.isDescriptionAndUnitUnique(this.getActivity(), item, description, this.getUnit())) {
	        		this.descriptionView.setError(this.getString(R.string.error_item_description_and_unit_already_used));
	        		this.descriptionView.requestFocus();
	        		cancel 				= true;
	        	}
			}

			if (cancel)
				// There was an error; don't attempt to save.
				return false;
			else
				return true;
        }
        
        @Override
		protected Item applyChanges() { 
        	// When nothing changed, the current item, possibly null, is returned unsaved.
        	// Otherwise a new Item is created when adding, filled from the views and the resolved
        	// unit and rate, stored through updateOrAdd, and synced.
        	Item item 					= this.getItem();
        	        	
        	if (!this.anyChanges())
        		return item;
        	
			if (item == null) 
				item = new Item();

			item.setDescription(this.descriptionView.getText().toString().trim());
			item.setUnit(this.getUnit());
			item.setPrice(SSUtil.parseNumberFromInputNoException(this.priceView));
			item.setCostPrice(SSUtil.parseNumberFromInputNoException(this.costPriceView));
			item.setActive(this.activeView.isChecked());
			item.setGstRate(this.getGSTRate());
			// The item type is taken from the spinner's selected position in the same adapter used
			// by getItemTypePositionFor.
			item.setItemType(this.itemTypeAdapter.getItem(this.itemTypeSpinner.getSelectedItemPosition()));
			item.setLongDescription(this.longDescriptionView.getText().toString());
			
			Item.updateOrAdd(this.getActivity(), item);
			this.performSync();
			this.unitChanged 			= false;
			this.gstRateChanged 		= false;
		
			return item;
		}
        
        @Override
		public boolean anyChanges() { 
        	// The flags are checked first because the unit and GST rate are never compared with
        	// the item below.
        	if (this.unitChanged)
        		return true;        		

        	if (this.gstRateChanged)
        		return true;        		
        	
        	Item item 					= this.getItem();
        	
			// When adding, fields are compared with a fresh Item, so any entered value that
			// differs from a new item's values counts as a change.
			if (item == null) 
				item = new Item();
			
			if (SSComparer.isNotEqual(item.getDescription(), this.descriptionView.getText().toString().trim()))
				return true;
			
			if (SSComparer.isNotEqual(item.getPrice(), SSUtil.parseNumberFromInputNoException(this.priceView)))
				return true;
			
			if (SSComparer.isNotEqual(item.getCostPrice(), SSUtil.parseNumberFromInputNoException(this.costPriceView)))
				return true;
			
			ItemType itemType 			= this.itemTypeAdapter.getItem(this.itemTypeSpinner.getSelectedItemPosition());
			// Item types are compared by name rather than by identity.
			boolean changed 			= SSComparer.isNotEqual(item.getItemType().name, itemType.name);
			
			if (changed)
				return true;
			
			if (SSComparer.isNotEqual(item.getLongDescription(), this.longDescriptionView.getText().toString()))
				return true;
			
			if (SSComparer.isNotEqual(item.getActive(), this.activeView.isChecked()))
				return true;

			return false;
		}

        /**
         * These hooks give the base fragment the entity class and the layout, title and menu
         * resources.
         */
        @Override
    	protected Class getEntityClass() {
    		return Item.class;
    	}

    	@Override
    	protected int getLayoutRes() {
    		return R.layout.item_edit;
    	}
    	
    	@Override
    	protected int getAddTitleRes() {
    		return R.string.title_add_item;
    	}

    	@Override
    	protected int getEditTitleRes() {
    		return R.string.title_edit_item;
    	}
    	
    	@Override
    	protected int getOptionsMenuRes() {
    		return R.menu.item_edit_menu;
    	}
    	
    	protected void initViewHelp() {
    	
	}

		/**
		 * Button handlers reach the editor through the target fragment set in confirmChangeUnit
		 * and cast it to ItemEditFragment.
		 */
		public static class ConfirmChangeUnitDialog extends SSConfirmDialogFragment {

			@Override
			protected void onPositiveClick() {		  
				ItemEditFragment target = (ItemEditFragment)this.getTargetFragment();
				
				target.changeUnit();
				super.onPositiveClick();
			}		

			@Override
			protected void onNegativeClick() {
				ItemEditFragment target = (ItemEditFragment)this.getTargetFragment();
				
				target.clearUnit();				
				super.onNegativeClick();
			}		

			@Override
			protected void onNeutralClick() {
				// Deliberately cancelled
				super.onNeutralClick();
			}		
		}
    	
    	/**
    	 * Both launchers are assigned in onCreate and used by changeUnit and the GST rate form's
    	 * click handler.
    	 */
    	ActivityResultLauncher<Intent> selectUnitActivityResultLauncher;
    	ActivityResultLauncher<Intent> selectGSTRateActivityResultLauncher;
		/**
		 * Shared by the spinner, getItemTypePositionFor, applyChanges and anyChanges; it is built
		 * in onCreateView.
		 */
		protected ArrayAdapter<ItemType> itemTypeAdapter = null;
	}
}

/*
 * Shows a popup that views and edits one stored system setting. The activity adds an edit fragment
 * to its content area once, passing the intent extras to it as arguments. The fragment's load()
 * hides every input and then shows only the one that matches the setting's name or type code. A
 * tax rate is chosen in a separate picker activity and held as a pending id, kept across
 * recreation, until applyChanges() writes it. Saving runs validate() and then applyChanges(),
 * which stores and syncs only when anyChanges() finds a difference, and then finishes with the
 * entity id and RESULT_OK.
 */
package au.com.welriza.android.activity.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.SelectGSTRateActivity;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.DocumentCustomerAddressPosition;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;

import java.util.List;

/**
 *  View or edit preferences
 *  Intent fields: 
 *  	- Bundle intent extra fields:
 *  		- EntityEditFragment.ENTITY_ID - id of preference to edit
 * 
 *  Return fields
 *  	- If ok, any changes will have been applied and Activity.RESULT_OK will be returned
 *  
 */

public class SystemSettingEditActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(android.R.id.content);

        // After recreation the fragment manager restores the fragment it already holds, so a new
        // one is added only when none is found; adding one every time would stack a second copy on
        // top.
        if (f == null) {
            f = new SystemSettingEditFragment();
            // The intent extras, including the entity id described above, become the fragment's
            // arguments.
            f.setArguments(getIntent().getExtras());

            fm.beginTransaction().add(android.R.id.content, f).commit();
        }
    }
	
	/**
	 * Returns an integer resource id, not a percentage value, so the size can differ per resource
	 * configuration.
	 */
	@Override
	protected int getWidthPercentRes() {
	    return R.integer.system_setting_edit_width_percent;
	}
	
	@Override
	protected int getHeightPercentRes() {
        return R.integer.system_setting_edit_height_percent;
	}

    /**
     * Binds the setting to its views, keeps the pending tax rate choice, and decides through
     * validate, anyChanges and applyChanges whether and how the setting is written.
     */
    public static class SystemSettingEditFragment extends EntityEditFragment {
        /**
         * Bundle key under which the pending tax rate id is kept in the saved instance state.
         */
        public static final String DEFAULT_GSTRATE_ID       = "au.com.welriza.android.defaultGstrateId";

        protected TextView demoCompanyEditInfoView;
        protected TextView descriptionView;
        protected TextView informationView;
        /**
         * Cache of the GSTRate for defaultGstRateId; setDefaultGSTRateId clears it so that it
         * never refers to an older id.
         */
        protected GSTRate defaultGstRate;

        protected View defaultGstrateForm;
        protected TextView defaultGstrateView;
        protected EditText stringValueView;
        protected Spinner customerAddressPositionSpinner;
        /**
         * Stays null until onCreateView runs, and both anyChanges and applyChanges read from it,
         * so those methods need the view to exist first.
         */
        protected ArrayAdapter<DocumentCustomerAddressPosition> customerAddressPositionAdapter = null;
        protected EditText numberValueView;
        protected EditText integerValueView;
        protected CheckBox booleanValueCheckbox;

        // Note: defaultGSTRateId is not saved in the entity until applyChanges is performed() and then saved.
        // Until then it is stored in this attribute and saved to the UI settings.
        protected String defaultGstRateId;

        public SystemSetting getSystemSetting() {
            return (SystemSetting) getEntity();
        }

        /**
         * Returns the cached rate if there is one; otherwise it looks the rate up by the pending
         * id. With a null id it returns null and does not cache, so each call checks again.
         */
        public GSTRate getDefaultGSTRate() {
            if (defaultGstRate != null) {
                return defaultGstRate;
            }
            if (getDefaultGSTRateId() != null) {
                defaultGstRate = (GSTRate) DomainDBEntity.getEntityForId(getActivity(), GSTRate.class, getDefaultGSTRateId());
            }

            return defaultGstRate;
        }
        public String getDefaultGSTRateId() {
            return defaultGstRateId;
        }
        public void setDefaultGSTRateId(String defaultGSTRateId) {
            // The cache is dropped first, so after a switch from id A to id B the next
            // getDefaultGSTRate call loads B rather than returning A's rate.
            defaultGstRate = null;
            this.defaultGstRateId = defaultGSTRateId;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Every view below is found in the view the superclass returns, so that layout must
            // contain each of these ids; findViewById gives null for a missing id, and later calls
            // on that field would throw.
            View v = super.onCreateView(inflater, container, savedInstanceState);

            demoCompanyEditInfoView = (TextView) v.findViewById(R.id.demo_company_edit_info);
            descriptionView = (TextView) v.findViewById(R.id.description);

            informationView = (TextView) v.findViewById(R.id.information);
            defaultGstrateForm = v.findViewById(R.id.default_gstrate_form);
            defaultGstrateView = (TextView) v.findViewById(R.id.default_gstrate);
            stringValueView = (EditText) v.findViewById(R.id.string_value);
            customerAddressPositionSpinner = (Spinner) v.findViewById(R.id.customer_address_position_spinner);
            numberValueView = (EditText) v.findViewById(R.id.number_value);
            integerValueView = (EditText) v.findViewById(R.id.integer_value);
            booleanValueCheckbox = (CheckBox) v.findViewById(R.id.boolean_value);

            // Spinner used for the customer address position.
            List<DocumentCustomerAddressPosition> spinnerArray = DocumentCustomerAddressPosition.getAll();
            // Spinner positions follow the order of getAll(), and getCustomerAddressPositionFor
            // maps enum values back to these positions.
            customerAddressPositionAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner, spinnerArray);
            customerAddressPositionAdapter.setDropDownViewResource(R.layout.spinner_droppeddown);
            customerAddressPositionSpinner.setAdapter(customerAddressPositionAdapter);

            // The demo notice is shown here, and validate() also blocks saving for a demo company.
            if (TenantHelper.isDemoCompany(getActivity())) {
                demoCompanyEditInfoView.setVisibility(View.VISIBLE);
            } else {
                demoCompanyEditInfoView.setVisibility(View.GONE);
            }

            SoftKeyboardHandledLinearLayout softKeyboardHandledView = (SoftKeyboardHandledLinearLayout)v.findViewById(R.id.main_view);
            softKeyboardHandledView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
                @Override
                public void onSoftKeyboardShow() {
                }

                @Override
                public void onSoftKeyboardHide() {
                    // Drops focus from the numeric fields once the keyboard is gone, so no field
                    // is left focused while nothing is being typed.
                    numberValueView.clearFocus();
                    integerValueView.clearFocus();

                }
            });

            // Tapping the tax rate row clears any error on it and opens the picker; the picker's
            // result comes back through the launcher registered in onCreate.
            defaultGstrateForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    defaultGstrateView.setError(null);

                    Intent i = new Intent();
                    i.setClass(getActivity(), SelectGSTRateActivity.class);
                    selectGSTRateActivityResultLauncher.launch(i);
                }
            });

            SSUtil.setSelectAllOnFocus(numberValueView);
            SSUtil.setSelectAllOnFocus(integerValueView);

            return v;
        }

        /**
         * It must be registered in onCreate, before the fragment is started, because AndroidX
         * refuses registration at a later stage.
         */
        ActivityResultLauncher<Intent> selectGSTRateActivityResultLauncher;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            selectGSTRateActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A result that arrives after the fragment is detached or while the
                        // activity is finishing is ignored.
                        if (getActivity() != null && !(getActivity().isFinishing())) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // The picked id is held only as the pending value, not written to
                                // the setting, and load() runs again so the label shows the new
                                // rate.
                                setDefaultGSTRateId(result.getData().getStringExtra("au.com.welriza.android.activity.selectedGSTRateId"));

                                load();
                            }
                        }
                    }
                }
            );

            // The pending id is restored before super.onCreate, so a rate picked before rotation
            // is not lost.
            if (savedInstanceState != null) {
                setDefaultGSTRateId(savedInstanceState.getString(DEFAULT_GSTRATE_ID));
            }

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Keeps the unsaved tax rate choice through recreation; the setting itself only
            // receives it in applyChanges.
            outState.putString(DEFAULT_GSTRATE_ID, getDefaultGSTRateId());

            super.onSaveInstanceState(outState);
        }

        @Override
        public void load() {
            entity = null;
            SystemSetting systemSetting = getSystemSetting();

            // Every input starts hidden, and the branches below show at most one of them; a type
            // code with no case leaves all inputs hidden.
            defaultGstrateForm.setVisibility(View.GONE);
            stringValueView.setVisibility(View.GONE);
            customerAddressPositionSpinner.setVisibility(View.GONE);
            numberValueView.setVisibility(View.GONE);
            integerValueView.setVisibility(View.GONE);
            booleanValueCheckbox.setVisibility(View.GONE);

            // Check for specific names before type
            if (systemSetting != null) {
                descriptionView.setText(systemSetting.getDescription(getActivity()) + ":");
                informationView.setText(systemSetting.getInformation(getActivity()));

                // Special names are checked before the type code, so defaultTaxRate always uses
                // the picker whatever its type is.
                if (systemSetting.getName().equals("defaultTaxRate")) {
                    defaultGstrateForm.setVisibility(View.VISIBLE);

                    GSTRate defaultGSTRate = systemSetting.getDefaultGSTRate();
                    if (defaultGSTRate != null) {
                        defaultGstrateView.setText(systemSetting.getDefaultGSTRate().toString());

                        // The stored rate seeds the pending id only when none is pending, so a
                        // picked or restored choice is not overwritten by the stored value.
                        if (getDefaultGSTRateId() == null) {
                            setDefaultGSTRateId(systemSetting.getDefaultGSTRate().getId());
                        }
                    } else {
                        defaultGstrateView.setText("");
                    }
                } else if (systemSetting.getName().equals("documentCustomerAddressPosition")) {
                    customerAddressPositionSpinner.setVisibility(View.VISIBLE);
                    try {
                        // valueOf throws for an unknown or null name; the catch then leaves the
                        // spinner at its current selection.
                        DocumentCustomerAddressPosition value = DocumentCustomerAddressPosition.valueOf(systemSetting.getStringValue());
                        customerAddressPositionSpinner.setSelection(getCustomerAddressPositionFor(value));
                    } catch (Exception e) {
                        // Invalid or missing enum name.
                    }
                } else {
                    // Code 1 is edited as text, 2 as a formatted number, 5 as an integer and 3 as
                    // a checkbox.
                    switch (systemSetting.getType()) {
                        case 1: {
                            stringValueView.setVisibility(View.VISIBLE);
                            stringValueView.setText(systemSetting.getStringValue());

                            boolean multiline = systemSetting.getMultiline();
                            if (multiline) {
                                stringValueView.setSingleLine(false);
                                stringValueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            } else {
                                stringValueView.setSingleLine(true);
                                stringValueView.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            break;
                        }
                        case 2: {
                            numberValueView.setVisibility(View.VISIBLE);
                            numberValueView.setText(SSUtil.formatNumberForInput(getActivity(), systemSetting.getNumberValue()));
                            break;
                        }
                        case 5: {
                            integerValueView.setVisibility(View.VISIBLE);
                            integerValueView.setText(Integer.toString(systemSetting.getIntegerValue().intValue()));
                            break;
                        }
                        case 3: {
                            booleanValueCheckbox.setVisibility(View.VISIBLE);
                            booleanValueCheckbox.setChecked(systemSetting.getBooleanValue());
                            booleanValueCheckbox.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }

            // Show the pending tax rate selection, if any
            if (getDefaultGSTRate() != null) {
                defaultGstrateView.setText(getDefaultGSTRate().toString());
            }

            // The superclass load runs last, after every field has been filled.
            super.load();
        }

        @Override
        public boolean validate() {
            boolean result = true;

            // A detached or finishing fragment is never treated as valid, and that stops
            // performSave.
            if (getActivity() == null || getActivity().isFinishing()) {
                return false; // Safety check
            }
            // In a demo company nothing is saved: the dialog's button finishes the activity with
            // RESULT_OK and no changes applied, and false is returned so performSave writes
            // nothing.
            if (TenantHelper.isDemoCompany(getActivity())) {
                DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_function_not_available_in_demo_company), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent returnIntent = new Intent();
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    }
                });
                return false;
            }

            // Reset errors.
            stringValueView.setError(null);
            numberValueView.setError(null);
            integerValueView.setError(null);

            String stringValueStr = stringValueView.getText().toString();
            String numberValueStr = numberValueView.getText().toString();
            String integerValueStr = integerValueView.getText().toString();

            SystemSetting setting = getSystemSetting();
            // A mandatory text-edited setting passes when any one of the three text fields has
            // text; fields hidden for other types are simply empty.
            if (setting.getMandatory() && !setting.getName().equals("defaultTaxRate")
                    && !setting.getName().equals("documentCustomerAddressPosition") && setting.getType() != 3) {
                boolean noValueProvided = true;

                if (!SSUtil.empty(stringValueStr)) {
                    noValueProvided = false;
                } else if (!SSUtil.empty(numberValueStr)) {
                    noValueProvided = false;
                } else if (!SSUtil.empty(integerValueStr)) {
                    noValueProvided = false;
                }

                if (noValueProvided) {
                    stringValueView.setError(getString(R.string.error_field_required));
                    numberValueView.setError(getString(R.string.error_field_required));
                    integerValueView.setError(getString(R.string.error_field_required));

                    // A hidden view cannot take focus, so of these three calls only the one for
                    // the field that is shown has any effect.
                    stringValueView.requestFocus();
                    numberValueView.requestFocus();
                    integerValueView.requestFocus();

                    result = false;
                }
            }

            // The parse here only tests the input; applyChanges parses the field again, with no
            // exception, when it stores the value.
            if (!SSUtil.empty(numberValueStr)) {
                try {
                    SSUtil.parseNumberFromInput(numberValueView);
                } catch (Exception e) {
                    numberValueView.setError(getString(R.string.error_invalid_number));

                    numberValueView.requestFocus();
                    result = false;
                }
            }
            if (!SSUtil.empty(integerValueStr)) {
                try {
                    Integer.parseInt(integerValueStr);
                } catch (Exception e) {
                    integerValueView.setError(getString(R.string.error_invalid_number));

                    // The integer field takes focus only if no earlier check failed, so an invalid
                    // number field keeps the focus.
                    if (result) {
                        integerValueView.requestFocus();
                    }
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected void performSave() {
            // A failed validation leaves the popup open with its errors shown; a null from
            // applyChanges also keeps it open.
            if (validate()) {
                DomainDBEntity entity = applyChanges();

                if (entity != null) {
                    // Set entity id in response
                    Intent returnIntent = new Intent();
                    // The saved setting's id goes back to the caller. This also happens when
                    // nothing changed, because applyChanges still returns the setting.
                    returnIntent.putExtra("au.com.welriza.android.entityId", entity.getId());
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            }
        }

        @Override
        protected SystemSetting applyChanges() {
            SystemSetting setting = getSystemSetting();
            if (setting == null) {
                return null;
            }

            // Without a difference nothing is written or synced, and the setting is returned
            // unchanged.
            if (anyChanges()) {
                // The spinner's item is read for every setting, although only
                // documentCustomerAddressPosition uses it.
                DocumentCustomerAddressPosition position = customerAddressPositionAdapter.getItem(customerAddressPositionSpinner.getSelectedItemPosition());

                if (setting.getName().equals("defaultTaxRate")) {
                    // This is the first point at which the pending tax rate id reaches the setting
                    // itself.
                    setting.setEntityId(getDefaultGSTRateId());
                } else if (setting.getName().equals("documentCustomerAddressPosition")) {
                    setting.setStringValue(position.name());
                } else {
                    switch (setting.getType()) {
                        case 1: {
                            setting.setStringValue(stringValueView.getText().toString());
                            break;
                        }
                        case 2: {
                            setting.setNumberValue(SSUtil.parseNumberFromInputNoException(numberValueView));
                            break;
                        }
                        case 5: {
                            try {
                                // Text that does not parse as an int skips the assignment, so the
                                // stored integer value stays as it was.
                                Integer.parseInt(integerValueView.getText().toString());
                                setting.setIntegerValue(Integer.parseInt(integerValueView.getText().toString()));
                            } catch (Exception e) {
                            }
                            break;
                        }
                        case 3: {
                            setting.setBooleanValue(booleanValueCheckbox.isChecked());
                            break;
                        }
                    }
                }

                // The setting is stored locally first, and the sync runs afterwards.
                SystemSetting.updateOrAdd(getActivity(), setting);

                performSync();
            }
            return setting;
        }

        @Override
        public boolean anyChanges() {
            SystemSetting setting = getSystemSetting();
            if (setting == null) {
                return false;
            }

            // The setting is compared against what the views show, and the first difference found
            // returns true.
            DocumentCustomerAddressPosition position = customerAddressPositionAdapter.getItem(customerAddressPositionSpinner.getSelectedItemPosition());

            if (setting.getName().equals("defaultTaxRate")) {
                if (SSComparer.isNotEqual(setting.getEntityId(), getDefaultGSTRateId())) {
                    return true;
                }
            } else if (setting.getName().equals("documentCustomerAddressPosition")) {
                if (SSComparer.isNotEqual(setting.getStringValue(), position.name())) {
                    return true;
                }
            } else {
                // String and number types fall through to the following comparisons
                switch (setting.getType()) {
                    case 1: {
                        if (SSComparer.isNotEqual(setting.getStringValue(), stringValueView.getText().toString())) {
                            return true;
                        }
                    }
                    // A text-type setting also reaches this case, so a stored number that differs
                    // from the parse of the number field can report a change for it too.
                    case 2: {
                        if (SSComparer.isNotEqual(setting.getNumberValue(), SSUtil.parseNumberFromInputNoException(numberValueView))) {
                            return true;
                        }
                    }
                    // An empty or non-integer field makes parseInt throw, and the catch counts
                    // that as no change; the break then ends the chain, so the boolean case runs
                    // only for type 3.
                    case 5: {
                        try {
                            int intValue = Integer.parseInt(integerValueView.getText().toString());
                            if (SSComparer.isNotEqual(setting.getIntegerValue(), intValue)) {
                                return true;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 3: {
                        if (SSComparer.isNotEqual(setting.getBooleanValue(), booleanValueCheckbox.isChecked())) {
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }

        @Override
        protected Class getEntityClass() {
            return SystemSetting.class;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.system_setting_edit;
        }

        @Override
        protected int getAddTitleRes() {
            return 0;
        }

        @Override
        protected int getEditTitleRes() {
            return R.string.title_edit_system_setting;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.system_setting_edit_menu;
        }

        /**
         * Enum constants are compared by identity. A null or unlisted position falls back to the
         * index of getDefault(), and to 0 if the default is not in the list either.
         */
        protected int getCustomerAddressPositionFor(DocumentCustomerAddressPosition position) {
            if (position != null) {
                for (int i = 0; i < customerAddressPositionAdapter.getCount(); i++) {
                    if (customerAddressPositionAdapter.getItem(i) == position) {
                        return i;
                    }
                }
            }

            // Return the default when not found.
            DocumentCustomerAddressPosition defaultPosition = DocumentCustomerAddressPosition.getDefault();
            for (int i = 0; i < customerAddressPositionAdapter.getCount(); i++) {
                if (customerAddressPositionAdapter.getItem(i) == defaultPosition) {
                    return i;
                }
            }
            return 0; // Finally just return the first item.
        }

        protected void initViewHelp() {
            // None
        }

        protected int getThemeId() {
            return 0;
        }
    }
}

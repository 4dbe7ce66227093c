/*
 * A popup activity that hosts one fragment showing a single SystemSetting as read-only values. The
 * fragment's load() fills the description and information fields, then shows the value according
 * to the setting's name or type code, and finally calls the base load(). Tapping the form or
 * choosing the edit menu item calls the inherited edit(), with SystemSettingEditActivity given as
 * the edit screen.
 */
package au.com.welriza.android.activity.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityDisplayFragment;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.model.DocumentCustomerAddressPosition;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.util.SSUtil;

import java.math.BigDecimal;

public class SystemSettingDisplayActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the FragmentManager has already restored the fragment into the content
        // container, so a new one is added only when none is found; adding one anyway would stack
        // a duplicate.
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        if (fragment == null) {

            fragment = new SystemSettingDisplayFragment();
            // The intent's extras become the fragment's arguments unchanged.
            fragment.setArguments(getIntent().getExtras());

            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Display fragment for one SystemSetting. It looks up its views in onCreateView and fills them
     * in load().
     */
    public static class SystemSettingDisplayFragment extends EntityDisplayFragment {

        protected View systemSettingForm;
        protected TextView descriptionView;
        protected TextView valueView;
        protected CheckBox booleanValueCheckbox;
        protected TextView informationView;

        public SystemSetting getSystemSetting() {
            return (SystemSetting) getEntity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);

            systemSettingForm = v.findViewById(R.id.system_setting_form);
            descriptionView = (TextView) v.findViewById(R.id.description);
            valueView = (TextView) v.findViewById(R.id.value);
            booleanValueCheckbox = (CheckBox) v.findViewById(R.id.boolean_value);
            informationView = (TextView) v.findViewById(R.id.information);

            // Tapping anywhere on the form opens the editor, the same as the edit menu item.
            systemSettingForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit();
                }
            });

            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {

            if (menuItem.getItemId() == R.id.menu_edit) {
                edit();
                return true;
            }

            return super.onOptionsItemSelected(menuItem);
        }

        @Override
        public void load() {

            // Resets the inherited entity field before it is read again through
            // getSystemSetting().
            entity = null;

            SystemSetting systemSetting = getSystemSetting();

            if (systemSetting != null) {
                contentLayout.setVisibility(View.VISIBLE);
                nothingSelected.setVisibility(View.GONE);

                descriptionView.setText(systemSetting.getDescription(getActivity()) + ":");
                informationView.setText(systemSetting.getInformation(getActivity()));

                // Reset on each load because the boolean case hides valueView; without this, a
                // boolean setting shown earlier would leave the text field hidden.
                booleanValueCheckbox.setVisibility(View.GONE);
                valueView.setVisibility(View.VISIBLE);

                // These two setting names are matched before the type switch, so their display
                // ignores the type code.
                if (systemSetting.getName().equals("defaultTaxRate")) {

                    GSTRate gstRate = systemSetting.getDefaultGSTRate();
                    if (gstRate != null) {
                        valueView.setText(systemSetting.getDefaultGSTRate().toString());
                    }
                    else {
                        valueView.setText("");
                    }
                }
                else if (systemSetting.getName().equals("documentCustomerAddressPosition")) {

                    // Enum.valueOf throws for a null string or a name with no matching constant.
                    // Both are caught, so a stored value that matches no constant is shown as
                    // LEFT.
                    try {
                        DocumentCustomerAddressPosition position = DocumentCustomerAddressPosition
                                .valueOf(systemSetting.getStringValue());

                        try {
                            if (position != null) {
                                valueView.setText(position.getTranslatedName());
                            }
                            else {
                                valueView.setText(DocumentCustomerAddressPosition.LEFT.getTranslatedName());
                            }
                        } catch (Exception e) {
                            valueView.setText(DocumentCustomerAddressPosition.LEFT.getTranslatedName());
                        }
                    } catch (Exception e) {
                        valueView.setText(DocumentCustomerAddressPosition.LEFT.getTranslatedName());
                    }
                }
                else {

                    // Type codes handled are 1 (string), 2 (number), 3 (boolean) and 5 (integer);
                    // any other code leaves valueView's text as an earlier load set it.
                    switch (systemSetting.getType()) {

                    // string
                    case 1:
                        valueView.setText(systemSetting.getStringValue());
                        break;

                    // number
                    case 2:

                        BigDecimal numberValue = systemSetting.getNumberValue();
                        if (numberValue == null) {
                            valueView.setText("");
                        }
                        else {

                            // A non-null number is formatted with SSUtil.formatNumberForInput,
                            // using the activity context.
                            valueView.setText(SSUtil.formatNumberForInput(getActivity(), systemSetting.getNumberValue()));
                        }
                        break;

                    // boolean
                    case 3:
                        // Boolean settings swap which view is visible: the checkbox is shown and
                        // the text field is hidden.
                        booleanValueCheckbox.setChecked(systemSetting.getBooleanValue());
                        booleanValueCheckbox.setVisibility(View.VISIBLE);
                        valueView.setVisibility(View.GONE);
                        break;

                    // integer
                    case 5:

                        Integer intValue = systemSetting.getIntegerValue();
                        if (intValue == null) {
                            valueView.setText("");
                        }
                        else {

                            // The Integer is unboxed and written in plain decimal, so 42 is shown
                            // as "42".
                            valueView.setText(Integer.toString(systemSetting.getIntegerValue()));
                        }
                        break;
                    }
                }

            }
            else {
                // With no setting, the content is hidden and the "nothing selected" view is shown
                // instead.
                contentLayout.setVisibility(View.GONE);
                nothingSelected.setVisibility(View.VISIBLE);
            }

            // The base load() runs only after this fragment's own views have been filled.
            super.load();
        }

        @Override
        protected Class getEntityClass() {
            return SystemSetting.class;
        }

        @Override
        protected Class getEditActivityClass() {
            return SystemSettingEditActivity.class;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.system_setting_display;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.system_setting_display_menu;
        }

        @Override
        protected String getEntityEditPermissionName() {
            // Name of the permission that the base fragment is given for editing system settings.
            return "MAINTAIN_SYSTEMSETTING";
        }
    }
}

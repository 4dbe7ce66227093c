/*
 * Provides a popup screen for editing the current tenant's company details, hosted by one fragment
 * that the activity attaches to its content area. The fragment fills its views from the tenant and
 * keeps the country, time zone, language and currency picks in string fields that picker
 * activities update through result launchers. Saving compares each field with the tenant,
 * validates the email, and may check a changed email with the server in a background task whose
 * outcome arrives as an event while the fragment is resumed. A language change stops the normal
 * save and shows a confirm dialog; confirming saves the tenant and relaunches the app.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.TenantEmailValidatedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.Currency;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSTimeZone;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompanyInfoEditActivity extends PopupActivity {

    public CompanyInfoEditActivity()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment it already holds in the content
        // area, so a new one is added only when none is found; adding again would stack two
        // copies.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new CompanyInfoEditActivity.CompanyInfoEditFragment();
            // The launching intent's extras become the fragment's arguments, which is how the
            // initial COUNTRY_CODE, TIMEZONE_ID, LANGUAGE_ID and CURRENCY_CODE picks reach
            // onCreateView.
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, fragment);
            fragmentTransaction.commit();
        }
    }

    // == Fragment class ==

    public static class CompanyInfoEditFragment extends EntityEditFragment
    {
        /**
         * Made visible only when TenantHelper reports a demo company; otherwise it is hidden with
         * GONE so it takes no space.
         */
        protected TextView demoCompanyEditInfoView;
        protected TextView codeView;
        protected TextView emailView;
        protected View countryForm;
        protected TextView countryView;
        protected View timezoneForm;
        protected TextView timezoneView;
        protected View languageForm;
        protected TextView languageView;
        protected View currencyForm;
        protected TextView currencyView;
        protected TextView companyNameView;
        protected TextView nameView;
        protected TextView streetView;
        protected TextView cityView;
        protected TextView postCodeView;
        protected TextView stateView;
        protected TextView phone1View;
        protected TextView phone2View;
        protected TextView businessNumberView;
        protected View gstRegistrationNumberLabelView;
        protected TextView gstRegistrationNumberView;
        protected TextView extraInfoView;

        /**
         * Pending picker selections, kept apart from the tenant until save. Null means nothing has
         * been picked yet, so the matching load method copies the tenant's saved value. An empty
         * string means the value was cleared on purpose, and the load method then shows blank
         * without falling back to the tenant.
         */
        protected String countryCode;
        protected String timezoneId;
        protected String languageId;
        protected String currencyCode;

        protected LanguageChangedDialog languageChangedDialog;

        /**
         * Used as keys both in the fragment arguments and in the saved instance state, so one name
         * serves the first launch and a restore.
         */
        public static final String COUNTRY_CODE = "au.com.welriza.android.countryCode";
        public static final String TIMEZONE_ID = "au.com.welriza.android.timezoneID";
        public static final String LANGUAGE_ID = "au.com.welriza.android.languageID";
        public static final String CURRENCY_CODE = "au.com.welriza.android.currencyCode";

        /**
         * Static, so a running email check outlives this fragment instance; onCreate hands it the
         * new parent fragment manager after recreation.
         */
        protected static ValidateTenantEmailOnServerTask validateTenantEmailOnServerTask;
        /**
         * Each launcher starts one picker activity and writes the picked code back through its
         * setter and load method. They are registered in onCreate, before the fragment is created,
         * because registerForActivityResult must be called at that point.
         */
        public ActivityResultLauncher<Intent> selectCountryActivityResultLauncher;
        public ActivityResultLauncher<Intent> selectTimeZoneActivityResultLauncher;
        public ActivityResultLauncher<Intent> selectLanguageActivityResultLauncher;
        public ActivityResultLauncher<Intent> selectCurrencyActivityResultLauncher;


        protected void initViewHelp()
        {
        }

        public Tenant getTenant()
        {
            return (Tenant) getEntity();
        }

        public String getCountryCode()
        {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getTimezoneId() {
            return timezoneId;
        }

        public void setTimezoneId(String timezoneId) {
            this.timezoneId = timezoneId;
        }

        public String getLanguageId() {
            return languageId;
        }

        public void setLanguageId(String languageId) {
            this.languageId = languageId;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        /**
         * The event bus subscription lasts only from onResume to onPause, so
         * onTenantEmailValidatedCompleted runs only while the fragment is resumed.
         */
        @Override
        public void onPause() 
        {
            EventHelper.unregister(this);

            super.onPause();
        }

        @Override
        public void onResume() 
        {
            EventHelper.register(this);

            super.onResume();
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // If a language dialog object is held, point it back at this fragment so that
            // onPositiveClick reaches a live instance.
            if (languageChangedDialog != null)
                languageChangedDialog.setTarget(this);

            if (validateTenantEmailOnServerTask != null) {
                validateTenantEmailOnServerTask.setFragmentManager(getParentFragmentManager());
            }

            this.selectCountryActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // A result can arrive while the host is finishing; updating views then
                            // is skipped.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    String prevCountryCode = getCountryCode();
                                    // RESULT_OK is taken to mean the picker put its choice under
                                    // the shared selectedItemCode extra.
                                    setCountryCode(result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemCode"));
                                    loadCountry();
                                    // A time zone belongs to a country, so a new country makes the
                                    // old zone meaningless. Picking the same country again keeps
                                    // the zone, and a first pick from null always counts as a
                                    // change.
                                    if (prevCountryCode == null || !prevCountryCode.equals(getCountryCode())) {
                                        //user changed the country, so need to reset the timezone
                                        setTimezoneForNewCountry();
                                    }
                                }
                            }
                        }
                    });

            this.selectTimeZoneActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    setTimezoneId(result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemCode"));
                                    loadTimezone();
                                }
                            }
                        }
                    });

            this.selectLanguageActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    setLanguageId(result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemCode"));
                                    loadLanguage();
                                }
                            }
                        }
                    });

            this.selectCurrencyActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    setCurrencyCode(result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemCode"));
                                    loadCurrency();
                                }
                            }
                        }
                    });

            // The launchers are set up before the base onCreate runs, so they exist before any
            // base code that might use them.
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The base class inflates the layout, presumably from getLayoutRes, so every
            // findViewById below looks inside company_info_edit.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // == Create views ==

            this.demoCompanyEditInfoView = view.findViewById(R.id.demo_company_edit_info);
            this.codeView = view.findViewById(R.id.code);
            this.emailView = view.findViewById(R.id.email);
            // Shows a warning while the email looks invalid. Blocking on a bad email happens
            // later, in validate.
            EmailWarningTextWatcher.attach(this.emailView, false, getString(R.string.warning_invalid_email));
            this.countryForm = view.findViewById(R.id.country_form);
            this.countryView = view.findViewById(R.id.country);
            this.timezoneForm = view.findViewById(R.id.timezone_form);
            this.timezoneView = view.findViewById(R.id.timezone);
            this.languageForm = view.findViewById(R.id.language_form);
            this.languageView = view.findViewById(R.id.language);
            this.currencyForm = view.findViewById(R.id.currency_form);
            this.currencyView = view.findViewById(R.id.currency);
            this.companyNameView = view.findViewById(R.id.company_name);
            this.nameView = view.findViewById(R.id.name);
            this.streetView = view.findViewById(R.id.street);
            this.cityView = view.findViewById(R.id.city);
            this.postCodeView = view.findViewById(R.id.post_code);
            this.stateView = view.findViewById(R.id.state);
            this.phone1View = view.findViewById(R.id.phone1);
            this.phone2View = view.findViewById(R.id.phone2);
            this.businessNumberView = view.findViewById(R.id.business_number);
            this.gstRegistrationNumberLabelView = view.findViewById(R.id.gst_registration_number_label);
            this.gstRegistrationNumberView = view.findViewById(R.id.gst_registration_number);
            this.extraInfoView = view.findViewById(R.id.extra_info);

            // == Setup state ==

            if (savedInstanceState != null) {
                this.setCountryCode(savedInstanceState.getString(COUNTRY_CODE));
                this.setTimezoneId(savedInstanceState.getString(TIMEZONE_ID));
                this.setLanguageId(savedInstanceState.getString(LANGUAGE_ID));
                this.setCurrencyCode(savedInstanceState.getString(CURRENCY_CODE));
            }
            else if (getArguments() != null) {
                this.setCountryCode(getArguments().getString(COUNTRY_CODE));
                this.setTimezoneId(getArguments().getString(TIMEZONE_ID));
                this.setLanguageId(getArguments().getString(LANGUAGE_ID));
                this.setCurrencyCode(getArguments().getString(CURRENCY_CODE));
            }

            // == Setup ui ==
            
            if (TenantHelper.isDemoCompany(getActivity()))
                this.demoCompanyEditInfoView.setVisibility(View.VISIBLE);
            else
                this.demoCompanyEditInfoView.setVisibility(View.GONE);

            this.countryForm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    changeCountry();
                }
            });

            this.timezoneForm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    changeTimezone();
                }
            });

            this.languageForm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    changeLanguage();
                }
            });

            this.currencyForm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    changeCurrency();
                }
            });

            return view;
        }

        // Get country

        protected void changeCountry()
        {
            // Builds the country picker request with empty not allowed and the current code as the
            // preselected item; the result returns through selectCountryActivityResultLauncher.
            Intent intent = new Intent();
            intent.putExtra("countryAllowEmpty", false);
            intent.putExtra("au.com.welriza.android.activity.selectedItemCode", this.getCountryCode());
            intent.setClass(getActivity(), SelectCountryActivity.class);
            selectCountryActivityResultLauncher.launch(intent);
        }

        // Get timezone

        protected void changeTimezone()
        {
            // Gives the time zone picker the country currently selected on screen, which may not
            // be saved yet, so its choices match what the user just picked.
            Intent intent = new Intent();
            intent.putExtra("countryIsoCode", this.getCountryCode());
            intent.putExtra("au.com.welriza.android.activity.selectedItemCode", this.getTimezoneId());
            intent.setClass(getActivity(), SelectTimeZoneActivity.class);
            selectTimeZoneActivityResultLauncher.launch(intent);
        }

        // Get language

        protected void changeLanguage()
        {
            // Asks the language picker to show names in their native form, which matches the
            // getDisplayNameNative text shown in languageView.
            Intent intent = new Intent();
            intent.putExtra("useNativeLanguageForDisplay", true);
            intent.putExtra("au.com.welriza.android.activity.selectedItemCode", this.getLanguageId());
            intent.setClass(getActivity(), SelectLanguageActivity.class);
            selectLanguageActivityResultLauncher.launch(intent);
        }

        // Get currency

        protected void changeCurrency()
        {
            Intent intent = new Intent();
            intent.putExtra("au.com.welriza.android.activity.selectedItemCode", this.getCurrencyCode());
            intent.setClass(getActivity(), SelectCurrencyActivity.class);
            selectCurrencyActivityResultLauncher.launch(intent);
        }

        // == Save Activity State ==

        @Override
        public void onSaveInstanceState(Bundle outState) 
        {
            // Saves the pending picks under the same keys onCreateView reads. Without this, a
            // rotation would drop unsaved picker choices and the load methods would refill them
            // from the tenant.
            outState.putString(COUNTRY_CODE, this.getCountryCode());
            outState.putString(TIMEZONE_ID, this.getTimezoneId());
            outState.putString(LANGUAGE_ID, this.getLanguageId());
            outState.putString(CURRENCY_CODE, this.getCurrencyCode());

            super.onSaveInstanceState(outState);
        }
        
        // == Load ==

        @Override
        protected void entityChangedHook()
        {
            // Clearing these picks to null makes loadCountry, loadTimezone and loadCurrency fall
            // back to the new entity's saved values. The language pick is not cleared here.
            this.setCountryCode(null);
            this.setTimezoneId(null);
            this.setCurrencyCode(null);
        }

        @Override
        public void load() 
        {
            // Clears the entity field before getTenant, which reads through getEntity.
            this.entity = null;

            Tenant tenant = getTenant();
            // With no tenant the views keep their current text and super.load is not reached.
            if (tenant == null)
                return;

            this.codeView.setText(tenant.getCode());

            this.emailView.setText(tenant.getEmail());

            // Country comes before time zone because loadTimezone looks the zone up under
            // getCountryCode, which loadCountry may have just filled from the tenant.
            this.loadCountry();
            this.loadTimezone();
            this.loadLanguage();
            this.loadCurrency();

            this.companyNameView.setText(tenant.getCompanyName());

            this.nameView.setText(tenant.getName());

            this.streetView.setText(tenant.getStreetAddress());

            this.cityView.setText(tenant.getCity());

            this.postCodeView.setText(tenant.getPostCode());

            this.stateView.setText(tenant.getStateOrTerritory());

            this.phone1View.setText(tenant.getPhone1());

            this.phone2View.setText(tenant.getPhone2());

            this.businessNumberView.setText(tenant.getBusinessNumber());

            this.gstRegistrationNumberView.setText(tenant.getGstRegistrationNumber());

            this.extraInfoView.setText(tenant.getExtraInfo());

            // The base load runs last, after every view has been filled from the tenant.
            super.load();
        }

        protected void loadCountry()
        {
            Tenant tenant = this.getTenant();
            // Only a null pick is replaced with the tenant's code; an empty or user-chosen code is
            // kept.
            if (tenant != null && this.getCountryCode() == null)
                this.setCountryCode(tenant.getCountryIsoCode());

            if (SSUtil.empty(this.getCountryCode())) {
                this.countryView.setText("");
                return;
            }

            // If the code is unknown and getCountry returns null, countryView keeps whatever text
            // it had before.
            Country country = Country.getCountry(getActivity(), this.getCountryCode());
            if (country != null)
                this.countryView.setText(country.getName());
        }

        protected void loadTimezone()
        {
            Tenant tenant = this.getTenant();
            if (tenant == null)
                return;

            if (this.getTimezoneId() == null) {
                // Fills the zone from the tenant only when nothing has been picked; an empty
                // string set by setTimezoneForNewCountry is kept, so the view shows blank.
                this.setTimezoneId(tenant.getTimeZoneID());
            }

            if (SSUtil.empty(this.getTimezoneId())) {
                this.timezoneView.setText("");
                return;
            }
            
            // The lookup uses the currently selected country, which may differ from the tenant's
            // saved country until save.
            SSTimeZone timeZone = Country.getTimeZone(this.getActivity(), this.getCountryCode(), this.getTimezoneId());
            this.timezoneView.setText(timeZone.getName(getActivity()));
        }

        protected void loadLanguage()
        {
            Tenant tenant = this.getTenant();
            if (tenant != null && this.getLanguageId() == null)
                this.setLanguageId(tenant.getLanguageId());

            if (SSUtil.empty(this.getLanguageId())) {
                this.languageView.setText("");
                return;
            }

            // The language entity is looked up by id, and its native display name is shown, the
            // same form the picker is asked to use.
            Language language = (Language) DomainDBEntity.getEntityForId(this.getActivity(), Language.class, this.getLanguageId());
            this.languageView.setText(language.getDisplayNameNative());
        }

        protected void loadCurrency()
        {
            Tenant tenant = this.getTenant();
            if (tenant != null && this.getCurrencyCode() == null)
                this.setCurrencyCode(tenant.getCurrencyCode());

            if (SSUtil.empty(this.getCurrencyCode())) {
                this.currencyView.setText("");
                return;
            }

            Currency currency = CurrencyHelper.getCurrency(this.getActivity(), this.getCurrencyCode());
            // Shows the currency name, or the ISO code when the name is empty, so the field is not
            // left blank for a currency that has no name.
            if (SSUtil.empty(currency.getName()))
                this.currencyView.setText(currency.getIsoCode());
            else
                this.currencyView.setText(currency.getName());
        }

        /**
         * Called after the country changes. A copy of the country's zone list is taken; with
         * exactly one zone it is chosen with no prompt. With zero or several zones the pick
         * becomes an empty string, loadTimezone shows blank, and the time zone picker opens right
         * away. For example, a country with three zones leaves the field blank and shows a picker
         * of those three.
         */
        protected void setTimezoneForNewCountry()
        {
            List<SSTimeZone> timezones = new LinkedList<SSTimeZone>(Country.getTimeZones(this.getActivity(), this.getCountryCode()));
            if (timezones.size() == 1) {
                setTimezoneId(timezones.get(0).getId());
                loadTimezone();
            }
            else {
                this.setTimezoneId("");
                loadTimezone();
                changeTimezone();
            }
        }

        // == Validate ==

        @Override
        public boolean validate()
        {
            // A closing host cannot show dialogs or field errors, so the form is treated as
            // invalid.
            if (getActivity() == null || getActivity().isFinishing())
                return false;

            // In the demo company saving is blocked. The user sees a message, and on OK the screen
            // closes with RESULT_OK, although nothing was saved.
            if (TenantHelper.isDemoCompany(getActivity())) {
                String message = getString(R.string.message_function_not_available_in_demo_company);

                DialogHelperOld.displayMessage(getActivity(), message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        Intent data = new Intent();
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                });

                return false;
            }

            boolean cancel = false;

            // = email =

            // Reset errors.
            this.emailView.setError(null);

            // Trimmed here and in anyChanges, emailChanged and applyChanges, so leading or
            // trailing spaces are never validated, compared or stored.
            String emailStr = this.emailView.getText().toString().trim();

            // Check for a valid email address.
            if (SSUtil.empty(emailStr)) {
                this.emailView.setError(getString(R.string.error_field_required));
                this.emailView.requestFocus();
                cancel = true;
            }
            else if (SSUtil.validateEmailSimple(emailStr, false) == false) {
                this.emailView.setError(getString(R.string.error_invalid_email));
                this.emailView.requestFocus();
                cancel = true;
            }

            // True only when neither email check set cancel.
            return cancel == false;
        }

        protected void validateCompanyEmailOnServer(String email)
        {
            Tenant tenant = getTenant();
            if (tenant == null)
                return;

            // A new task replaces the static reference. It keeps only the tenant code and the
            // email, and runs against the parent fragment manager, which presumably hosts its
            // progress dialog.
            validateTenantEmailOnServerTask = new ValidateTenantEmailOnServerTask();
            validateTenantEmailOnServerTask.setMessage(getString(R.string.progress_checking_with_server));
            validateTenantEmailOnServerTask.setCompany(tenant.getCode());
            validateTenantEmailOnServerTask.setEmail(email);
            validateTenantEmailOnServerTask.execute(getParentFragmentManager());
        }

        // == Save ==

        @Override
        protected void performSave()
        {
            // With nothing changed there is nothing to save: a popup host closes with RESULT_OK
            // and the other steps are skipped. With a null tenant, anyChanges is also false, so
            // this path is taken.
            if (anyChanges() == false) {
                if (getActivity() != null && getActivity() instanceof PopupActivity) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                return;
            }

            // A failed validate leaves the screen open with its errors or the demo message
            // showing.
            if (validate() == false)
                return;
            
            // Validate email against server first
            if (emailChanged()) {
                String newEmail = emailView.getText().toString().trim();
                validateCompanyEmailOnServer(newEmail);
                return;
            }

            /*
             * If the email has not been changed, then there is no need to check with the server,
             * so proceed with the rest of the save operation.
             */
            super.performSave();
        }

        // != Entity ==

        @Override
        protected Tenant applyChanges()
        {
            // Returns the saved tenant, or null when there is no tenant or when a language change
            // puts off the save. Callers treat null as not finished.
            Tenant tenant = getTenant();
            if (tenant == null)
                return null;

            boolean anyChanges = anyChanges();
            // Worked out before the setters run, because tenant.setLanguageId below would make the
            // two values equal.
            boolean languageChanged = SSComparer.isNotEqual(tenant.getLanguageId(), this.getLanguageId());

            if (anyChanges) {
                // Set tenant data
                tenant.setEmail(emailView.getText().toString().trim());
                tenant.setCountryIsoCode(this.getCountryCode());
                tenant.setTimeZoneID(this.getTimezoneId());
                tenant.setLanguageId(this.getLanguageId());
                tenant.setCurrencyCode(this.getCurrencyCode());
                tenant.setCompanyName(companyNameView.getText().toString());
                tenant.setName(nameView.getText().toString());
                tenant.setStreetAddress(streetView.getText().toString());
                tenant.setCity(cityView.getText().toString());
                tenant.setPostCode(postCodeView.getText().toString());
                tenant.setStateOrTerritory(stateView.getText().toString());
                tenant.setPhone1(phone1View.getText().toString());
                tenant.setPhone2(phone2View.getText().toString());
                tenant.setBusinessNumber(businessNumberView.getText().toString());
                tenant.setGstRegistrationNumber(gstRegistrationNumberView.getText().toString());
                tenant.setExtraInfo(extraInfoView.getText().toString());

                // With a new language the copied values stay on the tenant but are not stored yet.
                // The confirm dialog is shown, and the save happens in setNewLanguage if the user
                // agrees.
                if (languageChanged) {
                    displayLanguageChangedDialog();
                    return null;
                }
                else {
                    // Save tenant
                    Tenant.updateOrAdd(getActivity(), tenant);
                    Tenant.reset();
                    performSync();
                }
            }

            return tenant;
        }

        @Override
        public boolean anyChanges() 
        {
            // Compares each field with the tenant and returns at the first difference.
            // SSComparer.isNotEqual is used for every field, so its rules about null apply to
            // values like a null saved phone against an empty text field.
            Tenant tenant = this.getTenant();
            if (tenant == null)
                return false;

            if (SSComparer.isNotEqual(tenant.getEmail(), this.emailView.getText().toString().trim()))
                return true;
            if (SSComparer.isNotEqual(tenant.getCountryIsoCode(), this.getCountryCode()))
                return true;
            if (SSComparer.isNotEqual(tenant.getTimeZoneID(), this.getTimezoneId()))
                return true;
            if (SSComparer.isNotEqual(tenant.getLanguageId(), this.getLanguageId()))
                return true;
            if (SSComparer.isNotEqual(tenant.getCurrencyCode(), this.getCurrencyCode()))
                return true;
            if (SSComparer.isNotEqual(tenant.getCompanyName(), this.companyNameView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getName(), this.nameView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getStreetAddress(), this.streetView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getCity(), this.cityView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getPostCode(), this.postCodeView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getStateOrTerritory(), this.stateView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getPhone1(), this.phone1View.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getPhone2(), this.phone2View.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getBusinessNumber(), this.businessNumberView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getGstRegistrationNumber(), this.gstRegistrationNumberView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(tenant.getExtraInfo(), this.extraInfoView.getText().toString()))
                return true;

            return false;
        }

        /**
         * Uses the same trimmed comparison as anyChanges, so the server check in performSave runs
         * only when the email itself differs. A null tenant counts as unchanged.
         */
        public boolean emailChanged()
        {
            Tenant tenant = this.getTenant();
            if (tenant == null)
                return false;

            if (SSComparer.isNotEqual(tenant.getEmail(), this.emailView.getText().toString().trim()))
                return true;

            return false;
        }

        @Override
        protected Class getEntityClass() {
            return Tenant.class;
        }

        @Override
        protected int getLayoutRes()
        {
            return R.layout.company_info_edit;
        }

        @Override
        protected int getEditTitleRes()
        {
            return R.string.title_edit_company;
        }

        @Override
        protected int getAddTitleRes()
        {
            return 0;
        }

        @Override
        protected int getOptionsMenuRes()
        {
            return R.menu.company_info_edit_menu;
        }

        protected void displayLanguageChangedDialog()
        {
            // The dialog is not shown when the host is gone or finishing; applyChanges still
            // returns null, so the save just stops.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // The dialog is kept in a field so onCreate can point it at the recreated fragment. It
            // cannot be cancelled, so the user has to answer it.
            languageChangedDialog = new LanguageChangedDialog();
            languageChangedDialog.setTarget(this);
            languageChangedDialog.setCancelable(false);
            languageChangedDialog.setTitle(getString(R.string.title_language_changed));
            languageChangedDialog.setMessage(getString(R.string.message_language_changed_restart_app));
            languageChangedDialog.show(getParentFragmentManager());
        }

        /**
         * Confirm dialog for a language change. Its positive button finishes the save that
         * applyChanges put off.
         */
        public static class LanguageChangedDialog extends SSConfirmDialogFragment
        {
            @Override
            protected void onPositiveClick()
            {
                ((CompanyInfoEditFragment) getTargetFragment()).setNewLanguage();

                super.onPositiveClick();
            }
        }

        protected void setNewLanguage()
        {
            Tenant tenant = getTenant();
            if (tenant == null)
                return;

            // Clears the tenant's language reference before setting the picked id, so the stored
            // tenant matches the new language.
            tenant.setLanguage(null);
            tenant.setLanguageId(getLanguageId());

            // Save tenant
            Tenant.updateOrAdd(getActivity(), tenant);
            Tenant.reset();
            performSync();

            // Close the Activity
            if (getActivity() != null) {
                Intent data = new Intent();
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();

                // Restart the app
                WelriZaLocaleHelper.instance().setTempLocale(null);
                CurrencyHelper.reset();
                Language.reset();
                Intent i = getActivity().getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
                // NEW_TASK with CLEAR_TASK ends the current task and starts the launch activity in
                // a fresh one, so no screen built in the old language stays in the back stack.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }

        /**
         * Asks the server whether the changed email is acceptable for the tenant code. It reports
         * back only by posting a TenantEmailValidatedEvent, which the fragment picks up on the
         * main thread.
         */
        public static class ValidateTenantEmailOnServerTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
        {
            protected String company;
            protected String email;

            public ValidateTenantEmailOnServerTask()
            {
                super();

                // Not cancellable, so the check runs until the server answers and the save goes on
                // or stops.
                setCancelable(false);
            }

            public void setCompany(String company)
            {
                this.company = company;
            }

            public void setEmail(String email)
            {
                this.email = email;
            }

            @Override
            protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> asyncTask, Void... params)
            {
                Context context = TaskHelper.getCurrentApplicationContext(this);
                // Without an application context no request is made, and the check reports
                // failure.
                if (context == null)
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE);

                NetworkResult networkResult = NetworkUtilitiesSpring.instance().validateTenantEmail(context, company, email);

                // Only a result that carries an error message counts as failure; a null
                // networkResult counts as success. The error result is kept so its message text
                // can reach the email field.
                if (networkResult != null && networkResult.hasErrorMessage())
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
                else
                    return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            }

            @Override
            protected void onPostExecute(NetworkTaskResult result)
            {
                // The base class runs first, and then the outcome is posted as an event, not
                // handed to the fragment directly, so the task holds no fragment reference.
                super.onPostExecute(result);

                TenantEmailValidatedEvent event = new TenantEmailValidatedEvent();

                // A null result posts the event with neither a code nor a message set.
                if (result != null) {
                    event.setResult(result.getCode());
                    if (result.getNetworkResult() != null)
                        event.setMessage(result.getNetworkResult().getMessageText());
                }

                EventHelper.post(event);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTenantEmailValidatedCompleted(TenantEmailValidatedEvent event)
        {
            // Events that arrive after the host started finishing are ignored.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            int result = event.getResult();
            String message = event.getMessage();

            // 0: email accepted by the server, 1: verification failed
            switch (result) {
                // applyChanges returns null when a language change opened the confirm dialog or
                // when the tenant is gone; the screen then stays open.
                case 0: {
                    Tenant tenant = applyChanges();
                    if (tenant == null)
                        return;

                    if (getActivity() != null && getActivity() instanceof PopupActivity) {
                        Intent data = new Intent();
                        // The saved tenant's id goes back to the caller under the entityId extra.
                        data.putExtra("au.com.welriza.android.entityId", tenant.getId());
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                    break;
                }
                case 1:
                    // The server's message is added after a fixed prefix. A null message still
                    // adds the text null, because string concatenation does that. Codes other than
                    // 0 and 1 match no case and change nothing.
                    String error = getString(R.string.message_unable_to_verify_email) + ". " + message;
                    emailView.setError(error);
                    emailView.requestFocus();
                    break;
            }
        }
    }
}

/*
 * Runs the first step of company setup. A host activity places one fragment that collects a
 * company code and email, asks the server for a temporary tenant, fetches reference data, and then
 * launches SetupWizardActivity, whose result it hands back to the caller. Pressing Next validates
 * the fields and starts UpdateOnServerTask. That task's completion event is received on the main
 * thread; its handler saves the values to preferences and then starts DownloadSetupDataTask, or
 * goes straight to the wizard when the data is already stored. The tasks report back only through
 * posted events, so the fragment reacts only while registered on the bus. The task references are
 * static so a recreated fragment can reattach them, and temporaryTenantCreated lets a retry skip
 * tenant creation until either field is edited.
 */
package au.com.welriza.android.setup.wizard;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.WelriZaActivity;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SetupDownloadSetupDataCompletedEvent;
import au.com.welriza.android.event.SetupUpdateOnServerCompletedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;

import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts SetupFragment directly in android.R.id.content and turns Back into a cancelled setup; all
 * other work happens in the fragment.
 */
public class SetupActivity extends WelriZaActivity
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        // After the activity is recreated, the fragment manager restores the existing fragment, so
        // a new one is added only on first creation; adding it every time would put a second copy
        // in the content view.
        if(fragment == null)
        {
            fragment = new SetupFragment();
            // The extras of the launching intent become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    // Back cancels the setup
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed()
    {
        // The soft keyboard is dismissed before the activity closes with RESULT_CANCELED.
        hideKeyboard();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Holds the whole flow: the form input, the two server tasks, the event handlers that chain
     * them, and the launch of the wizard whose result finishes the host activity.
     */
    public static class SetupFragment extends Fragment
    {
        protected EditText companyCodeView;
        protected EditText companyEmailView;
        protected Button nextButton;

        /**
         * Static so that a running task outlives the fragment instance across rotation; onCreate
         * hands each live task the new parent fragment manager. Each field is replaced whenever a
         * new task of that kind starts.
         */
        protected static UpdateOnServerTask updateOnServerTask;
        protected static DownloadSetupDataTask downloadSetupDataTask;
        /**
         * True once the server has created a temporary tenant for the code and email now in the
         * form. Editing either field clears it, so Next creates a fresh tenant. While it is set,
         * Next removes nothing and goes straight to the data download.
         */
        protected boolean temporaryTenantCreated = false;

        /**
         * Both launchers are registered in onCreate. The first fills the email field from the
         * account picker; the second receives the wizard's result.
         */
        ActivityResultLauncher<Intent> requestEamilActivityResultLauncher;
        ActivityResultLauncher<Intent> setupWizardActivityResultLauncher;

        /**
         * When we get the event from the server update, we need to take action.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        @SuppressWarnings("unused")
        public void onSetupOnServerCompleted(SetupUpdateOnServerCompletedEvent event)
        {
            // Look for strange situations
            if(getActivity() == null || getActivity().isFinishing())
            {
                // The event can arrive after the host activity is gone or closing; in that case
                // nothing is saved or launched.
                return;
            }

            // Get the info out of the event
            int result = event.getResult();
            String message = event.getMessage();

            // Handle depending on the actual result
            switch(result)
            {
                // Code 0 means the tenant was created. The entered values are saved first, because
                // removeTemporaryTenant reads them on a later run. The flag is then set before
                // downloadSetupData, so a later press of Next skips tenant creation.
                case 0:
                    saveSetupData();
                    temporaryTenantCreated = true;
                    downloadSetupData();
                    break;

                // Code 1 shows the server's message if there is one, and a generic network error
                // otherwise. The flag stays false, so the next press of Next tries creation again.
                // Any other code is ignored.
                case 1:
                    if(message != null)
                    {
                        DialogHelper.displayMessage(this, message);
                    }
                    else
                    {
                        // Generic network error
                        final String errorMessage = getString(R.string.message_network_error);
                        DialogHelper.displayMessage(this, errorMessage);
                    }
                    break;
            }
        }


        /**
         * When we get the events from the download setup, we need to take action.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        @SuppressWarnings("unused")
        public void onDownloadSetupDataCompleted(SetupDownloadSetupDataCompletedEvent event)
        {
            // Look for strange situations
            if(getActivity() == null || getActivity().isFinishing())
            {
                return;
            }

            // Get the info out of the event
            int result = event.getResult();
            String message = event.getMessage();

            // Handle depending on the actual result
            switch(result)
            {
                // Code 0 means all reference data has been stored, so the wizard can open.
                case 0:
                    // Start the main setup wizard
                    startSetupWizard();
                    break;

                // After the message, code 1 also calls resetBackend. temporaryTenantCreated stays
                // true here, so pressing Next again skips tenant creation and retries only the
                // download.
                case 1:
                    if(message != null)
                    {
                        DialogHelper.displayMessage(this, message);
                    }
                    else
                    {
                        // Generic network error
                        final String errorMessage = getString(R.string.message_network_error);
                        DialogHelper.displayMessage(this, errorMessage);
                    }

                    // Reset the backend so I can try again in the future
                    PreferenceHelper.instance().resetBackend(getActivity());

                    break;
            }
        }

        /**
         * Opens SetupWizardActivity with the trimmed code and email as the "code" and "email"
         * extras. The result comes back through setupWizardActivityResultLauncher's callback
         * registered in onCreate.
         */
        protected void startSetupWizard()
        {
            // Look for strange situations
            if(getActivity() == null)
            {
                return;
            }

            // First what activity do we launch?
            Intent intent = new Intent();
            intent.setClass(getActivity(), SetupWizardActivity.class);

            // Include the params for the activity
            intent.putExtra("code",
                    companyCodeView.getText().toString().trim());
            intent.putExtra("email",
                    companyEmailView.getText().toString().trim());

            // Start the create company wizard
            setupWizardActivityResultLauncher.launch(intent);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // We may have ongoing tasks. If so, and I rotate the device, we need to handle this.
            if (updateOnServerTask != null)
            {
                // A task started by a previous fragment instance is still held statically. It is
                // given this instance's parent fragment manager, the same kind of manager that
                // execute receives when a task starts.
                updateOnServerTask.setFragmentManager(getParentFragmentManager());
            }
            if (downloadSetupDataTask != null)
            {
                downloadSetupDataTask.setFragmentManager(getParentFragmentManager());
            }

            // If we get a result, merge the companyCode and then simply propagate the result code up
            setupWizardActivityResultLauncher = registerForActivityResult
                    (
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>()
                        {
                            // On RESULT_OK, the trimmed company code is added to the wizard's
                            // returned intent, and that intent becomes the host activity's result;
                            // any other code is passed on without data. Either way the host
                            // activity finishes, which ends setup.
                            @Override
                            public void onActivityResult(ActivityResult activityResult)
                            {
                                // Look for strange situations
                                if (getActivity() == null || getActivity().isFinishing())
                                {
                                    return;
                                }

                                // Was the result OK?
                                if(activityResult.getResultCode() == Activity.RESULT_OK)
                                {
                                    // Add to the result
                                    final Intent data = activityResult.getData();
                                    data.putExtra("code",
                                            companyCodeView.getText().toString().trim());

                                    // All done
                                    getActivity().setResult(activityResult.getResultCode(), data);
                                }
                                else
                                {
                                    // Get out of here
                                    getActivity().setResult(activityResult.getResultCode());
                                }

                                getActivity().finish();
                            }
                        }
                    );

            // AndroidX requires these registrations to happen before the fragment is started,
            // which is why they sit in onCreate. The chosen account name goes into the email
            // field, which fires the email TextWatcher, clearing temporaryTenantCreated and
            // refreshing the Next button. A cancelled pick leaves the field as it was.
            requestEamilActivityResultLauncher = registerForActivityResult
                    (
                            new ActivityResultContracts.StartActivityForResult(),
                            new ActivityResultCallback<ActivityResult>()
                            {
                                @Override
                                public void onActivityResult(ActivityResult activityResult)
                                {
                                    // Look for strange situations
                                    if (getActivity() == null || getActivity().isFinishing())
                                    {
                                        return;
                                    }

                                    // Was the result what we wanted?
                                    if(activityResult.getResultCode() == Activity.RESULT_OK)
                                    {
                                        // Put the email into the control
                                        final Intent data = activityResult.getData();
                                        String authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                                        companyEmailView.setText(authAccount);
                                    }
                                }
                            }
                    );

            super.onCreate(savedInstanceState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            // Opting in to the options menu makes the framework call onCreateOptionsMenu, which
            // inflates setup_menu and so adds menu_cancel.
            super.onActivityCreated(savedInstanceState);

            // Set up the menu
            // Tell the fragment manager we have menu
            setHasOptionsMenu(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
        {
            // Inflate the menu
            menuInflater.inflate(R.menu.setup_menu, menu);

            // Call up to super
            super.onCreateOptionsMenu(menu, menuInflater);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Both the home button and menu_cancel end setup the same way Back does: hide the
            // keyboard, set RESULT_CANCELED and finish. Other items go to the superclass.
            final int id = item.getItemId();
            if(id == android.R.id.home)
            {
                hideKeyboard();
                getActivity().setResult(RESULT_CANCELED);
                getActivity().finish();
                return true;
            }
            else if(id == R.id.menu_cancel)
            {
                hideKeyboard();
                getActivity().setResult(RESULT_CANCELED);
                getActivity().finish();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(layoutInflater, container, savedInstanceState);

            // First inflate the layout
            View view = layoutInflater.inflate(R.layout.setup_wizard_start, container, false);

            // Set the title
            TextView textView = view.findViewById(android.R.id.title);
            textView.setText(getString(R.string.title_create_company));

            // Find the outer view for keyboard handling
            SoftKeyboardHandledLinearLayout mainView = view.findViewById(R.id.main_view);

            // Find the UI controls
            companyCodeView = view.findViewById(R.id.company_code);
            companyEmailView = view.findViewById(R.id.company_email);
            // The email field gets only a warning here; the check that actually stops Next is in
            // validate.
            EmailWarningTextWatcher.attach(companyEmailView,
                    false, getString(R.string.warning_invalid_email));
            nextButton = view.findViewById(R.id.next_button);
            Button prevButton = view.findViewById(R.id.prev_button);

            // Set defaults from the preferences held
            companyCodeView.setText(
                    PreferenceHelper.instance().getSetupWizardCompanyCode(getActivity()));
            // Both fields start from the values saved after the last successful tenant creation.
            // They are set before the TextWatchers are attached, so they neither clear the flag
            // nor refresh the button; the updateButton call at the end of this method covers the
            // button.
            companyEmailView.setText(
                    PreferenceHelper.instance().getSetupWizardCompanyEmail(getActivity()));

            // Set up retrieve email
            Button retrieveButton = view.findViewById(R.id.retrieve_email);
            // Hides the keyboard first, then opens the Google account chooser.
            retrieveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    hideKeyboard();
                    retrieveEmail();
                }
            });

            TextView descriptionView = view.findViewById(R.id.description);
            descriptionView.setText(
                    getString(R.string.setup_wizard_page_description_codeandemail));
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
            // While the description is being touched, its parent is stopped from taking over the
            // gesture, and it is released again on ACTION_UP. Returning false still lets the
            // TextView handle the event, so ScrollingMovementMethod can scroll it.
            descriptionView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });

            // Set up the listeners on the types
            companyCodeView.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        // Don't care
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Don't care
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // A code edit means any tenant created earlier no longer matches the form,
                        // so the flag is cleared and Next has to create a new tenant.
                        temporaryTenantCreated = false;
                        updateButton();
                    }
                }
            );
            companyEmailView.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        // Don't care
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Don't care
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // The same reset applies when the email is edited.
                        temporaryTenantCreated = false;
                        updateButton();
                    }
                }
            );

            // Set up the next button
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // First validate
                    if(validate())
                    {
                        // The saved tenant is removed before a new one is created. When
                        // temporaryTenantCreated is already set, the saved tenant is the current
                        // one, so it is kept and only the data is downloaded.
                        if(!temporaryTenantCreated)
                        {
                            removeTemporaryTenant();
                        }
                        // updateOnServer checks the flag itself, and either starts tenant creation
                        // or goes only to the download.
                        updateOnServer();
                    }
                }
            });

            // Set up the prev button.  When using as wizard, we will hide this button
            prevButton.setVisibility(View.INVISIBLE);

            // Set up the keyboard visibility
            mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener()
            {
                // The description is hidden while the soft keyboard is showing, which leaves room
                // for the fields, and it comes back when the keyboard hides.
                @Override
                public void onSoftKeyboardShow()
                {
                    descriptionView.setVisibility(View.GONE);
                }

                @Override
                public void onSoftKeyboardHide()
                {
                    descriptionView.setVisibility(View.VISIBLE);
                }
            });

            // Set up the buttons
            updateButton();

            return view;
        }

        /**
         * Offers only Google accounts. If no activity can handle the chooser intent, a long toast
         * says the address could not be retrieved, but only if the activity is still alive.
         */
        protected void retrieveEmail()
        {
            try
            {
                // Compile the allowable accounts
                String[] accountTypes = new String[]{"com.google"};
                ArrayList<String> accountTypeList = new ArrayList<>(Arrays.asList(accountTypes));

                // Build the account chooser
                Intent intent = AccountPicker.newChooseAccountIntent(
                        new AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(accountTypeList).build());

                // Make the call
                requestEamilActivityResultLauncher.launch(intent);
            }
            catch(ActivityNotFoundException activityNotFoundException)
            {
                String message = getString(R.string.message_email_address_could_not_be_retreived);
                if(getActivity() != null && !getActivity().isFinishing())
                {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPause()
        {
            // The fragment is on the event bus only between onResume and onPause, so the
            // @Subscribe handlers run only while it is resumed.
            EventHelper.unregister(this);
            super.onPause();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onResume()
        {
            EventHelper.register(this);
            super.onResume();
        }

        /**
         * Next is enabled only when both trimmed fields are non-empty; for example, a code of "  "
         * disables it. The email format is not checked here but in validate.
         */
        protected void updateButton()
        {
            // Company code and email must have text
            if(SSUtil.empty(companyCodeView.getText().toString().trim()) ||
                SSUtil.empty(companyEmailView.getText().toString().trim()))
            {
                nextButton.setEnabled(false);
            }
            else
            {
                nextButton.setEnabled(true);
            }
        }

        /**
         * Clears old errors, then marks every failing field but focuses only the first one.
         * Example: with both the code and the email empty, both get the required error, focus goes
         * to the code, and the method returns false. A non-empty email that fails
         * validateEmailSimple gets the invalid-email error instead.
         */
        public boolean validate()
        {
            // Look for strange situations
            if(getActivity() == null || getActivity().isFinishing())
            {
                return false;
            }

            // Reset errors
            companyCodeView.setError(null);
            companyEmailView.setError(null);

            // Get data out of the form
            final String companyCode = companyCodeView.getText().toString().trim();
            final String companyEmail = companyEmailView.getText().toString().trim();

            // Flag for success
            boolean success = true;

            // Compare against business rules
            if(SSUtil.empty(companyCode))
            {
                companyCodeView.setError(getString(R.string.error_field_required));
                companyCodeView.requestFocus();
                success = false;
            }

            if(SSUtil.empty(companyEmail))
            {
                companyEmailView.setError(getString(R.string.error_field_required));
                if(success)
                {
                    companyEmailView.requestFocus();
                }
                success = false;
            }
            else if(!SSUtil.validateEmailSimple(companyEmail, false))
            {
                companyEmailView.setError(getString(R.string.error_invalid_email));
                if(success)
                {
                    companyEmailView.requestFocus();
                }
                success = false;
            }

            return success;
        }

        /**
         * With no tenant yet, starts UpdateOnServerTask with the trimmed values and a
         * checking-with-server progress message; its completion event reaches
         * onSetupOnServerCompleted. When a tenant already exists, only the reference data is
         * fetched.
         */
        protected void updateOnServer()
        {
            // Has a temporary tenant been created?
            if(!temporaryTenantCreated)
            {
                // Create the async task to do the work
                updateOnServerTask = new UpdateOnServerTask();

                // Set up the arguments and run
                updateOnServerTask.setMessage(getString(R.string.progress_checking_with_server));
                updateOnServerTask.setCompanyCode(companyCodeView.getText().toString().trim());
                updateOnServerTask.setCompanyEmail(companyEmailView.getText().toString().trim());
                updateOnServerTask.execute(getParentFragmentManager());
            }
            else
            {
                downloadSetupData();
            }
        }

        /**
         * Skips the network and opens the wizard at once when countries, time zones, currencies
         * and default languages are all stored locally. If any one of them is missing,
         * DownloadSetupDataTask fetches all five sets and reports back through
         * onDownloadSetupDataCompleted.
         */
        protected void downloadSetupData()
        {
            // Do I need to download the setup data?  I won't if i have the data already
            if(!Country.hasNoCountries(getActivity()) &&
                !Country.hasNoTimeZones(getActivity()) &&
                !CurrencyHelper.hasNoCurrencies(getActivity()) &&
                !Language.hasNoDefaultLanguages(getActivity()))
            {
                // Start the main setup wizard
                startSetupWizard();

                return;
            }

            // Create the async task to do the work
            downloadSetupDataTask = new DownloadSetupDataTask();

            // Set up the arguments and run
            downloadSetupDataTask.setMessage(getString(R.string.title_please_wait));
            downloadSetupDataTask.setExtraText(getString(R.string.progress_downloading_setup_data));
            downloadSetupDataTask.execute(getParentFragmentManager());
        }

        protected void hideKeyboard()
        {
            if(getActivity() == null)
            {
                return;
            }
            // The keyboard is hidden through the focused view's window token. With no input
            // manager, no focused view or no token there is nothing to hide, so the method
            // returns.
            final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm == null || getActivity().getCurrentFocus() == null || getActivity().getCurrentFocus().getWindowToken() == null)
            {
                return;
            }
            else
            {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        /**
         * Stores the trimmed code and email as the setup wizard defaults. They prefill the form
         * the next time it opens and identify the tenant that removeTemporaryTenant deletes.
         */
        protected void saveSetupData()
        {
            // Save the company code
            PreferenceHelper.instance().setSetupWizardCompanyCode(getActivity(),
                    companyCodeView.getText().toString().trim());

            // Save the company email
            PreferenceHelper.instance().setSetupWizardCompanyEmail(getActivity(),
                    companyEmailView.getText().toString().trim());
        }

        /**
         * Reads the last saved code and email from preferences rather than from the form, because
         * those belong to the tenant created by an earlier run. If either is empty, no request is
         * sent. The removal runs in a plain AsyncTask with no dialog and no result event.
         */
        protected void removeTemporaryTenant()
        {
            // Get the code and email
            String companyCode = PreferenceHelper.instance().getSetupWizardCompanyCode(getActivity());
            String companyEmail = PreferenceHelper.instance().getSetupWizardCompanyEmail(getActivity());

            // We only do it if we have code and email
            if(SSUtil.empty(companyCode) || SSUtil.empty(companyEmail))
            {
                return;
            }

            new RemoveTemporaryTenantTask().execute(companyCode, companyEmail);
        }

        /**
         * Expects exactly two args, the code and then the email, as passed by
         * removeTemporaryTenant; the server's reply is discarded.
         */
        protected class RemoveTemporaryTenantTask extends AsyncTask<String, Void, Void>
        {
            @Override
            protected Void doInBackground(String... args)
            {
                // Get the args
                String companyCode = args[0];
                String companyEmail = args[1];

                // Get the app context
                Context appContext = WelriZaApplication.getAppContextCanBeNull();

                // Send the request to remove
                NetworkUtilitiesSpring.instance().removeTemporaryTenant(appContext, companyCode, companyEmail);

                return null;
            }
        }

        /**
         * Creates a temporary tenant on the server. Code 0 means success, and 1 means there was an
         * error message or no network result.
         */
        public static class UpdateOnServerTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
        {
            /**
             * Both values are set before execute and read on the background thread.
             */
            protected String companyEmail;
            protected String companyCode;

            public UpdateOnServerTask()
            {
                // Cancelable not allowed
                setCancelable(false);
            }

            /**
             * Set the company code to be used on create
             */
            public void setCompanyCode(String companyCode)
            {
                this.companyCode = companyCode;
            }

            /**
             * Set the email to be used on create
             */
            public void setCompanyEmail(String companyEmail)
            {
                this.companyEmail = companyEmail;
            }

            /**
             * The server call runs off the main thread. A null result, or one carrying an error
             * message, gives FAILURE together with that result, which may be null, so
             * onPostExecute can pass its message on.
             */
            @Override
            protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... args)
            {
                // Get the app context to pass through
                Context appContext = WelriZaApplication.getAppContextCanBeNull();

                // Make the request to create the temporary tenant on server
                NetworkResult networkResult = NetworkUtilitiesSpring.instance().createTemporaryTenant(appContext, companyCode,
                        companyEmail);
                if(networkResult == null || networkResult.hasErrorMessage())
                {
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
                }

                // If I got here, all is good
                return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            }

            @Override
            protected void onPostExecute(NetworkTaskResult networkTaskResult)
            {
                super.onPostExecute(networkTaskResult);

                // Let the UI know we are done and what the result was
                SetupUpdateOnServerCompletedEvent event = new SetupUpdateOnServerCompletedEvent();
                // When there is no task result, the event is posted without a result or message
                // being set. A message is copied only when a network result exists, so a failure
                // with a null result shows the generic network error.
                if(networkTaskResult != null)
                {
                    event.setResult(networkTaskResult.getCode());
                    if(networkTaskResult.getNetworkResult() != null)
                    {
                        event.setMessage(networkTaskResult.getNetworkResult().getMessageText());
                    }
                }
                EventHelper.post(event);
            }
        }

        /**
         * Downloads the reference data in order, stopping at the first error message with code 1.
         * A null result from any call also stops with code 1.
         */
        public static class DownloadSetupDataTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onCreate(@Nullable Bundle savedInstanceState)
            {
                // Cancellation is turned off before the superclass onCreate runs.
                setCancelable(false);
                super.onCreate(savedInstanceState);
            }

            @Override
            protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... args)
            {
                // Get countries
                NetworkResult countriesResult = NetworkUtilitiesSpring.instance().getAllCountries(getContext(), true);
                if(countriesResult == null || countriesResult.hasErrorMessage())
                {
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, countriesResult);
                }

                // If there is a list of countries, persist them
                NetworkUtilitiesSpring.CountryMapHolder countryMapHolder = (NetworkUtilitiesSpring.CountryMapHolder)countriesResult.getResult();
                // A successful result without a holder stores nothing and goes on to the next
                // request; the same holds for each step below.
                if(countryMapHolder != null)
                {
                    Country.setCountries(getContext(), countryMapHolder.countryMap);
                }

                // Get timezones
                NetworkResult timeZonesResult = NetworkUtilitiesSpring.instance().getAllTimeZones(getContext(), true);
                if(timeZonesResult == null || timeZonesResult.hasErrorMessage())
                {
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, timeZonesResult);
                }

                // If there is a list of time zones, persist them
                NetworkUtilitiesSpring.CountryTimeZonesHolder countryTimeZonesHolder =
                        (NetworkUtilitiesSpring.CountryTimeZonesHolder)timeZonesResult.getResult();
                if(countryTimeZonesHolder != null)
                {
                    Country.setCountryTimeZones(getContext(), countryTimeZonesHolder.timeZoneMap);
                }

                // Get currencies
                NetworkResult currenciesResult = NetworkUtilitiesSpring.instance().getAllCurrencies(getContext(), true);
                if(currenciesResult == null || currenciesResult.hasErrorMessage())
                {
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, currenciesResult);
                }

                // If there is a list of currencies, persist them
                NetworkUtilitiesSpring.CurrencyMapHolder currencyMapHolder =
                        (NetworkUtilitiesSpring.CurrencyMapHolder)currenciesResult.getResult();
                if(currencyMapHolder != null)
                {
                    // The currency helper is reset before the downloaded map is stored.
                    CurrencyHelper.reset();
                    CurrencyHelper.setCurrencyMap(getContext(), currencyMapHolder.currencyMap);
                }

                // Get languages
                NetworkResult languageResult = NetworkUtilitiesSpring.instance().getSupportedLanguages(getContext());
                if(languageResult == null || languageResult.hasErrorMessage())
                {
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, languageResult);
                }

                // If there is a list of languages, persist them
                NetworkUtilitiesSpring.LanguageHolder languageHolder = (NetworkUtilitiesSpring.LanguageHolder)languageResult.getResult();
                if(languageHolder != null)
                {
                    // Take all and add to database
                    for(Language language : languageHolder.languageList)
                    {
                        // Clear the labels so that they refresh
                        language.clearCache();
                        DomainDBEntity.updateOrAdd(language);
                    }
                }

                // Get language for every country
                NetworkResult defaultLanguagePerCountryResult = NetworkUtilitiesSpring.instance().getDefaultLanguagePerCountry(getContext());
                if(defaultLanguagePerCountryResult == null || defaultLanguagePerCountryResult.hasErrorMessage())
                {
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, defaultLanguagePerCountryResult);
                }

                // If there is a map of default languages, persist it
                NetworkUtilitiesSpring.DefaultLanguageMapHolder defaultLanguageMapHolder =
                        (NetworkUtilitiesSpring.DefaultLanguageMapHolder)defaultLanguagePerCountryResult.getResult();
                if(defaultLanguageMapHolder != null)
                {
                    Language.setDefaultLanguagePerCountryMap(defaultLanguageMapHolder.defaultLanguageMap);
                }

                // Reached only when none of the five calls returned null or an error message.
                return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            }

            @Override
            protected void onPostExecute(NetworkTaskResult networkTaskResult)
            {
                super.onPostExecute(networkTaskResult);

                // Let the UI know we are done and what the result was
                SetupDownloadSetupDataCompletedEvent event = new SetupDownloadSetupDataCompletedEvent();
                if(networkTaskResult != null)
                {
                    // Same event mapping as UpdateOnServerTask; the event is handled by
                    // onDownloadSetupDataCompleted.
                    event.setResult(networkTaskResult.getCode());
                    if(networkTaskResult.getNetworkResult() != null)
                    {
                        event.setMessage(networkTaskResult.getNetworkResult().getMessageText());
                    }
                }
                EventHelper.post(event);
            }
        }
    }
}

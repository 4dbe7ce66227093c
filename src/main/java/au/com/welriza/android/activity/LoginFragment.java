/*
 * Drives the sign-in screen: it collects company, username and password, starts background tasks
 * for login, the server reachability check, content reset and waiting for company creation, and
 * reacts to their completion events on the main thread. Login results flow from attemptLogin
 * through startLoginTask to onLoginCompleted, which either reports an error dialog or calls
 * updateSettings to persist the credentials and reset or reload data. Creating a company goes from
 * the reachability check to the setup wizard, whose result fills the form and offers to wait for
 * the company on the server. Nested dialog classes call back into this fragment through their
 * target fragment, so onCreate re-points them and the static tasks at the current instance after
 * recreation. Event subscriptions are only active between onResume and onPause.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.dialog.ConfirmGetEmailClientDialog;
import au.com.welriza.android.activity.task.CheckReachabilityTask;
import au.com.welriza.android.activity.task.LoginTask;
import au.com.welriza.android.activity.task.ResetContentTask;
import au.com.welriza.android.activity.task.WaitForCompanyCreationTask;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.LoginCompletedEvent;
import au.com.welriza.android.event.ReachabilityCheckCompletedEvent;
import au.com.welriza.android.event.ResetContentCompletedEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.setup.wizard.SetupActivity;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.CrashlyticsHelper;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSDialogFragment;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;
import au.com.welriza.android.util.dialog.SSSingleSelectDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends WelriZaFragment {

    /**
     * Each launcher is assigned in onCreate and only used afterwards; its callback shows a
     * confirmation message or applies the returned data when the launched screen ends with
     * RESULT_OK.
     */
    ActivityResultLauncher<Intent> forgotPasswordActivityResultLauncher;
    ActivityResultLauncher<Intent> forgotUsernameActivityResultLauncher;
    ActivityResultLauncher<Intent> forgotCompanyCodeActivityResultLauncher;
    ActivityResultLauncher<Intent> changePasswordActivityResultLauncher;
    ActivityResultLauncher<Intent> createNewCompanyActivityResultLauncher;

    /**
     * Kept in fields so onCreate can re-point an existing dialog at a recreated fragment instance
     * before its buttons call back into it.
     */
    InvalidCompanyCodeDialog invalidCompanyCodeDialog;
    InvalidUserDialog invalidUserDialog;
    InvalidPasswordDialog invalidPasswordDialog;

    /**
     * Set from outside before the fragment resumes; onResume consumes it once, clearing it and
     * launching company creation.
     */
    protected boolean startSetupWizard = false;
    /**
     * Set only when onResume started the wizard; a cancelled wizard then finishes the hosting
     * activity with RESULT_CANCELED instead of leaving the login form showing.
     */
    protected boolean exitOnWizardCancel = false;
    /**
     * Survives activity recreation through the saved-state bundle, so the credentials dialog can
     * be shown after the wizard result triggered a recreate for a temporary locale.
     */
    protected boolean showCredentialsTransferredDialog = false;
    /**
     * Restored from the "wasdemo" flag that onSaveInstanceState derives from the company field.
     */
    protected boolean wasDemo = false;
    /**
     * True once the login form is visible rather than the first-use prompt; it controls which help
     * items the options menu shows and is saved across recreation.
     */
    protected boolean displayLoginRequested = false;
    /**
     * True only when the view was built from saved state; onResume then keeps the restored field
     * contents instead of refilling them from preferences, and onPause clears it so later resumes
     * refill.
     */
    protected boolean stateSaved = false;

    protected SSDialogFragment confirmNewCompanyDialog;
    protected SSDialogFragment confirmSkipSyncDialog;
    protected ConfirmGetEmailClientDialog confirmGetEmailClientDialog;
    protected SSDialogFragment confirmSendSupportEmailDialog;
    protected LanguageChangedDialog languageChangedDialog;
    protected SelectLoginHelpDialog selectLoginHelpDialog;
    protected ResetDataSuccessfulDialog resetDataSuccessfulDialog;
    protected LoginSuccessfulDialog loginSuccessfulDialog;
    protected CredentialsTransferredDialog credentialsTransferredDialog;

    /**
     * Static so a task in progress outlives a recreated fragment; onCreate hands each existing
     * task the new fragment manager.
     */
    protected static LoginTask loginTask;
    protected static CheckReachabilityTask checkReachabilityTask;
    protected static WaitForCompanyCreationTask waitForCompanyCreationTask;
    /**
     * Not static, unlike the other tasks, so only a reset started by this instance gets its
     * fragment manager rebound in onCreate.
     */
    protected ResetContentTask resetContentTask;

    // Values for username, password and company at the time of the login attempt.
    private String username;
    private String password;
    private String company;

    // UI references.
    private EditText usernameView;
    private EditText passwordView;
    private AutoCompleteTextView companyView;

    /**
     * Company code to pass to the credentials dialog once it is shown after a recreate; saved and
     * restored together with its flag.
     */
    protected String showCredentialsTransferredCompanyCode = null;

    /**
     * The privacy policy link is built as this base, then an adjusted language tag when a locale
     * is set, then the suffix.
     */
    protected static final String BASE_PRIVACY_POLICY_URL = "https://www.billingapp.example/";
    protected static final String PRIVACY_POLICY_URL_SUFFIX = "/privacypolicy";

    protected TextView displayLoginText;
    protected TextView displayLoginLink;
    protected View displayLoginDivider;
    protected View loginForm;
    protected TextView loginLink;
    protected TextView helpLink;

    protected Menu menu;

    /**
     * Set when the wizard returns new credentials, so the next onResume keeps them in the form
     * instead of overwriting them with stored preferences; onResume clears it at its end.
     */
    protected boolean newCompanyCreated = false;

    /**
     * Builds the message with a retention period in months: the day count comes from the
     * paying-customer setting when the tenant has had a paid subscription, otherwise from the
     * active-customer setting, divided by 30 with integer division. For example 365 days gives 12,
     * a missing setting gives 180 / 30 = 6, and 20 days gives 0, which is raised to 3. The
     * positive button leads to the forgot-company screen.
     */
    protected void displayInvalidCompanyCodeDialog() {
        // Showing a dialog needs a live activity, so nothing happens once the fragment is detached
        // or the activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        GlobalSetting gs;
        int months;
        gs = GlobalSetting.getSettingForName("DAYS_TO_KEEP_ACTIVE_CUSTOMERS");
        Tenant t = Tenant.getTenant(getContext());
        if (t != null && t.getHasHadPaidSubscription()) {
            gs = GlobalSetting.getSettingForName("DAYS_TO_KEEP_PAYING_CUSTOMERS");
        }
        if (gs != null && gs.getIntegerValue() != null) {
            months = gs.getIntegerValue() / 30;
        } else {
            months = 180 / 30;
        }
        if (months <= 0) {
            months = 3;
        }
        invalidCompanyCodeDialog = new InvalidCompanyCodeDialog();
        invalidCompanyCodeDialog.setTarget(this);
        invalidCompanyCodeDialog.setTitle(getString(R.string.title_login_invalid_company_code));
        invalidCompanyCodeDialog.setMessage(getString(R.string.message_login_invalid_company_code_extended, Integer.toString(months)));
        invalidCompanyCodeDialog.setPositiveText(getString(R.string.menu_action_forgot_company));
        invalidCompanyCodeDialog.setNegativeText(getString(R.string.action_ok));
        invalidCompanyCodeDialog.show(getParentFragmentManager());
    }

    /**
     * Positive button leads to the forgot-username screen through InvalidUserDialog; the negative
     * button only dismisses.
     */
    protected void displayInvalidUserDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        invalidUserDialog = new InvalidUserDialog();
        invalidUserDialog.setTarget(this);
        invalidUserDialog.setTitle(getString(R.string.title_login_invalid_user));
        invalidUserDialog.setMessage(getString(R.string.message_login_invalid_user));
        invalidUserDialog.setPositiveText(getString(R.string.menu_action_forgot_username));
        invalidUserDialog.setNegativeText(getString(R.string.action_ok));
        invalidUserDialog.show(getParentFragmentManager());
    }

    /**
     * Positive button leads to the forgot-password screen through InvalidPasswordDialog; the
     * negative button only dismisses.
     */
    protected void displayInvalidPasswordDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        invalidPasswordDialog = new InvalidPasswordDialog();
        invalidPasswordDialog.setTarget(this);
        invalidPasswordDialog.setTitle(getString(R.string.title_login_invalid_password));
        invalidPasswordDialog.setMessage(getString(R.string.message_login_invalid_password));
        invalidPasswordDialog.setPositiveText(getString(R.string.menu_action_forgot_password));
        invalidPasswordDialog.setNegativeText(getString(R.string.action_ok));
        invalidPasswordDialog.show(getParentFragmentManager());
    }

    public boolean getStartSetupWizard() {
        return startSetupWizard;
    }
    public void setStartSetupWizard(boolean start) {
        startSetupWizard = start;
    }
    /**
     * Completion of the CheckReachabilityTask started by startCreateNewCompany; the wizard is only
     * opened when the server answered, otherwise a connection message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReachabilityChecked(ReachabilityCheckCompletedEvent event) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (event.getServerReachable()) {
            startSetupWizard();
        } else {
            DialogHelper.displayMessage(this, getString(R.string.no_connection_to_server), getString(R.string.please_check_your_connection));
        }
    }

    /**
     * Completion of a ResetContentTask started by updateSettings. On success the user info is
     * initialised on the shared executor so it stays off the main thread, then a PopupActivity
     * host is closed with RESULT_OK, or the success dialog is shown for any other host.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetContentCompleted(ResetContentCompletedEvent event) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (event.getSuccessful()) {
            final Activity act = getActivity();
            if (act != null) {
                WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from the user info initialisation is swallowed so it
                        // cannot end the background thread's work with an error.
                        try {
                            CrashlyticsHelper.initUserInfo(act);
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                });
            }
            if (getActivity() instanceof PopupActivity) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return;
            }
            displayResetDataSuccessfulDialog();
        } else {
            DialogHelper.displayMessage(this, getString(R.string.message_reset_content_failed));
        }
    }

    /**
     * Dispatches on the task's result code. Code 0 persists the login; code 1 maps the reported
     * error codes 1, 4 and 7 to the company, user and password dialogs, else shows the server
     * message or a network error; 2 offers to skip the sync; 3 focuses the company field; 4
     * reports no connection; 5 asks to confirm a new company. Codes 1 and 3 also reset the stored
     * backend, and any other code does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginCompleted(LoginCompletedEvent event) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        int code = event.getCode();
        int reportedErrorCode = event.getReportedErrorCode();
        String message = event.getMessage();
        boolean hostChanged = event.getHostChanged();
        switch (code) {
            case 0:
                // Check if the user has now logged on to a different company from where they were
                // previously logged on (regardless of whether they were previously logged on).
                String prevCompany = PreferenceHelper.instance().getCompany(getActivity()).trim();
                // The saved company is compared case-insensitively with the trimmed company from
                // attemptLogin. For example saved "ACME" and entered "acme" count as the same
                // company; a switch away from the demo company resets content without asking, and
                // any other switch asks first.
                if (prevCompany.length() > 0 && !prevCompany.equalsIgnoreCase(company)) {
                    if (getString(R.string.demo_company).trim().equalsIgnoreCase(prevCompany)) {
                        updateSettings(true);
                    } else {
                        confirmNewCompany();
                    }
                } else if (hostChanged) {
                    updateSettings(true);
                } else {
                    updateSettings(false);
                }
                break;
            case 1:
                if (reportedErrorCode == 1) {
                    displayInvalidCompanyCodeDialog();
                } else if (reportedErrorCode == 4) {
                    displayInvalidUserDialog();
                } else if (reportedErrorCode == 7) {
                    displayInvalidPasswordDialog();
                } else if (message != null) {
                    DialogHelper.displayMessage(this, message);
                } else {
                    DialogHelper.displayMessage(this, getString(R.string.message_network_error));
                }
                PreferenceHelper.instance().resetBackend(getActivity());
                break;
            case 2:
                confirmSkipSync();
                break;
            case 3:
                // Puts focus back on the company field, as this result concerns the company code.
                companyView.requestFocus();
                if (message != null) {
                    DialogHelper.displayMessage(this, message);
                }
                PreferenceHelper.instance().resetBackend(getActivity());
                break;
            case 4:
                DialogHelper.displayMessage(this, getString(R.string.no_connection_to_server), getString(R.string.please_check_your_connection));
                break;
            case 5:
                confirmNewCompany();
                break;
        }
    }

    /**
     * Inflates the form and wires its buttons; each button first hides the keyboard. The company
     * field offers previously saved companies as auto-complete suggestions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records whether this view is being rebuilt from saved state, which onResume reads to
        // decide whether to refill the fields.
        stateSaved = (savedInstanceState != null);
        // Set up the login form.
        View v = inflater.inflate(R.layout.activity_login, container, false);

        usernameView = v.findViewById(R.id.username);
        passwordView = v.findViewById(R.id.password);
        companyView = v.findViewById(R.id.company);

        // Whenever the company text changes, credentials saved for exactly that text replace the
        // username and password; a blank or missing saved value leaves the field as it is.
        companyView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String company = s.toString();
                String un = PreferenceHelper.instance().getSavedCompanyUser(getActivity(), company);
                if (un != null && un.trim().length() > 0) {
                    usernameView.setText(un);
                }
                String pw = PreferenceHelper.instance().getSavedCompanyPassword(getActivity(), company);
                if (pw != null && pw.trim().length() > 0) {
                    passwordView.setText(pw);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        String[] companies = PreferenceHelper.instance().getSavedCompanies(getActivity()).toArray(new String[0]);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, companies);
        companyView.setAdapter(adapter);

        v.findViewById(R.id.new_company_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                createNewCompany();
            }
        });

        v.findViewById(R.id.logon_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                attemptLogin(false);
            }
        });

        v.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                selectLoginHelp();
            }
        });

        v.findViewById(R.id.email_support_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                confirmSendSupportEmail();
            }
        });

        v.findViewById(R.id.privacy_policy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to open without an activity to resolve the locale and start the viewer.
                if (getActivity() == null) {
                    return;
                }
                // With no locale the link has no language segment; otherwise the language tag is
                // adjusted by MainActivity.adjustLanguageCode before being inserted between base
                // and suffix.
                Locale l = WelriZaLocaleHelper.instance().getLocale(getActivity());
                String url;
                if (l == null) {
                    url = BASE_PRIVACY_POLICY_URL + PRIVACY_POLICY_URL_SUFFIX;
                } else {
                    url = BASE_PRIVACY_POLICY_URL + MainActivity.adjustLanguageCode(l.toLanguageTag()) + PRIVACY_POLICY_URL_SUFFIX;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (Throwable t) {
                    DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
                }
            }
        });

        return v;
    }

    /**
     * Reached from the support email confirmation. A null intent from EmailHelper does nothing;
     * when no app can handle the intent, a dialog offers to get an email client, provided the
     * activity is still alive.
     */
    protected void sendSupportEmail() {
        Intent emailIntent = EmailHelper.getEmailSupportIntent(getActivity());
        if (emailIntent != null) {
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException anf) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                confirmGetEmailClientDialog = new ConfirmGetEmailClientDialog();
                confirmGetEmailClientDialog.setTarget(this);
                confirmGetEmailClientDialog.setTitle(getString(R.string.message_no_email_application_found));
                confirmGetEmailClientDialog.setMessage(getString(R.string.message_download_email_app_from_android_market));
                confirmGetEmailClientDialog.setPositiveText(getString(R.string.action_yes_please));
                confirmGetEmailClientDialog.setNegativeText(getString(R.string.action_no_thanks));
                confirmGetEmailClientDialog.show(getParentFragmentManager());
            }
        }
    }

    /**
     * Creation always begins with the reachability check rather than opening the wizard directly.
     */
    protected void createNewCompany() {
        startCreateNewCompany();
    }

    /**
     * Result comes back through createNewCompanyActivityResultLauncher, which fills the form and
     * starts the credentials flow.
     */
    protected void startSetupWizard() {
        // Show the setup wizard
        Intent intent = new Intent();
        intent.setClass(getActivity(), SetupActivity.class);
        createNewCompanyActivityResultLauncher.launch(intent);
    }

    public int getActionBarTitleResource() {
        return R.string.title_activity_logon;
    }

    /**
     * Unregisters from events so task completions arriving while paused are not delivered to this
     * fragment.
     */
    @Override
    public void onPause() {
        stateSaved = false;
        EventHelper.unregister(this);
        hideKeyboard();
        super.onPause();
    }

    /**
     * Registers for task events, refills the fields from stored preferences when the view was not
     * restored and no company was just created, and copies the untrimmed field values into the
     * login values. A pending setup-wizard request is consumed here so it runs once.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventHelper.register(this);

        // Fill in the stored login details unless the state was restored or a company was just created.
        if (!stateSaved && !newCompanyCreated) {
            if (!TextUtils.isEmpty(PreferenceHelper.instance().getUsername(getActivity()))) {
                usernameView.setText(PreferenceHelper.instance().getUsername(getActivity()));
            }
            if (!TextUtils.isEmpty(PreferenceHelper.instance().getPassword(getActivity()))) {
                passwordView.setText(PreferenceHelper.instance().getPassword(getActivity()));
            }
            if (!TextUtils.isEmpty(PreferenceHelper.instance().getCompany(getActivity()))) {
                companyView.setText(PreferenceHelper.instance().getCompany(getActivity()));
            }
        }
        username = usernameView.getText().toString();
        password = passwordView.getText().toString();
        company = companyView.getText().toString();

        updateOptionsMenu();
        if (getStartSetupWizard()) {
            setStartSetupWizard(false);
            exitOnWizardCancel = true;
            startCreateNewCompany();
        }
        newCompanyCreated = false;
    }

    /**
     * The list order fixes the positions used by loginHelp: 0 is forgot password, 1 forgot
     * username, 2 forgot company; item 0 starts selected.
     */
    protected void selectLoginHelp() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        List<String> loginHelpActions = new ArrayList<>();
        loginHelpActions.add(getText(R.string.menu_action_forgot_password).toString());
        loginHelpActions.add(getText(R.string.menu_action_forgot_username).toString());
        loginHelpActions.add(getText(R.string.menu_action_forgot_company).toString());
        selectLoginHelpDialog = new SelectLoginHelpDialog();
        selectLoginHelpDialog.setTarget(this);
        selectLoginHelpDialog.setTitle(getString(R.string.title_help));
        selectLoginHelpDialog.setPositiveText(getString(R.string.action_continue));
        selectLoginHelpDialog.setSelectionItems(loginHelpActions);
        selectLoginHelpDialog.setSelectedItem(0);
        selectLoginHelpDialog.show(getParentFragmentManager());
    }

    /**
     * Positions outside 0 to 2 do nothing.
     */
    protected void loginHelp(int position) {
        switch (position) {
            case 0:
                forgotPassword();
                break;
            case 1:
                forgotUsername();
                break;
            case 2:
                forgotCompanyCode();
                break;
        }
    }

    /**
     * Attempts to sign in with the details entered in the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin(boolean skipSync) {
        // Clears errors left by a previous attempt before validating again.
        usernameView.setError(null);
        passwordView.setError(null);
        companyView.setError(null);

        // Store values at the time of the login attempt.
        username = usernameView.getText().toString().trim();
        password = passwordView.getText().toString().trim();
        company = companyView.getText().toString().trim();

        // Fields are checked company, then password, then username, and each failure overwrites
        // focusView, so the field checked last that is empty gets focus. For example with company
        // and username both empty, both show errors and the username field is focused.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid company
        if (SSUtil.empty(company)) {
            companyView.setError(getString(R.string.error_field_required));
            focusView = companyView;
            cancel = true;
        }

        // Check for a valid password
        if (SSUtil.empty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid username
        if (SSUtil.empty(username)) {
            usernameView.setError(getString(R.string.error_field_required));
            focusView = usernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Start the login attempt
            startLoginTask(skipSync);
        }
    }

    /**
     * Does nothing when the demo company string is empty. The demo name is used as username,
     * password and company.
     */
    protected void attemptDemoCompanyLogin(boolean skipSync) {
        // Check that the demo company exists
        String demoCompany = getString(R.string.demo_company);
        if (SSUtil.empty(demoCompany)) {
            return;
        }
        // Login to the demo company
        usernameView.setError(null);
        passwordView.setError(null);
        companyView.setError(null);
        usernameView.setText(demoCompany);
        passwordView.setText(demoCompany);
        // Setting the company last fires the text watcher, so saved credentials for the demo
        // company replace the demo values just written.
        companyView.setText(demoCompany);
        attemptLogin(skipSync);
    }

    /**
     * The caller's skipSync only matters when switching companies. For example with "acme" saved
     * and "Acme " entered, the trimmed case-insensitive match forces skipping; with "other"
     * entered, skipSync is passed on as given. With no saved company skipping is also forced.
     */
    protected void startLoginTask(boolean skipSync) {
        // Record the existing company (if any).
        String prevCompany = PreferenceHelper.instance().getCompany(getContext());

        // Start the login
        loginTask = new LoginTask();
        loginTask.setMessage(getString(R.string.progress_signing_in));
        loginTask.setSkipSyncBeforeLogin(skipSync);
        loginTask.setCompany(company);
        loginTask.setUsername(username);
        loginTask.setPassword(password);
        if (prevCompany == null || SSUtil.empty(prevCompany) || this.company.trim().equalsIgnoreCase(prevCompany.trim())) {
            // No previous company or the same company - skip the sync before login
            loginTask.setSkipSyncBeforeLogin(true);
        }
        loginTask.execute(getParentFragmentManager());
    }

    /**
     * Marked global before running; its result arrives in onReachabilityChecked.
     */
    protected void startCreateNewCompany() {
        // First check the connection to the central server is available
        checkReachabilityTask = new CheckReachabilityTask();
        checkReachabilityTask.setMessage(getString(R.string.progress_checking_with_server));
        checkReachabilityTask.setGlobal(true);
        checkReachabilityTask.execute(getParentFragmentManager());
    }

    /**
     * Clearing the flag first keeps a later recreate from showing the credentials dialog again
     * once the wait has started.
     */
    protected void waitForCompanyCreation(String company) {
        // Wait for the company to be set up on the server.
        showCredentialsTransferredDialog = false;
        waitForCompanyCreationTask = new WaitForCompanyCreationTask();
        waitForCompanyCreationTask.setMessage(getString(R.string.progress_creating_your_company));
        waitForCompanyCreationTask.setExtraText(getString(R.string.message_creating_your_company));
        waitForCompanyCreationTask.setCompany(company);
        waitForCompanyCreationTask.execute(getParentFragmentManager());
    }

    /**
     * Reads the company field directly, untrimmed, and passes it as the "COMPANY" extra so the
     * screen can start with it.
     */
    protected void forgotPassword() {
        if (getActivity() == null) {
            return;
        }
        company = companyView.getText().toString();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ForgotPasswordActivity.class);
        intent.putExtra("COMPANY", company);
        forgotPasswordActivityResultLauncher.launch(intent);
    }

    /**
     * Updates the stored company and username from the form, though the launched screen gets no
     * extras; a returned password is saved and put in the form by the launcher callback.
     */
    protected void changePassword() {
        if (getActivity() == null) {
            return;
        }
        company = companyView.getText().toString();
        username = usernameView.getText().toString();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ChangePasswordActivity.class);
        changePasswordActivityResultLauncher.launch(intent);
    }

    /**
     * Unlike the other help screens, no company is passed, as the company code is what is being
     * recovered.
     */
    protected void forgotCompanyCode() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), ForgotCompanyCodeActivity.class);
        forgotCompanyCodeActivityResultLauncher.launch(intent);
    }

    /**
     * Passes the current, untrimmed company field as the "COMPANY" extra.
     */
    protected void forgotUsername() {
        if (getActivity() == null) {
            return;
        }
        company = companyView.getText().toString();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ForgotUsernameActivity.class);
        intent.putExtra("COMPANY", company);
        forgotUsernameActivityResultLauncher.launch(intent);
    }

    /**
     * Re-points any existing dialog and static task at this instance and its fragment manager,
     * then registers all launchers. The Activity Result API requires registration before the
     * fragment is started, which is why this happens here and not when a screen is launched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // (re)set the target fragment of the dialogs
        if (confirmNewCompanyDialog != null) {
            confirmNewCompanyDialog.setTarget(this);
        }
        if (confirmSkipSyncDialog != null) {
            confirmSkipSyncDialog.setTarget(this);
        }
        if (loginTask != null) {
            loginTask.setFragmentManager(getParentFragmentManager());
        }
        if (resetContentTask != null) {
            resetContentTask.setFragmentManager(getParentFragmentManager());
        }
        if (checkReachabilityTask != null) {
            checkReachabilityTask.setFragmentManager(getParentFragmentManager());
        }
        if (waitForCompanyCreationTask != null) {
            waitForCompanyCreationTask.setFragmentManager(getParentFragmentManager());
        }
        if (confirmGetEmailClientDialog != null) {
            confirmGetEmailClientDialog.setTarget(this);
        }
        if (confirmSendSupportEmailDialog != null) {
            confirmSendSupportEmailDialog.setTarget(this);
        }
        if (languageChangedDialog != null) {
            languageChangedDialog.setTarget(this);
        }
        if (selectLoginHelpDialog != null) {
            selectLoginHelpDialog.setTarget(this);
        }
        if (credentialsTransferredDialog != null) {
            credentialsTransferredDialog.setTarget(this);
        }
        if (resetDataSuccessfulDialog != null) {
            resetDataSuccessfulDialog.setTarget(this);
        }
        if (loginSuccessfulDialog != null) {
            loginSuccessfulDialog.setTarget(this);
        }
        if (invalidCompanyCodeDialog != null) {
            invalidCompanyCodeDialog.setTarget(this);
        }
        if (invalidUserDialog != null) {
            invalidUserDialog.setTarget(this);
        }
        if (invalidPasswordDialog != null) {
            invalidPasswordDialog.setTarget(this);
        }
        forgotPasswordActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The confirmation needs a live activity, so a result delivered after it
                        // started finishing is dropped.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_password_email_sent));
                        }
                    }
                });
        forgotUsernameActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_username_email_sent));
                            }
                        }
                    }
                });
        forgotCompanyCodeActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_company_code_email_sent));
                        }
                    }
                });
        changePasswordActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_password_changed));
                            // Only a non-empty returned password replaces the stored one and the
                            // form field; the form field is skipped when the view is gone.
                            if (result.getData() != null) {
                                String password = result.getData().getStringExtra("password");
                                if (!SSUtil.empty(password)) {
                                    PreferenceHelper.instance().setPassword(getActivity(), password);
                                    if (passwordView != null) {
                                        passwordView.setText(password);
                                    }
                                }
                            }
                        }
                    }
                });
        createNewCompanyActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // All three values must be non-empty before anything is applied; otherwise
                        // a successful result changes nothing.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            String company = result.getData().getStringExtra("code");
                            String username = result.getData().getStringExtra("username");
                            String password = result.getData().getStringExtra("password");
                            if (!SSUtil.empty(company) && !SSUtil.empty(username) && !SSUtil.empty(password)) {
                                newCompanyCreated = true;
                                if (companyView != null) {
                                    companyView.setText(company);
                                }
                                if (usernameView != null) {
                                    usernameView.setText(username);
                                }
                                if (passwordView != null) {
                                    passwordView.setText(password);
                                }
                                // These views are bound in onActivityCreated; if any is still null
                                // the exception is caught and the visibility switch is skipped
                                // while the fields stay filled.
                                try {
                                    displayLoginText.setVisibility(View.GONE);
                                    displayLoginLink.setVisibility(View.GONE);
                                    displayLoginDivider.setVisibility(View.GONE);
                                    loginForm.setVisibility(View.VISIBLE);
                                    loginLink.setVisibility(View.VISIBLE);
                                    helpLink.setVisibility(View.VISIBLE);
                                    displayLoginRequested = true;
                                } catch (Exception ex) {
                                    // Ignore
                                }
                                // With a temporary locale active, the locale is cleared and the
                                // activity recreated; the flag and company code go through the
                                // saved state so onActivityCreated shows the credentials dialog
                                // afterwards. Without one, the dialog is shown at once.
                                if (WelriZaLocaleHelper.instance().getTempLocale() != null) {
                                    WelriZaLocaleHelper.instance().setTempLocale(null);
                                    showCredentialsTransferredDialog = true;
                                    showCredentialsTransferredCompanyCode = company;
                                    getActivity().recreate();
                                } else {
                                    displayCredentialsTransferredDialog(company);
                                }
                            }
                        } else {
                            // A cancelled wizard that onResume started closes the activity;
                            // otherwise, if a temporary locale was set during the wizard, the
                            // currency and language caches are reset and the activity recreated so
                            // the normal locale applies again.
                            if (exitOnWizardCancel) {
                                exitOnWizardCancel = false;
                                getActivity().setResult(Activity.RESULT_CANCELED);
                                getActivity().finish();
                            } else if (WelriZaLocaleHelper.instance().getTempLocale() != null) {
                                WelriZaLocaleHelper.instance().setTempLocale(null);
                                CurrencyHelper.reset();
                                Language.reset();
                                getActivity().recreate();
                            }
                        }
                    }
                });
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Restores the flags written by onSaveInstanceState; without saved state they keep their
        // defaults.
        if (savedInstanceState != null) {
            wasDemo = savedInstanceState.getBoolean("wasdemo");
            displayLoginRequested = savedInstanceState.getBoolean("displayLoginRequested");
            showCredentialsTransferredDialog = savedInstanceState.getBoolean("showCredentialsTransferredDialog");
            showCredentialsTransferredCompanyCode = savedInstanceState.getString("showCredentialsTransferredCompanyCode");
        }

        displayLoginText = getActivity().findViewById(R.id.display_login_text);
        displayLoginLink = getActivity().findViewById(R.id.display_login_button);
        displayLoginDivider = getActivity().findViewById(R.id.display_login_divider);
        loginForm = getActivity().findViewById(R.id.logon_form);
        loginLink = getActivity().findViewById(R.id.logon_button);
        helpLink = getActivity().findViewById(R.id.help_button);

        // On first use the screen shows a prompt with a link instead of the form until login
        // display is requested, and the new company button pulses. After first use the form is
        // always shown and displayLoginRequested becomes true.
        boolean firstUse = PreferenceHelper.instance().getFirstUse(getActivity());
        if (firstUse) {
            TextView newCompany = getActivity().findViewById(R.id.new_company_button);
            if (!displayLoginRequested) {
                displayLoginText.setVisibility(View.VISIBLE);
                displayLoginLink.setVisibility(View.VISIBLE);
                displayLoginDivider.setVisibility(View.GONE);
                loginForm.setVisibility(View.GONE);
                loginLink.setVisibility(View.GONE);
                helpLink.setVisibility(View.GONE);
            } else {
                displayLoginText.setVisibility(View.GONE);
                displayLoginLink.setVisibility(View.GONE);
                displayLoginDivider.setVisibility(View.VISIBLE);
                loginForm.setVisibility(View.VISIBLE);
                loginLink.setVisibility(View.VISIBLE);
                helpLink.setVisibility(View.VISIBLE);
            }
            // Switches from the prompt to the form and refreshes the menu so the help items
            // appear.
            displayLoginLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayLoginText.setVisibility(View.GONE);
                    displayLoginLink.setVisibility(View.GONE);
                    displayLoginDivider.setVisibility(View.GONE);
                    loginForm.setVisibility(View.VISIBLE);
                    loginLink.setVisibility(View.VISIBLE);
                    helpLink.setVisibility(View.VISIBLE);
                    displayLoginRequested = true;
                    updateOptionsMenu();
                }
            });
            animate(newCompany);
        } else {
            displayLoginText.setVisibility(View.GONE);
            displayLoginLink.setVisibility(View.GONE);
            displayLoginDivider.setVisibility(View.GONE);
            loginForm.setVisibility(View.VISIBLE);
            loginLink.setVisibility(View.VISIBLE);
            helpLink.setVisibility(View.VISIBLE);
            displayLoginRequested = true;
        }
        updateOptionsMenu();
        // Shows the credentials dialog requested before a recreate; it is only cleared again by
        // waitForCompanyCreation.
        if (showCredentialsTransferredDialog && showCredentialsTransferredCompanyCode != null) {
            displayCredentialsTransferredDialog(showCredentialsTransferredCompanyCode);
        }
    }

    /**
     * Scales the view from full size to 10 percent larger around its centre over 1.5 seconds, then
     * back in reverse, repeating forever, so one full pulse takes 3 seconds.
     */
    public void animate(View v) {
        Animation anim = new ScaleAnimation(
                1f, 1.1f, // Start and end values for the X axis scaling
                1f, 1.1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setDuration(1500); // duration - one and a half seconds
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new LinearInterpolator());
        v.setAnimation(anim);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Flags a demo company when the raw text starts with "demo" in any case and trims to at
        // most 7 characters. For example "Demo12" counts, "demonstration" (13 characters) does
        // not, and " demo" does not because the prefix test uses the untrimmed text.
        String s = companyView.getText().toString();
        if (s.toLowerCase(Locale.US).startsWith("demo") && s.trim().length() <= 7) {
            savedInstanceState.putBoolean("wasdemo", true);
        } else {
            savedInstanceState.putBoolean("wasdemo", false);
        }
        savedInstanceState.putBoolean("displayLoginRequested", displayLoginRequested);
        savedInstanceState.putBoolean("showCredentialsTransferredDialog", showCredentialsTransferredDialog);
        savedInstanceState.putString("showCredentialsTransferredCompanyCode", showCredentialsTransferredCompanyCode);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Keeps the menu so updateOptionsMenu can change item visibility later, for example when the
     * login form is revealed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login_menu, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        updateOptionsMenu();
    }

    /**
     * Each help item opens its screen; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_change_password) {
            changePassword();
            return true;
        }
        if (itemId == R.id.menu_forgot_password) {
            forgotPassword();
            return true;
        }
        if (itemId == R.id.menu_forgot_username) {
            forgotUsername();
            return true;
        }
        if (itemId == R.id.menu_forgot_company) {
            forgotCompanyCode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs both an activity and an inflated menu, so calls made before onCreateOptionsMenu do
     * nothing. Help items show only once the form is displayed; change password additionally needs
     * a completed first use and a stored company and username. Home-as-up is disabled when no
     * stored login exists and is not re-enabled here.
     */
    protected void updateOptionsMenu() {
        if (getActivity() == null) {
            return;
        }
        if (menu == null) {
            return;
        }
        MenuItem forgotPassword = menu.findItem(R.id.menu_forgot_password);
        MenuItem forgotUsername = menu.findItem(R.id.menu_forgot_username);
        MenuItem forgotCompany = menu.findItem(R.id.menu_forgot_company);
        MenuItem changePassword = menu.findItem(R.id.menu_change_password);
        boolean firstUse = PreferenceHelper.instance().getFirstUse(getActivity());
        String company = PreferenceHelper.instance().getCompany(getActivity());
        String username = PreferenceHelper.instance().getUsername(getActivity());
        if (firstUse || SSUtil.empty(company) || SSUtil.empty(username)) {
            ActionBarHelper.disableHomeAsUp(getAppCompatActivity());
        }
        if (forgotPassword != null) {
            forgotPassword.setVisible(displayLoginRequested);
        }
        if (forgotUsername != null) {
            forgotUsername.setVisible(displayLoginRequested);
        }
        if (forgotCompany != null) {
            forgotCompany.setVisible(displayLoginRequested);
        }
        if (changePassword != null) {
            changePassword.setVisible(displayLoginRequested && !firstUse && !SSUtil.empty(company) && !SSUtil.empty(username));
        }
    }

    /**
     * Positive button saves the login and resets content; negative resets the stored backend.
     */
    protected void confirmNewCompany() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        confirmNewCompanyDialog = new ConfirmNewCompanyDialog();
        confirmNewCompanyDialog.setTarget(this);
        confirmNewCompanyDialog.setTitle(getString(R.string.title_confirm_new_company));
        confirmNewCompanyDialog.setMessage(getString(R.string.message_confirm_new_company));
        confirmNewCompanyDialog.show(getParentFragmentManager());
    }

    /**
     * Offers three ways on: proceed skipping the sync, retry without skipping, or cancel.
     */
    protected void confirmSkipSync() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        confirmSkipSyncDialog = new ConfirmSkipSyncDialog();
        confirmSkipSyncDialog.setTarget(this);
        confirmSkipSyncDialog.setTitle(getString(R.string.title_sync_failed));
        confirmSkipSyncDialog.setMessage(getString(R.string.message_confirm_skip_sync));
        confirmSkipSyncDialog.setPositiveText(getString(R.string.action_yes_proceed));
        confirmSkipSyncDialog.setNeutralText(getString(R.string.action_retry));
        confirmSkipSyncDialog.setNegativeText(getString(R.string.action_cancel));
        confirmSkipSyncDialog.show(getParentFragmentManager());
    }

    /**
     * Confirmation precedes sendSupportEmail, which runs only on the positive button.
     */
    protected void confirmSendSupportEmail() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        confirmSendSupportEmailDialog = new ConfirmSendSupportEmailDialog();
        confirmSendSupportEmailDialog.setTarget(this);
        confirmSendSupportEmailDialog.setTitle(getString(R.string.title_confirm_send_support_email));
        confirmSendSupportEmailDialog.setMessage(getString(R.string.message_confirm_send_support_email));
        confirmSendSupportEmailDialog.setPositiveText(getString(R.string.action_yes));
        confirmSendSupportEmailDialog.setNegativeText(getString(R.string.action_no));
        confirmSendSupportEmailDialog.show(getParentFragmentManager());
    }

    /**
     * Persists the entered credentials, adds them to the saved companies used by the auto-complete
     * and text watcher, and ends first use. First use and the reset-next-sync flag are read before
     * setFirstUse(false), so a first login still takes the reset path.
     */
    protected void updateSettings(boolean resetContent) {
        if (getActivity() == null) {
            return;
        }
        boolean firstUse = PreferenceHelper.instance().getFirstUse(getActivity());
        boolean resetNextSync = PreferenceHelper.instance().getResetContentNextSync(getActivity());

        // Save the login details in the preferences
        PreferenceHelper.instance().setUsername(getActivity(), username);
        PreferenceHelper.instance().setPassword(getActivity(), password);
        PreferenceHelper.instance().setCompany(getActivity(), company);
        PreferenceHelper.instance().addSavedCompany(getActivity(), company, username, password);

        PreferenceHelper.instance().setFirstUse(getActivity(), false);

        // A caller can ask for a reset with a "resetData" flag; the hosting activity's intent
        // extras take precedence over the fragment arguments when both contain it.
        if (!resetContent && getActivity() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null && bundle.containsKey("resetData")) {
                resetContent = bundle.getBoolean("resetData");
            } else if (getArguments() != null && getArguments().containsKey("resetData")) {
                resetContent = getArguments().getBoolean("resetData");
            }
        }
        // Any of the three conditions runs a content reset, whose completion arrives in
        // onResetContentCompleted. First use or a pending reset shows a loading message rather
        // than a resetting one, and firstUse is passed on to the task.
        if (resetContent || firstUse || resetNextSync) {
            if (getActivity() == null) {
                return;
            }
            int messageRes = R.string.progress_resetting_content;
            if (firstUse || resetNextSync) {
                messageRes = R.string.progress_loading_content;
            }
            resetContentTask = new ResetContentTask();
            resetContentTask.setMessage(getString(messageRes));
            resetContentTask.setExtraText(getString(R.string.message_we_are_loading_the_data));
            resetContentTask.execute(getParentFragmentManager(), firstUse);
        } else {
            // Reset the current user permissions and re-load them
            WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    AppUser.reset();
                    AppUser.loadCurrentUserPermissions(null);
                }
            });
            if (getActivity() instanceof PopupActivity) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                updateOptionsMenu();
                displayLoginSuccessfulDialog();
            }
            SyncCompletedEvent syncCompleted = new SyncCompletedEvent();
            syncCompleted.addChange("SyncUsersChanged");
            EventHelper.post(syncCompleted);

            final Activity act = getActivity();
            if (act != null) {
                WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CrashlyticsHelper.initUserInfo(act);
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                });
            }
        }
    }

    /**
     * Not cancelable, so the only way out is the positive button, which restarts the app in the
     * new language.
     */
    protected void displayLanguageChangedDialog() {
        if (getActivity() == null  || getActivity().isFinishing()) {
            return;
        }
        languageChangedDialog = new LanguageChangedDialog();
        languageChangedDialog.setTarget(this);
        languageChangedDialog.setCancelable(false);
        languageChangedDialog.setTitle(getString(R.string.title_language_changed));
        languageChangedDialog.setMessage(getString(R.string.message_language_changed_restart_app));
        languageChangedDialog.show(getParentFragmentManager());
    }

    /**
     * Cancelable; only the positive button starts waiting for the given company to be created on
     * the server.
     */
    protected void displayCredentialsTransferredDialog(String company) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        credentialsTransferredDialog = new CredentialsTransferredDialog();
        credentialsTransferredDialog.setTarget(this);
        credentialsTransferredDialog.setCancelable(true);
        credentialsTransferredDialog.setCompany(company);
        credentialsTransferredDialog.setTitle(getString(R.string.title_activity_logon));
        credentialsTransferredDialog.setMessage(getString(R.string.message_company_setup_details_transferred));
        credentialsTransferredDialog.show(getParentFragmentManager());
    }

    /**
     * Shown after a content reset succeeds in a host other than PopupActivity.
     */
    protected void displayResetDataSuccessfulDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        resetDataSuccessfulDialog = new ResetDataSuccessfulDialog();
        resetDataSuccessfulDialog.setTarget(this);
        resetDataSuccessfulDialog.setMessage(getString(R.string.message_logon_successful));
        resetDataSuccessfulDialog.show(getParentFragmentManager());
    }

    /**
     * Shown after a login that needed no content reset, in a host other than PopupActivity.
     */
    protected void displayLoginSuccessfulDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        loginSuccessfulDialog = new LoginSuccessfulDialog();
        loginSuccessfulDialog.setTarget(this);
        loginSuccessfulDialog.setMessage(getString(R.string.message_logon_successful));
        loginSuccessfulDialog.show(getParentFragmentManager());
    }

    /**
     * Finishes the current activity with RESULT_OK, clears the temporary locale and the currency
     * and language caches, then relaunches the app's launch activity in a cleared task.
     * getActivity is still usable after finish because finishing takes effect later.
     */
    protected void setNewLanguage() {
        if (getActivity() == null) {
            return;
        }
        Intent i = new Intent();
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
        WelriZaLocaleHelper.instance().setTempLocale(null);
        CurrencyHelper.reset();
        Language.reset();
        Intent intent = getActivity().getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Classes to support the various dialogs
     */
    public static class LanguageChangedDialog extends SSConfirmDialogFragment {
        /**
         * Restarts the app through setNewLanguage; getNegativeText returns null instead of a
         * negative label.
         */
        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).setNewLanguage();
            super.onPositiveClick();
        }
        @Override
        public String getNegativeText() {
            return null;
        }
    }

    /**
     * Tracks the chosen help action in selectedAction, which starts at 0 to match the preselected
     * item and is saved across recreation, then passes it to loginHelp on the positive button.
     */
    public static class SelectLoginHelpDialog extends SSSingleSelectDialogFragment {

        protected int selectedAction;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                selectedAction = savedInstanceState.getInt("selectedAction");
            }
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            savedInstanceState.putInt("selectedAction", selectedAction);
            super.onSaveInstanceState(savedInstanceState);
        }

        protected void onItemSelected(int position) {
            selectedAction = position;
            super.onItemSelected(position);
        }

        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).loginHelp(selectedAction);
            super.onPositiveClick();
        }
    }

    /**
     * After dismissal, a MainActivity host shows its initial selection; other hosts do nothing
     * further.
     */
    public static class ResetDataSuccessfulDialog extends SSInfoDialogFragment {

        @Override
        protected void onPositiveClick() {
            super.onPositiveClick();
            if (getActivity() != null) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).displayInitialSelection();
                }
            }
        }
    }

    /**
     * Same follow-up as ResetDataSuccessfulDialog, used after a login without a content reset.
     */
    public static class LoginSuccessfulDialog extends SSInfoDialogFragment {

        @Override
        protected void onPositiveClick() {
            super.onPositiveClick();
            if (getActivity() != null) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).displayInitialSelection();
                }
            }
        }
    }

    /**
     * Carries the company code from the wizard result so the positive button can wait for that
     * company; getNegativeText returns null instead of a negative label.
     */
    public static class CredentialsTransferredDialog extends SSConfirmDialogFragment {
        protected String company;
        public void setCompany(String company) {
            this.company = company;
        }

        @Override
        protected void onPositiveClick() {
            // Wait for company to be set up
            ((LoginFragment)getTargetFragment()).waitForCompanyCreation(company);
            super.onPositiveClick();
        }

        @Override
        public String getNegativeText() {
            return null;
        }
    }

    /**
     * Positive retries the login while skipping the sync; neutral retries it without skipping.
     * startLoginTask may still force skipping when the company has not changed.
     */
    public static class ConfirmSkipSyncDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).attemptLogin(true);
            super.onPositiveClick();
        }

        @Override
        protected void onNeutralClick() {
            ((LoginFragment)getTargetFragment()).attemptLogin(false);
            super.onNegativeClick();
        }
    }

    /**
     * Positive opens the support email through sendSupportEmail.
     */
    public static class ConfirmSendSupportEmailDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).sendSupportEmail();
            super.onPositiveClick();
        }
    }

    /**
     * Positive persists the login and forces a content reset; negative resets the stored backend,
     * the same step the error paths in onLoginCompleted take.
     */
    public static class ConfirmNewCompanyDialog extends SSConfirmDialogFragment {
        @Override
        protected void onPositiveClick() {
            // Save the settings and reset the content
            ((LoginFragment)getTargetFragment()).updateSettings(true);
            super.onPositiveClick();
        }
        @Override
        protected void onNegativeClick() {
            // Reset the backend
            PreferenceHelper.instance().resetBackend(getActivity());
            super.onNegativeClick();
        }

    }

    /**
     * Positive opens the forgot-company screen.
     */
    public static class InvalidCompanyCodeDialog extends SSInfoDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).forgotCompanyCode();
            super.onPositiveClick();
        }

    }

    /**
     * Positive opens the forgot-username screen with the current company.
     */
    public static class InvalidUserDialog extends SSInfoDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).forgotUsername();
            super.onPositiveClick();
        }

    }

    /**
     * Positive opens the forgot-password screen with the current company.
     */
    public static class InvalidPasswordDialog extends SSInfoDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((LoginFragment)getTargetFragment()).forgotPassword();
            super.onPositiveClick();
        }

    }

}

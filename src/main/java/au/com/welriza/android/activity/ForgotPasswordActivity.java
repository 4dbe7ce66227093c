/*
 * Runs a password-assistance form in a popup activity and sends the request in the background. The
 * activity adds a single ForgotPasswordFragment and passes its intent extras along, so a COMPANY
 * extra prefills the company field. The fragment checks both fields, then starts a static
 * SendPasswordTask. That task looks up the company's host, stores it in preferences, validates the
 * company and asks for password assistance. The task reports back by posting a
 * SendPasswordCompletedEvent, which the fragment only receives between onResume and onPause; code
 * 0 closes the activity with RESULT_OK.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SendPasswordCompletedEvent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPasswordActivity extends PopupActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // After recreation the fragment manager restores the fragment already in
        // android.R.id.content, so a new one is added only on first creation; adding it every time
        // would stack a second form over the first.
        if (fragment == null)
        {
            fragment = new ForgotPasswordFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }
    }

    /**
     * Asks for the user name and company code and requests password assistance for them.
     */
    public static class ForgotPasswordFragment extends WelriZaFragment
    {
        /**
         * Argument key whose value prefills the company field; the arguments are the activity's
         * intent extras.
         */
        public static final String COMPANY = "COMPANY";
        /**
         * Code the task returns when company validation reports an error; the event handler then
         * moves focus to the company field.
         */
        public static final int FAILURE_COMPANY = 2;
        /**
         * Static so a running task outlives this fragment instance; a recreated fragment points it
         * at its own parent fragment manager in onCreate.
         */
        protected static SendPasswordTask sendPasswordTask;
        private EditText usernameView;
        private EditText companyView;
        private String username;
        private String company;
        ActivityResultLauncher<Intent> forgotCompanyCodeActivityResultLauncher;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onSendPasswordCompleted(SendPasswordCompletedEvent event)
        {
            // A completion event can arrive while the activity is closing; nothing is done then.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            int result = event.getResult();
            String message = event.getMessage();

            // Codes other than 0, 1 and FAILURE_COMPANY are ignored and the form stays as it is.
            switch (result)
            {
                case 0:
                    // Return back a success code, parent requested RESULT_OK
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    break;
                case 1:
                    // Error, some other reason
                {
                    // A failure with no server text, such as a missing context or a null host
                    // lookup, shows the generic network error instead.
                    if (message != null)
                        DialogHelper.displayMessage(this, message);
                    else
                        DialogHelper.displayMessage(this, getString(R.string.message_network_error));
                }
                break;
                case FAILURE_COMPANY:
                {
                    // Invalid company
                    companyView.requestFocus();
                    // Without a message the company field only gains focus and no dialog is shown.
                    if (message != null)
                        DialogHelper.displayMessage(this, message);
                }
                break;
            }
        }

        @Override
        public void onPause()
        {
            // Unregistering here means the fragment only receives completion events while resumed.
            EventHelper.unregister(this);
            hideKeyboard();
            super.onPause();
        }

        @Override
        public void onResume()
        {
            EventHelper.register(this);
            // Update the user / company requests
            username = usernameView.getText().toString().trim();
            company = companyView.getText().toString().trim();
            super.onResume();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Reattaches a task started by an earlier instance to this instance's parent fragment
            // manager, which is what execute was given.
            if (sendPasswordTask != null)
                sendPasswordTask.setFragmentManager(getParentFragmentManager());
            // Registered in onCreate because the Activity Result API requires registration before
            // the fragment is started.
            forgotCompanyCodeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult activityResult)
                {
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    if (activityResult.getResultCode() == Activity.RESULT_OK)
                    {
                        // RESULT_OK from the company code screen is taken to mean the code was
                        // emailed, so the user is told.
                        DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_company_code_email_sent));
                    }
                }
            });

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.forgot_password_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.menu_forgot_company)
            {
                forgotCompanyCode();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            View v = inflater.inflate(R.layout.forgot_password, container, false);
            usernameView = v.findViewById(R.id.username);
            companyView = v.findViewById(R.id.company);

            // Set company if we've been supplied with one
            if (getArguments() != null)
            {
                String company = getArguments().getString(COMPANY);
                // If the arguments have no COMPANY, getString returns null and the field stays
                // empty.
                companyView.setText(company);
            }

            View signInButton = v.findViewById(R.id.submit_button);
            signInButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideKeyboard();
                    resetPassword();
                }
            });
            return v;
        }

        /**
         * Opens ForgotCompanyCodeActivity through the launcher; the callback registered in
         * onCreate handles its result.
         */
        protected void forgotCompanyCode()
        {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ForgotCompanyCodeActivity.class);
            forgotCompanyCodeActivityResultLauncher.launch(intent);
        }


        /**
         * Validates the username and company and starts a background task requesting password assistance for them.
         */
        public void resetPassword()
        {
            // Reset errors.
            usernameView.setError(null);
            companyView.setError(null);

            // Store values at the time of the reset attempt.
            username = usernameView.getText().toString().trim();
            company = companyView.getText().toString().trim();

            // Both fields are checked before acting so that each one shows its error; focusView
            // ends on the last invalid field, so if both are empty the focus goes to companyView.
            boolean cancel = false;
            View focusView = null;

            // Check for a valid username
            if (SSUtil.empty(username))
            {
                usernameView.setError(getString(R.string.error_field_required));
                focusView = usernameView;
                cancel = true;
            }

            // Check for a valid company.
            if (SSUtil.empty(company))
            {
                companyView.setError(getString(R.string.error_field_required));
                focusView = companyView;
                cancel = true;
            }

            // cancel and focusView are always set together, so focusView is non-null here.
            if (cancel)
            {
                // There was an error; don't attempt reset and focus the last form field with an error.
                focusView.requestFocus();
            }
            else
            {
                // Show a progress spinner, and kick off a background task to perform the password request.
                sendPasswordTask = new SendPasswordTask();
                // The task is kept in the static field before it runs, so a recreated fragment can
                // reattach it while it works.
                sendPasswordTask.setMessage(getString(R.string.progress_password_assistance));
                sendPasswordTask.setCompany(company);
                sendPasswordTask.setUsername(username);
                sendPasswordTask.execute(getParentFragmentManager());
            }
        }

        /**
         * Needs company and username set before execute; its result becomes a
         * SendPasswordCompletedEvent.
         */
        public static class SendPasswordTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
        {
            protected String company;
            protected String username;


            public SendPasswordTask()
            {
                super();
                setCancelable(false);
            }


            public void setCompany(String company)
            {
                this.company = company;
            }


            public void setUsername(String username)
            {
                this.username = username;
            }


            @Override
            protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task,
                    Void... params)
            {
                // Without an application context the task fails at once with no message.
                Context context = TaskHelper.getCurrentApplicationContext(this);
                if (context == null)
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE);

                // Look up the host for the company
                Log.v("WelriZa", "Retreiving host information...");
                NetworkResult result = NetworkUtilitiesSpring.instance().getHostData(context, company);
                // A null result reports a general failure without any message.
                if (result == null)
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE);
                if (result.hasErrorMessage())
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
                // A lookup with no error but no Host goes to the else branch and fails with this
                // result, whose message text may be null.
                NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) result.getResult();
                if (host != null)
                {
                    // Store host details
                    PreferenceHelper.instance().setServer(context, host.server);
                    // A port of -1 leaves the previously stored port unchanged.
                    if (host.port != -1)
                        PreferenceHelper.instance().setPort(context, host.port);
                    // The stored server, port and domain stay saved even if validation or the
                    // request fails later.
                    PreferenceHelper.instance().setDomain(context, host.domain);

                    // Validate the company
                    result = NetworkUtilitiesSpring.instance().validateTenant(context, company);
                    // A null validation result does not count as an error, and the request goes
                    // ahead.
                    if (result != null && result.hasErrorMessage())
                        return new NetworkTaskResult(ForgotPasswordFragment.FAILURE_COMPANY, result);
                }
                else
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);

                // Asks by user name, with null passed for the email.
                result = NetworkUtilitiesSpring.instance().forgotCredentials(context, "PASSWORD",
                        username, null, company);
                if (result != null && result.hasErrorMessage())
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);

                return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            }


            @Override
            protected void onPostExecute(NetworkTaskResult result)
            {
                super.onPostExecute(result);
                SendPasswordCompletedEvent event = new SendPasswordCompletedEvent();
                // A null task result still posts the event, but with its result and message left
                // unset.
                if (result != null)
                {
                    event.setResult(result.getCode());
                    if (result.getNetworkResult() != null)
                        event.setMessage(result.getNetworkResult().getMessageText());
                }
                // The fragment receives it on the main thread if it is registered at that moment.
                EventHelper.post(event);
            }
        }
    }
}

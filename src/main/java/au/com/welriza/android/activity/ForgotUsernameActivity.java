/*
 * Runs a form in a popup activity that asks for a user name to be sent to a given email address,
 * and sends the request in the background. The activity adds a single ForgotUsernameFragment and
 * passes its intent extras along, so a COMPANY extra prefills the company field. The fragment
 * validates the email and company, then starts a static SendUsernameTask. That task looks up the
 * company's host, stores it in preferences, validates the company and makes the user-name request.
 * It then posts a SendUsernameCompletedEvent, which the fragment handles only while it is
 * registered between onResume and onPause.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import au.com.welriza.android.event.SendUsernameCompletedEvent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotUsernameActivity extends PopupActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // A fragment restored after recreation is reused; a new one is added only when none is in
        // android.R.id.content, so the form never appears twice.
        if (fragment == null)
        {
            fragment = new ForgotUsernameFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }
    }

    /**
     * Asks for the email address and company code and requests the user name for them.
     */
    public static class ForgotUsernameFragment extends WelriZaFragment
    {
        /**
         * Argument key for a company code that prefills the company field; the arguments are the
         * activity's intent extras.
         */
        public static final String COMPANY = "COMPANY";
        /**
         * Code the task returns when company validation reports an error; the handler then moves
         * focus to the company field.
         */
        public static final int FAILURE_COMPANY = 2;
        /**
         * Static so the task outlives a recreated fragment; onCreate hands it the new parent
         * fragment manager.
         */
        protected static SendUsernameTask sendUsernameTask;
        private EditText emailView;
        private EditText companyView;
        private String email;
        private String company;
        ActivityResultLauncher<Intent> forgotCompanyCodeActivityResultLauncher;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onSendUsernameCompleted(SendUsernameCompletedEvent event)
        {
            // Events delivered while the activity is finishing are dropped.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            int result = event.getResult();
            String message = event.getMessage();

            // Only 0, 1 and FAILURE_COMPANY are handled; any other code leaves the form unchanged.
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
                    // With no server text, for example after a null host lookup, the generic
                    // network error message is shown.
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
                    // Without a message the company field just gains focus and no dialog appears.
                    if (message != null)
                        DialogHelper.displayMessage(this, message);
                }
                break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Reattaches a task started by a previous instance so that it works with this
            // instance's fragment manager.
            if (sendUsernameTask != null)
                sendUsernameTask.setFragmentManager(getParentFragmentManager());
            // Registration has to happen in onCreate because the Activity Result API rejects
            // registration once the fragment is started.
            forgotCompanyCodeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult activityResult)
                {
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    if (activityResult.getResultCode() == Activity.RESULT_OK)
                    {
                        // RESULT_OK from the company code screen means the code was emailed, and
                        // the user is told so.
                        DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_company_code_email_sent));
                    }

                }
            });

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.forgot_username_menu, menu);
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
            View v = inflater.inflate(R.layout.forgot_username, container, false);

            emailView = v.findViewById(R.id.email);
            // Attaches a text watcher that shows the given warning text for the email field.
            EmailWarningTextWatcher.attach(emailView, false, getString(R.string.warning_invalid_email));
            companyView = v.findViewById(R.id.company);

            // Set company if we've been supplied with one
            if (getArguments() != null)
            {
                String company = getArguments().getString(COMPANY);
                // If no COMPANY argument was given, getString returns null and the field stays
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
                    sendUsername();
                }
            });
            return v;
        }

        @Override
        public void onPause()
        {
            // From here until onResume no completion event reaches this fragment.
            EventHelper.unregister(this);
            hideKeyboard();
            super.onPause();
        }

        @Override
        public void onResume()
        {
            EventHelper.register(this);
            // Update the user / company requests
            email = emailView.getText().toString().trim();
            company = companyView.getText().toString().trim();
            super.onResume();
        }

        /**
         * The result comes back through the launcher callback registered in onCreate.
         */
        protected void forgotCompanyCode()
        {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ForgotCompanyCodeActivity.class);
            forgotCompanyCodeActivityResultLauncher.launch(intent);
        }


        /**
         * Attempts to send you your user name for a given email address and company. Schedules an AsyncTask to perform
         * the request.
         */
        public void sendUsername()
        {
            // Reset errors.
            emailView.setError(null);
            companyView.setError(null);

            // Store values at the time of the request.
            email = emailView.getText().toString().trim();
            company = companyView.getText().toString().trim();

            // All fields are checked before acting; focusView ends on the last invalid one, so if
            // both the email and the company are wrong the focus goes to companyView.
            boolean cancel = false;
            View focusView = null;

            // Check for a valid email address.
            if (SSUtil.empty(email))
            {
                emailView.setError(getString(R.string.error_field_required));
                focusView = emailView;
                cancel = true;
            }
            else if (!SSUtil.validateEmailSimple(email, false))
            {
                emailView.setError(getString(R.string.error_invalid_email));
                focusView = emailView;
                cancel = true;
            }

            // Check for a valid company.
            if (SSUtil.empty(company))
            {
                companyView.setError(getString(R.string.error_field_required));
                focusView = companyView;
                cancel = true;
            }

            // Whenever cancel is true focusView has been set, so it is non-null here.
            if (cancel)
            {
                // There was an error; don't send the request and focus the last form field with an error.
                focusView.requestFocus();
            }
            else
            {
                // Show a progress spinner, and kick off a background task to perform the user name request.
                sendUsernameTask = new SendUsernameTask();
                sendUsernameTask.setMessage(getString(R.string.progress_username_assistance));
                sendUsernameTask.setCompany(company);
                sendUsernameTask.setEmail(email);
                sendUsernameTask.execute(getParentFragmentManager());
            }
        }

        /**
         * company and email must be set before execute; onPostExecute turns the result into a
         * SendUsernameCompletedEvent.
         */
        public static class SendUsernameTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
        {
            protected String company;
            protected String email;


            public SendUsernameTask()
            {
                super();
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
            protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task,
                    Void... params)
            {
                // Without an application context the task fails straight away with no message.
                Context context = TaskHelper.getCurrentApplicationContext(this);
                if (context == null)
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE);

                // Look up the host for the company
                NetworkResult result = NetworkUtilitiesSpring.instance().getHostData(context, company);
                // A null result is reported as a general failure with no message.
                if (result == null)
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE);
                // The null check repeats the one above; an error message from the lookup fails the
                // task and carries the lookup's message.
                if (result != null && result.hasErrorMessage())
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
                // A lookup without error but without a Host goes to the else branch, and its
                // message text may be null.
                NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) result.getResult();
                if (host != null)
                {
                    // Store host details
                    PreferenceHelper.instance().setServer(context, host.server);
                    // -1 means no port was supplied, so the stored port is kept.
                    if (host.port != -1)
                        PreferenceHelper.instance().setPort(context, host.port);
                    // These host settings stay saved even if the later steps fail.
                    PreferenceHelper.instance().setDomain(context, host.domain);

                    // Validate the company
                    result = NetworkUtilitiesSpring.instance().validateTenant(context, company);
                    // Only a non-null result with an error message fails the company; a null
                    // result lets the request proceed.
                    if (result != null && result.hasErrorMessage())
                        return new NetworkTaskResult(ForgotUsernameFragment.FAILURE_COMPANY, result);
                }
                else
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);

                // Asks by email, with null passed for the user name.
                result = NetworkUtilitiesSpring.instance().forgotCredentials(context, "USER", null,
                        email, company);
                if (result != null && result.hasErrorMessage())
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);

                return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            }


            @Override
            protected void onPostExecute(NetworkTaskResult result)
            {
                super.onPostExecute(result);
                SendUsernameCompletedEvent event = new SendUsernameCompletedEvent();
                // A null task result still posts an event, with its code and message left unset.
                if (result != null)
                {
                    event.setResult(result.getCode());
                    if (result.getNetworkResult() != null)
                        event.setMessage(result.getNetworkResult().getMessageText());
                }
                // Received on the main thread by the fragment if it is registered when posted.
                EventHelper.post(event);
            }
        }
    }
}

package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SendCompanyCodeCompletedEvent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Popup that emails the company code to an address the user enters.
 */
public class ForgotCompanyCodeActivity extends PopupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Plug in the fragment if it is not already present.
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentById(android.R.id.content) == null) {
			ForgotCompanyCodeFragment fragmentToAdd = new ForgotCompanyCodeFragment();
			fragmentToAdd.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction().add(android.R.id.content, fragmentToAdd).commit();
		}
	}
	
	/**
	 * A fragment asking for an email address to which the company code is sent.
	 */
	public static class ForgotCompanyCodeFragment extends WelriZaFragment {
		/**
		 * Failure types
		 */
		public static final int FAILURE_EMAIL = 2;
		
		/**
		 * The email field.
		 */
		private EditText emailView;
		
		/**
		 * Values placed into the fields
		 */
		private String email;
		
		/**
		 * The running task, kept so it can be reattached when the fragment is recreated
		 */
		protected static SendCompanyCodeTask sendCompanyCodeTask;
		
		/**
		 * Base constructor
		 */
		public ForgotCompanyCodeFragment() {
		}
		
		/**
		 * Called when events are available
		 * @param event contains the event that completed
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onSendCompanyCodeCompleted(SendCompanyCodeCompletedEvent event) {
			// The activity may already be gone
			if (getActivity() == null || getActivity().isFinishing()) {
				// The event may arrive after the user has left the screen, and nothing is shown
				// then.
				return;
			}
			
			int result = event.getResult();
			String errorMessage = event.getMessage();
			
			if (result == 0) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else if (result == 1) {
				if (errorMessage != null) {
					DialogHelper.displayMessage(ForgotCompanyCodeFragment.this, errorMessage);
				} else {
					DialogHelper.displayMessage(ForgotCompanyCodeFragment.this,
						this.getString(R.string.message_network_error));
				}
			} else if (result == FAILURE_EMAIL) {
				// Puts focus back on the email field so the user can correct the address.
				emailView.requestFocus();
				
				if (errorMessage != null) {
					DialogHelper.displayMessage(ForgotCompanyCodeFragment.this, errorMessage);
				}
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Must run before super.onCreate so the task's progress dialog is tied to the current
			// fragment manager, not one from a destroyed fragment.
			if (sendCompanyCodeTask != null) {
				sendCompanyCodeTask.setFragmentManager(getParentFragmentManager());
			}
			
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The last two arguments ensure LayoutParams are inflated
			// properly.
			View rootView = inflater.inflate(R.layout.forgot_company_code, container, false);
			
			emailView = (EditText) rootView.findViewById(R.id.email);
			EmailWarningTextWatcher.attach(emailView, false, ForgotCompanyCodeFragment.this.getString(R.string.warning_invalid_email));
			
			rootView.findViewById(R.id.submit_button)
				.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					sendCompanyCode();
				}
			});
			
			return rootView;
		}
		
		@Override
		public void onPause() {
			EventHelper.unregister(this);
			
			hideKeyboard();

			super.onPause();
		}
		
		@Override
		public void onResume() {
			// Registers only while resumed, so events posted while paused are not delivered to
			// this fragment.
			EventHelper.register(this);
			
			email = emailView.getText().toString().trim();
			
			super.onResume();
		}
		
		/**
		 * Sends the company code
		 */
		public void sendCompanyCode() {
			 // Reset errors.
			emailView.setError(null);
			
			// Store values at the time of the submit attempt.
			email = emailView.getText().toString().trim();
			
			boolean cancel = false;
			View focusView = null;
			
			// Check for a valid Address.
			if (SSUtil.empty(email)) {
				emailView.setError(this.getString(R.string.error_field_required));
				focusView = emailView;
				cancel = true;
			} else if (!SSUtil.validateEmailSimple(email, false)) {
				emailView.setError(this.getString(R.string.error_invalid_email));
				focusView = emailView;
				cancel = true;
			}
			
			if (cancel) {
				// There was an error there; focus the first form field with an
				// error.
				focusView.requestFocus();
			} else {
				// Each valid submit replaces the static task reference with a new task.
				sendCompanyCodeTask = new SendCompanyCodeTask();
				
				sendCompanyCodeTask.setMessage(this.getString(R.string.progress_company_code_assistance));
				
				sendCompanyCodeTask.setEmail(email);
				
				sendCompanyCodeTask.execute(getParentFragmentManager());
			}
		}
		
		/**
		 * Task to send the company code
		 */
		public static class SendCompanyCodeTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
			/**
			 * Values passed in to the async task
			 */
			protected String email;
			
			public SendCompanyCodeTask() {
				setCancelable(false);
			}
			
			public void setEmail(String email) {
				this.email = email;
			}
			
			@Override
			protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... empty) {
				Context context = TaskHelper.getCurrentApplicationContext(this);
				if (context == null) {
					// No application context means no network call is possible, so this is
					// reported as a general failure.
					return new NetworkTaskResult(NetworkTaskResult.FAILURE);
				}
				
				/*
				 * CONNECT, RETREIVE THE DOMAIN, AND UPDATE THE SETTINGS FOR SUBSEQUENT CALLS
				 */
				Log.v("WelriZa", "Retreiving host information...");
				NetworkResult hostResult = NetworkUtilitiesSpring.instance().getHostDataForEmail(
					context,
					email);
				
				if (hostResult != null && hostResult.hasErrorMessage()) {
					return new NetworkTaskResult(NetworkTaskResult.FAILURE, hostResult);
				}
				
				NetworkUtilitiesSpring.Host host = hostResult != null
					? (NetworkUtilitiesSpring.Host) hostResult.getResult()
					: null;
				
				if (host != null) {
					PreferenceHelper.instance().setServer(context, host.server);
					// Update the currently selected port, but only if a port was
					// provided
					if (host.port != -1) {
						PreferenceHelper.instance().setPort(context, host.port);
					}
					PreferenceHelper.instance().setDomain(context, host.domain);
					
					NetworkResult forgotResult = NetworkUtilitiesSpring.instance().forgotCredentials(
						context,
						"COMPANY_CODE",
						null,
						email,
						null);
					
					if (forgotResult != null && forgotResult.hasErrorMessage()) {
						return new NetworkTaskResult(NetworkTaskResult.FAILURE, forgotResult);
					} else {
						return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
					}
				}
				
				// Lookup gave no host and no error, so this is reported as a general failure
				// carrying the lookup result, which may be null.
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, hostResult);
			}
			
			/**
			 * Posts the outcome as a {@link SendCompanyCodeCompletedEvent}
			 */
			@Override
			protected void onPostExecute(NetworkTaskResult resultCode) {
				super.onPostExecute(resultCode);
				
				SendCompanyCodeCompletedEvent event = new SendCompanyCodeCompletedEvent();
				
				// A null result leaves the event at its default values.
				if (resultCode != null) {
					event.setResult(resultCode.getCode());
					if (resultCode.getNetworkResult() != null) {
						event.setMessage(resultCode.getNetworkResult().getMessageText());
					}
				}
				
				EventHelper.post(event);
			}
		}
	}
}

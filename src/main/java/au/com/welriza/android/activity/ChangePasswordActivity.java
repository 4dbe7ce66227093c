/*
 * Lets a signed-in user change their password in a popup that hosts a single fragment. The
 * fragment checks the three fields locally, then starts a dialog-backed background task that
 * syncs, checks the old password with the server and submits the change. The task posts a
 * completion event. That event is also kept in a static field, so a fragment that was paused or
 * recreated while the task ran picks it up on resume. On the success path the new password is
 * saved to preferences, a sync runs and the activity finishes with the password in its result.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.ChangePasswordCompletedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends PopupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// After a configuration change the fragment manager has already restored the fragment, so
		// a new one is added only on first creation; otherwise two would be stacked in the content
		// view.
		if (fragment == null) {
			fragment = new ChangePasswordFragment();
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	public static class ChangePasswordFragment extends WelriZaFragment {
		
		/**
		 * Static, so a fragment recreated while the task runs can still reach it and hand it the
		 * new fragment manager in onCreate.
		 */
		protected static ChangePasswordTask changePasswordTask;
		/**
		 * Latest completion event not yet handled by a registered fragment; handled on resume.
		 */
		protected static ChangePasswordCompletedEvent pendingChangeResult;

		protected TextView demoCompanyEditInfoView;

		private String oldPassword;
		private String newPassword1;
		private String newPassword2;

		private EditText oldPasswordView;
		private EditText newPassword1View;
		private EditText newPassword2View;

		@Override
		public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			View view = inflator.inflate(R.layout.change_password, container, false);

			demoCompanyEditInfoView = (TextView) view.findViewById(R.id.demo_company_edit_info);
			oldPasswordView = (EditText) view.findViewById(R.id.old_password);
			newPassword1View = (EditText) view.findViewById(R.id.new_password1);
			newPassword2View = (EditText) view.findViewById(R.id.new_password2);

			boolean isDemoCompany = TenantHelper.isDemoCompany(getActivity());
			if (isDemoCompany) {
				demoCompanyEditInfoView.setVisibility(View.VISIBLE);
			} else {
				demoCompanyEditInfoView.setVisibility(View.GONE);
			}

			View submitButton = view.findViewById(R.id.submit_button);
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();
					changePassword();
				}
			});

			return view;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// This runs before super.onCreate, so the running task's dialog is tied to the current
			// fragment manager rather than the destroyed one.
			if (changePasswordTask != null) {
				changePasswordTask.setFragmentManager(getParentFragmentManager());

			}

			if (savedInstanceState != null) {
				// Restore the entered passwords.
				oldPassword = savedInstanceState.getString("oldPassword");
				newPassword1 = savedInstanceState.getString("newPassword1");
				newPassword2 = savedInstanceState.getString("newPassword2");
			} else {
				// A result held for an earlier screen is not this screen's.
				pendingChangeResult = null;
			}
			
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onResume() {
			EventHelper.register(this);
			// Copies the field text so that onSaveInstanceState saves values from this point, or
			// from the last submit, whichever came later.
			oldPassword = oldPasswordView.getText().toString();
			newPassword1 = newPassword1View.getText().toString();
			newPassword2 = newPassword2View.getText().toString();
			super.onResume();
			// The event may have been posted while this fragment was unregistered. Registering
			// first and then replaying means a result is handled either by the bus or here.
			if (pendingChangeResult != null) {
				onPasswordChangeCompleted(pendingChangeResult);
			}
		}
		
		@Override
		public void onPause() {
			EventHelper.unregister(this);
			hideKeyboard();

			super.onPause();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("oldPassword", oldPassword);
			outState.putString("newPassword1", newPassword1);
			outState.putString("newPassword2", newPassword2);

			super.onSaveInstanceState(outState);
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onPasswordChangeCompleted(ChangePasswordCompletedEvent event) {
			// Cleared first, so a result delivered through the bus is not handled a second time on
			// the next resume.
			pendingChangeResult = null;
			if (getActivity() == null || getActivity().isFinishing()) return;
			
			int result = event.getResult();
			String message = event.getMessage();
			switch (result) {
				// Result 0 returns RESULT_OK, with the new password as the "password" extra
				// whenever the view exists.
				case 0:
					if (newPassword1View != null) {
						Intent data = new Intent();
						data.putExtra("password", newPassword1View.getText().toString());
						getActivity().setResult(Activity.RESULT_OK, data);
					} else {
						getActivity().setResult(Activity.RESULT_OK);
					}

					// update logged in tenant data saved in preferences
					updateLoginSettings();
					
					performSync();
					
					getActivity().finish();
					
					break;
				// Result 1 shows the server's message, or a generic network error when the event
				// has no message, for example after a null network result. Any other code is
				// ignored.
				case 1:
					if (message != null) {
						DialogHelper.displayMessage(this, message);
					} else {
						DialogHelper.displayMessage(this, getString(R.string.message_network_error));
					}
					break;
			}
		}

		public void changePassword() {
			Activity activity = getActivity();
			if (TenantHelper.isDemoCompany(activity)) {
				DialogHelperOld.displayMessage(activity, getString(R.string.message_function_not_available_in_demo_company));
				return;
			}

			// Reset errors.
			oldPasswordView.setError(null);
			newPassword1View.setError(null);
			newPassword2View.setError(null);

			// Store values at the time of the data entry attempt.
			oldPassword = oldPasswordView.getText().toString();
			newPassword1 = newPassword1View.getText().toString();
			newPassword2 = newPassword2View.getText().toString();

			boolean cancel = false;
			View focusView = null;
			
			// Each empty field gets its own error, but focus goes only to the first one found. For
			// example, if the old password and the confirmation are both empty, both are marked
			// and focus goes to the old password field.
			if (SSUtil.empty(oldPassword)) {
				oldPasswordView.setError(getString(R.string.error_field_required));
				if (!cancel) {
					focusView = oldPasswordView;
					cancel = true;
				}
			}

			if (SSUtil.empty(newPassword1)) {
				newPassword1View.setError(getString(R.string.error_field_required));
				if (!cancel) {
					focusView = newPassword1View;
					cancel = true;
				}
			}

			if (SSUtil.empty(newPassword2)) {
				newPassword2View.setError(getString(R.string.error_field_required));
				if (!cancel) {
					focusView = newPassword2View;
					cancel = true;
				}
			}

			// The match check runs only when all three fields are filled, so an empty field never
			// also shows a mismatch error.
			if (!cancel) {
				if (!newPassword1.equals(newPassword2)) {
					newPassword1View.setError(getString(R.string.error_passwords_do_not_match));
					newPassword2View.setError(getString(R.string.error_passwords_do_not_match));
					if (!cancel) {
						focusView = newPassword1View;
						cancel = true;
					}
				}
			}

			if (cancel) {
				// There was an error; don't attempt to reset the password but focus the first form field with an error.
				focusView.requestFocus();
			} else {
				// Show a progress spinner, and kick off a background task to change password.
				changePasswordTask = new ChangePasswordTask();
				changePasswordTask.setMessage(getString(R.string.progress_change_password));
				changePasswordTask.setOldPassword(oldPassword);
				changePasswordTask.setNewPassword1(newPassword1);
				changePasswordTask.setNewPassword2(newPassword2);
				changePasswordTask.execute(getParentFragmentManager());
			}
		}

		/**
		 * Saves newPassword1 as captured at submit time, both as the current password and in the
		 * saved-company entry for the current company and username.
		 */
		protected void updateLoginSettings() {
			if (getActivity() == null) return;
			
			String company = PreferenceHelper.instance().getCompany(getActivity());
			String username = PreferenceHelper.instance().getUsername(getActivity());
	
			PreferenceHelper.instance().setPassword(getActivity(), newPassword1);
	
			PreferenceHelper.instance().addSavedCompany(getActivity(), company, username, newPassword1);
		}

		public static class ChangePasswordTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
			protected String oldPassword;
			protected String newPassword1;
			protected String newPassword2;

			public ChangePasswordTask() {
				super();
				// Not cancelable, so the progress dialog cannot be dismissed while the server
				// calls are running.
				setCancelable(false);
			}

			public void setOldPassword(String oldPassword) {
				this.oldPassword = oldPassword;
			}

			public void setNewPassword1(String newPassword1) {
				this.newPassword1 = newPassword1;
			}
	
			public void setNewPassword2(String newPassword2) {
				this.newPassword2 = newPassword2;
			}

			@Override
			protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> asyncTask, Void... voids) {
				Context context = TaskHelper.getCurrentApplicationContext(this);
				if (context == null) {
					return new NetworkTaskResult(NetworkTaskResult.FAILURE);
				}

				// Run a sync first; its result does not stop the password change.
				DatabaseSynchHelper.instance().runSync(context).getResultCode();

				// Validate the old password with the server.
				NetworkResult validateUserDetailsNetworkResult = NetworkUtilitiesSpring.instance().validateCredentials(context, PreferenceHelper.instance().getUsername(context), oldPassword, PreferenceHelper.instance().getCompany(context));
				// A null result gives a failure without a message, so the fragment shows the
				// generic network error. A result carrying an error message is attached so that
				// its text reaches the dialog.
				if (validateUserDetailsNetworkResult == null) {
					return new NetworkTaskResult(NetworkTaskResult.FAILURE, null);
				}
				if (validateUserDetailsNetworkResult.hasErrorMessage()) {
					return new NetworkTaskResult(NetworkTaskResult.FAILURE, validateUserDetailsNetworkResult);
				}

				// Sent only after the server has accepted the old password, and uses the same
				// failure handling as the validation step.
				NetworkResult networkResult = NetworkUtilitiesSpring.instance().changePassword(context, oldPassword, newPassword1, newPassword2);
				if (networkResult == null) {
					return new NetworkTaskResult(NetworkTaskResult.FAILURE);
				}
				if (networkResult.hasErrorMessage()) {
					return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
				}

				return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
			}

			@Override
			protected void onPostExecute(NetworkTaskResult result) {
				super.onPostExecute(result);

				ChangePasswordCompletedEvent event = new ChangePasswordCompletedEvent();
				if (result != null) {
					event.setResult(result.getCode());
					if (result.getNetworkResult() != null) {
						event.setMessage(result.getNetworkResult().getMessageText());
					}
				}
				// Stored before posting. If no fragment is registered, for example because it is
				// paused, the event waits here until onResume.
				pendingChangeResult = event;
				EventHelper.post(event);
			}
		}
	}
}

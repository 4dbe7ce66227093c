/*
 * Lets the user pick an app user from a spinner, type a new password twice and, from the save menu
 * item, check the fields and start a background task that first runs a database sync and then
 * calls the password reset network method. The task turns its outcome into a
 * PasswordResetCompletedEvent, stores it in a static pending field and posts it on the event bus.
 * The fragment registers for events in onResume and unregisters in onPause, so a result that lands
 * while it is paused stays in the static field and is replayed at the end of onResume. On success
 * the saved login password may be updated, a sync runs and a success dialog lets the user finish
 * the activity.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PasswordResetCompletedEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResetPasswordFragment extends WelriZaFragment {

	// Spinner for user selection
	protected Spinner userSpinner = null;
	protected ArrayAdapter<AppUser> userAdapter = null;
	protected EditText newPassword1View;
	protected EditText newPassword2View;
	protected TextView demoCompanyEditInfoView;
	protected String userId;
	protected String newPassword1;
	protected String newPassword2;

	/**
	 * Static so a task started before the fragment is recreated is still reachable; onCreate
	 * points it at the new parent fragment manager.
	 */
	protected static ResetPasswordTask resetPasswordTask;
	/**
	 * Latest completion event not yet handled by a registered fragment; handled on resume.
	 */
	protected static PasswordResetCompletedEvent pendingResetResult;
	protected SuccessDialog successDialog;

	/**
	 * Created and filled in applyChanges; the three setters must run before execute, because
	 * doInBackground reads these fields.
	 */
	public static class ResetPasswordTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
		protected String userId;
		protected String newPassword1;
		protected String newPassword2;
		public ResetPasswordTask() {
			this.setCancelable(false);
		}


		public void setUserId(String userId) {
			this.userId = userId;
		}

		public void setNewPassword1(String newPassword1) {
			this.newPassword1 = newPassword1;
		}

		public void setNewPassword2(String newPassword2) {
			this.newPassword2 = newPassword2;
		}

		@Override
		protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... params) {

			Context context = TaskHelper.getCurrentApplicationContext(this);
			// Without an application context the task fails at once, without syncing or calling
			// the network.
			if (context == null) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE);
			}
			// Run database synch
			DatabaseSynchHelper dbSynch = DatabaseSynchHelper.instance();
			// The sync's result code is read and then dropped, so a failed sync does not stop the
			// reset from being attempted.
			dbSynch.runSync(context).getResultCode();

			// Reset the user password
			NetworkResult result = NetworkUtilitiesSpring.instance().resetPassword(context,
					userId,
					newPassword1,
					newPassword2);

			// A null result and an error result both become FAILURE, but only the error case
			// carries the NetworkResult, so only then can the server's message text reach the
			// dialog.
			if (result == null) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE);
			}
			if (result.hasErrorMessage()) {
				return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
			}
			return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
		}

		@Override
		protected void onPostExecute(final NetworkTaskResult result) {
			super.onPostExecute(result);

			// With a null result the event's code and message are left unset.
			PasswordResetCompletedEvent e = new PasswordResetCompletedEvent();
			if (result != null) {
				e.setCode(result.getCode());
				if (result.getNetworkResult() != null) {
					e.setMessage(result.getNetworkResult().getMessageText());
				}
			}
			// Stored before posting so that a paused, unregistered fragment can still pick it up
			// on resume; a handler that receives it clears it.
			pendingResetResult = e;
			EventHelper.post(e);
		}	
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onResetPasswordCompleted(PasswordResetCompletedEvent e) {
		// Cleared first so the same result is not replayed on the next resume.
		pendingResetResult = null;
		if (this.getActivity() == null || this.getActivity().isFinishing()) return;

		int resultCode = e.getCode();
		String message = e.getMessage();

		// Only codes 0 and 1 are handled; any other code shows nothing.
		switch(resultCode) {
		case 0: 
			// Check if user was logged in user and if so update with new password
			if (!SSUtil.empty(userId) && !SSUtil.empty(newPassword1)) {
				AppUser user = AppUser.getCurrentUser(this.getActivity());
				if (userId.equals(user.getId())) {
					updateLoginSettings();				
				}
			}
			// Run synch to pick up latest 
			performSync();
			showSuccessDialog();
			break;

		case 1:
			// Network error
			if (message != null) {
				// A message from the failed network result is preferred; the generic network error
				// text is the fallback.
				DialogHelper.displayMessage(this, message);
			} else {
				DialogHelper.displayMessage(this, getString(R.string.message_network_error));
			}
			break;
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Save fragment state
		outState.putString("userId", userId);
		// These keys are read back in onCreate when the fragment is recreated.
		outState.putString("newPassword1", newPassword1);
		outState.putString("newPassword2", newPassword2);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Unregistering here means a result that lands while paused is held and handled on
		// resume.
		EventHelper.unregister(this);
		this.hideKeyboard();
		super.onPause();
	}

	@Override
	public void onResume() {
		EventHelper.register(this);
		AppUser user = null;
		if (userAdapter != null && userSpinner != null) {
			// Guards against an empty adapter. Example: with no users the count is 0 and the
			// spinner's position is -1, so 0 > -1 still passes, getItem(-1) throws, the catch
			// leaves user null and userId becomes the empty string.
			if (userAdapter.getCount() > userSpinner.getSelectedItemPosition()) {
				try {
					user = userAdapter.getItem(userSpinner.getSelectedItemPosition());
				} catch(Exception ex) {
				}
			}
		}
		if (user != null) {
			userId = user.getId();
		} else {
			userId = "";
		}
		// The password fields are refreshed from the views on every resume.
		newPassword1 = newPassword1View.getText().toString();
		newPassword2 = newPassword2View.getText().toString();

		super.onResume();
		// Replayed only after registering and after super.onResume, so the handler runs with the
		// fragment resumed.
		if (pendingResetResult != null) {
			onResetPasswordCompleted(pendingResetResult);
		}
	}	

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.reset_password_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Only the save item is handled here; every other item goes to the superclass.
		case R.id.menu_save:
			performSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}		


	protected void performSave() {
		// The reset task is started only when validate returns true.
		if (validate()) {
			applyChanges();				
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Re-associate task with this fragment
		if (ResetPasswordFragment.resetPasswordTask != null) {
			ResetPasswordFragment.resetPasswordTask.setFragmentManager(this.getParentFragmentManager());
		}
		// successDialog is an instance field, so on a newly constructed fragment it is null and
		// this step does nothing.
		if (this.successDialog != null) {
			this.successDialog.setTarget(this);
		}

		//  Restore fragment state
		if (savedInstanceState != null) {
			userId = savedInstanceState.getString("userId");
			newPassword1 = savedInstanceState.getString("newPassword1");
			newPassword2 = savedInstanceState.getString("newPassword2");
		} else {
			// A result held for an earlier screen is not this screen's.
			pendingResetResult = null;
		}		
		
		super.onCreate(savedInstanceState);
	}	

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final View view = inflater.inflate(R.layout.reset_password, container, false);

		demoCompanyEditInfoView = (TextView) view.findViewById(R.id.demo_company_edit_info);
		userSpinner = (Spinner) view.findViewById(R.id.user_spinner);
		newPassword1View = (EditText) view.findViewById(R.id.new_password1);
		newPassword2View = (EditText) view.findViewById(R.id.new_password2);

		// Setup user selection
		List<AppUser> entityList = AppUser.getAll(getActivity());

		// ArrayAdapter labels each row with the AppUser's toString value.
		userAdapter = new ArrayAdapter<AppUser>(getActivity(), 
				R.layout.spinner, entityList);
		userAdapter.setDropDownViewResource(R.layout.spinner_droppeddown);

		userSpinner.setAdapter(userAdapter);

		// The info text is shown only in demo mode, where validate refuses to save.
		boolean isDemoCompany = TenantHelper.isDemoCompany(getActivity());
		if (isDemoCompany) {
			demoCompanyEditInfoView.setVisibility(View.VISIBLE);
		} else {
			demoCompanyEditInfoView.setVisibility(View.GONE);
		}

		return view;
	}

	public void exit() {		
		// Called from SuccessDialog's positive button.
		this.getActivity().setResult(Activity.RESULT_OK);
		this.getActivity().finish();
	}

	protected boolean validate() {
		boolean errors = false;
		View viewForFocus = null;
		
		// Check if demo company as exit here if in demo company mode
		boolean isDemoCompany = TenantHelper.isDemoCompany(this.getActivity());
		// In demo mode a message is shown, its button finishes the activity with RESULT_OK, and
		// false is returned so no task starts.
		if (isDemoCompany) {
			DialogHelperOld.displayMessage(this.getActivity(), getString(R.string.message_function_not_available_in_demo_company), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent returnIntent = new Intent();
					getActivity().setResult(Activity.RESULT_OK,returnIntent);
					getActivity().finish();
				}
			});
			return false;
		}

		// Errors from an earlier attempt are cleared before checking again.
		newPassword1View.setError(null);
		newPassword2View.setError(null);

		// Store values at the time of the save attempt.
		newPassword1 = newPassword1View.getText().toString();
		newPassword2 = newPassword2View.getText().toString();

		// Both fields are checked, so both can be flagged at once; focus goes to the first one
		// flagged. Example: first filled, second empty gives one error and focus on the second.
		if (SSUtil.empty(newPassword1)) {
			newPassword1View.setError(getString(R.string.error_field_required));
			viewForFocus = newPassword1View;
			errors = true;
		}
		if (SSUtil.empty(newPassword2)) {
			newPassword2View.setError(getString(R.string.error_field_required));
			if (viewForFocus == null) {
				viewForFocus = newPassword2View;
			}
			errors = true;
		}
		if (!errors) {
			// The match check runs only when both fields are filled; a mismatch flags both and
			// focuses the first.
			if (!newPassword1.equals(newPassword2)) {
				newPassword1View.setError(getString(R.string.error_passwords_do_not_match));
				newPassword2View.setError(getString(R.string.error_passwords_do_not_match));
				viewForFocus = newPassword1View;
				errors = true;
			}
		}

		if (!errors) {
			return true;
		} else {
			// Set the focus and return false for invalid form
			viewForFocus.requestFocus();
			return false;
		}
	}

	public AppUser applyChanges() {
		
		AppUser user = null;
		try {
			// A failed lookup is swallowed, leaving user null, and the empty userId is then sent
			// to the task.
			user = userAdapter.getItem(userSpinner.getSelectedItemPosition());
		} catch(Exception ex) {
		}

		if (user != null) {
			userId = user.getId();
		} else {
			userId = "";
		}

		// Each save replaces the static task, so onCreate re-attaches only the latest one.
		resetPasswordTask = new ResetPasswordTask();
		resetPasswordTask.setMessage(getString(R.string.progress_reset_password));
		resetPasswordTask.setUserId(userId);
		resetPasswordTask.setNewPassword1(newPassword1);
		resetPasswordTask.setNewPassword2(newPassword2);

		// The task receives the parent fragment manager along with its empty parameter array.
		resetPasswordTask.execute(getParentFragmentManager(), new Void[0]);

		// Returns the selected user, or null when the lookup failed.
		return user;
	}

	protected void updateLoginSettings() {

		// Update login details
		if (this.getActivity() == null) return;
		// The new password is stored as the saved password and in the saved company entry keyed by
		// the current company and username.
		String company = PreferenceHelper.instance().getCompany(getActivity());
		String username = PreferenceHelper.instance().getUsername(getActivity());
		PreferenceHelper.instance().setPassword(getActivity(), newPassword1);	
		PreferenceHelper.instance().addSavedCompany(getActivity(), company, username, newPassword1);

	}	

	protected void showSuccessDialog() {
		if (this.getActivity() == null || this.getActivity().isFinishing()) return;
		// A new dialog per success; the target lets its positive button call exit on this
		// fragment.
		this.successDialog = new SuccessDialog();
		this.successDialog.setTarget(this);
		this.successDialog.setTitle(getString(R.string.title_reset_password));
		this.successDialog.setMessage(getString(R.string.message_user_password_was_changed));
		this.successDialog.show(this.getParentFragmentManager());
	}

	@Override
	public int getActionBarTitleResource() {
		return R.string.title_reset_user_password;
	}	

	public static class SuccessDialog extends SSInfoDialogFragment {
		@Override
		protected void onPositiveClick() {
			// Exit this activity
			((ResetPasswordFragment)this.getTargetFragment()).exit();
			super.onPositiveClick();
		}		
	}
}

/*
 * Edits the signed-in user's name and email. load() takes the current user rather than an entity
 * looked up by id, fills the fields and records the user's id before the base load runs.
 * validate() refuses any save in a demo company, then checks the name and the email's presence,
 * format and uniqueness, and focuses the first bad field. applyChanges() writes and syncs only
 * when anyChanges() sees a difference, and compares the email trimmed, the same way it is saved.
 * Changing the password opens a separate activity through a result launcher registered in
 * onCreate, and a confirmation is shown on success.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;

public class MyUserEditFragment extends EntityEditFragment {
    public AppUser getUser() {
        return (AppUser) getEntity();
    }

    protected EditText nameView;
    protected EditText emailView;

    protected Button changePasswordButton;

    protected TextView demoCompanyEditInfoView;

    protected TextView usernameView;

    /**
     * Registered in onCreate; changePassword() depends on it having been set.
     */
    ActivityResultLauncher<Intent> changePasswordActivityResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The result callback is registered in onCreate because registration must happen before
        // the fragment reaches the started state.
        changePasswordActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // The activity may be gone or finishing when the result arrives,
                                // and then no dialog is shown; a cancelled or other non-OK result
                                // also shows nothing.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    if (result.getResultCode() == Activity.RESULT_OK) {
                                        DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_password_changed));
                                    }
                                }
                            }
                        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        demoCompanyEditInfoView = (TextView) view.findViewById(R.id.demo_company_edit_info);
        usernameView = (TextView) view.findViewById(R.id.username);
        nameView = (EditText) view.findViewById(R.id.name);
        emailView = (EditText) view.findViewById(R.id.email);
        EmailWarningTextWatcher.attach(emailView, false, getString(R.string.warning_invalid_email));
        changePasswordButton = (Button) view.findViewById(R.id.change_password_button);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                changePassword();
            }
        });

        // The notice is shown in a demo company, where validate() also refuses to save.
        if (TenantHelper.isDemoCompany(getActivity())) {
            demoCompanyEditInfoView.setVisibility(View.VISIBLE);
        } else {
            demoCompanyEditInfoView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void load() {
        // The entity is always replaced by the current user, whatever id the arguments carried. If
        // there is no current user, the fields and entity id are left unchanged, but the base load
        // still runs.
        this.entity = AppUser.getCurrentUser(getActivity());

        if (getUser() != null) {
            usernameView.setText(getUser().getUsername());
            nameView.setText(getUser().getName());
            emailView.setText(getUser().getEmail());
            this.setEntityId(getUser().getId());
        }

        super.load();
    }

    @Override
    public boolean validate() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }

        // In a demo company validation fails. When the message is confirmed, the activity finishes
        // with RESULT_OK and an empty intent, without saving.
        if (TenantHelper.isDemoCompany(getActivity())) {
            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_function_not_available_in_demo_company), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    final Intent i = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, i);
                    getActivity().finish();
                }
            });
            return false;
        }

        // Old errors are cleared first, so fields that are now correct lose their messages.
        nameView.setError(null);
        emailView.setError(null);

        final String name = nameView.getText().toString();
        final String email = emailView.getText().toString().trim();

        View focusView = null;
        boolean cancel = false;

        // Name is checked before email, so when both fail both show errors but focus goes to the
        // name field.
        if (SSUtil.empty(name)) {
            nameView.setError(getString(R.string.error_field_required));
            focusView = nameView;
            cancel = true;
        }

        // The email checks are chained: empty, then format, then uniqueness. Only the first
        // failure is reported, and the uniqueness query runs only for a well-formed email when a
        // user is loaded, passing that user's id.
        if (SSUtil.empty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            if (!cancel) {
                focusView = emailView;
            }

            cancel = true;
        } else if (!SSUtil.validateEmailSimple(email, false)) {
            emailView.setError(getString(R.string.error_invalid_email));
            if (!cancel) {
                focusView = emailView;
            }

            cancel = true;
        } else {
            final AppUser appUser = getUser();
            // The uniqueness check and the save both use the trimmed email.
            if (appUser != null
                    && !AppUser.isEmailUnique(getActivity(), appUser.getId(),
                            email)) {
                emailView.setError(getString(R.string.error_user_email_already_used));
                if (!cancel) {
                    focusView = emailView;
                }

                cancel = true;
            }
        }

        // focusView is never null here: every branch that sets cancel also sets focusView whenever
        // it was not yet set.
        if (cancel) {
            focusView.requestFocus();
        }

        return !cancel;
    }

    @Override
    protected AppUser applyChanges() {
        final AppUser appUser = getUser();
        if (appUser == null) {
            return null;
        }

        if (anyChanges()) {
            appUser.setName(nameView.getText().toString());
            appUser.setEmail(emailView.getText().toString().trim());

            AppUser.updateOrAdd(getActivity(), appUser);
            performSync();

        }
        return appUser;
    }

    @Override
    public boolean anyChanges() {
        final AppUser appUser = getUser();
        if (appUser == null) {
            return false;
        }

        // The name is compared untrimmed, so added spaces count as a change. The email is trimmed,
        // so spaces around it alone do not.
        if (SSComparer.isNotEqual(appUser.getName(), nameView.getText().toString())) {
            return true;
        }

        if (SSComparer.isNotEqual(appUser.getEmail(), emailView.getText().toString().trim())) {
            return true;
        }

        return false;
    }

    protected void changePassword() {
        final Intent i = new Intent();
        i.setClass(getActivity(), ChangePasswordActivity.class);
        // Starting the activity through the launcher sends its result to the callback registered
        // in onCreate.
        changePasswordActivityResultLauncher.launch(i);
    }

    @Override
    protected Class getEntityClass() {
        return AppUser.class;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.my_user_edit;
    }

    @Override
    protected int getAddTitleRes() {
        return R.string.title_add_gstrate;
    }

    @Override
    protected int getEditTitleRes() {
        return 0;
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_edit_my_user;

    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.my_user_edit_menu;
    }

    protected void initViewHelp() {
    }
}

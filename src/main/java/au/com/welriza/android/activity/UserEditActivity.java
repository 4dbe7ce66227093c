/*
 * Edits an existing user or creates one in a popup sized by integer resources. The fragment keeps
 * the chosen role ids apart from the entity: they come from saved state or arguments, fall back to
 * the user's own roles, are replaced by the result of SelectRolesActivity, and are saved again in
 * onSaveInstanceState. validate checks username, password, email, self-disabling, role presence
 * and that an administrator remains, showing field errors or a dialog; applyChanges writes the
 * user and its roles and syncs when anyChanges reports an edit. Deletion goes through
 * ConfirmDeleteDialog, which calls delete() back on this fragment; the delete and sync run on the
 * application executor and the activity finishes on the main thread. A demo company blocks both
 * saving and deleting.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.AppRole;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.dialog.DialogHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class UserEditActivity extends PopupActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(android.R.id.content) == null) {
            final UserEditFragment frag = new UserEditFragment();
            frag.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, frag).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.user_edit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.user_edit_height_percent;
    }

    public static class UserEditFragment extends EntityEditFragment {

        /**
         * One key serves both the incoming arguments and the saved instance state for the role id
         * array.
         */
        public static final String ROLE_IDS = "au.com.welriza.android.roleIDs";
        protected View usernameForm = null;
        protected TextView usernameDisplayView = null;

        protected EditText nameView = null;

        protected View userPasswordForm = null;
        protected EditText usernameView = null;
        protected EditText passwordView = null;
        protected EditText emailView = null;
        protected CheckBox disabledView = null;

        protected View rolesForm;
        protected TextView rolesView;
        protected String[] roleIds;
        /**
         * Set when a role selection comes back, because anyChanges compares only name, email and
         * the disabled flag with the stored user; applyChanges clears it.
         */
        protected boolean rolesChanged = false;

        /**
         * Kept in a field so onCreate can point an existing dialog back at this fragment.
         */
        protected ConfirmDeleteDialog confirmDeleteDialog;
        protected TextView demoCompanyEditInfoView;

        /**
         * Registered in onCreate, since AndroidX requires result launchers to be registered before
         * the fragment is created.
         */
        ActivityResultLauncher<Intent> selectRolesActivityResultLauncher;

        public UserEditFragment() {
            super();
        }

        public AppUser getUser() {
            return ((AppUser) this.getEntity());
        }

        public String[] getRoleIds() {
            return this.roleIds;
        }

        public void setRoleIds(final String[] roleIds) {
            this.roleIds = roleIds;
        }

        /**
         * Returns null rather than an empty list when there are no ids, and skips ids with no
         * stored role, so ids {a, b} with only a stored give a one-element list.
         */
        public List<AppRole> getRoles() {
            if (this.getRoleIds() == null || this.getRoleIds().length == 0)
                return null;
            List<AppRole> roles = new ArrayList<>();
            for (String roleId : this.getRoleIds()) {
                AppRole role = (AppRole) DomainDBEntity.getEntityForId(AppRole.class, roleId);
                if (role != null)
                    roles.add(role);
            }
            return roles;
        }


        //region View methods
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            if (confirmDeleteDialog != null)
                confirmDeleteDialog.setTarget(this);

            selectRolesActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult activityResult) {
                            // Results are dropped when the fragment has no live activity or the
                            // picker was cancelled; on RESULT_OK the returned intent is used
                            // without a null check.
                            if (getActivity() == null || getActivity().isFinishing() || activityResult.getResultCode() != Activity.RESULT_OK)
                                return;
                            Intent returnData = activityResult.getData();

                            // If the picker returns no array, roleIds becomes null and loadRoles
                            // falls back to the user's stored role ids; rolesChanged is raised
                            // either way so anyChanges reports an edit.
                            setRoleIds(returnData.getStringArrayExtra("au.com.welriza.android.activity.selectedItemCodes"));
                            rolesChanged = true;
                            loadRoles();
                        }
                    }
            );
            // The base onCreate runs only after the launcher is registered.
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View v = super.onCreateView(inflater, container, savedInstanceState);

            demoCompanyEditInfoView = (TextView) v.findViewById(R.id.demo_company_edit_info);

            usernameForm = v.findViewById(R.id.username_form);
            usernameDisplayView = (TextView) v.findViewById(R.id.username_display);
            nameView = (EditText) v.findViewById(R.id.name);
            userPasswordForm = v.findViewById(R.id.user_password_form);
            usernameView = (EditText) v.findViewById(R.id.username);
            passwordView = (EditText) v.findViewById(R.id.password);
            emailView = (EditText) v.findViewById(R.id.email);
            EmailWarningTextWatcher.attach(
                    emailView
                    , false
                    , this.getString(R.string.warning_invalid_email));
            disabledView = (CheckBox) v.findViewById(R.id.disabled);
            rolesForm = v.findViewById(R.id.roles_form);
            rolesView = (TextView) v.findViewById(R.id.roles);


            // Saved state takes precedence over arguments so a selection made before recreation
            // survives; a null from either leaves roleIds null for loadRoles to fill from the
            // user.
            if (savedInstanceState != null)
                setRoleIds(savedInstanceState.getStringArray(ROLE_IDS));
            else if (getArguments() != null)
                setRoleIds(getArguments().getStringArray(ROLE_IDS));

            // The demo notice is visible only when the tenant is a demo company.
            if (TenantHelper.isDemoCompany(getActivity()))
                demoCompanyEditInfoView.setVisibility(View.VISIBLE);
            else
                demoCompanyEditInfoView.setVisibility(View.GONE);

            rolesForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    changeRoles();
                }
            });

            return v;
        }

        protected void initViewHelp() {
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            final MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
            if (deleteMenu != null) {
                // The delete item is hidden while adding, since there is no stored user to delete.
                if (this.getUser() == null)
                    deleteMenu.setVisible(false);
            }
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                confirmDelete();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        protected void confirmDelete() {
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // In a demo company only a message is shown and no confirmation dialog is created.
            if (TenantHelper.isDemoCompany(getActivity())) {
                DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_function_not_available_in_demo_company));

                return;
            }

            // A new dialog is built on each request, with this fragment as target so its positive
            // click can reach delete().
            confirmDeleteDialog = new ConfirmDeleteDialog();
            confirmDeleteDialog.setTarget(this);
            confirmDeleteDialog.setTitle(this.getString(R.string.message_confirm_delete_user));
            confirmDeleteDialog.show(getParentFragmentManager());
        }

        protected void delete() {
            // Refuses to delete the signed-in user, matched by id, before any background work
            // starts.
            if (this.getUser() != null && this.getUser().getId().equals(AppUser.getCurrentUser(getActivity()).getId())) {
                DialogHelper.displayMessage(this, this.getString(R.string.message_cannot_delete_current_user));

                return;
            }

            // The delete and sync run on the shared executor, and the handler bound to the main
            // looper brings the finishing step back to the UI thread where activity calls belong.
            ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (getUser() != null) {
                                DomainDBEntity.delete(getActivity(), getUser());
                                performSync();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is checked again because it may have gone or be
                                    // finishing by the time the background work ends.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        final Intent intent = new Intent();
                                        // The caller gets the deleted entity's id as an extra, or
                                        // a bare intent when entity is null.
                                        if (entity != null)
                                            intent.putExtra("au.com.welriza.android.entityId", entity.getId());
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                    }
                                }
                            });
                        }
                    }
            );
        }

        protected void changeRoles() {
            final Intent intent = new Intent();
            // The current ids are sent as the preselection, with a flag asking the picker to
            // require a selection.
            intent.putExtra("au.com.welriza.android.activity.selectedItemCodes", this.getRoleIds());
            intent.putExtra("au.com.welriza.android.activity.selectionRequired", true);
            intent.setClass(getActivity(), SelectRolesActivity.class);
            selectRolesActivityResultLauncher.launch(intent);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            // roleIds is saved so onCreateView can restore the pending selection instead of the
            // user's stored roles.
            outState.putStringArray(ROLE_IDS, this.getRoleIds());
            super.onSaveInstanceState(outState);
        }

        @Override
        public void load() {
            this.entity = null;

            // The checkbox is reset first so add mode starts unchecked; edit mode shows the
            // username read-only and hides the username and password inputs, while add mode shows
            // those inputs.
            this.disabledView.setChecked(false);
            if (this.getUser() != null) {
                this.usernameForm.setVisibility(View.VISIBLE);
                this.usernameDisplayView.setText(this.getUser().getUsername());

                this.userPasswordForm.setVisibility(View.GONE);
                this.nameView.setText(this.getUser().getName());
                this.emailView.setText(this.getUser().getEmail());
                this.disabledView.setChecked(this.getUser().getDisabled());
            } else {
                this.usernameForm.setVisibility(View.GONE);

                this.userPasswordForm.setVisibility(View.VISIBLE);
            }
            // Roles are loaded before the base load() so the roles text, which validate reads, is
            // filled.
            this.loadRoles();

            super.load();
        }

        protected void loadRoles() {
            // The user's stored role ids are used only while no ids are held, so a selection from
            // the picker, saved state or arguments is never overwritten; an empty or null array
            // shows empty text.
            if (this.getUser() != null && this.getRoleIds() == null)
                this.setRoleIds(this.getUser().getRoleIds());
            if (this.getRoleIds() == null || this.getRoleIds().length == 0)
                this.rolesView.setText("");
            else {
                final List<AppRole> roleList = new ArrayList<>();
                for (final String roleId : this.getRoleIds())
                    roleList.add((AppRole) DomainDBEntity.getEntityForId(this.getActivity(), AppRole.class, roleId));
                this.rolesView.setText(AppUser.getRolesString(roleList));
            }
        }

        @Override
        public boolean validate() {
            if (getActivity() == null || getActivity().isFinishing())
                return false;

            // In a demo company a message is shown whose button finishes the activity with
            // RESULT_OK and an empty intent, and validation fails so nothing is written.
            if (TenantHelper.isDemoCompany(getActivity())) {
                DialogHelperOld.displayMessage(getActivity(),
                        getString(R.string.message_function_not_available_in_demo_company),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                final Intent intent = new Intent();
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        });

                return false;
            }
            // focusSet makes the first failing field in the order username, password, email take
            // focus, e.g. an empty username and a malformed email mark both with errors but focus
            // the username.
            boolean focusSet = false;
            usernameView.setError(null);
            passwordView.setError(null);
            emailView.setError(null);
            disabledView.setError(null);

            final String username = usernameView.getText().toString().trim();
            final String password = passwordView.getText().toString().trim();
            final String emailAddress = emailView.getText().toString().trim();
            final boolean disabled = disabledView.isChecked();
            final String roles = rolesView.getText().toString();

            boolean valid = true;

            // Username presence and uniqueness are checked only when adding; an existing user's
            // username is shown as read-only text.
            if (getUser() == null) {
                if (SSUtil.empty(username)) {
                    usernameView.setError(this.getString(R.string.error_field_required));
                    usernameView.requestFocus();
                    focusSet = true;
                    valid = false;
                } else {
                    AppUser userToCheck = getUser();
                    if (userToCheck == null)
                        userToCheck = new AppUser();

                    if (!AppUser.isUsernameUnique(getActivity(), userToCheck, username)) {
                        usernameView.setError(this.getString(R.string.error_user_username_already_used));
                        usernameView.requestFocus();
                        focusSet = true;
                        valid = false;
                    }
                }
            }

            // A password is required only when creating a user.
            if (getUser() == null && SSUtil.empty(password)) {
                passwordView.setError(this.getString(R.string.error_field_required));
                if (!focusSet)
                    passwordView.requestFocus();
                focusSet = true;
                valid = false;
            }

            // Email is checked in turn for presence, simple format and uniqueness; the uniqueness
            // check is given the current user's id, or null when adding.
            if (SSUtil.empty(emailAddress)) {
                emailView.setError(this.getString(R.string.error_field_required));
                if (!focusSet)
                    emailView.requestFocus();
                focusSet = true;
                valid = false;
            } else if (!SSUtil.validateEmailSimple(emailAddress, false)) {
                emailView.setError(this.getString(R.string.error_invalid_email));
                if (!focusSet)
                    emailView.requestFocus();
                focusSet = true;
                valid = false;
            } else {
                if (!AppUser.isEmailUnique(getActivity(), (this.getUser() == null ? null : this.getUser().getId()), emailAddress)) {
                    emailView.setError(this.getString(R.string.error_user_email_already_used));
                    if (!focusSet)
                        emailView.requestFocus();
                    focusSet = true;
                    valid = false;
                }
            }

            // A user cannot disable the account that is currently signed in, matched by id.
            if (disabled && this.getUser() != null && this.getUser().getId().equals(AppUser.getCurrentUser(getActivity()).getId())) {
                DialogHelper.displayMessage(this, this.getString(R.string.error_user_cannot_disable_the_current_user));
                valid = false;
            }

            // Check for at least one role
            if (valid && SSUtil.empty(roles)) {
                // Runs only when all earlier checks passed, and it reads the displayed roles text,
                // so it depends on loadRoles having filled that view.
                DialogHelper.displayMessage(this, this.getString(R.string.message_user_at_least_one_role_required));
                valid = false;
            }

            // Check for at least one admin user
            if (valid) {
                // If none of the chosen roles is an administrator role, the list from
                // getAdminUsers queried with this user must be non-empty, otherwise saving is
                // refused with a dialog.
                boolean isAdmin = false;
                for (String roleId : getRoleIds()) {
                    AppRole role = (AppRole) DomainDBEntity.getEntityForId(getActivity(), AppRole.class, roleId);
                    if (role.isAdministrator()) {
                        isAdmin = true;
                        break;
                    }
                }

                if (!isAdmin) {
                    if (AppUser.getAdminUsers(getActivity(), this.getUser()).size() == 0) {
                        DialogHelper.displayMessage(this, this.getString(R.string.message_at_least_one_user_must_have_the_adminstrator_role));
                        valid = false;
                    }
                }
            }

            return valid;
        }

        @Override
        protected AppUser applyChanges() {
            // Nothing is written unless anyChanges reports an edit; username and password are set
            // only on a new user, and when adding with no changes the result is null.
            AppUser user = this.getUser();
            if (this.anyChanges()) {
                if (user == null) {
                    user = new AppUser();
                    user.setUsername(usernameView.getText().toString().trim());
                    user.setPassword(passwordView.getText().toString().trim());
                }

                user.setName(nameView.getText().toString().trim());
                user.setEmail(emailView.getText().toString().trim());
                user.setDisabled(disabledView.isChecked());

                // updateOrAdd stores the user before its roles are updated from getRoles(), which
                // may be null when no ids are held.
                AppUser.updateOrAdd(getActivity(), user);

                user.updateRoles(this.getRoles());

                performSync();
            }
            // rolesChanged is cleared whether or not anything was written.
            rolesChanged = false;

            return user;
        }

        @Override
        public boolean anyChanges() {
            final AppUser user = this.getUser();

            if (rolesChanged)
                return true;

            // When adding, a blank AppUser stands in so any entered name, email or ticked checkbox
            // counts as a change.
            final AppUser shownUser = (user == null ? new AppUser() : user);
            if (SSComparer.isNotEqual(shownUser.getName(), nameView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(shownUser.getEmail(), emailView.getText().toString()))
                return true;
            if (SSComparer.isNotEqual(shownUser.getDisabled(), disabledView.isChecked()))
                return true;

            return false;
        }
        //endregion

        //region Overrides
        @Override
        protected Class getEntityClass() {
            return AppUser.class;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.user_edit;
        }

        @Override
        protected int getAddTitleRes() {
            return R.string.title_add_user;
        }

        @Override
        protected int getEditTitleRes() {
            return R.string.title_edit_user;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.user_edit_menu;
        }
        //endregion

        //region ConfirmDeleteDialog
        public static class ConfirmDeleteDialog extends SSConfirmDialogFragment {

            public ConfirmDeleteDialog() {
                super();
            }

            @Override
            protected void onPositiveClick() {
                ((UserEditFragment) this.getTargetFragment()).delete();
                super.onPositiveClick();
            }
        }
        //endregion
    }

}

/*
 * Shows one user read-only in a popup. The activity adds a UserDisplayFragment only when the
 * content container is empty, passing the launching intent's extras as the fragment's arguments.
 * onCreateView caches the text views, and load() fills them from the AppUser entity or swaps to
 * the nothing-selected placeholder when there is no user. Tapping the form and choosing the edit
 * menu item both call edit(), while the entity class, edit activity, layout, menu and the
 * MAINTAIN_APPUSER permission name are handed to the base fragment through overrides.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;

public class UserDisplayActivity extends PopupActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the previous fragment into the container,
        // so adding one only when none is found avoids stacking a duplicate.
        if (fm.findFragmentById(android.R.id.content) == null) {
            final UserDisplayFragment frag = new UserDisplayFragment();
            frag.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, frag).commit();
        }
    }

    public static class UserDisplayFragment extends EntityDisplayFragment {

        protected View userForm;

        protected TextView usernameView;
        protected TextView nameView;
        protected TextView emailView;
        protected TextView rolesView;
        protected TextView disabledView;

        public UserDisplayFragment() {
            super();
        }

        public AppUser getUser() {
            // Casts the base entity to AppUser; a null result is what load() treats as nothing
            // selected.
            return ((AppUser) this.getEntity());
        }

        //region View methods
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View v = super.onCreateView(inflater, container, savedInstanceState);

            // load() dereferences these cached views without null checks, so it relies on
            // onCreateView having run first.
            this.userForm = v.findViewById(R.id.user_form);
            this.nameView = (TextView) v.findViewById(R.id.name);
            this.usernameView = (TextView) v.findViewById(R.id.username);
            this.emailView = (TextView) v.findViewById(R.id.email);
            this.disabledView = (TextView) v.findViewById(R.id.disabled);
            this.rolesView = (TextView) v.findViewById(R.id.roles);

            this.userForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    edit();
                }
            });

            return v;
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            if (item.getItemId() == R.id.menu_edit) {
                edit();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void load() {
            // entity is set to null before getUser() is read, so the user shown depends on what
            // getEntity() yields from that state; a null result leads to the placeholder branch.
            this.entity = null;
            if (this.getUser() != null) {
                this.contentLayout.setVisibility(View.VISIBLE);
                this.nothingSelected.setVisibility(View.GONE);

                this.usernameView.setText(this.getUser().getUsername());
                this.nameView.setText(this.getUser().getName());
                this.emailView.setText(this.getUser().getEmail());
                // The disabled label is made visible and given its text only for disabled users
                // and is hidden otherwise, so a reused view never shows a stale label.
                if (this.getUser().getDisabled()) {
                    this.disabledView.setVisibility(View.VISIBLE);
                    this.disabledView.setText(R.string.lbl_user_is_disabled);
                } else
                    this.disabledView.setVisibility(View.GONE);
                this.rolesView.setText(this.getUser().getRolesString());
            } else {
                this.contentLayout.setVisibility(View.GONE);
                this.nothingSelected.setVisibility(View.VISIBLE);
            }
            // The base load() runs after the fields and visibility are set for both branches.
            super.load();
        }
        //endregion

        //region Overrides
        @Override
        protected Class getEntityClass() {
            return AppUser.class;
        }

        @Override
        protected Class getEditActivityClass() {
            return UserEditActivity.class;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.user_display;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.user_display_menu;
        }

        @Override
        protected String getEntityEditPermissionName() {
            // Name of the permission returned to the base fragment for editing users.
            return "MAINTAIN_APPUSER";
        }
        //endregion
    }
}

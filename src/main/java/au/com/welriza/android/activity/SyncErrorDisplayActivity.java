/*
 * Popup that shows a single sync error record read-only: entity class, code, description, sync
 * time, error message, optional extra info and identifier. The activity adds the display fragment
 * to the content container only when none is there, so after recreation the restored fragment is
 * reused instead of duplicated. The intent extras become the fragment's arguments. The fragment
 * builds on EntityDisplayFragment, which owns the entity, the menu and the delete confirmation.
 * This class fills the views in load and handles delete, which removes the record and reloads into
 * the empty state. It returns no edit activity and no edit permission, so the record cannot be
 * edited from here.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.SyncError;
import au.com.welriza.android.util.SSUtil;

public class SyncErrorDisplayActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment displayFragment = fragmentManager.findFragmentById(android.R.id.content);
        if (displayFragment == null) {
            displayFragment = new SyncErrorDisplayFragment();
            // The extras are handed over unchanged. The list screen puts the selected id under
            // "au.com.welriza.android.entityId".
            Bundle args = getIntent().getExtras();
            displayFragment.setArguments(args);
            fragmentManager.beginTransaction().add(android.R.id.content, displayFragment).commit();
        }
    }

    public static class SyncErrorDisplayFragment extends EntityDisplayFragment {

        /**
         * These references are set in onCreateView and stay null until then, so load needs the
         * view to exist first.
         */
        TextView entityNameView = null;
        TextView entityCodeView = null;
        TextView entityDescView = null;
        TextView syncTimeView = null;
        TextView errorMessageView = null;
        View otherInfoDividerView = null;
        TextView otherInfoView = null;
        TextView identifierView = null;

        public SyncErrorDisplayFragment() {
            super();
        }

        /**
         * load treats a null result as nothing selected and shows the placeholder.
         */
        public SyncError getSyncError() {
            return (SyncError)getEntity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            entityNameView = (TextView)v.findViewById(R.id.entity_name);
            entityCodeView = (TextView)v.findViewById(R.id.entity_code);
            entityDescView = (TextView)v.findViewById(R.id.entity_description);
            syncTimeView = (TextView)v.findViewById(R.id.sync_time);
            errorMessageView = (TextView)v.findViewById(R.id.error_message);
            otherInfoDividerView = v.findViewById(R.id.other_info_divider);
            otherInfoView = (TextView)v.findViewById(R.id.other_info);
            identifierView = (TextView)v.findViewById(R.id.identifier);
            return v;
        }

        @Override
        protected void updateOptionsMenu() {
            // The menu does not exist until it has been created, so earlier calls do nothing.
            if (this.menu == null) return;
            super.updateOptionsMenu();
            MenuItem delete = menu.findItem(R.id.menu_delete);
            // Delete is offered only while a record is loaded.
            if (getSyncError() == null) {
                delete.setVisible(false);
                return;
            }
            delete.setVisible(true);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                confirmDelete(R.string.message_confirm_delete_sync_error);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void delete() {
            // Does nothing when no record is loaded.
            if (this.getEntity() == null) return;
            DomainDBEntity.delete(getActivity(), this.getEntity(), false);
            // Clearing the id and reloading switches the screen to the nothing-selected state once
            // the record is gone.
            setEntityId(null);
            load();
        }

        @Override
        public void load() {
            entity = null;

            // ***
            // *** load fields
            // ***
            if (this.getSyncError() != null) {
                contentLayout.setVisibility(View.VISIBLE);
                nothingSelected.setVisibility(View.GONE);
                entityNameView.setText(getSyncError().getEntityClass());
                entityCodeView.setText(getSyncError().getEntityCode());
                entityDescView.setText(getSyncError().getEntityDescription());
                syncTimeView.setText(getSyncError().getSyncTimeString(getActivity()));
                errorMessageView.setText(getSyncError().getErrorMessage());
                // The extra info and its divider are hidden together when the text is empty, so no
                // stray divider is left above a blank area.
                if (SSUtil.empty(this.getSyncError().getOtherInfo())) {
                    otherInfoDividerView.setVisibility(View.GONE);
                    otherInfoView.setVisibility(View.GONE);
                }
                else {
                    otherInfoDividerView.setVisibility(View.VISIBLE);
                    otherInfoView.setVisibility(View.VISIBLE);
                    otherInfoView.setText(getSyncError().getOtherInfo());
                }
                identifierView.setText(getSyncError().getId());
            } else {
                contentLayout.setVisibility(View.GONE);
                nothingSelected.setVisibility(View.VISIBLE);
            }

            // The base load runs last, after the fields and visibility here are set.
            super.load();
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.sync_error_display;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.sync_error_display_menu;
        }

        @Override
        protected Class getEntityClass() {
            return SyncError.class;
        }

        @Override
        protected Class getEditActivityClass() {
            // No edit screen exists for sync errors, and no edit permission is returned either.
            return null;
        }

        @Override
        protected String getEntityEditPermissionName() {
            return null;
        }
    }
}

/*
 * Base fragment that shows one stored domain entity, looked up by an id string, and keeps that
 * view in step with changes made elsewhere. The id comes from saved state or fragment arguments
 * and is turned into an entity on demand through a cached lookup. While resumed, the fragment
 * listens for change events: a remote update reloads it, and a remote delete clears the id and
 * then finishes a popup host or reloads the view. The edit and delete actions, and the edit menu
 * item, all depend on the current entity and the user's permission.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class EntityDisplayFragment extends WelriZaFragment {

    /**
     * Clearing or changing this through setEntityId drops the cached entity, so the next getEntity
     * call fetches it again.
     */
    protected String entityId;
    /**
     * Filled lazily by getEntity; null means either no id or no stored record for the id.
     */
    protected DomainDBEntity entity;

    protected View contentLayout = null;
    protected TextView nothingSelected = null;

    protected ConfirmDeleteDialog confirmDeleteDialog;

    protected EntityDeletedDuringDisplayDialog entityDeletedDuringDisplayDialog;

    /**
     * Set in onPause and cleared in onResume; onEntityChanged uses it to choose between a direct
     * reload and an on-screen notice.
     */
    protected boolean isPaused = false;

    abstract protected Class getEntityClass();

    /**
     * Unregisters from events first, so another change for the same entity cannot open a second
     * notice on top of this one.
     */
    protected void entityDeletedDuringDisplay() {

        EventHelper.unregister(this);

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        String message = getString(R.string.message_entity_was_deleted_during_display);

        // A popup host is closed after the notice, so the message there differs from the one used
        // when the view only reloads.
        if (getActivity() instanceof PopupActivity) {
            message = getString(R.string.message_entity_was_deleted_during_display_finish_activity);
        }

        entityDeletedDuringDisplayDialog = new EntityDeletedDuringDisplayDialog();
        entityDeletedDuringDisplayDialog.setTarget(this);
        entityDeletedDuringDisplayDialog.setMessage(message);
        // Not cancelable, so the user can dismiss it only through its positive button, and that
        // button's handler then finishes or reloads.
        entityDeletedDuringDisplayDialog.setCancelable(false);
        entityDeletedDuringDisplayDialog.show(getParentFragmentManager());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntityChanged(EntityChangedEvent event) {

        // Changes made on this device are ignored, and so are events for another entity class or
        // id, or events that arrive when no entity is loaded.
        if (!event.getLocalChange()) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getEntity() != null && event.getEntityClassName() != null && event.getEntityId() != null) {
                    if (event.isEntityClass(getEntityClass())) {
                        if (event.getEntityId().equals(getEntityId())) {

                            if (event.isDeleted()) {

                                // Clearing the id also drops the cached entity, so a later load
                                // sees no entity: a popup host finishes and the edit item is
                                // hidden.
                                setEntityId(null);

                                if (isPaused) {
                                    if (getActivity() instanceof PopupActivity) {
                                        getActivity().finish();
                                    } else {
                                        load();
                                    }
                                } else {
                                    entityDeletedDuringDisplay();
                                }
                            } else {
                                load();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A resource id of zero or less falls back to the generic confirmation text; for example,
     * confirmDelete(0) shows message_confirm_delete.
     */
    protected void confirmDelete(int confirmMessageRes) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (confirmMessageRes <= 0) {
            confirmMessageRes = R.string.message_confirm_delete;
        }

        confirmDeleteDialog = new ConfirmDeleteDialog();
        confirmDeleteDialog.setTarget(this);
        confirmDeleteDialog.setTitle(getString(confirmMessageRes));
        confirmDeleteDialog.show(getParentFragmentManager());
    }

    // --------------------------------------------------------------------------------------------
    // Helper methods
    // --------------------------------------------------------------------------------------------

    public DomainDBEntity getEntity() {

        // The cached entity is returned as is; the lookup runs only while the cache is empty and
        // an id is set, so a missing record is looked up again on every call.
        if (entity != null) {
            return entity;
        }

        if (getEntityId() != null) {
            entity = DomainDBEntity.getEntityForId(getActivity(), getEntityClass(), getEntityId());
        }

        return entity;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * Clears the cache before storing the new id so getEntity cannot return the entity for the old
     * id.
     */
    public void setEntityId(String entityId) {
        entity = null;
        this.entityId = entityId;
    }

    // --------------------------------------------------------------------------------------------
    // Abstract methods
    // --------------------------------------------------------------------------------------------

    abstract protected int getLayoutRes();

    // --------------------------------------------------------------------------------------------
    // Delete
    // --------------------------------------------------------------------------------------------

    public static class ConfirmDeleteDialog extends SSConfirmDialogFragment {

        /**
         * Deletes through the target fragment first and only then lets the base dialog run its own
         * positive handling.
         */
        @Override
        protected void onPositiveClick() {
            ((EntityDisplayFragment) getTargetFragment()).delete();
            super.onPositiveClick();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Entity deleted during display dialog
    // --------------------------------------------------------------------------------------------

    public static class EntityDeletedDuringDisplayDialog extends SSInfoDialogFragment {

        @Override
        protected void onPositiveClick() {

            // The target fragment's activity decides the outcome: a popup host is finished, and
            // any other host reloads the fragment, which by then has no id.
            Activity targetActivity = ((EntityDisplayFragment) getTargetFragment()).getActivity();

            if (targetActivity instanceof PopupActivity) {
                targetActivity.finish();
            } else {
                ((EntityDisplayFragment) getTargetFragment()).load();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Create view
    // --------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(getLayoutRes(), container, false);

        // Either view may be missing from a subclass layout, in which case the field stays null.
        contentLayout = view.findViewById(R.id.content_layout);
        nothingSelected = view.findViewById(R.id.nothing_selected);

        return view;
    }

    // --------------------------------------------------------------------------------------------
    // Save and restore instance state
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A saved id takes precedence over the one in the arguments; the key matches the extra
        // that edit() puts on its intent.
        if (savedInstanceState != null) {
            setEntityId(savedInstanceState.getString("au.com.welriza.android.entityId"));
        } else if (getArguments() != null) {
            setEntityId(getArguments().getString("au.com.welriza.android.entityId"));
        }

        // If a dialog reference is held, it is pointed back at this fragment so its button handler
        // calls into the current instance.
        if (confirmDeleteDialog != null) {
            confirmDeleteDialog.setTarget(this);
        }

        if (entityDeletedDuringDisplayDialog != null) {
            entityDeletedDuringDisplayDialog.setTarget(this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The id is saved only when it still resolves to a stored entity, so a cleared or stale id
        // is not restored.
        if (getEntity() != null) {
            outState.putString("au.com.welriza.android.entityId", getEntityId());
        }

        super.onSaveInstanceState(outState);
    }

    // --------------------------------------------------------------------------------------------
    // Lifecycle methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        isPaused = true;
        // Events are received only between onResume and onPause; changes made while paused are
        // picked up by the load in onResume.
        EventHelper.unregister(this);
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        isPaused = false;
        EventHelper.register(this);
        // Reloads on every resume so that changes made while paused, such as returning from the
        // edit screen, are shown.
        load();
        super.onResume();
    }

    // --------------------------------------------------------------------------------------------
    // Options menu
    // --------------------------------------------------------------------------------------------

    protected Menu menu;

    abstract protected int getOptionsMenuRes();

    abstract protected Class getEditActivityClass();

    abstract protected String getEntityEditPermissionName();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // A menu resource of zero or less means no options menu, so the menu field stays null and
        // updateOptionsMenu does nothing.
        if (getOptionsMenuRes() > 0) {
            inflater.inflate(getOptionsMenuRes(), menu);
            this.menu = menu;
            updateOptionsMenu();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void updateOptionsMenu() {

        if (menu == null) {
            return;
        }

        MenuItem editItem = menu.findItem(R.id.menu_edit);

        if (editItem != null) {
            // The edit item is shown only when an entity is loaded and the user holds the edit
            // permission; in every other case it is hidden.
            if (getEntity() == null) {
                editItem.setVisible(false);
            } else if (AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
                editItem.setVisible(true);
            } else {
                editItem.setVisible(false);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Load data
    // --------------------------------------------------------------------------------------------

    public void load() {

        // A popup host has nothing to show without an entity, so it is finished; other hosts stay
        // open with the edit item hidden.
        if (getActivity() instanceof PopupActivity) {
            if (getEntity() == null) {
                getActivity().finish();
            }
        }

        updateOptionsMenu();
    }

    // --------------------------------------------------------------------------------------------
    // Edit
    // --------------------------------------------------------------------------------------------

    protected void edit() {

        // A null permission name skips the permission check here, so editing is allowed whenever
        // an id is set.
        if (getEntityId() == null) {
            return;
        } else if (getEntityEditPermissionName() != null && !AppUser.hasPermission(getActivity(), getEntityEditPermissionName())) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), getEditActivityClass());
        intent.putExtra("au.com.welriza.android.entityId", getEntityId());
        startActivity(intent);
    }

    // --------------------------------------------------------------------------------------------
    // Delete
    // --------------------------------------------------------------------------------------------

    protected void delete() {
        // Nothing happens when the id is empty or no longer resolves to a stored record.
        if (getEntity() == null) {
            return;
        }

        DomainDBEntity.delete(getActivity(), getEntity());
        // Runs right after the local delete so the removal reaches the other devices.
        performSync();

        if (getActivity() instanceof PopupActivity) {
            getActivity().finish();
        } else {
            // Clearing the id before load makes load hide the edit item for the deleted entity.
            setEntityId(null);
            load();
        }
    }
}

/*
 * Base screen for adding or editing one stored entity, with saving and an option to fill in an
 * address from the current location. The entity id comes from saved state or arguments, and the
 * entity is loaded lazily by getEntity(). While resumed, event-bus subscriptions react to remote
 * changes, finished saves and address lookups. The location flow checks GPS, requests
 * fine-location permission, runs RetrieveLocationTask, which posts an AddressRetrievedEvent, and
 * then asks the user to confirm before calling updateAddressValues. Saving validates on the main
 * thread, runs applyChanges on the application's executor, and handles the resulting
 * EntitySavedEvent back on the main thread.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.AddressRetrievedEvent;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EntitySavedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.AddressFormatter;
import au.com.welriza.android.util.AddressRetriever;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.LocationAddress;
import au.com.welriza.android.util.LocationRetriever;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;
import au.com.welriza.android.util.dialog.SSYesNoDialogFragment;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class EntityEditFragment extends WelriZaFragment implements Editable {
    /**
     * Static, so one task reference is shared by every instance of every subclass; onCreate hands
     * it the new parent fragment manager.
     */
    protected static RetrieveLocationTask retrieveLocationTask;
    /**
     * Null while adding, or after a remote delete; getEntity() then returns null and the add title
     * is shown.
     */
    protected String entityId;
    /**
     * Cached result of getEntity(); setEntityId clears it so the next call reloads from the stored
     * id.
     */
    protected DomainDBEntity entity;
    protected Menu menu;
    /**
     * Set in onPause and cleared in onResume; onEntityChanged uses it to decide whether the
     * deletion dialog can be shown now.
     */
    protected boolean isPaused = false;
    ActivityResultLauncher<Intent> enableSettingActivityResultLauncher;
    /**
     * Records a remote delete seen while paused inside a PopupActivity, so onResume shows the
     * dialog then.
     */
    protected boolean entityDeleted = false;
    /**
     * Created in onCreate only when hasLocationProvider() is true; otherwise it stays null.
     */
    protected LocationRetriever locationRetriver;
    /**
     * Dialog references are kept so onCreate can point them back at this fragment.
     */
    protected GPSDisabledDialog gpsDisabledDialog;
    protected EntityDeletedDuringEditDialog entityDeletedDuringEditDialog;
    protected NoAddressFoundDialog noAddressFoundDialog;
    protected ConfirmUseAddressDialog confirmUseAddressDialog;

    public LocationRetriever getLocationRetriver() {
        return locationRetriver;
    }

    public void setLocationRetriver(LocationRetriever locationRetriver) {
        this.locationRetriver = locationRetriver;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntityChanged(EntityChangedEvent event) {
        // Only remote changes count; local changes are ignored. Nothing happens until an entity is
        // loaded, so a form that is still adding a new entity ignores all change events.
        if (!event.getLocalChange() && getActivity() != null && !getActivity().isFinishing() && getEntity() != null && event.getEntityClassName() != null && event.getEntityId() != null && event.isEntityClass(getEntityClass())) {
            // A change to a different entity of the same class still reloads the form through
            // entityChangedDuringEdit.
            if (event.getEntityId().equals(getEntityId())) {
                if (event.isDeleted()) {
                    // Clearing the id also drops the cached entity, so the next load() finds no
                    // entity and shows the add title.
                    setEntityId(null);

                    // In a popup the dialog is deferred until onResume; other activities just
                    // reload without a dialog.
                    if (isPaused) {
                        if (getActivity() instanceof PopupActivity) {
                            entityDeleted = true;
                        } else {
                            entityChangedDuringEdit();
                        }
                    } else {
                        entityDeletedDuringEdit();
                    }
                } else {
                    entityChangedDuringEdit();
                }
            } else {
                entityChangedDuringEdit();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddressRetrieved(AddressRetrievedEvent event) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            LocationAddress address = event.getAddress();
            if (address == null) {
                messageNoAddressFound();
            } else {
                confirmUseAddress(address);
            }
        }
    }

    protected void entityDeletedDuringEdit() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            entityDeletedDuringEditDialog = new EntityDeletedDuringEditDialog();
            entityDeletedDuringEditDialog.setTarget(this);
            entityDeletedDuringEditDialog.setMessage(getString(R.string.message_entity_was_deleted_during_edit));
            // Not cancelable, so the user has to press the button that either reloads the form or
            // closes the popup.
            entityDeletedDuringEditDialog.setCancelable(false);
            entityDeletedDuringEditDialog.show(getParentFragmentManager());
        }
    }

    protected void messageNoAddressFound() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            noAddressFoundDialog = new NoAddressFoundDialog();
            noAddressFoundDialog.setTarget(this);
            noAddressFoundDialog.setTitle(getString(R.string.title_current_address_could_not_be_retrieved));
            noAddressFoundDialog.setMessage(getString(R.string.message_current_address_could_not_be_retrieved));
            noAddressFoundDialog.show(getParentFragmentManager());
        }
    }

    protected void confirmUseAddress(LocationAddress address) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            confirmUseAddressDialog = new ConfirmUseAddressDialog();
            confirmUseAddressDialog.setTarget(this);
            confirmUseAddressDialog.setMessage(getString(R.string.message_confirm_use_address,
                    AddressFormatter.formatAddress(getActivity(), address, true, true)));
            confirmUseAddressDialog.setAddress(address);
            // The neutral Retry button starts the permission check and lookup again.
            confirmUseAddressDialog.setNeutralText(getString(R.string.action_retry));
            confirmUseAddressDialog.show(getParentFragmentManager());
        }
    }

    protected void messageGPSDisabled() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            gpsDisabledDialog = new GPSDisabledDialog();
            gpsDisabledDialog.setTarget(this);
            gpsDisabledDialog.setMessage(getString(R.string.message_gps_disabled));
            gpsDisabledDialog.show(getParentFragmentManager());
        }
    }

    /**
     * Called at the end of onCreateOptionsMenu; overrides can adjust items through the stored menu
     * field.
     */
    protected void updateOptionsMenu() {
    }

    /**
     * A value of 0 or less makes updateAfterLoad leave the title unchanged.
     */
    protected abstract int getAddTitleRes();

    protected abstract int getEditTitleRes();

    protected abstract int getOptionsMenuRes();

    protected abstract int getLayoutRes();

    /**
     * Runs on the main thread before any save work; returning false cancels the save.
     */
    protected abstract boolean validate();

    protected abstract Class getEntityClass();

    /**
     * Runs on the application's executor thread, not the main thread. Returning null posts no
     * EntitySavedEvent, so the screen stays open.
     */
    protected abstract DomainDBEntity applyChanges();

    /**
     * Runs just before load() when a remote change reloads the form.
     */
    protected void entityChangedHook() {
    }

    /**
     * Receives the address the user accepted in ConfirmUseAddressDialog.
     */
    protected void updateAddressValues(LocationAddress address) {

    }

    /**
     * Yes opens the location settings, whose result callback restarts the lookup; No goes on to
     * the permission request and lookup anyway.
     */
    public static class GPSDisabledDialog extends SSYesNoDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((EntityEditFragment) getTargetFragment()).enableLocationSettings();
        }

        @Override
        protected void onNegativeClick() {
            ((EntityEditFragment) getTargetFragment()).startRetrieveLocationTaskIfAllowed();
            super.onNegativeClick();
        }
    }

    /**
     * In a popup, OK closes the activity; otherwise it reloads the form, which now has no id and
     * shows as an add form.
     */
    public static class EntityDeletedDuringEditDialog extends SSInfoDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = ((EntityEditFragment) getTargetFragment()).getActivity();
            if (getActivity() instanceof PopupActivity) {
                activity.finish();
            } else {
                ((EntityEditFragment) getTargetFragment()).load();
            }
        }
    }

    /**
     * Yes retries the permission check and lookup.
     */
    public static class NoAddressFoundDialog extends SSYesNoDialogFragment {
        @Override
        protected void onPositiveClick() {
            ((EntityEditFragment) getTargetFragment()).startRetrieveLocationTaskIfAllowed();
        }
    }

    public static class ConfirmUseAddressDialog extends SSYesNoDialogFragment {
        /**
         * Saved under "address" with putSerializable and restored in onCreate, so the pending
         * address survives recreation.
         */
        LocationAddress address;

        public LocationAddress getAddress() {
            return address;
        }

        public void setAddress(LocationAddress address) {
            this.address = address;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // Restored before super.onCreate so the address is already set when the base
                // dialog is built.
                setAddress((LocationAddress) savedInstanceState.get("address"));
            }
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("address", address);
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void onPositiveClick() {
            ((EntityEditFragment) getTargetFragment()).updateAddressValues(getAddress());
            super.onPositiveClick();
        }

        @Override
        protected void onNeutralClick() {
            ((EntityEditFragment) getTargetFragment()).startRetrieveLocationTaskIfAllowed();
            super.onNeutralClick();
        }
    }

    /**
     * Runs the shared LocationRetriever until its time is up, then reverse-geocodes the result
     * into at most one address.
     */
    public static class RetrieveLocationTask extends WelriZaAsyncTaskWithDialog<Void, LocationAddress> {
        protected LocationRetriever locationRetriver;

        public RetrieveLocationTask() {
            // Determinate progress, driven by the percent elapsed that doInBackground publishes.
            setIndeterminate(false);

            Context context = TaskHelper.getCurrentApplicationContext(this);
            if (context != null) {
                setExtraText(context.getString(R.string.message_trying_to_determine_current_location));
            }
        }

        public LocationRetriever getLocationRetriver() {
            return locationRetriver;
        }

        public void setLocationRetriver(LocationRetriever locationRetriver) {
            this.locationRetriver = locationRetriver;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only start the location retriever if it is not active, or it has expired
            if (locationRetriver.isStopped()) {
                locationRetriver.start();
            } else if (locationRetriver.isExpired()) {
                locationRetriver.start();
            }
        }

        @Override
        protected LocationAddress doInBackground(AsyncTask<Void, Integer, LocationAddress> asyncTask, Void... params) {
            Location location;

            // If the retriever has already expired, for example after a reused run finished, the
            // result is read at once without waiting.
            if (locationRetriver.isExpired()) {
                locationRetriver.stop();
                location = locationRetriver.getResult();
            } else {
                // Polls every 200 ms and publishes the percent elapsed, until the retriever
                // expires or the task is cancelled.
                while (!locationRetriver.isExpired() && !asyncTask.isCancelled()) {
                    try {
                        Thread.sleep(200);
                        publishProgress(locationRetriver.getPercentElapsed());
                    } catch (InterruptedException e) {
                        // No-op
                    }
                }
                // Stopped before the result is read, in both branches.
                locationRetriver.stop();
                location = locationRetriver.getResult();
            }

            List<LocationAddress> addresses = null;
            try {
                // With no application context, addresses stays null and the task returns null.
                Context context = TaskHelper.getCurrentApplicationContext(this);
                if (context != null) {
                    addresses = AddressRetriever.getAddressFromLocation(context, location, 1);
                }
            } catch (Exception ex) {

            }
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(LocationAddress address) {
            super.onPostExecute(address);
            AddressRetrievedEvent event = new AddressRetrievedEvent();
            event.setAddress(address);
            // Posted on the event bus rather than to a fragment reference, so only a fragment
            // registered in onResume receives it.
            EventHelper.post(event);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Stops the retriever, which the cancelled loop in doInBackground may have left
            // running.
            locationRetriver.stop();
        }
    }

    /**
     * When the id is null, or the lookup finds nothing, the result is null, and the lookup is
     * tried again on the next call.
     */
    public DomainDBEntity getEntity() {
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

    public void setEntityId(String id) {
        // The cache is cleared first so getEntity() reloads for the new id.
        entity = null;
        entityId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over arguments. Because onSaveInstanceState stores the id
        // only for a loaded entity, recreating a form whose entity never loaded gives a null id
        // even if the arguments had one.
        if (savedInstanceState != null) {
            setEntityId(savedInstanceState.getString("au.com.welriza.android.entityId"));
        } else if (getArguments() != null) {
            setEntityId(getArguments().getString("au.com.welriza.android.entityId"));
        }

        if (hasLocationProvider()) {
            locationRetriver = new LocationRetriever(getActivity());
            locationRetriver.setTimeToRun(6000);
        }

        if (confirmUseAddressDialog != null) {
            confirmUseAddressDialog.setTarget(this);
        }
        if (entityDeletedDuringEditDialog != null) {
            entityDeletedDuringEditDialog.setTarget(this);
        }
        if (noAddressFoundDialog != null) {
            noAddressFoundDialog.setTarget(this);
        }
        if (gpsDisabledDialog != null) {
            gpsDisabledDialog.setTarget(this);
        }
        // Because the field is static, a task started by an earlier instance is connected to this
        // instance's fragment manager.
        if (retrieveLocationTask != null) {
            retrieveLocationTask.setFragmentManager(getParentFragmentManager());
        }

        // Whatever the settings screen returns, any running retriever is stopped, so the next
        // task's onPreExecute starts it fresh, and the lookup is requested again.
        enableSettingActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (locationRetriver != null) {
                            locationRetriver.stop();
                        }
                        startRetrieveLocationTaskIfAllowed();
                    }
                });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is saved only once the entity has actually loaded.
        if (getEntity() != null) {
            outState.putString("au.com.welriza.android.entityId", getEntityId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);

        // load() runs once the activity exists, because getEntity() and the title update both use
        // the activity.
        load();
    }

    @Override
    public void onResume() {
        // Event subscriptions are active only between onResume and onPause.
        EventHelper.register(this);
        isPaused = false;

        // Shows the deletion dialog that was deferred while the popup was paused.
        if (entityDeleted) {
            entityDeletedDuringEdit();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        EventHelper.unregister(this);
        isPaused = true;
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getOptionsMenuRes(), menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Stored for updateOptionsMenu overrides.
        this.menu = menu;

        if (!hasLocationProvider()) {
            MenuItem menuItemUseCurrent = menu.findItem(R.id.menu_get_address);
            if (menuItemUseCurrent != null) {
                menuItemUseCurrent.setVisible(false);
            }
        }

        updateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done and Save both trigger the same save.
        if (item.getItemId() == R.id.menu_done) {
            performSave();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            performSave();
            return true;
        } else if (item.getItemId() == R.id.menu_get_address) {
            retrieveLocation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void performSave() {
        if (validate()) {
            // The save work is done off the main thread; onEntitySaved handles the result on the
            // main thread.
            WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                public void run() {
                    DomainDBEntity entity = applyChanges();
                    if (entity != null) {
                        EventHelper.post(new EntitySavedEvent(entity));
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitySaved(EntitySavedEvent event) {
        if (getActivity() != null && !getActivity().isFinishing()) {

            // Acts on any save while adding, because there is no entity yet, or on saves of the
            // entity being edited. Only a PopupActivity is finished, and it returns the saved id
            // as a RESULT_OK extra.
            if (getEntity() == null || (event.getEntity() != null && event.getEntity().getId().equals(getEntityId()))) {
                if (getActivity() != null && getActivity() instanceof PopupActivity) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("au.com.welriza.android.entityId", event.getEntity().getId());
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            }
        }
    }

    protected void retrieveLocation() {
        // If GPS is off, the GPS dialog decides the next step instead of starting the lookup here.
        if (getActivity() != null && verifyGPSEnabled()) {
            startRetrieveLocationTaskIfAllowed();
        }
    }

    protected void startRetrieveLocationTaskIfAllowed() {
        if (getActivity() == null) {
            return;
        }
        // Every lookup goes through the permission launcher; the callback then either starts the
        // task or shows the denial message.
        retrieveLocationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Registered in a field initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> retrieveLocationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted) {
                        retrieveLocationPermissionGranted();
                    } else {
                        retrieveLocationPermissionDenied();
                    }
                }
            });

    public void retrieveLocationPermissionGranted() {
        if (getActivity() == null) {
            return;
        }
        startRetrieveLocationTask();
    }

    public void retrieveLocationPermissionDenied() {
        if (getActivity() == null) {
            return;
        }
        DialogHelperOld.displayMessage(getActivity(),
                getString(R.string.title_access_denied),
                getString(R.string.message_address_could_not_be_retrieved));
    }

    protected void startRetrieveLocationTask() {
        if (getActivity() == null) {
            return;
        }
        // A new task is created for each lookup, since an AsyncTask can run only once, and it
        // replaces the shared static reference.
        retrieveLocationTask = new RetrieveLocationTask();
        // Shares this fragment's retriever, so a run that is still in progress is reused by the
        // new task.
        retrieveLocationTask.setLocationRetriver(locationRetriver);
        retrieveLocationTask.setMessage(getString(R.string.progress_retrieving_location_address));
        retrieveLocationTask.execute(getParentFragmentManager());
    }

    protected boolean verifyGPSEnabled() {
        boolean gpsEnabled = true;

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; when it is off, the dialog is shown and false is
        // returned.
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            messageGPSDisabled();
        }
        return gpsEnabled;
    }

    protected void enableLocationSettings() {
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // If the settings screen cannot be opened, the failure is ignored and no lookup
            // starts.
            enableSettingActivityResultLauncher.launch(settingsIntent);
        } catch (Exception ex) {

        }
    }

    public void entityChangedDuringEdit() {
        entityChangedHook();
        // The hook runs before the reload, so overrides see the old form state.
        load();
    }

    public void load() {
        // Here load() only refreshes the title; the dialogs and the remote-change handling call it
        // to refresh the form.
        updateAfterLoad();
    }

    protected void updateAfterLoad() {
        // An entity that is ready to sync gets the edit title; a missing entity, or one not yet
        // ready, gets the add title.
        if (getEntity() != null && getEntity().isReadyToSync()) {
            // Update title
            if (getEditTitleRes() > 0) {
                ActionBarHelper.setActionBarTitle(getAppCompatActivity(), getEditTitleRes());
            }
        } else {
            // Update title
            if (getAddTitleRes() > 0) {
                ActionBarHelper.setActionBarTitle(getAppCompatActivity(), getAddTitleRes());
            }
        }
    }

    protected boolean hasLocationProvider() {
        // Checks only that an activity is attached.
        return getActivity() != null;
    }
}

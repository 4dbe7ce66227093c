/*
 * Drives an e-invoice status screen. Tapping the action button may open a confirm dialog, and then
 * startAction runs a static ActionTask that calls the gateway away from the main thread. The task
 * posts a GatewayActionCompletedEvent, which this fragment receives on the main thread; it then
 * stamps and saves the invoice, starts a sync and reloads. While the status is SENDING or
 * CANCELLING, a timer keeps starting syncs, and each SyncCompletedEvent reloads the invoice. The
 * participant and event screens are opened through one result launcher, which reloads on return.
 */
package au.com.welriza.android.activity.einvoice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.GatewayActionCompletedEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesGateway;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the e-invoice status screens of one invoice. It holds the views, runs the gateway
 * actions (send, query, cancel) in the background and reloads when they or a sync complete;
 * each platform's subclass fills the views in load() from the invoice's e-invoice status.
 * The action button's tag picks the action: 1 send, 2 query, 3 cancel.
 */
public abstract class EInvoiceFragment extends EntityEditFragment {
    protected TextView statusEinvoice;
    protected TextView statusDate;
    protected ImageView eInvoiceStatusIcon;
    protected TextView infoText;
    protected TextView invopopLink;
    protected ImageButton shareButton;
    protected Button actionButton;
    protected View notesForm;
    protected View participantView;
    protected TextView participantLabel;
    protected TextView participantValue;
    protected View peppolEditIcon;

    /**
     * The status shown by the last load; a null invoice status is shown as NOT_SENT.
     */
    protected EinvoiceStatus einvoiceStatus;

    /**
     * Each verify method replaces its field with a new dialog that targets this fragment, and
     * onCreate points any kept dialog at the current instance.
     */
    protected ConfirmInvoiceSendDialog confirmInvoiceSendDialog;
    protected ConfirmInvoiceQueryDialog confirmInvoiceQueryDialog;
    protected ConfirmCancelEinvoiceDialog confirmCancelEinvoiceDialog;

    /**
     * Static so a running task outlives a recreated fragment; onCreate hands it the new fragment
     * manager so its progress dialog can attach again.
     */
    protected static ActionTask actionTask;

    /**
     * This launcher is registered in onCreate, before the fragment is started, as AndroidX
     * requires; editParticipant and showEvents both launch through it.
     */
    ActivityResultLauncher<Intent> actionActivityResultLauncher;
    /**
     * Holds the refresh menu item while its progress bar spins, so that onSyncComplete can remove
     * the spinner.
     */
    MenuItem refreshItem;
    /**
     * Non-null only while polling; startRefreshTimer checks it so a second timer is never created.
     */
    Timer refreshTimer;

    // Receiving the result of a gateway action
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGatewayActionCompleted(GatewayActionCompletedEvent event) {
        // A result that arrives while the activity is gone or finishing is dropped, so nothing is
        // saved and no message is shown.
        if (getActivity() != null && !getActivity().isFinishing()) {
            int result = event.getResult();
            String strMsg = event.getMessage();

            // The result is the NetworkTaskResult code that ActionTask set; any code other than
            // these two is ignored.
            switch (result) {
                case 0: // success
                    Invoice invoice = getInvoice();
                    if (invoice != null) {
                        // The status date is stamped for every successful action, including a
                        // query.
                        invoice.setEinvoiceStatusDate(new Date());
                        // A query changes only the date; the new status arrives with a following
                        // sync, which the refresh timer asks for while the invoice is pending.
                        if (event.getAction() == 1) { // send
                            invoice.setEinvoiceStatus(EinvoiceStatus.SENDING);
                        }
                        if (event.getAction() == 3) { // cancel
                            invoice.setEinvoiceStatus(EinvoiceStatus.CANCELLING);
                        }
                        // applyChanges saves the invoice and starts a sync, so the local SENDING
                        // or CANCELLING status is stored before reload reads the invoice back.
                        this.applyChanges();
                    }
                    if (!SSUtil.empty(strMsg)) {
                        DialogHelper.displayMessage(this, strMsg);
                    }
                    reload();
                    break;
                case 1: // failure
                    // A failure with no message text, such as a null network result, shows the
                    // generic network error instead.
                    if (strMsg != null) {
                        DialogHelper.displayMessage(this, strMsg);
                    } else {
                        DialogHelper.displayMessage(this, getString(R.string.message_network_error));
                    }
                    break;
            }
        }
    }

    // Receiving closing/refresh event back
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncComplete(SyncCompletedEvent event) {
        if (refreshItem != null) {
            // Clearing the action view turns the spinner back into the refresh icon after any
            // sync, not only one started from this screen.
            refreshItem.setActionView(null);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            reload();
        }
    }

    public Invoice getInvoice() {
        return (Invoice) getEntity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so a task in flight gets the current fragment manager first.
        if (actionTask != null) {
            actionTask.setFragmentManager(getParentFragmentManager());
        }
        // Retained dialogs call back into this instance.
        if (confirmInvoiceSendDialog != null) {
            confirmInvoiceSendDialog.setTarget(this);
        }
        if (confirmInvoiceQueryDialog != null) {
            confirmInvoiceQueryDialog.setTarget(this);
        }
        if (confirmCancelEinvoiceDialog != null) {
            confirmCancelEinvoiceDialog.setTarget(this);
        }

        // Screens started from here (participant check, event list) may change the invoice or
        // its customer, so the invoice is read again when they return.
        actionActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            reload();
                        }
                    }
                }
        );

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        statusEinvoice = (TextView) ret.findViewById(R.id.status_einvoice);
        statusDate = (TextView) ret.findViewById(R.id.status_date);
        eInvoiceStatusIcon = (ImageView) ret.findViewById(R.id.einvoice_status_icon);
        infoText = (TextView) ret.findViewById(R.id.info_text);
        // ScrollingMovementMethod lets long info text scroll inside the view.
        infoText.setMovementMethod(new ScrollingMovementMethod());
        invopopLink = (TextView) ret.findViewById(R.id.invopop_link);
        shareButton = (ImageButton) ret.findViewById(R.id.share_button);
        actionButton = (Button) ret.findViewById(R.id.action_button);
        notesForm = ret.findViewById(R.id.notes_form);
        participantView = ret.findViewById(R.id.participant_form);
        participantLabel = (TextView) ret.findViewById(R.id.einvoice_value_label);
        participantValue = (TextView) ret.findViewById(R.id.participant_value);
        peppolEditIcon = ret.findViewById(R.id.peppol_edit_icon);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The tag is set by load for each status that shows the button.
                switch ((Integer) v.getTag()) {
                    case 1: verifySend(); break;
                    case 2: verifyQuery(); break;
                    case 3: verifyCancel(); break;
                }
            }
        });

        invopopLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link shows a shortened address; the full one is opened.
                if (getInvoice() == null || SSUtil.empty(getInvoice().getEinvoiceUrl())) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getInvoice().getEinvoiceUrl()));

                try {
                    EInvoiceFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    DialogHelperOld.displayMessage(getContext(), EInvoiceFragment.this.getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getInvoice() == null || SSUtil.empty(getInvoice().getEinvoiceUrl())) {
                    return;
                }
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, getInvoice().getEinvoiceUrl());
                share.setType("text/plain");
                // With a null title the system chooser shows its own default title.
                Intent shareIntent = Intent.createChooser(share, null);
                EInvoiceFragment.this.startActivity(shareIntent);
            }
        });

        notesForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvents();
            }
        });

        participantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The participant id can be changed only while load shows the edit icon, that is
                // before the invoice is sent.
                if (peppolEditIcon.getVisibility() == View.VISIBLE) {
                    editParticipant();
                }
            }
        });

        return ret;
    }

    /**
     * Subclasses fill the views first and call this last. Polling stops once the invoice is no
     * longer being sent or cancelled.
     */
    @Override
    public void load() {
        // This reads the status the subclass has just stored; while it is SENDING or CANCELLING
        // the timer is left running.
        if (einvoiceStatus != EinvoiceStatus.SENDING && einvoiceStatus != EinvoiceStatus.CANCELLING) {
            stopRefreshTimer();
        }
        super.load();
    }

    /**
     * Reads the invoice again from the database before loading; the cached one may be older than
     * a sync or another screen's save.
     */
    protected void reload() {
        entity = null;
        // load only ever disables the button, so it starts enabled on each reload.
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
        load();
    }

    /**
     * Asks for confirmation while the user keeps the send info on; otherwise sends at once.
     */
    protected void verifySend() {
        if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
            return;
        }

        if (PreferenceHelper.instance().getShowEinvoiceSendInfo(getContext())) {
            confirmInvoiceSendDialog = new ConfirmInvoiceSendDialog();
            // The invoice number is handed to the dialog along with its target and button texts.
            confirmInvoiceSendDialog.setInvoiceNumber(getInvoice().getNumber());
            confirmInvoiceSendDialog.setTarget(this);
            confirmInvoiceSendDialog.setTitle(getString(R.string.action_send_einvoice));
            confirmInvoiceSendDialog.setPositiveText(getString(R.string.action_yes_proceed));
            confirmInvoiceSendDialog.setNegativeText(getString(R.string.action_no_cancel));
            confirmInvoiceSendDialog.show(getParentFragmentManager());
        } else {
            sendInvoice();
        }
    }

    /**
     * Asks for confirmation while the user keeps the query info on; otherwise queries at once.
     */
    protected void verifyQuery() {
        if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
            return;
        }

        if (PreferenceHelper.instance().getShowEinvoiceQueryInfo(getContext())) {
            confirmInvoiceQueryDialog = new ConfirmInvoiceQueryDialog();
            confirmInvoiceQueryDialog.setInvoiceNumber(getInvoice().getNumber());
            confirmInvoiceQueryDialog.setTarget(this);
            confirmInvoiceQueryDialog.setTitle(getString(R.string.action_query_einvoice));
            confirmInvoiceQueryDialog.setPositiveText(getString(R.string.action_yes_proceed));
            confirmInvoiceQueryDialog.setNegativeText(getString(R.string.action_no_cancel));
            confirmInvoiceQueryDialog.show(getParentFragmentManager());
        } else {
            queryInvoice();
        }
    }

    /**
     * Cancelling always asks; the dialog has the user type the invoice number.
     */
    protected void verifyCancel() {
        if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null) {
            return;
        }

        confirmCancelEinvoiceDialog = new ConfirmCancelEinvoiceDialog();
        confirmCancelEinvoiceDialog.setInvoiceNumber(getInvoice().getNumber());
        confirmCancelEinvoiceDialog.setTarget(this);
        confirmCancelEinvoiceDialog.setTitle(getString(R.string.action_cancel_einvoice));
        confirmCancelEinvoiceDialog.setPositiveText(getString(R.string.action_yes_proceed));
        confirmCancelEinvoiceDialog.setNegativeText(getString(R.string.action_no_cancel));
        confirmCancelEinvoiceDialog.show(getParentFragmentManager());
    }

    public void sendInvoice() {
        startAction(1);
    }

    public void queryInvoice() {
        startAction(2);
    }

    public void cancelInvoice() {
        startAction(3);
    }

    /**
     * The status date is stamped before the request, so the wait before the next query starts
     * now even if the request fails. The action numbers must match ActionTask and
     * onGatewayActionCompleted.
     */
    protected void startAction(int action) {
        Invoice invoice = getInvoice();
        Tenant tenant = Tenant.getTenant(getActivity());
        // With no invoice or tenant nothing starts and no event is posted, so the screen gets no
        // result.
        if (invoice == null || tenant == null) {
            return;
        }

        // The stamp is made only on the in-memory invoice; it reaches the database through
        // applyChanges after a successful action.
        invoice.setEinvoiceStatusDate(new Date());

        // This replaces any earlier task in the static field. The task gets only the ids and the
        // action number, never the invoice object.
        actionTask = new ActionTask(tenant.getId(), invoice.getId(), action);
        actionTask.setMessage(getString(R.string.progress_checking_with_server));
        // The fragment manager given here is where the task attaches its progress dialog with the
        // message set above.
        actionTask.execute(getParentFragmentManager());
    }

    /**
     * Opens the participant check for the invoice's customer; a changed id is also written to
     * this invoice there.
     */
    protected void editParticipant() {
        if (getActivity() == null || getActivity().isFinishing() || getInvoice() == null || getInvoice().getCustomer() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), ParticipantVerifyActivity.class);
        // The parent id is the customer's id while the parent type names Invoice, and the
        // invoice's own id travels as the document id.
        intent.putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_TYPE, Invoice.class.getName());
        intent.putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_ID, getInvoice().getCustomer().getId());
        intent.putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_DOCUMENT_ID, getInvoice().getId());
        intent.putExtra("themeName", "invoice");

        actionActivityResultLauncher.launch(intent);
    }

    /**
     * Lists every note of the invoice, the same notes that decide whether the notes form shows.
     */
    protected void showEvents() {
        if (getInvoice() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), EventListActivity.class);
        // The note parent type is passed as the enum constant's name.
        intent.putExtra("au.com.welriza.android.activity.noteParentType", NoteParent.INVOICE.name());
        intent.putExtra("au.com.welriza.android.activity.noteParentId", getInvoice().getId());
        intent.putExtra("themeName", "invoice");

        actionActivityResultLauncher.launch(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            this.refreshItem = item;
            // A progress bar stands in for the icon until onSyncComplete clears it.
            item.setActionView(new ProgressBar(getContext()));
            performRefresh();
            // Returning true marks the item as handled, so the base class never sees it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void performRefresh() {
        performSync();
    }

    /**
     * Saves the invoice locally, then starts a sync.
     */
    @Override
    protected Invoice applyChanges() {
        Invoice invoice = getInvoice();
        if (invoice != null) {
            // The invoice is saved even though anyChanges is false; the only caller here is
            // onGatewayActionCompleted, after it has changed the status date and possibly the
            // status.
            DomainDBEntity.updateOrAdd(getActivity(), invoice);
            performSync();
        }
        return invoice;
    }

    /**
     * Nothing is edited on this screen, so there is nothing to check or save.
     */
    @Override
    protected boolean validate() {
        return true;
    }

    @Override
    public boolean anyChanges() {
        // Always false, because no field on this screen holds user edits.
        return false;
    }

    /**
     * A remote change to the invoice reloads it from the database.
     */
    @Override
    protected void entityChangedHook() {
        entity = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.einvoice_status;
    }

    @Override
    protected Class getEntityClass() {
        return Invoice.class;
    }

    @Override
    protected int getAddTitleRes() {
        // Returns 0 rather than a string resource for both the add and the edit titles.
        return 0;
    }

    @Override
    protected int getEditTitleRes() {
        return 0;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.einvoice_register_menu;
    }

    /**
     * Runs one gateway call for one invoice, chosen by action: 1 sends, 2 queries, 3 cancels. It
     * is static so it keeps no reference to the fragment, and it reports back only by posting a
     * GatewayActionCompletedEvent.
     */
    public static class ActionTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
        String tenantId;
        String invoiceId;
        int action;

        /**
         * This constructor leaves the ids null and the action 0, which matches no case in
         * doInBackground, so such a task ends as a failure.
         */
        public ActionTask() {
            this.setCancelable(false);
        }

        public ActionTask(String tenantId, String invoiceId, int action) {
            this.tenantId = tenantId;
            this.invoiceId = invoiceId;
            this.action = action;
            this.setCancelable(false);
        }

        @Override
        protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... params) {
            // The task works from the application context, so it needs no activity; without a
            // context it fails at once.
            Context context = TaskHelper.getCurrentApplicationContext(this);

            if (context == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }

            NetworkResult networkResult = null;
            // An action outside 1 to 3 leaves networkResult null, which the check below turns into
            // a failure.
            switch (action) {
                case 1: // send
                    networkResult = NetworkUtilitiesGateway.instance().sendInvoice(context, tenantId, invoiceId);
                    break;
                case 2: // query
                    networkResult = NetworkUtilitiesGateway.instance().queryInvoice(context, tenantId, invoiceId);
                    break;
                case 3: // cancel
                    networkResult = NetworkUtilitiesGateway.instance().cancelInvoice(context, tenantId, invoiceId);
                    break;
            }

            // A null result and an error message both give code 1; only an error-free result
            // counts as success.
            if (networkResult == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            } else if (networkResult.hasErrorMessage()) {
                // The network result is kept with the failure so its message text reaches the
                // event.
                return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
            } else {
                NetworkTaskResult networkTaskResult = new NetworkTaskResult(NetworkTaskResult.SUCCESS);
                networkTaskResult.setNetworkResult(networkResult);
                return networkTaskResult;
            }
        }

        @Override
        protected void onPostExecute(NetworkTaskResult result) {
            super.onPostExecute(result);

            GatewayActionCompletedEvent event = new GatewayActionCompletedEvent();
            // A null result still posts an event, but without an action, result or message set on
            // it.
            if (result != null) {
                event.setAction(action);
                // Only a positive message code is copied as the error code; zero or below leaves
                // the event's own value.
                if (result.getNetworkResult() != null && result.getNetworkResult().getMessageCode() > 0) {
                    event.setErrorCode(result.getNetworkResult().getMessageCode());
                }
                event.setResult(result.getCode());
                if (result.getNetworkResult() != null) {
                    event.setMessage(result.getNetworkResult().getMessageText());
                }
            }
            EventHelper.post(event);
        }
    }

    /**
     * After a 10 second delay, a sync is started every 3 seconds until the timer is stopped. The
     * sync is started on the main thread; errors are swallowed so the timer keeps running.
     */
    public void startRefreshTimer() {
        if (this.refreshTimer == null) {
            try {
                // Timer ticks run on the timer's own thread, and the Handler moves each one onto
                // the main thread, where fragment calls belong.
                this.refreshTimer = new Timer();
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                TimerTask ttask = new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The fragment may be detached between ticks, so the activity
                                    // is checked again on every run.
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        EInvoiceFragment.this.performRefresh();
                                    }
                                }
                                catch (Exception e) {
                                }
                            }
                        });
                    }
                };
                // schedule with a period uses fixed-delay timing, so a late tick pushes the later
                // ones back instead of letting them bunch up.
                this.refreshTimer.schedule(ttask, 10000, 3000);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Called from onStop so polling never continues while the screen is not visible; load starts
     * it again when the status needs it.
     */
    public void stopRefreshTimer() {
        try {
            if (this.refreshTimer != null) {
                // A cancelled Timer cannot be scheduled again, so the field is cleared and the
                // next startRefreshTimer builds a new one.
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer was stopped in onStop; a pending invoice starts it again.
        if (einvoiceStatus == EinvoiceStatus.SENDING || einvoiceStatus == EinvoiceStatus.CANCELLING) {
            startRefreshTimer();
        }
    }

    @Override
    public void onStop() {
        // Polling stops before the base class stops, so no further sync is started while the
        // screen is hidden.
        stopRefreshTimer();
        super.onStop();
    }
}

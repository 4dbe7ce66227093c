/*
 * Lets the user check a customer's e-invoice participant ID against the gateway and store the ID
 * the gateway returns. Tapping the action button starts a background ActionTask with the customer
 * ID and the typed ID. The task builds a Participant from the stored customer and the tenant's
 * platform, country and locale, asks the gateway to verify it, and posts a
 * GatewayActionCompletedEvent. The fragment receives that event on the main thread and either
 * marks the field with the error or saves a changed ID to the customer and to the invoice or quote
 * the screen was opened from, then syncs. The running task is kept in a static field so a
 * recreated fragment can hand it the current fragment manager.
 */
package au.com.welriza.android.activity.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.GatewayActionCompletedEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.Participant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesGateway;
import au.com.welriza.android.util.LocaleHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParticipantVerifyFragment extends EntityEditFragment {

    /**
     * Argument keys: the first holds the customer ID read into entityId, the second a fully
     * qualified class name compared against Invoice and Quote, the third the ID of that document.
     */
    public static final String PARTICIPANT_PARENT_ID = "au.com.welriza.android.activity.einvoiceParentId";
    public static final String PARTICIPANT_PARENT_TYPE = "au.com.welriza.android.activity.einvoiceParentType";
    public static final String PARTICIPANT_PARENT_DOCUMENT_ID = "au.com.welriza.android.activity.einvoiceDocumentParentId";

    /**
     * Static so it outlives a recreated fragment; each validation replaces it, and onCreate hands
     * a still-running one the new parent fragment manager.
     */
    protected static ActionTask acttionTask;

    protected Button actionButton;
    protected TextView customerLabel;
    protected TextView customerGST;
    protected TextView participantLabel;
    protected EditText participantID;
    protected TextView infoText;
    /**
     * Filled from the arguments in load() and used when a verification result arrives, to find the
     * document whose ID must match the customer's.
     */
    protected String entityType;
    protected String entityDocumentId;
    protected ConfirmCancelEinvoiceDialog confirmCancelEinvoiceDialog;
    protected ConfirmCancelEinvoiceDialog confirmInvoiceQueryDialog;
    protected ConfirmInvoiceSendDialog confirmInvoiceSendDialog;


    ActivityResultLauncher<Intent> actionActivityResultLauncher;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGatewayActionCompleted(GatewayActionCompletedEvent gace) {
        // The views and dialogs below need a live activity, so events that arrive after it has
        // gone are dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        int result = gace.getResult();
        String message = gace.getMessage();

        // The code comes from NetworkTaskResult.getCode() in onPostExecute; only 0 and 1 are
        // handled, so any other code shows nothing.
        switch (result) {
            case 0:
                Participant p = gace.getParticipant();
                String error = p.getErrorMessage();
                int errorCode = p.getErrorCode();
                // A positive error code from the gateway means the ID was rejected; zero or below
                // is treated as verified.
                if (errorCode > 0) {
                    participantID.setError(error);
                    participantID.requestFocus();
                    DialogHelper.displayMessage(this, message);
                } else {
                    // update the field and message
                    participantID.setText(p.getParticipantId());

                    Customer customer = getCustomer();
                    String newId = p.getParticipantId();
                    // Nothing is saved when the returned ID equals the stored one.
                    if (!newId.equals(customer.getPeppolId())) {
                        // participant id changed, so save it to the customer
                        customer.setPeppolId(newId);
                        // must also update the document we came from
                        if (entityType.equals(Invoice.class.getName())) {
                            Invoice document = (Invoice) DomainDBEntity.getEntityForId(getContext(), Invoice.class, entityDocumentId);
                            document.setPeppolId(newId);
                            DomainDBEntity.updateOrAdd(getActivity(), document);
                        } else if (entityType.equals(Quote.class.getName())) {
                            Quote document = (Quote) DomainDBEntity.getEntityForId(getContext(), Quote.class, entityDocumentId);
                            document.setPeppolId(newId);
                            DomainDBEntity.updateOrAdd(getActivity(), document);
                        }
                        // The document is already stored at this point; applyChanges then stores
                        // the customer and starts a sync.
                        applyChanges();
                    }

                    DialogHelper.displayMessage(this, message);
                }
                break;
            case 1:
                // A failure without a gateway message falls back to the generic network error
                // text.
                if (message == null) {
                    message = getString(R.string.message_network_error);
                    DialogHelper.displayMessage(this, message);
                } else {
                    DialogHelper.displayMessage(this, message);
                }

                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncComplete(SyncCompletedEvent sce) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Reloads after a sync so the screen reflects the locally stored customer.
        load();
    }


    @Override
    protected Class getEntityClass() {
        return Customer.class;
    }

    public Customer getCustomer() {
        return (Customer) getEntity();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.participant_verify;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set the fragment manager
        if (acttionTask != null) {
            // A task started by an earlier instance of this screen may still be running, so it
            // gets this instance's parent fragment manager.
            acttionTask.setFragmentManager(getParentFragmentManager());
        }

        // AndroidX requires activity-result launchers to be registered before the fragment is
        // created, hence before super.onCreate.
        actionActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        result.getResultCode();
                    }
                });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        customerLabel = view.findViewById(R.id.customer_label);
        customerGST = view.findViewById(R.id.customer_gst);
        participantLabel = view.findViewById(R.id.participant_id_label);
        participantID = view.findViewById(R.id.participant_id);
        infoText = view.findViewById(R.id.info_text);

        actionButton = view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // load() runs straight after the task is started, not after it finishes; the
                // result arrives later through onGatewayActionCompleted.
                hideKeyboard();
                validateId();
                load();
            }
        });

        return view;
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.action_validate_peppol;
    }

    @Override
    public void load() {
        // Arguments are read on every load, before the customer is fetched.
        if (getArguments() != null) {
            entityId = getArguments().getString(PARTICIPANT_PARENT_ID);
            entityType = getArguments().getString(PARTICIPANT_PARENT_TYPE);
            entityDocumentId = getArguments().getString(PARTICIPANT_PARENT_DOCUMENT_ID);
        }

        entity = getCustomer();

        if (entity != null) {
            infoText.setVisibility(View.VISIBLE);

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setTextColor(getResources().getColor(R.color.link, null));

            Customer customer = (Customer) entity;
            // Shows the name with the number in brackets, e.g. "Acme (42)".
            customerLabel.setText(customer.getName() + " (" + customer.getNumber() + ")");
            customerGST.setText(customer.getGstRegistrationNumber());

            Tenant tenant = Tenant.getTenant(getActivity());
            EinvoicePlatform einvoicePlatform = EinvoicePlatform.resolve(tenant);
            // With no resolved platform the label is formatted with null.
            String platformLabel = null;
            if (einvoicePlatform != null) {
                platformLabel = einvoicePlatform.label;
            }
            participantLabel.setText(getString(R.string.lbl_platform_participant_id, platformLabel));
            participantID.setText(customer.getPeppolId());

            setEntityId(entity.getId());
        }

        super.load();
    }

    @Override
    protected boolean validate() {
        // Always passes; it only clears an earlier error so a new gateway error can be shown.
        participantID.setError(null);
        return true;
    }

    protected void validateId() {
        if (validate()) {
            String peppolId = participantID.getText().toString();
            String customerId = getCustomer().getId();
            Tenant tenant = Tenant.getTenant(getActivity());
            // Without a tenant no request is started and nothing is shown.
            if (tenant == null) {
                return;
            }
            acttionTask = new ActionTask(customerId, peppolId, 1);
            acttionTask.execute(getParentFragmentManager());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void initViewHelp() {
    }

    @Override
    protected Customer applyChanges() {
        Customer entity = getCustomer();
        DomainDBEntity.updateOrAdd(getActivity(), entity);
        performSync();
        return entity;
    }

    protected void performRefresh() {
        performSync();
    }

    @Override
    public boolean anyChanges() {
        return false;
    }

    @Override
    protected int getAddTitleRes() {
        return 0;
    }

    @Override
    protected int getEditTitleRes() {
        return 0;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.participant_verify_menu;
    }


    /**
     * A static nested class holds no reference to the fragment; it carries only the two IDs and
     * reloads the customer itself in the background.
     */
    public static class ActionTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {

        String customerId;
        String peppolId;

        public ActionTask(String customerId, String peppolId, int action) {
            super();
            this.customerId = customerId;
            this.peppolId = peppolId;

            setCancelable(false);
        }

        @Override
        protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... args) {
            Context context = TaskHelper.getCurrentApplicationContext(this);
            if (context == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }

            NetworkResult participantResult;

            Participant participant = new Participant();

            Tenant tenant = Tenant.getTenant(getActivity());
            if (tenant == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }

            tenant.getEinvoicePlatform();

            // The customer is read again from the local store by ID, so its saved name and GST
            // registration number go with the typed ID.
            Customer customer = (Customer) DomainDBEntity.getEntityForId(context, Customer.class, customerId);

            participant.setGstRegistrationNumber(customer.getGstRegistrationNumber());
            participant.setParticipantId(peppolId);

            participant.setParticipantName(customer.getName());
            participant.setPlatform(tenant.getEinvoicePlatform());
            participant.setCountryIsoCode(tenant.getCountryIsoCode());
            participant.setLocale(LocaleHelper.instance().getLocale(context));
            participantResult = NetworkUtilitiesGateway.instance().verifyParticipantId(context, participant);

            if (participantResult == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }

            if (participantResult.hasErrorMessage()) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE, participantResult);
            }

            NetworkTaskResult result = new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            result.setNetworkResult(participantResult);

            return result;
        }

        @Override
        protected void onPostExecute(NetworkTaskResult result) {
            super.onPostExecute(result);

            GatewayActionCompletedEvent event = new GatewayActionCompletedEvent();

            if (result != null) {
                NetworkResult networkResult = result.getNetworkResult();
                // The response payload is cast to Participant, and only its error message becomes
                // the event message.
                Participant participant = networkResult != null ? (Participant) networkResult.getResult() : null;

                event.setResult(result.getCode());
                event.setParticipant(participant);

                if (participant != null && participant.getErrorMessage() != null) {
                    event.setMessage(participant.getErrorMessage());
                }
            }

            EventHelper.post(event);
        }
    }
}

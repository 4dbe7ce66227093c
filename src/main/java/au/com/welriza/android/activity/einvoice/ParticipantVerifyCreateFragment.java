/*
 * Lets the user check a customer's participant id on the tenant's e-invoicing platform and keeps
 * any corrected id so it can be handed back. load() fills in the customer name, GST number and
 * starting id from the fragment arguments. The action button starts ActionTask, which sends the
 * entered id to NetworkUtilitiesGateway off the main thread and then posts a
 * GatewayActionCompletedEvent. onGatewayActionCompleted receives that event on the main thread and
 * either marks the field with the error or writes the returned id back, setting returnPeppol when
 * it differs. The hosting activity reads getPeppolId and isReturnPeppol when the user navigates
 * up.
 */
package au.com.welriza.android.activity.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import androidx.core.content.ContextCompat;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.GatewayActionCompletedEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.Customer;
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

public class ParticipantVerifyCreateFragment extends EntityEditFragment {


    public static final String PEPPOL_ID = "peppolid";
    public static final String PARTICIPANT_CUSTOMER_NAME = "au.com.welriza.android.activity.einvoiceCustomerName";
    public static final String PARTICIPANT_CUSTOMER_GST = "au.com.welriza.android.activity.einvoiceCustomerGST";
    public static final String PARTICIPANT_CUSTOMER_PEPPOL = "au.com.welriza.android.activity.einvoiceCustomerPeppol";
    /**
     * Held in a static field so a task started before the fragment is recreated can still be
     * reached; onCreate gives it the new fragment manager.
     */
    protected static ParticipantVerifyCreateFragment.ActionTask acttionTask;

    protected TextView customerLabel;
    protected TextView customerGST;
    protected TextView participantLabel;
    protected EditText participantID;
    protected TextView infoText;
    protected Button actionButton;
    protected String customer;
    protected String gstNumber;
    protected String peppolId;

    /**
     * Set to true once a successful verification returns an id that differs from peppolId.
     */
    protected boolean returnPeppol = false;

    ActivityResultLauncher<Intent> actionActivityResultLauncher;

    protected ConfirmCancelEinvoiceDialog confirmCancelEinvoiceDialog;
    protected ConfirmCancelEinvoiceDialog confirmInvoiceQueryDialog;
    protected ConfirmInvoiceSendDialog confirmInvoiceSendDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGatewayActionCompleted(GatewayActionCompletedEvent event) {
        // Events that arrive after the activity is gone or finishing are dropped, since the
        // dialogs and views need a live activity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Participant result = null;
            int code = event.getResult();
            String message = event.getMessage();
            // Only codes 0 and 1 are handled; any other code shows nothing.
            switch (code) {
                case 0:
                    result = event.getParticipant();

                    String errorMessage = result.getErrorMessage();
                    int errorCode = result.getErrorCode();
                    // A positive error code puts the message on the id field and keeps focus
                    // there, and the field keeps the text the user typed.
                    if (errorCode > 0) {
                        participantID.setError(errorMessage);
                        participantID.requestFocus();
                        DialogHelper.displayMessage(this, message);
                        return;
                    } else {
                        participantID.setText(result.getParticipantId());

                        // Example: the field started with X and the platform returned Y, so
                        // returnPeppol becomes true and peppolId becomes Y, which navigating up
                        // then returns; if X comes back unchanged, returnPeppol stays as it was.
                        if (!result.getParticipantId().equals(peppolId)) {
                            returnPeppol = true;
                            peppolId = result.getParticipantId();
                        }

                        DialogHelper.displayMessage(this, message);
                    }
                    break;
                case 1:
                    // Falls back to a generic network error message when the event carries no
                    // message.
                    if (message != null) {
                        DialogHelper.displayMessage(this, message);
                    } else {
                        DialogHelper.displayMessage(this, getString(R.string.message_network_error));
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncComplete(SyncCompletedEvent event) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // load re-reads the arguments, so the field and peppolId are reset to the values that
            // were passed in.
            load();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The task outlives fragment instances, so it is pointed at the current parent fragment
        // manager before anything else happens.
        if (acttionTask != null) {
            acttionTask.setFragmentManager(getParentFragmentManager());
        }

        // registerForActivityResult has to be called before the fragment is started, and onCreate
        // meets that requirement.
        actionActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            result.getResultCode();
                        }
                    }
                });

        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        this.customerLabel = v.findViewById(R.id.customer_label);
        this.customerGST = v.findViewById(R.id.customer_gst);
        this.participantLabel = v.findViewById(R.id.participant_id_label);
        this.participantID = v.findViewById(R.id.participant_id);
        this.infoText = v.findViewById(R.id.info_text);

        this.actionButton = v.findViewById(R.id.action_button);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it doesn't cover the progress dialog or the
                // result message.
                hideKeyboard();
                validateId();
            }
        });

        return v;
    }

    protected void initViewHelp() {

    }

    @Override
    public void load() {
        if (getArguments() != null) {
            this.customer = getArguments().getString(PARTICIPANT_CUSTOMER_NAME);
            this.gstNumber = getArguments().getString(PARTICIPANT_CUSTOMER_GST);
            this.peppolId = getArguments().getString(PARTICIPANT_CUSTOMER_PEPPOL);
            // Null arguments become empty strings, so setText and the verification request never
            // receive null; with no arguments at all, the fields keep their earlier values.
            this.customer = this.customer == null ? "" : this.customer;
            this.gstNumber = this.gstNumber == null ? "" : this.gstNumber;
            this.peppolId = this.peppolId == null ? "" : this.peppolId;
        }

        this.infoText.setVisibility(View.VISIBLE);
        this.actionButton.setVisibility(View.VISIBLE);
        this.actionButton.setTextColor(ContextCompat.getColor(this.actionButton.getContext(), R.color.link));

        this.customerLabel.setText(this.customer);
        this.customerGST.setText(this.gstNumber);

        Tenant tenant = Tenant.getTenant(getActivity());
        EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);
        String platformName =  platform != null ? platform.label : null;
        // The label names the tenant's platform through the lbl_platform_participant_id format
        // string.
        participantLabel.setText(getString(R.string.lbl_platform_participant_id, platformName));
        this.participantID.setText(this.peppolId);

        super.load();
    }

    @Override
    protected boolean validate() {
        // Only clears any earlier error, so every input is accepted, even an empty one.
        this.participantID.setError(null);

        return true;
    }

    @Override
    protected Customer applyChanges() {
        return null;
    }

    protected void validateId() {
        if (validate()) {
            // The id comes from the edited field, while the customer name and GST number come from
            // the values load read earlier.
            String peppolId = this.participantID.getText().toString();
            Tenant tenant = Tenant.getTenant(getActivity());
            // Nothing is sent when there is no tenant.
            if (tenant != null) {
                acttionTask = new ParticipantVerifyCreateFragment.ActionTask(this.customer, peppolId, this.gstNumber, 1);
                acttionTask.execute(getParentFragmentManager());
            }
        }
    }

    /**
     * Refresh the data by running a sync
     */
    protected void performRefresh() {
        performSync();
    }

    @Override
    protected Class getEntityClass() {
        return Customer.class;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.participant_verify;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.participant_verify_menu;
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.action_validate_peppol;
    }

    public String getPeppolId() {
        return peppolId;
    }

    public void setPeppolId(String peppolId) {
        this.peppolId = peppolId;
    }

    public boolean isReturnPeppol() {
        return returnPeppol;
    }

    public void setReturnPeppol(boolean returnPeppol) {
        this.returnPeppol = returnPeppol;
    }

    /**
     * Implementation method to determine if changes have been made in the DB object that need to be saved
     */
    @Override
    public boolean anyChanges() {
        // Reporting no changes, together with applyChanges returning null, leaves the base edit
        // flow nothing to save.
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


    /**
     * Runs the verification off the main thread and reports back only through the event bus, so it
     * keeps no reference to the fragment.
     */
    public static class ActionTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {

        String customer;
        String peppolId;
        String gstNumber;

        public ActionTask(String customer, String peppolId, String gstNumber, int mode) {
            this.peppolId = peppolId;
            this.customer = customer;
            this.gstNumber = gstNumber;

            // No cancel support
            setCancelable(false);
        }

        @Override
        protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> asyncTask, Void... params) {
            // Without an application context the task returns FAILURE and makes no request.
            Context context = TaskHelper.getCurrentApplicationContext(this);

            if (context == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }

            Participant participant = new Participant();

            // Build the participant verification request from the tenant settings
            Tenant tenant = Tenant.getTenant(getActivity());

            if (tenant == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }

            tenant.getEinvoicePlatform();
            participant.setGstRegistrationNumber(this.gstNumber);
            participant.setParticipantId(this.peppolId);
            participant.setParticipantName(customer);
            participant.setPlatform(tenant.getEinvoicePlatform());
            participant.setCountryIsoCode(tenant.getCountryIsoCode());
            participant.setLocale(LocaleHelper.instance().getLocale(context));

            // A null result and a result carrying an error message both become FAILURE, but the
            // second keeps the NetworkResult so onPostExecute can still forward the participant
            // and its error.
            NetworkResult result = NetworkUtilitiesGateway.instance().verifyParticipantId(context, participant);

            if (result == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            }
            else if (result.hasErrorMessage()) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE, result);
            }

            NetworkTaskResult resultObj = new NetworkTaskResult(NetworkTaskResult.SUCCESS);
            resultObj.setNetworkResult(result);
            return resultObj;
        }

        @Override
        protected void onPostExecute(NetworkTaskResult result) {
            super.onPostExecute(result);
            GatewayActionCompletedEvent event = new GatewayActionCompletedEvent();

            // A null result still posts an event, just without a result code set on it.
            if (result != null) {
                event.setResult(result.getCode());
                NetworkResult networkResult = result.getNetworkResult();
                if (networkResult != null) {
                    // The cast requires the gateway's result to be a Participant.
                    Participant participant = (Participant) networkResult.getResult();
                    event.setParticipant(participant);
                    if (participant != null && participant.getErrorMessage() != null) {
                        event.setMessage(participant.getErrorMessage());
                    }
                }
            }
            // The event is posted on every path, so the fragment hears back even when the task
            // fails.
            EventHelper.post(event);
        }
    }
}

/*
 * Shows the stored tenant's e-invoice platform registration state and offers one next step for it,
 * then runs gateway register, query and cancel requests in the background. load() reads the tenant
 * and two global settings, picks a PlatformStatus case, and sets the action button's text, its
 * integer tag, the info text and which extra views appear. A button click dispatches on that tag.
 * register, query and cancel stamp the status date and start the static ActionTask, whose
 * onPostExecute posts a GatewayActionCompletedEvent. onGatewayActionCompleted receives it on the
 * main thread, saves any status change through applyChanges and shows the returned message. A
 * SyncCompletedEvent makes load() redraw the screen, and a timer started in two pending states
 * keeps syncing until onStop.
 */
package au.com.welriza.android.activity.einvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.CompanyInfoEditActivity;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.PurchaseProductActivity;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.GatewayActionCompletedEvent;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.PlatformStatus;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesGateway;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.TenantHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The entity from the base class is always treated as a Tenant. load() replaces it with the tenant
 * read from local storage rather than looking it up by a passed id.
 */
public class EivoiceRegisterFragment extends EntityEditFragment {
    protected TextView demoCompanyEditInfoView;
    protected TextView statusReqistration;
    protected TextView statusDate;
    protected TextView errorText;
    protected TextView infoText;
    protected TextView companyName;
    protected EditText companyRegNumber;
    protected TextView invopopLink;
    protected ImageButton shareButton;
    protected Button actionButton;
    protected RadioGroup sendOptions;
    protected RadioButton sendOnly;
    protected RadioButton sendAndReceive;

    /**
     * All child screens (notes, company edit, purchase) are started through this launcher. The
     * callback does nothing further with the result code, so what the screen shows next depends on
     * load() running again.
     */
    ActivityResultLauncher<Intent> actionActivityResultLauncher;
    /**
     * Holds the refresh menu item while its action view shows a progress bar; onSyncComplete
     * clears that view.
     */
    MenuItem refreshItem;
    /**
     * Being static, this reference is shared by all instances of the fragment and survives the
     * fragment being recreated. onCreate hands the new instance's fragment manager to a task that
     * is still held here.
     */
    protected static ActionTask acttionTask;
    protected ConfirmCancelRegistrationDialog confirmCancelRegistrationDialog;
    protected View notesForm;
    /**
     * Null whenever no timer is running. startRefreshTimer only builds a timer when this is null,
     * so each fragment runs at most one.
     */
    Timer refreshTimer;

    // Receiving the result of a gateway action
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGatewayActionCompleted(GatewayActionCompletedEvent event) {
        // Bus events can arrive after the hosting activity has gone or is finishing. This guard
        // keeps the handler from touching the tenant, saving or opening a dialog in that case.
        if (getActivity() != null && !getActivity().isFinishing()) {
            int result = event.getResult();
            String strMsg = event.getMessage();

            switch (result) {
                // Result 0 stamps the status date for every action. Only register (1) and cancel
                // (3) also change the status; a query (2) keeps the stored status. For example, a
                // successful cancel stores CANCELLATION_REQUESTED with the current time, and then
                // applyChanges saves the tenant and starts a sync.
                case 0: // success
                    getTenant().setEinvoiceRegistrationStatusDate(new Date());
                    if (event.getAction() == 1) { // register
                        getTenant().setEinvoiceRegistrationStatus(PlatformStatus.REGISTRATION_REQUESTED);
                    }
                    if (event.getAction() == 3) { // cancel
                        getTenant().setEinvoiceRegistrationStatus(PlatformStatus.CANCELLATION_REQUESTED);
                    }
                    this.applyChanges();
                    DialogHelper.displayMessage(this, strMsg);
                    break;
                // When the gateway sent no text, which is how ActionTask reports a missing context
                // or a null network result, a generic network error message is shown instead.
                // Result codes other than 0 and 1 are ignored.
                case 1: // failure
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
        // Restores the refresh menu icon that onOptionsItemSelected replaced with a spinner. This
        // happens whether or not the activity is still usable.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            load();
        }
    }

    public Tenant getTenant() {
        return (Tenant)getEntity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that a task left running by a previous instance of this
        // fragment reports through the current fragment manager.
        if (acttionTask != null)
            acttionTask.setFragmentManager(getParentFragmentManager());

        // The AndroidX activity result API requires registration before the fragment reaches the
        // created state, which is why it is done here rather than when a child screen is launched.
        actionActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if ((getActivity() != null && !getActivity().isFinishing())) {
                            switch (result.getResultCode()) {
                                case Activity.RESULT_OK:
                                    break;
                                case Activity.RESULT_CANCELED:
                                    break;
                                case Activity.RESULT_FIRST_USER:
                                    break;
                                default:
                            }
                        }
                    }
                }
        );

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        demoCompanyEditInfoView = (TextView) ret.findViewById(R.id.demo_company_edit_info);

        statusReqistration = (TextView) ret.findViewById(R.id.status_reqistration);
        statusDate = (TextView) ret.findViewById(R.id.status_date);
        companyName = (TextView) ret.findViewById(R.id.company_name);
        companyRegNumber = (EditText) ret.findViewById(R.id.business_number);
        invopopLink = (TextView) ret.findViewById(R.id.invopop_link);
        shareButton = (ImageButton) ret.findViewById(R.id.share_button);
        infoText = (TextView) ret.findViewById(R.id.info_text);
        // ScrollingMovementMethod lets long platform info text scroll inside its own view instead
        // of being cut off.
        infoText.setMovementMethod(new ScrollingMovementMethod());
        errorText = (TextView) ret.findViewById(R.id.error_text);
        // The gateway's error message can also be long, so it scrolls the same way.
        errorText.setMovementMethod(new ScrollingMovementMethod());
        notesForm = ret.findViewById(R.id.notes_form);

        actionButton = (Button) ret.findViewById(R.id.action_button);
        sendOptions = (RadioGroup) ret.findViewById(R.id.sendOptions);
        sendOnly = (RadioButton) ret.findViewById(R.id.sendOnly);
        sendAndReceive = (RadioButton) ret.findViewById(R.id.sendAndReceive);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the keyboard
                hideKeyboard();
                // Every case in load()'s switch that leaves this button visible also sets its tag.
                // The unboxing cast therefore finds a number whenever the button can be clicked,
                // and the number selects the action.
                switch ((Integer) v.getTag()) {
                    case 1: editCompany(); break;
                    case 2: purchase(); break;
                    case 3: register(); break;
                    case 4: sendVerifactuEmail(); break;
                    case 5: query(); break;
                    case 6: verifyCancel(); break;
                }
            }
        });

        invopopLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is only made visible in the AWAITING_DOCUMENTS case when this URL is
                // non-empty. The full URL is opened here, even though the shown text may be
                // shortened.
                String strUrl = getTenant().getEinvoiceRegistrationUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));

                try {
                    EivoiceRegisterFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Reached when no installed app can handle the URL; a message is shown instead
                    // of letting the exception escape.
                    DialogHelperOld.displayMessage(getContext(), EivoiceRegisterFragment.this.getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, getTenant().getEinvoiceRegistrationUrl());
                share.setType("text/plain");
                // A null title gives the platform's default chooser heading for sharing the full
                // registration URL as plain text.
                Intent shareIntent = Intent.createChooser(share, null);
                EivoiceRegisterFragment.this.startActivity(shareIntent);
            }
        });

        notesForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvents();
            }
        });

        // the demo company info is only shown for a demo company
        if (TenantHelper.isDemoCompany(getActivity())) {
            // The demo notice is fixed when the view is created. validate() separately blocks a
            // demo company and closes the screen.
            demoCompanyEditInfoView.setVisibility(View.VISIBLE);
        } else {
            demoCompanyEditInfoView.setVisibility(View.GONE);
        }

        return ret;
    }

    @Override
    public void load() {
        // Tenant ID same as entity ID - load the first tenant from local db.
        entity = Tenant.getTenant(getContext());

        // The business number doubles as the registration id. When it is empty, the only action
        // offered is editing the company details.
        String registrationId = entity != null ? getTenant().getBusinessNumber() : null;

        // Get register for einvoicing setting
        boolean registerAllowed = false;
        // Self-registration stays off when the setting is absent.
        GlobalSetting gs = GlobalSetting.getSettingForName(getContext(), "ALLOW_EINVOICE_PLATFORM_SELF_REGISTRATION");
        if (gs != null) {
            registerAllowed = gs.getBooleanValue();
        }

        // Query interval setting
        int queryInterval = 4320 * 60 * 1000;
        gs = GlobalSetting.getSettingForName(getContext(), "EINVOICE_PLATFORM_REGISTRATION_QUERY_INTERVAL");
        if (gs != null) {
            queryInterval = gs.getIntegerValue().intValue() * 60 * 1000;
        }

        // Can only query if the time difference between the last status change and now is greater than the query interval
        boolean queryAllowed = false;
        Date lastChangeTime = entity != null ? getTenant().getEinvoiceRegistrationStatusDate() : null;
        if (lastChangeTime != null) {
            long millis = System.currentTimeMillis() - lastChangeTime.getTime();
            if (millis > queryInterval) {
                queryAllowed = true;
            }
        }

        EinvoicePlatform platform = entity != null ? EinvoicePlatform.resolve(getTenant()) : null;

        // The views are reset on every load because the switch below only turns views on. Without
        // the reset, views from a previous status would stay visible after a reload.
        if (entity != null) {
            infoText.setVisibility(View.VISIBLE);
            invopopLink.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            notesForm.setVisibility(View.GONE);
            sendOptions.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);

            // The send-only and send-and-receive choice, and the label suffix further down, are
            // only offered when the platform can do both and outbound invoicing is enabled.
            boolean supportsSendReceive = platform != null && platform.canSendAndReceiveInvoice() && platform.outboundInvoiceEnabled();
            boolean isSendOnly = getTenant().getEinvoiceSendOnly();

            // Registration requires an active subscription
            boolean hasActiveSubscription = false;
            // An expired best subscription counts the same as none.
            TenantProduct tp = getTenant().getBestSubscription(false);
            if (tp != null && !tp.getIsExpired()) {
                hasActiveSubscription = true;
            }
            // TYPE_NULL stops the soft keyboard from editing the business number; the field only
            // displays the value.
            companyRegNumber.setInputType(InputType.TYPE_NULL);  // Inactive

            // A null stored status is treated as NOT_REGISTERED.
            PlatformStatus status = PlatformStatus.NOT_REGISTERED;
            if (getTenant().getEinvoiceRegistrationStatus() != null) {
                status = getTenant().getEinvoiceRegistrationStatus();
            }

            switch (status) {
                case NOT_REGISTERED:
                    // The checks run in order: missing business number leads to Edit company (tag
                    // 1); no active subscription leads to Purchase (tag 2); self-registration
                    // allowed leads to Start registration (tag 3); otherwise the button offers a
                    // support email (tag 4). For example, a tenant with a number and an active
                    // subscription but the setting off gets tag 4.
                    if (SSUtil.empty(registrationId)) {
                        actionButton.setText(R.string.title_edit_company);
                        actionButton.setTag(1);
                        infoText.setVisibility(View.GONE);
                    } else if (!hasActiveSubscription) {
                        actionButton.setText(R.string.title_activity_purchase);
                        actionButton.setTag(2);
                        if (platform != null) {
                            String sRes = platform.registrationSubscriptionRequiredInfoKey();
                            // The platform supplies a string resource name that is resolved at run
                            // time. If getIdentifier returns 0, meaning there is no such resource,
                            // infoText keeps whatever text it already had.
                            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                            if (res != 0) {
                                infoText.setText(res);
                            }
                        }
                    } else if (registerAllowed){
                        if (supportsSendReceive) {
                            sendOptions.setVisibility(View.VISIBLE);
                            // The radio buttons are set to match the stored send-only flag.
                            // register() reads sendOnly back from them.
                            if (isSendOnly) {
                                sendOnly.setChecked(true);
                                sendAndReceive.setChecked(false);
                            } else {
                                sendOnly.setChecked(false);
                                sendAndReceive.setChecked(true);
                            }
                        }
                        actionButton.setText(R.string.action_start_registration);
                        actionButton.setTag(3);
                        if (platform != null) {
                            String sRes = platform.registrationSelfInfoKey();
                            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                            if (res != 0) {
                                infoText.setText(res);
                            }
                        }
                    } else {
                        actionButton.setText(R.string.menu_action_support_email);
                        actionButton.setTag(4);
                        if (platform != null) {
                            String sRes = platform.registrationSupportInfoKey();
                            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                            if (res != 0) {
                                infoText.setText(res);
                            }
                        }
                    }
                    break;

                case REGISTRATION_REQUESTED:
                    // While the registration is pending, the query button appears only once the
                    // interval since the last status change has passed; otherwise the button is
                    // hidden and no tag is set.
                    if (queryAllowed) {
                        actionButton.setText(R.string.action_query_platform_registration_status);
                        actionButton.setTag(5);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                    if (platform != null) {
                        String sRes = platform.registrationRequestedInfoKey();
                        int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                        if (res != 0) {
                            infoText.setText(res);
                        }
                    }

                    // Starts the refresh timer
                    startRefreshTimer();

                    break;

                case AWAITING_DOCUMENTS:

                    if (queryAllowed) {
                        actionButton.setText(R.string.action_query_platform_registration_status);
                        actionButton.setTag(5);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                    if (platform != null) {
                        String sRes = platform.registrationAwaitingDocumentsInfoKey();
                        int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                        if (res != 0) {
                            infoText.setText(res);
                        }
                    }

                    // The displayed link drops the last path segment, so "a/b/c" is shown as
                    // "a/b". Clicking or sharing still uses the full URL. A URL without "/" is
                    // shown unchanged.
                    String strUrl = getTenant().getEinvoiceRegistrationUrl();
                    if (!SSUtil.empty(strUrl)) {
                        String strDisplayUrl = strUrl;
                        int endIndex = strUrl.lastIndexOf("/");
                        if (endIndex != -1) {
                            strDisplayUrl = strUrl.substring(0, endIndex);
                        }

                        invopopLink.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);

                        invopopLink.setText(strDisplayUrl);
                    }

                    //Show link to Notes if there are any.
                    if(getTenant().hasNotes()){
                        notesForm.setVisibility(View.VISIBLE);
                    }

                    break;

                case AWAITING_APPROVAL:

                    if (queryAllowed) {
                        actionButton.setText(R.string.action_query_platform_registration_status);
                        actionButton.setTag(5);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                    if (platform != null) {
                        String sRes = platform.registrationAwaitingApprovalInfoKey();
                        int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                        if (res != 0) {
                            infoText.setText(res);
                        }
                    }
                    // Starts the refresh timer
                    startRefreshTimer();
                    break;

                case CANCELLATION_REQUESTED:
                    if (queryAllowed) {
                        actionButton.setText(R.string.action_query_platform_registration_status);
                        actionButton.setTag(5);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                    // Once a cancellation has been requested, no info text is shown. The only
                    // action is a query, and only after the interval has passed.
                    infoText.setVisibility(View.GONE);

                    //Show link to Notes if there are any.
                    if(getTenant().hasNotes()){
                        notesForm.setVisibility(View.VISIBLE);
                    }
                    break;

                case REGISTERED:
                    // Tag 6 leads to verifyCancel, which asks for confirmation before anything is
                    // sent.
                    actionButton.setText(R.string.action_cancel_platform_registration);
                    actionButton.setTag(6);
                    infoText.setVisibility(View.GONE);

                    //Show link to Notes if there are any.
                    if(getTenant().hasNotes()){
                        notesForm.setVisibility(View.VISIBLE);
                    }
                    break;

                case REGISTRATION_CANCELLED:

                    //Show link to Notes if there are any.
                    if(getTenant().hasNotes()){
                        notesForm.setVisibility(View.VISIBLE);
                    }
                    // The same sequence as NOT_REGISTERED, except that the second check asks
                    // whether the tenant has ever had a paid subscription rather than whether one
                    // is active now. A tenant whose paid plan has expired can therefore register
                    // again without purchasing.
                    if (SSUtil.empty(registrationId)) {
                        actionButton.setText(R.string.title_edit_company);
                        actionButton.setTag(1);
                        infoText.setVisibility(View.GONE);
                    } else if (!getTenant().getHasHadPaidSubscription()) {
                        // Never chosen a paid subscription
                        actionButton.setText(R.string.title_activity_purchase);
                        actionButton.setTag(2);
                        if (platform != null) {
                            String sRes = platform.registrationSubscriptionRequiredInfoKey();
                            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                            if (res != 0) {
                                infoText.setText(res);
                            }
                        }
                    } else if (registerAllowed){
                        if (supportsSendReceive) {
                            sendOptions.setVisibility(View.VISIBLE);
                            if (isSendOnly) {
                                sendOnly.setChecked(true);
                                sendAndReceive.setChecked(false);
                            } else {
                                sendOnly.setChecked(false);
                                sendAndReceive.setChecked(true);
                            }
                        }
                        actionButton.setText(R.string.action_start_registration);
                        actionButton.setTag(3);
                        if (platform != null) {
                            String sRes = platform.registrationSelfInfoKey();
                            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                            if (res != 0) {
                                infoText.setText(res);
                            }
                        }
                    } else {
                        actionButton.setText(R.string.menu_action_support_email);
                        actionButton.setTag(4);
                        if (platform != null) {
                            String sRes = platform.registrationSupportInfoKey();
                            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
                            if (res != 0) {
                                infoText.setText(res);
                            }
                        }
                    }
                    break;
            }

            // compareTo on an enum compares declaration order. The error is shown only for
            // statuses declared before REGISTERED that carry a positive error code, and it
            // replaces the info text.
            if (status.compareTo(PlatformStatus.REGISTERED) < 0
                    && getTenant().getEinvoiceRegistrationErrorCode() != null
                    && getTenant().getEinvoiceRegistrationErrorCode().intValue() > 0) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getTenant().getEinvoiceRegistrationErrorMessage());
                infoText.setVisibility(View.GONE);
            }

            // For example, a status other than NOT_REGISTERED on a send-and-receive platform with
            // the send-only flag set shows its translated name followed by the send-only label in
            // parentheses.
            String strStatusLabel = status.getTranslatedName();
            if (status != PlatformStatus.NOT_REGISTERED && platform != null && platform.canSendAndReceiveInvoice() && platform.outboundInvoiceEnabled()) {
                String strSendAndRecv = getString(R.string.lbl_send_and_receive);
                String strSendOnly = getString(R.string.lbl_send_only);
                strStatusLabel += " (" + (isSendOnly ? strSendOnly : strSendAndRecv) + ")";
            }

            // Falls back to the current time when no status date is stored, so the date field is
            // never empty.
            Date dt = new Date();
            if (getTenant().getEinvoiceRegistrationStatusDate() != null) {
                dt = getTenant().getEinvoiceRegistrationStatusDate();
            }
            String strDate = SSUtil.formatDateTime(getActivity(), dt);
            statusReqistration.setText(strStatusLabel);
            statusDate.setText(strDate);
            companyName.setText(getTenant().getCompanyName());
            companyRegNumber.setText(getTenant().getBusinessNumber());

            setEntityId(entity.getId());

            // validate() runs on every load. For a demo company it shows a dialog whose button
            // finishes the activity, so the screen cannot be used with demo data.
            validate();
        }
        // Called even when no tenant was found, in which case all the views keep their layout
        // defaults.
        super.load();
    }

    @Override
    public boolean anyChanges() {
        // Nothing on this screen is edited in place. Tenant changes are saved directly through
        // applyChanges.
        return false;
    }

    @Override
    public boolean validate() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }
        if (TenantHelper.isDemoCompany(getActivity())) {
            // Dismissing the message returns RESULT_OK to the caller and closes the activity.
            DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_function_not_available_in_demo_company), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
            // cannot edit the demo company - stop now
            return false;
        }

        // Both fields are checked before returning, so both can show an error at once. Focus ends
        // on the last failing field, which is the business number when both are empty.
        boolean cancel = false;

        // Reset errors.
        companyName.setError(null);
        companyRegNumber.setError(null);

        // Read the current values.
        String strCompanyName = companyName.getText().toString();
        String strCompanyRegNumber = companyRegNumber.getText().toString().trim();

        if (SSUtil.empty(strCompanyName)) {
            companyName.setError(getString(R.string.error_field_required));
            companyName.requestFocus();
            cancel = true;
        }
        if (SSUtil.empty(strCompanyRegNumber)) {
            companyRegNumber.setError(getString(R.string.error_field_required));
            companyRegNumber.requestFocus();
            cancel = true;
        }
        if (cancel) {
            return false;
        }
        return true;
    }

    protected void showEvents() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EventListActivity.class);
        // The extras select the tenant's notes with note type "PR". This is the same notes check
        // that load() uses to show notesForm.
        intent.putExtra("au.com.welriza.android.activity.noteParentType", NoteParent.TENANT.name());
        intent.putExtra("au.com.welriza.android.activity.noteParentId", getTenant().getId());
        intent.putExtra("au.com.welriza.android.activity.noteType", "PR");
        intent.putExtra("themeName", "invoice");

        actionActivityResultLauncher.launch(intent);
    }

    protected void editCompany() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CompanyInfoEditActivity.class);
        // The company edit screen receives this tenant's id. After a save, the screen is redrawn
        // by the next load() rather than by the launcher callback.
        intent.putExtra("au.com.welriza.android.entityId", getEntityId());

        actionActivityResultLauncher.launch(intent);
    }

    protected void purchase() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PurchaseProductActivity.class);
        intent.putExtra("au.com.welriza.android.entityId", getEntityId());

        actionActivityResultLauncher.launch(intent);
    }

    protected void register() {
        String tenantId = getTenant().getId();

        // The date is set only on the in-memory tenant. It reaches storage when applyChanges runs,
        // as it does just below when the send-only choice changed, or in the success handler.
        getTenant().setEinvoiceRegistrationStatusDate(new Date());

        EinvoicePlatform platform = EinvoicePlatform.resolve(getTenant());
        // Only isPeppol platforms store the radio choice. It is saved and synced before the
        // request starts, and only when it differs from the stored flag.
        if (platform != null && platform.isPeppol()) {
            boolean sendOnlyChecked = sendOnly.isChecked();
            if (getTenant().getEinvoiceSendOnly().booleanValue() != sendOnlyChecked) {
                getTenant().setEinvoiceSendOnly(sendOnlyChecked);
                this.applyChanges();
            }
        }

        // Action 1 means register. Assigning the static field replaces any earlier task reference.
        acttionTask = new ActionTask(tenantId, 1);
        acttionTask.execute(getParentFragmentManager());
    }

    protected void query() {
        String tenantId = getTenant().getId();

        getTenant().setEinvoiceRegistrationStatusDate(new Date());

        // Action 2 means query. On success, the event handler only updates the date; a new status
        // comes from the sync and reload.
        acttionTask = new ActionTask(tenantId, 2);
        acttionTask.execute(getParentFragmentManager());
    }

    protected void verifyCancel() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // reload the tenant from the app cache
            Tenant tenant = Tenant.getTenant(getActivity());

            if (tenant != null) {
                EinvoicePlatform platform = null;
                if (tenant != null) {
                    platform = tenant.getEinvoicePlatform();
                }
                String title = platform != null ? SSUtil.getStringResourceOrDefault(getContext(), platform.titleConfirmCancelPlatformRegistrationKey(), R.string.title_confirm_cancel_platform_registration) : getString(R.string.title_confirm_cancel_platform_registration);

                // A new dialog is built for every request and is given this fragment as its
                // target, together with the business number and button texts.
                confirmCancelRegistrationDialog = new ConfirmCancelRegistrationDialog();
                confirmCancelRegistrationDialog.setBusinessNumber(getTenant().getBusinessNumber());
                confirmCancelRegistrationDialog.setTarget(this);
                confirmCancelRegistrationDialog.setTitle(title);
                confirmCancelRegistrationDialog.setPositiveText(getString(R.string.action_yes_proceed));
                confirmCancelRegistrationDialog.setNegativeText(getString(R.string.action_no_cancel));
                confirmCancelRegistrationDialog.show(getParentFragmentManager());
            }
        }
    }

    protected void cancel() {
        String tenantId = getTenant().getId();

        getTenant().setEinvoiceRegistrationStatusDate(new Date());

        // Action 3 means cancel. On success, the event handler stores CANCELLATION_REQUESTED.
        acttionTask = new ActionTask(tenantId, 3);
        acttionTask.execute(getParentFragmentManager());
    }

    protected void initViewHelp() {
    }

    protected void next() {
        Intent intent = new Intent();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.einvoice_register;
    }

    @Override
    protected Class getEntityClass() {
        return Tenant.class;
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
        return R.menu.einvoice_register_menu;
    }

    @Override
    public int getActionBarTitleResource() {
        // Uses the platform's own title resource when getIdentifier finds it. Otherwise, or when
        // no platform resolves, the generic registration title is used.
        EinvoicePlatform platform = EinvoicePlatform.resolve(getTenant());
        if (platform == null) {
            return R.string.title_platform_registration;
        } else {
            String sRes = platform.titlePlatformRegistrationKey();
            int res = getResources().getIdentifier(sRes, "string", getContext().getPackageName());
            if (res != 0) {
                return res;
            } else {
                return R.string.title_platform_registration;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            this.refreshItem = item;
            // The progress bar stands in for the icon until onSyncComplete clears it.
            item.setActionView(new ProgressBar(getContext()));
            performRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void performRefresh() {
        // Both the menu item and the refresh timer come through here, so a change to refresh
        // behaviour applies to both.
        performSync();
    }

    @Override
    protected Tenant applyChanges() {
        // Tenant - same ID as entityid
        Tenant tenant = this.getTenant();

        // The tenant is written to the local database before the sync starts, so the sync works
        // from the updated status and date. Callers in this fragment ignore the null return value.
        DomainDBEntity.updateOrAdd(this.getActivity(), tenant);

        performSync();

        return null;
    }

    protected void sendVerifactuEmail() {
        Intent emailIntent = EmailHelper.getEmailVerifactuIntent(this.getContext());
        // A null intent means no email intent could be built, and nothing happens.
        if (emailIntent == null) {
            // no email intent available
            return;
        } else {

            try
            {
                startActivity(emailIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                // When no app can handle the email, the user is offered the store page for this
                // package. The market: URI is tried first, and the store's web page is the
                // fallback when nothing handles it.
                final String appPackageName = "com.google.android.gm";

                new AlertDialog.Builder(this.getContext())
                        .setTitle(getString(R.string.message_no_email_application_found))
                        .setMessage(getString(R.string.message_download_email_app_from_android_market))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.action_yes_please, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    EivoiceRegisterFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    EivoiceRegisterFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }})
                        .setNegativeButton(R.string.action_no_thanks, null).show();
            }

        }
    }

    /**
     * Static, so the task holds only the tenant id and action code, not the fragment. It reports
     * back through the event bus. Action codes: 1 register, 2 query, 3 cancel. It is made
     * non-cancelable.
     */
    public static class ActionTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> {
        String tenantId;
        int action;

        public ActionTask(String tenantId, int action) {
            this.tenantId = tenantId;
            this.action = action;
            this.setCancelable(false);
        }

        @Override
        protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... params) {
            Context context = TaskHelper.getCurrentApplicationContext(this);

            // Without an application context no request is made, and the plain failure carries no
            // message.
            if (context == null) {
                return new NetworkTaskResult(NetworkTaskResult.FAILURE);
            } else {
                NetworkResult networkResult = null;
                // Any action code other than 1, 2 or 3 leaves networkResult null and so ends as a
                // failure.
                switch (action) {
                    case 1: // register
                        networkResult = NetworkUtilitiesGateway.instance().platFormRegister(context, tenantId);

                        if (networkResult != null && networkResult.getMessageCode() > 0) {
                        }
                        break;
                    case 2: // query
                        networkResult = NetworkUtilitiesGateway.instance().query(context, tenantId);
                        break;
                    case 3: // cancel
                        networkResult = NetworkUtilitiesGateway.instance().cancel(context, tenantId);
                        break;
                }

                // A null result yields a failure with no network result, so the event has no
                // message and the handler shows its generic network error.
                if (networkResult == null) {
                    // unrecoverable error
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE);
                } else if (networkResult.hasErrorMessage()) {
                    // A failure that keeps the network result lets its message text reach the
                    // dialog shown by onGatewayActionCompleted.
                    return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
                } else {
                    NetworkTaskResult networkTaskResult = new NetworkTaskResult(NetworkTaskResult.SUCCESS);
                    networkTaskResult.setNetworkResult(networkResult);
                    return networkTaskResult;
                }
            }
        }

        @Override
        protected void onPostExecute(NetworkTaskResult result) {
            super.onPostExecute(result);

            // An event is posted in every case. When result is null, the event keeps whatever
            // defaults GatewayActionCompletedEvent has, with no action or result set here.
            GatewayActionCompletedEvent event = new GatewayActionCompletedEvent();
            if (result != null) {
                event.setAction(action);
                // The error code is copied only when positive. The message text is copied for
                // success and failure alike, and the success handler shows it too.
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

    public void startRefreshTimer() {
        if (this.refreshTimer == null) {
            try {
                this.refreshTimer = new Timer();

                // TimerTask runs on the Timer's own background thread, not the main thread. An
                // exception thrown out of run() would end that thread and stop all later
                // refreshes, which is why exceptions are caught here.
                TimerTask ttask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            EivoiceRegisterFragment.this.performRefresh();
                        }
                        catch(Exception e) {
                        }
                    }
                };
                // The first refresh runs after 10 seconds, then one runs every 3 seconds until
                // stopRefreshTimer is called.
                this.refreshTimer.schedule(ttask, 10000, 3000);
            }
            catch (Exception e) {
            }
        }
    }

    public void stopRefreshTimer() {
        try {
            if (this.refreshTimer != null ) {
                // A cancelled Timer cannot be scheduled again. Nulling the field lets a later
                // startRefreshTimer build a new one.
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Stops the background syncs once the screen is no longer visible. It is done before the
        // base class handles the stop.
        stopRefreshTimer();
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}

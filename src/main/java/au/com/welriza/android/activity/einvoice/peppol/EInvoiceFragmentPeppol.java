/*
 * Fills the e-invoice screen for an invoice on the Peppol platform, overriding load() from
 * EInvoiceFragment, which supplies the views, the invoice lookup and the refresh timer. Each load
 * first resets views to a default state, then the invoice's status (NOT_SENT when unset) picks the
 * icon, info text, links and the action button's label and tag. A query is offered while SENDING
 * or CANCELLING only once the last status change is older than the configured interval; otherwise
 * the button is hidden and the refresh timer runs. The status name and date are written last,
 * before the base load().
 */
package au.com.welriza.android.activity.einvoice.peppol;

import android.view.View;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.einvoice.EInvoiceFragment;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;

public class EInvoiceFragmentPeppol extends EInvoiceFragment {

    @Override
    public void load() {
        if (getArguments() != null) {
            // The same key string as ParticipantVerifyFragment.PARTICIPANT_PARENT_ID.
            entityId = getArguments().getString("au.com.welriza.android.activity.einvoiceParentId");
        }

        entity = getInvoice();

        if (entity != null) {
            // Every load resets these views so nothing shown for an earlier status carries over.
            infoText.setVisibility(View.VISIBLE);
            invopopLink.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            notesForm.setVisibility(View.GONE);
            participantView.setVisibility(View.GONE);

            GlobalSetting gs = GlobalSetting.getSettingForName(getContext(), "EINVOICE_QUERY_INTERVAL");
            // The setting is in minutes with 5 as default; 5 becomes 5 * 60 * 1000 = 300000 ms.
            int queryInterval = gs != null ? gs.getIntegerValue() : 5;
            queryInterval = queryInterval * 60 * 1000; // interval in mins

            Date einvoiceStatusDate = getInvoice().getEinvoiceStatusDate();
            // With no status date a query is never due; a change 6 minutes ago under the default
            // gives 360000 > 300000, so it is due.
            boolean queryDue = einvoiceStatusDate != null && System.currentTimeMillis() - einvoiceStatusDate.getTime() > queryInterval;

            peppolEditIcon.setVisibility(View.GONE);

            Tenant tenant = Tenant.getTenant(getActivity());
            EinvoicePlatform gatewayPlatform = EinvoicePlatform.resolve(tenant);

            String platformLabel = null;
            if (gatewayPlatform != null) {
                platformLabel = gatewayPlatform.label;
            }

            // Starts true so tenants that do not use Peppol never have sending blocked.
            boolean hasPeppolId = true;
            if (tenant != null && tenant.usePeppol()) {
                participantView.setVisibility(View.VISIBLE);
                participantLabel.setText(getString(R.string.lbl_platform_participant_id, platformLabel));
                String peppolId = getInvoice().getCustomer().getPeppolId();
                // Only null counts as missing; an empty ID counts as present.
                hasPeppolId = peppolId != null;
                participantValue.setText(peppolId);
            }

            actionButton.setEnabled(true);
            actionButton.setTextColor(getResources().getColor(R.color.link, null));

            einvoiceStatus = getInvoice().getEinvoiceStatus() != null ? getInvoice().getEinvoiceStatus() : EinvoiceStatus.NOT_SENT;
            switch (einvoiceStatus) {
                case NOT_SENT:
                    actionButton.setText(R.string.action_send_einvoice);
                    // Tag 1 marks the send action; the in-flight states use tag 2 for query.
                    actionButton.setTag(Integer.valueOf(1));
                    // A stored error is shown in place of the info text; the info text is hidden
                    // only when there is no error and an ID exists.
                    if (getInvoice().hasEinvoiceError()) {
                        infoText.setText(getInvoice().getEinvoiceErrorMessage());
                        eInvoiceStatusIcon.setImageResource(R.drawable.document_red);
                    } else {
                        if(hasPeppolId){
                            infoText.setVisibility(View.GONE);
                        }
                        eInvoiceStatusIcon.setImageResource(R.drawable.document_blue);
                    }
                    // A missing ID disables and greys the button and replaces any error text with
                    // the validate prompt.
                    if (!hasPeppolId) {
                        actionButton.setEnabled(false);
                        actionButton.setTextColor(getResources().getColor(R.color.button_shadow, null));
                        infoText.setText(R.string.action_validate_peppol);
                    }
                    // Only NOT_SENT shows the edit icon and the edit-prompt label.
                    peppolEditIcon.setVisibility(View.VISIBLE);
                    participantLabel.setText(getString(R.string.lbl_platform_participant_id_edit_prompt, platformLabel));
                    break;

                case SENDING:
                    if (queryDue) {
                        actionButton.setText(R.string.action_query_einvoice);
                        actionButton.setTag(Integer.valueOf(2));
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                    eInvoiceStatusIcon.setImageResource(R.drawable.document_sending_blue);
                    infoText.setVisibility(View.GONE);
                    // The refresh timer runs only in the two in-flight states.
                    startRefreshTimer();
                    break;

                case SENT:
                    eInvoiceStatusIcon.setImageResource(R.drawable.document_lock_green);
                    infoText.setText(getString(R.string.confirm_cancel_einvoice_info_peppol, "" + getInvoice().getNumber()));
                    infoText.setTextColor(getResources().getColor(R.color.pitch_black));

                    actionButton.setVisibility(View.GONE);

                    String urlStr = getInvoice().getEinvoiceUrl();
                    if (!SSUtil.empty(urlStr)) {
                        // The link drops everything after the last slash, e.g. "x/y/z" shows as
                        // "x/y"; with no slash the whole string is shown.
                        int lastSlashPosition = urlStr.lastIndexOf("/");
                        String shortUrl = lastSlashPosition != -1 ? urlStr.substring(0, lastSlashPosition) : urlStr;
                        invopopLink.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        invopopLink.setText(shortUrl);
                    }

                    if (getInvoice().hasNotes()) {
                        notesForm.setVisibility(View.VISIBLE);
                    }

                    break;

                case CANCELLING:
                    if (queryDue) {
                        actionButton.setText(R.string.action_query_einvoice);
                        actionButton.setTag(Integer.valueOf(2));
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                    if (getInvoice().hasNotes()) {
                        notesForm.setVisibility(View.VISIBLE);
                    }

                    infoText.setVisibility(View.GONE);
                    eInvoiceStatusIcon.setImageResource(R.drawable.document_sending_red);
                    startRefreshTimer();
                    break;

                case CANCELLED:
                    actionButton.setVisibility(View.GONE);
                    infoText.setVisibility(View.GONE);
                    eInvoiceStatusIcon.setImageResource(R.drawable.document_lock_red);
                    String urlStr2 = getInvoice().getEinvoiceUrl();
                    if (!SSUtil.empty(urlStr2)) {
                        int lastSlashPosition = urlStr2.lastIndexOf("/");
                        String shortUrl = lastSlashPosition != -1 ? urlStr2.substring(0, lastSlashPosition) : urlStr2;
                        invopopLink.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        invopopLink.setText(shortUrl);
                    }

                    if (getInvoice().hasNotes()) {
                        notesForm.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            String statusStr = einvoiceStatus.getTranslatedName();
            // With no status date the current time is shown.
            Date statusDate2 = getInvoice().getEinvoiceStatusDate() != null ? getInvoice().getEinvoiceStatusDate() : new Date();
            String statusDateStr = SSUtil.formatDateTime(getActivity(), statusDate2);

            statusEinvoice.setText(statusStr);
            // The alert colour is set for cancelled, cancelling or errored invoices; no other
            // colour is set here.
            if (einvoiceStatus.equals(EinvoiceStatus.CANCELLED)
                    || einvoiceStatus.equals(EinvoiceStatus.CANCELLING)
                    || getInvoice().hasEinvoiceError()) {
                statusEinvoice.setTextColor(getResources().getColor(R.color.document_status_alert_color));
            }

            statusDate.setText(statusDateStr);
            setEntityId(entity.getId());
        }

        super.load();
    }
}

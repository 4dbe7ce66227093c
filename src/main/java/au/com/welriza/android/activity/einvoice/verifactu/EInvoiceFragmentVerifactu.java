/*
 * Shows the Verifactu e-invoice state of one invoice and offers the next action. load reads the
 * invoice id from the arguments and resets the panel views to a default layout. It then picks the
 * icon, button text, button tag and the optional link, share and notes views from the invoice's
 * status, and finally hands over to the inherited load. verifySend either asks for confirmation
 * through a dialog that targets this fragment or sends at once, depending on a stored preference.
 */
package au.com.welriza.android.activity.einvoice.verifactu;

import android.view.View;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.einvoice.ConfirmInvoiceSendDialog;
import au.com.welriza.android.activity.einvoice.EInvoiceFragment;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;

public class EInvoiceFragmentVerifactu extends EInvoiceFragment {
	@Override
	public void load() {
		if (getArguments() != null) {
			// Without arguments, entityId keeps whatever value it already held.
			entityId = getArguments().getString("au.com.welriza.android.activity.einvoiceParentId");
		}
		entity = getInvoice();

		if (entity != null) {
			// Default layout for every status; each case below only switches on what its status
			// needs.
			infoText.setVisibility(View.VISIBLE);
			invopopLink.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			actionButton.setVisibility(View.VISIBLE);
			notesForm.setVisibility(View.GONE);

			participantView.setVisibility(View.GONE);
			participantLabel.setVisibility(View.GONE);
			participantValue.setVisibility(View.GONE);

			GlobalSetting querySetting = GlobalSetting.getSettingForName(getContext(), "EINVOICE_QUERY_INTERVAL");
			// Minutes between status queries, or 5 when the setting is absent.
			Integer queryIntervalMins = querySetting != null ? querySetting.getIntegerValue() : 5;
			Integer queryIntervalMillis = queryIntervalMins * 60 * 1000;

			Date statusDate = getInvoice().getEinvoiceStatusDate();
			// With the default 5 minutes the limit is 300000 ms, so a status stamped 6 minutes ago
			// counts as outdated. A missing status date never counts as outdated.
			boolean isOutdated = statusDate != null && System.currentTimeMillis() - statusDate.getTime() > queryIntervalMillis;

			peppolEditIcon.setVisibility(View.GONE);

			actionButton.setTextColor(getResources().getColor(R.color.link, null));

			// A null status is treated as not yet sent.
			einvoiceStatus = getInvoice().getEinvoiceStatus() != null ? getInvoice().getEinvoiceStatus() : EinvoiceStatus.NOT_SENT;
			switch (einvoiceStatus) {
				case NOT_SENT:
					actionButton.setText(R.string.action_send_einvoice_verifactu);
					// The tag tells the button's actions apart: 1 send, 2 query, 3 cancel,
					// matching the text set beside it.
					actionButton.setTag(1);

					if (getInvoice().hasEinvoiceError()) {
						infoText.setText(getInvoice().getEinvoiceErrorMessage());
						eInvoiceStatusIcon.setImageResource(R.drawable.document_red);
					} else {
						infoText.setVisibility(View.GONE);
						eInvoiceStatusIcon.setImageResource(R.drawable.document_blue);
					}
					break;

				case SENDING:
					// While sending, the manual query is offered only once the status is older
					// than the query interval; until then the button is hidden and only the
					// refresh timer runs.
					if (isOutdated) {
						actionButton.setText(R.string.action_query_einvoice);
						actionButton.setTag(2);
					} else {
						actionButton.setVisibility(View.GONE);
					}
					eInvoiceStatusIcon.setImageResource(R.drawable.document_sending_blue);
					infoText.setVisibility(View.GONE);
					startRefreshTimer();

					break;

				case SENT:
					eInvoiceStatusIcon.setImageResource(R.drawable.document_lock_green);

					actionButton.setText(R.string.action_cancel_einvoice);
					actionButton.setTag(3);
					infoText.setVisibility(View.GONE);

					String invopopUrl = getInvoice().getEinvoiceUrl();
					if(!SSUtil.empty(invopopUrl)) {
						// The link shows everything before the last slash, so a/b/c becomes a/b; a
						// URL without a slash is shown whole.
						int end = invopopUrl.lastIndexOf("/");
						String redactedUrl = end != -1 ? invopopUrl.substring(0, end) : invopopUrl;
						invopopLink.setVisibility(View.VISIBLE);
						shareButton.setVisibility(View.VISIBLE);
						invopopLink.setText(redactedUrl);
					}

					if(getInvoice().hasNotes()) {
						notesForm.setVisibility(View.VISIBLE);
					}

					break;

				case CANCELLING:
					if (isOutdated) {
						actionButton.setText(R.string.action_query_einvoice);
						actionButton.setTag(2);
					} else {
						actionButton.setVisibility(View.GONE);
					}

					if(getInvoice().hasNotes()) {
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

					String invopopUrl2 = getInvoice().getEinvoiceUrl();
					if(!SSUtil.empty(invopopUrl2)) {
						int end = invopopUrl2.lastIndexOf("/");
						String redactedUrl = end != -1 ? invopopUrl2.substring(0, end) : invopopUrl2;
						invopopLink.setVisibility(View.VISIBLE);
						shareButton.setVisibility(View.VISIBLE);
						invopopLink.setText(redactedUrl);
					}

					if(getInvoice().hasNotes()) {
						notesForm.setVisibility(View.VISIBLE);
					}

					break;
			}

			String statusText = einvoiceStatus.getTranslatedName();
			// Without a status date, the current time is shown.
			Date lastStatus = getInvoice().getEinvoiceStatusDate() != null ? getInvoice().getEinvoiceStatusDate() : new Date();
			String langDate = SSUtil.formatDateTime(getActivity(), lastStatus);

			statusEinvoice.setText(statusText);
			// There is no else branch, so in other states the text colour stays as it was.
			if (einvoiceStatus.equals(EinvoiceStatus.CANCELLED) || einvoiceStatus.equals(EinvoiceStatus.CANCELLING) || getInvoice().hasEinvoiceError()) {
				statusEinvoice.setTextColor(getResources().getColor(R.color.document_status_alert_color));
			}
			this.statusDate.setText(langDate);

			// Set before super.load(), which also runs when no invoice is found.
			setEntityId(entity.getId());
		}

		super.load();
	}

	@Override
	protected void verifySend() {
		// Nothing is shown once the fragment is detached or its activity is finishing.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// The preference decides whether the user confirms first; the dialog's target is this
		// fragment.
		if (PreferenceHelper.instance().getShowEinvoiceSendInfo(getContext())) {
			String positiveText = getString(R.string.action_send_einvoice_confirm_verifactu);
			confirmInvoiceSendDialog = new ConfirmInvoiceSendDialog();
			confirmInvoiceSendDialog.setInvoiceNumber(getInvoice().getNumber());
			confirmInvoiceSendDialog.setTarget(this);
			confirmInvoiceSendDialog.setTitle(positiveText);
			confirmInvoiceSendDialog.setPositiveText(getString(R.string.action_yes_proceed));
			confirmInvoiceSendDialog.setNegativeText(getString(R.string.action_no_cancel));
			confirmInvoiceSendDialog.show(getParentFragmentManager());
		} else {
			sendInvoice();
		}
	}
}

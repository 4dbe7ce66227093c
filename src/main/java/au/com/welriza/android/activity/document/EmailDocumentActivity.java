/*
 * Lets the user email an invoice or quote from a popup screen: the activity only hosts a fragment,
 * which fills the form from the stored document and the user's settings, checks the addresses and
 * starts a background send task. Before sending, it can also save a single typed address back to
 * the customer's or the document's address. The result comes back as an
 * EmailDocumentCompletedEvent, which reaches the fragment while it is registered between onResume
 * and onPause. On success a one-button dialog is shown, and its OK button finishes the activity.
 * The document is loaded lazily and cached in one field, which setDocumentId and load clear. The
 * send task sits in a static field, so a recreated fragment can hand it the new fragment manager.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.WelriZaFragment;
import au.com.welriza.android.activity.task.EmailDocumentTask;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.event.EmailDocumentCompletedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.util.AnimationHelper;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the fragment and passes the intent extras on to it unchanged as fragment arguments.
 */
public class EmailDocumentActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// After recreation the fragment manager has already restored the fragment into
		// android.R.id.content, so adding one only when none is found avoids stacking two copies.
		if (fragment == null) {
			fragment = new EmailDocumentFragment();
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	public static class EmailDocumentFragment extends WelriZaFragment {

		/**
		 * Bundle keys used in the fragment arguments and in the saved instance state.
		 */
		public static final String INCLUDE_PAYMENTS = "INCLUDE_PAYMENTS";
		public static final String INCLUDE_PAYMENT_COMMENTS = "INCLUDE_PAYMENT_COMMENTS";

		protected View updateForm;
		protected Button submitButton;

		protected EditText emailView;
		protected EditText ccView;
		protected EditText bccView;
		protected EditText subjectView;
		protected EditText textView;
		protected CheckBox updateCustomerCb;
		protected CheckBox updateDocumentCb;

		/**
		 * documentId and documentType choose which entity getDocument loads. document is that
		 * cached entity, or null until it is loaded.
		 */
		protected String documentId;
		protected int documentType;
		protected boolean includePayments = false;
		protected boolean includePaymentComments = false;
		protected Document document;
		/**
		 * The address the document held when load ran; updateUpdateForm compares the typed address
		 * with it.
		 */
		protected String savedEmail;

		/**
		 * Snapshot of the form taken by emailDocument, later read by update and createEmailTask.
		 */
		protected String email;
		protected String cc;
		protected String bcc;
		protected String subject;
		protected String text;
		protected boolean updateCustomer;
		protected boolean updateDocument;

		protected ConfirmEmailSentDialog confirmEmailSentDialog;

		/**
		 * Static, so one running task outlives a recreated fragment and is shared by every
		 * instance of this class.
		 */
		protected static WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> emailDocumentTask;

		/**
		 * Result code 0 shows the sent confirmation, and code 1 passes the server code and message
		 * to handleServerMessages. Any other code does nothing.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onEmailDocumentCompleted(EmailDocumentCompletedEvent e) {
			// The event can arrive after the user has left the screen, so nothing is shown on a
			// finishing activity.
			if (getActivity() != null && !getActivity().isFinishing()) {
				int resultCode = e.getCode();
				int serverResponseCode = e.getServerResponseCode();
				String message = e.getMessage();
				switch (resultCode) {
					case 0:
						confirmEmailSent();
						break;
					case 1:
						handleServerMessages(serverResponseCode, message);
						break;
				}
			}
		}

		/**
		 * Returns the cached document if there is one. Otherwise it loads an Invoice for any of
		 * the four invoice types or a Quote for the quote type. A null id or any other type
		 * returns null, and a null result is not cached, so the next call tries the lookup again.
		 */
		public Document getDocument() {
			if (document != null) {
				return document;
			}
			if (getDocumentId() != null) {
				// types 2, 3, 4 and 5 are invoices, type 1 is a quote
				if (getDocumentType() == Document.TYPE_INVOICE
					|| getDocumentType() == Document.TYPE_INVOICE_FACTURX
					|| getDocumentType() == Document.TYPE_INVOICE_REMINDER
					|| getDocumentType() == Document.TYPE_INVOICE_RECEIPT) {
					document = (Document) DomainDBEntity.getEntityForId(getActivity(), Invoice.class, getDocumentId());
				}
				else if (getDocumentType() == Document.TYPE_QUOTE) {
					document = (Document) DomainDBEntity.getEntityForId(getActivity(), Quote.class, getDocumentId());
				}
			}
			return document;
		}

		public int getDocumentType() {
			return documentType;
		}

		public void setDocumentType(int documentType) {
			this.documentType = documentType;
		}

		public String getDocumentId() {
			return documentId;
		}

		public void setDocumentId(String documentId) {
			// Drops the cached entity so that the next getDocument call loads the entity for the
			// new id.
			this.document = null;
			this.documentId = documentId;
		}

		public boolean getIncludePayments() {
			return includePayments;
		}

		public void setIncludePayments(boolean includePayments) {
			this.includePayments = includePayments;
		}

		public boolean getIncludePaymentComments() {
			return includePaymentComments;
		}

		public void setIncludePaymentComments(boolean includePaymentComments) {
			this.includePaymentComments = includePaymentComments;
		}

		/**
		 * Null whenever no document could be loaded.
		 */
		public Customer getCustomer() {
			if (getDocument() == null) {
				return null;
			}
			return getDocument().getCustomer();
		}

		/**
		 * Uses the snapshot taken by emailDocument. Each write-back also checks its permission
		 * here, rather than relying only on the checkbox being hidden.
		 */
		protected void update() {
			if (this.updateCustomer && AppUser.hasPermission(getActivity(), "MAINTAIN_CUSTOMER")) {
				updateCustomerEmail(this.email);
			}
			if (this.updateDocument && canChangeDocument()) {
				updateDocumentEmail(this.email);
			}
		}
		
		protected void updateCustomerEmail(String email) {
			if (getCustomer() != null && getCustomer().getAddress() != null && SSUtil.separateEmails(emailView.getText().toString()).length <= 1) {
				String customerEmail = getCustomer().getAddress().getEmail();
				if (customerEmail == null || !customerEmail.equals(email)) {
					getCustomer().getAddress().setEmail(email);
					DomainDBEntity.updateOrAdd(getCustomer().getAddress());
				}
			}
		}
		
		/**
		 * Same rule as for the customer, except that an empty stored address always counts as
		 * different.
		 */
		protected void updateDocumentEmail(String email) {
			if (getDocument() != null && getDocument().getAddress() != null && SSUtil.separateEmails(emailView.getText().toString()).length <= 1) {
				if (SSUtil.empty(getDocument().getAddress().getEmail()) || !getDocument().getAddress().getEmail().equals(email)) {
					getDocument().getAddress().setEmail(email);
					DomainDBEntity.updateOrAdd(getDocument().getAddress());
				}
			}
		}

		/**
		 * True for the four invoice types when the user may maintain invoices, and for quotes when
		 * the user may maintain quotes. Every other type gives false.
		 */
		protected boolean canChangeDocument() {
			return (((getDocumentType() == Document.TYPE_INVOICE
				|| getDocumentType() == Document.TYPE_INVOICE_FACTURX
				|| getDocumentType() == Document.TYPE_INVOICE_RECEIPT
				|| getDocumentType() == Document.TYPE_INVOICE_REMINDER) && AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE"))
				|| (getDocumentType() == Document.TYPE_QUOTE && AppUser.hasPermission(getActivity(), "MAINTAIN_QUOTE"))); 
		}

		@Override
		public void onPause() {
			// Unregistering here means completion events are handled only while the fragment is
			// resumed.
			EventHelper.unregister(this);
			hideKeyboard();
			super.onPause();
		}

		@Override
		public void onResume() {
			EventHelper.register(this);
			super.onResume();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Saved state takes priority over the arguments, so values restored after recreation
			// are not replaced by the original extras. A missing key falls back to null, 0 or
			// false.
			if (savedInstanceState != null) {
				setDocumentId(savedInstanceState.getString("au.com.welriza.android.documentId"));
				setDocumentType(savedInstanceState.getInt("au.com.welriza.android.documentType"));
				setIncludePayments(savedInstanceState.getBoolean(INCLUDE_PAYMENTS));
				setIncludePaymentComments(savedInstanceState.getBoolean(INCLUDE_PAYMENT_COMMENTS));
			}
			else if (getArguments() != null) {
				setDocumentId(getArguments().getString("au.com.welriza.android.documentId"));
				setDocumentType(getArguments().getInt("au.com.welriza.android.documentType"));
				setIncludePayments(getArguments().getBoolean(INCLUDE_PAYMENTS));
				setIncludePaymentComments(getArguments().getBoolean(INCLUDE_PAYMENT_COMMENTS));
			}
			if (emailDocumentTask != null) {
				// Hands the running static task the current parent fragment manager, so that its
				// dialog works with this fragment's host.
				emailDocumentTask.setFragmentManager(getParentFragmentManager());
			}
			if (confirmEmailSentDialog != null) {
				confirmEmailSentDialog.setTarget(this);
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Saves the same four keys that onCreate reads back.
			outState.putString("au.com.welriza.android.documentId", getDocumentId());
			outState.putInt("au.com.welriza.android.documentType", getDocumentType());
			outState.putBoolean(INCLUDE_PAYMENTS, getIncludePayments());
			outState.putBoolean(INCLUDE_PAYMENT_COMMENTS, getIncludePaymentComments());
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.email_document_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int itemId = item.getItemId();
			// The menu item and the submit button both lead to emailDocument.
			if (itemId == R.id.menu_send_email) {
				emailDocument();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		protected void confirmEmailSent() {
			if (getActivity() != null && !getActivity().isFinishing()) {
				confirmEmailSentDialog = new ConfirmEmailSentDialog();
				// The dialog needs this fragment as its target, so that its OK button can finish
				// the hosting activity.
				confirmEmailSentDialog.setTarget(this);
				confirmEmailSentDialog.setMessage(getString(R.string.message_email_sent));
				confirmEmailSentDialog.setPositiveText(getString(R.string.action_ok));
				confirmEmailSentDialog.show(getParentFragmentManager());
			}
		}

		/**
		 * Has only a positive button, because the negative text is null. Clicking it finishes the
		 * target fragment's activity before the base handling runs.
		 */
		public static class ConfirmEmailSentDialog extends SSConfirmDialogFragment {

			@Override
			protected void onPositiveClick() {
				if (getTargetFragment() != null && getTargetFragment().getActivity() != null) {
					getTargetFragment().getActivity().finish();
				}
				super.onPositiveClick();
			}

			@Override
			public String getNegativeText() {
				return null;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			View v = inflater.inflate(R.layout.email_document, container, false);

			emailView = (EditText) v.findViewById(R.id.email);
			ccView = (EditText) v.findViewById(R.id.cc);
			bccView = (EditText) v.findViewById(R.id.bcc);
			EmailWarningTextWatcher.attach(emailView, true, getString(R.string.warning_invalid_email));
			EmailWarningTextWatcher.attach(ccView, true, getString(R.string.warning_invalid_email));
			EmailWarningTextWatcher.attach(bccView, true, getString(R.string.warning_invalid_email));
			subjectView = (EditText) v.findViewById(R.id.subject);
			textView = (EditText) v.findViewById(R.id.text);
			updateForm = v.findViewById(R.id.update_form);
			updateCustomerCb = (CheckBox) v.findViewById(R.id.update_customer);
			updateDocumentCb = (CheckBox) v.findViewById(R.id.update_document);

			submitButton = (Button) v.findViewById(R.id.submit_button);

			// The update checkboxes start hidden; updateUpdateForm slides them in once the user
			// types a single new address.
			updateForm.setVisibility(View.GONE);
			
			if (!AppUser.hasPermission(getActivity(), "MAINTAIN_CUSTOMER")) {
				updateCustomerCb.setVisibility(View.GONE);
			}
			if (!canChangeDocument()) {
				updateDocumentCb.setVisibility(View.GONE);
			}

			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					emailDocument();
				}
			});

			return v;
		}

		/**
		 * load needs the views created in onCreateView, so it runs here once the activity exists.
		 * The soft keyboard is asked to start hidden first.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			load();
		}

		/**
		 * Clears the cache so the document is read again from storage each time. If no document
		 * loads, the form stays empty. The Bcc field gets the tenant's address when the matching
		 * CC-me setting is on for invoices or quotes.
		 */
		public void load() {
			this.document = null;
			if (getDocument() == null) {
				return;
			}
			savedEmail = getDocument().getEmailAddress();
			emailView.setText(savedEmail);
			Tenant tenant = Tenant.getTenant(getActivity());
			if (tenant != null) {
				if (getDocumentType() == Document.TYPE_INVOICE
					|| getDocumentType() == Document.TYPE_INVOICE_FACTURX
					|| getDocumentType() == Document.TYPE_INVOICE_RECEIPT
					|| getDocumentType() == Document.TYPE_INVOICE_REMINDER) {
					if (SettingsHelper.instance().getCCMeOnInvoiceEmail()) {
						bccView.setText(tenant.getEmail());
					}
				}
				else if (getDocumentType() == Document.TYPE_QUOTE && SettingsHelper.instance().getCCMeOnQuoteEmail()) {
					bccView.setText(tenant.getEmail());
				}
			}
			subjectView.setText(SettingsHelper.instance().getDocumentEmailSubject(getActivity(), getDocument(), getDocumentType()));
			textView.setText(SettingsHelper.instance().getDocumentEmailText(getActivity(), getDocument(), getDocumentType()));

			// The watcher is added after the fields are filled, so filling them in does not
			// trigger updateUpdateForm.
			emailView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					updateUpdateForm();
				}
			});

			maybeDisplayBalloonTips();
		}

		protected void updateUpdateForm() {
			if (AppUser.hasPermission(getActivity(), "MAINTAIN_CUSTOMER")
				|| canChangeDocument()) {		
				// Hides the document checkbox again each time, in case the user's permissions have
				// changed since the view was built.
				if (!canChangeDocument()) {
					updateDocumentCb.setVisibility(View.GONE);
				}
				String email = emailView.getText().toString();
				// an empty address counts like several addresses: nothing to store
				boolean multipleEmails = (SSUtil.separateEmails(email).length > 1) || (email == null || email.length() == 0 || email.contains(";") || email.contains(",") || email.contains(" "));
				if ((multipleEmails || email.equals(savedEmail)) && updateForm.getVisibility() == View.VISIBLE) {
					AnimationHelper.toggleSlideUpDown(updateForm, 300);
				}
				else if (!multipleEmails && !email.equals(savedEmail) && updateForm.getVisibility() == View.GONE) {
					AnimationHelper.toggleSlideUpDown(updateForm, 300);
				}
			}
		}

		/**
		 * Clears old errors and snapshots the form. The To field is required, while Cc and Bcc are
		 * checked only when not empty. Focus goes to the first invalid field in the order To, Cc,
		 * Bcc, and the send starts only when every field passes.
		 */
		public void emailDocument() {
			emailView.setError(null);
			ccView.setError(null);
			bccView.setError(null);
			
			this.email = emailView.getText().toString();
			this.cc = ccView.getText().toString();
			this.bcc = bccView.getText().toString();
			this.subject = subjectView.getText().toString();
			this.text = textView.getText().toString();
			this.updateCustomer = updateCustomerCb.isChecked();
			this.updateDocument = updateDocumentCb.isChecked();

			boolean cancel = false;
			View focusView = null;

			if (SSUtil.empty(this.email)) {
				emailView.setError(getString(R.string.error_invalid_email));
				focusView = emailView;
				cancel = true;
			}
			else if (!SSUtil.validateEmailSimple(this.email, true)) {
				emailView.setError(getString(R.string.error_invalid_email));
				focusView = emailView;
				cancel = true;
			}			
			if (!SSUtil.empty(this.cc) && !SSUtil.validateEmailSimple(this.cc, true)) {
				ccView.setError(getString(R.string.error_invalid_email));
				focusView = focusView == null ? ccView : focusView;
				cancel = true;
			}
			if (!SSUtil.empty(this.bcc) && !SSUtil.validateEmailSimple(this.bcc, true)) {
				bccView.setError(getString(R.string.error_invalid_email));
				focusView = focusView == null ? bccView : focusView;
				cancel = true;
			}
			if (cancel) {
				focusView.requestFocus();
			}
			else {
				// The address write-back happens before the task starts, so it is saved whatever
				// the send result turns out to be.
				update();
				emailDocumentTask = createEmailTask();
				if (emailDocumentTask != null) {
					emailDocumentTask.execute(getParentFragmentManager());
				}
			}
		}

		/**
		 * Returns null when the document field has not been loaded, and emailDocument then sends
		 * nothing. The settings applied before that check are thrown away in that case.
		 */
		protected WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> createEmailTask() {
			EmailDocumentTask task = new EmailDocumentTask();
			task.setSyncBefore(false);
			task.setMessage(getString(R.string.progress_sending_email));
			task.setDocumentType(documentType);
			if (document == null) {
				return null;
			}
			task.setDocumentId(document.getId());
			task.setIncludePayments(includePayments);
			task.setIncludePaymentComments(includePaymentComments);
			task.setEmail(email);
			task.setCc(cc);
			task.setBcc(bcc);
			task.setSubject(subject);
			task.setText(text);
			return task;
		}
		
		/**
		 * Shows each copy-to-me tip once per tip name. If the matching setting exists and is off,
		 * a balloon under the Cc field offers to turn it on. Accepting saves the setting, fills
		 * Bcc with the tenant's address and starts a sync. If the setting is already on, the tip
		 * is only marked as shown. Errors are caught, so a failing tip does not stop the form from
		 * working.
		 */
		protected void maybeDisplayBalloonTips() {
			try {
				final Tenant tenant = Tenant.getTenant(getContext());
				final SystemSetting ss;
				if (tenant != null && AppUser.hasPermission(getActivity(), "UPDATE_MYTENANT_INFO")) {
					if (getDocumentType() == Document.TYPE_INVOICE
						|| getDocumentType() == Document.TYPE_INVOICE_FACTURX
						|| getDocumentType() == Document.TYPE_INVOICE_RECEIPT
						|| getDocumentType() == Document.TYPE_INVOICE_REMINDER) {
						if (!BalloonTips.isTipDisplayed(getContext(), "send_invoice_email_copy_tip")) {
							ss = SystemSetting.getSystemSettingForName(getContext(), "ccMeOnInvoiceEmail");
							if (ss != null && !ss.getBooleanValue()) {
								// The balloon is posted 500 ms later, so the activity is checked
								// again in case it has started finishing by then.
								new Handler().postDelayed(
									new Runnable() {
										@Override
										public void run() { 
											try {
												if (getActivity() != null && !getActivity().isFinishing()) {
													BalloonTips balloonTips = new BalloonTips(getContext());
													BalloonTips.BalloonProperties bp = new BalloonTips.BalloonProperties("send_invoice_email_copy_tip", ccView);
													bp.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
													bp.setArrowVisible(false);
													bp.setLifecycleOwner(getViewLifecycleOwner());
													bp.setText(getText(R.string.balloon_tip_send_invoice_email_copy));
													bp.setActionText(getText(R.string.balloon_tip_action_yes_please));
													bp.setActionExecutor(new BalloonTips.BalloonTipActionExecutor() {
														public void executeAction(Object...params) {
															ss.setBooleanValue(true);
															bccView.setText(tenant.getEmail());
															SystemSetting.updateOrAdd(getActivity(), ss);
															performSync();
														}
													});
													bp.setNoActionText(getText(R.string.balloon_tip_skip));
													balloonTips.addBallonProperties(bp);
													balloonTips.show();
												}
											}
											catch (Exception ex) {
												// swallow error
											}
										}
									}, 500);
							}
							else {
								// The setting is already on, so the offer has no use; marking the
								// tip as shown stops it from being checked again.
								BalloonTips.setTipDisplayed(getContext(), "send_invoice_email_copy_tip");
							}
						}
					}
					else if (getDocumentType() == Document.TYPE_QUOTE) {
						// Same flow as for invoices, using the quote setting and the quote tip
						// text.
						if (!BalloonTips.isTipDisplayed(getContext(), "send_quote_email_copy_tip")) {
							ss = SystemSetting.getSystemSettingForName(getContext(), "ccMeOnQuoteEmail");
							if (ss != null && !ss.getBooleanValue()) {
								new Handler().postDelayed(
									new Runnable() {
										@Override
										public void run() {
											try {
												if (getActivity() != null && !getActivity().isFinishing()) {
													BalloonTips balloonTips = new BalloonTips(getContext());
													BalloonTips.BalloonProperties bp = new BalloonTips.BalloonProperties("send_quote_email_copy_tip", ccView);
													bp.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
													bp.setArrowVisible(false);
													bp.setLifecycleOwner(getViewLifecycleOwner());
													bp.setText(getText(R.string.balloon_tip_send_quote_email_copy));
													bp.setActionText(getText(R.string.balloon_tip_action_yes_please));
													bp.setActionExecutor(new BalloonTips.BalloonTipActionExecutor() {
														public void executeAction(Object...params) {
															ss.setBooleanValue(true);
															bccView.setText(tenant.getEmail());
															SystemSetting.updateOrAdd(getActivity(), ss);
															performSync();
														}
													});
													bp.setNoActionText(getText(R.string.balloon_tip_skip));
													balloonTips.addBallonProperties(bp);
													balloonTips.show();
												}
											}
											catch (Exception ex) {
												// swallow error
											}
										}
									}, 500);
							}
							else {
								BalloonTips.setTipDisplayed(getContext(), "send_quote_email_copy_tip");
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// swallow
			}
		}
	}
}

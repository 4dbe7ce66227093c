/*
 * Emails a customer statement. A popup activity hosts a fragment that reuses the generic
 * email-document form. The fragment gets the customer id, invoice filter and date range from its
 * arguments or saved state. It prefills the address, subject and body from the customer and
 * settings, and builds a task that sends those fields. It can also offer a one-time tip to copy
 * the tenant on statement emails; accepting it updates the setting and syncs.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.EmailDocumentActivity;
import au.com.welriza.android.activity.task.EmailCustomerStatementTask;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.SettingsHelper;

import java.util.Date;

public class EmailCustomerStatementActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// Checking for an existing fragment keeps a recreated activity from adding a second copy
		// on top of the restored one.
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new EmailCustomerStatementFragment();
			// The activity's extras become the fragment arguments read in onCreate.
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction()
			.add(android.R.id.content, fragment)
			.commit();
		}
	}	

	public static class EmailCustomerStatementFragment extends EmailDocumentActivity.EmailDocumentFragment {

		private String customerId;
		private Customer customer;
		private String invoicesToInclude;
		private Date fromInvoiceDate;
		private Date toInvoiceDate;

		@Override
		protected boolean canChangeDocument() {
			// Statement emails are bound to their customer, so the document cannot be changed.
			return false;
		}

		@Override
		public Customer getCustomer() {
			if (customer != null) {
				return customer;
			}
			// Loaded lazily and cached; the cache is cleared by setCustomerId and load so a
			// changed id is looked up again.
			customer = (Customer)DomainDBEntity.getEntityForId(getActivity(), Customer.class, getCustomerId());
			return customer;
		}

		public String getCustomerId() {
			return customerId;
		}

		public void setCustomerId(String customerId) {
			this.customer = null;
			this.customerId = customerId;
		}

		public String getInvoicesToInclude() {
			return invoicesToInclude;
		}

		public void setInvoicesToInclude(String invoicesToInclude) {
			this.invoicesToInclude = invoicesToInclude;
		}

		public Date getFromInvoiceDate() {
			return fromInvoiceDate;
		}

		public void setFromInvoiceDate(Date fromInvoiceDate) {
			this.fromInvoiceDate = fromInvoiceDate;
		}

		public Date getToInvoiceDate() {
			return toInvoiceDate;
		}

		public void setToInvoiceDate(Date toInvoiceDate) {
			this.toInvoiceDate = toInvoiceDate;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Saved state takes priority over arguments so values survive recreation; the fields
			// are set before super.onCreate runs.
			if (savedInstanceState != null) {
				setCustomerId(savedInstanceState.getString("customerId"));
				setInvoicesToInclude(savedInstanceState.getString("invoicesToInclude"));
				setFromInvoiceDate((Date)savedInstanceState.getSerializable("fromInvoiceDate"));
				setToInvoiceDate((Date)savedInstanceState.getSerializable("toInvoiceDate"));
			}
			else if (getArguments() != null) {
				setCustomerId(getArguments().getString("customerId"));
				setInvoicesToInclude(getArguments().getString("invoicesToInclude"));
				setFromInvoiceDate((Date)getArguments().getSerializable("fromInvoiceDate"));
				setToInvoiceDate((Date)getArguments().getSerializable("toInvoiceDate"));
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("customerId", getCustomerId());
			outState.putString("invoicesToInclude", getInvoicesToInclude());
			outState.putSerializable("fromInvoiceDate", getFromInvoiceDate());
			outState.putSerializable("toInvoiceDate", getToInvoiceDate());
			super.onSaveInstanceState(outState);
		}

		/**
		 * Populates the email form for the customer.
		 */
		@Override
		public void load() {
			// Clearing the cache forces a fresh database lookup; without a customer the form is
			// left unfilled.
			this.customer = null;
			if (getCustomer() == null) {
				return;
			}
			if (getCustomer().getAddress() != null){
				savedEmail = getCustomer().getAddress().getEmail();
			}
			else{
				// A customer without an address gets an empty address field rather than null text.
				savedEmail = "";
			}
			emailView.setText(savedEmail);
			// send a copy to the tenant's own address
			if(SettingsHelper.instance().getCCMeOnStatementEmail()){
				Tenant tenant = Tenant.getTenant(getActivity());
				if (tenant != null) {
					bccView.setText(tenant.getEmail());
				}
			}

			subjectView.setText(SettingsHelper.instance().getStatementEmailSubject(getActivity(), getCustomer()));
			textView.setText(SettingsHelper.instance().getStatementEmailText(getActivity(), getCustomer()));
			// add a validation listener to this view so we can determine if the
			// form
			// can be updated
			emailView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(android.text.Editable arg0) {
					// Re-validates on every edit of the address field so the form's update state
					// follows what is typed.
					updateUpdateForm();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});

			maybeDisplayBalloonTips();
		}

		@Override
		protected WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult> createEmailTask() {
			EmailCustomerStatementTask task = new EmailCustomerStatementTask();
			// No sync is run before sending.
			task.setSyncBefore(false);
			task.setMessage(getString(R.string.progress_sending_email));
			task.setCustomerId(getCustomerId());
			task.setInvoicesToInclude(getInvoicesToInclude());
			task.setFromInvoiceDate(getFromInvoiceDate());
			task.setToInvoiceDate(getToInvoiceDate());
			// The address fields, subject and text are inherited from the base fragment.
			task.setEmail(email);
			task.setCc(cc);
			task.setBcc(bcc);
			task.setSubject(subject);
			task.setText(text);
			return task;
		}

		@Override
		protected void maybeDisplayBalloonTips() {
			try {
				final Tenant tenant = Tenant.getTenant(getContext());
				if (tenant == null) {
					return;
				}

				// Tips are shown only to users who may change tenant settings, since accepting one
				// changes a system setting.
				if (!AppUser.hasPermission(getActivity(), "UPDATE_MYTENANT_INFO")){
					return;
				}

			/* Balloon tip - send statement email copy */
				if (!BalloonTips.isTipDisplayed(getContext(), "send_customer_statement_email_copy_tip")) {
					final SystemSetting ss = SystemSetting.getSystemSettingForName(getContext(), "ccMeOnStatementEmail");
					// Only a present setting that is false gets the tip; a missing or already true
					// setting just marks the tip as shown, so it is never checked again.
					if ((ss != null) && !ss.getBooleanValue()) {
						final Handler handler = new Handler();
						// Shown 500 ms later, and only if the activity is still alive; any failure
						// while building the tip is swallowed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (getActivity() != null && !getActivity().isFinishing()) {
										BalloonTips balloonTips = new BalloonTips(getContext());
										// Anchored under the cc field with no arrow, and tied to
										// the view lifecycle so it goes away with the view.
										BalloonTips.BalloonProperties balloonTipProperties = new BalloonTips.BalloonProperties("send_customer_statement_email_copy_tip", ccView);
										balloonTipProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
										balloonTipProperties.setArrowVisible(false);
										balloonTipProperties.setLifecycleOwner(getViewLifecycleOwner());
										balloonTipProperties.setText(getText(R.string.balloon_tip_send_customer_statement_email_copy));
										balloonTipProperties.setActionText(getText(R.string.balloon_tip_action_yes_please));
										balloonTipProperties.setActionExecutor(new BalloonTips.BalloonTipActionExecutor() {
											@Override
											public void executeAction(Object... args) {
												// Accepting turns the setting on, fills bcc with the
												// tenant address, saves the setting, then syncs it.
												ss.setBooleanValue(true);
												bccView.setText(tenant.getEmail());
												SystemSetting.updateOrAdd(getActivity(), ss);
												performSync();
											}
										});
										balloonTipProperties.setNoActionText(getText(R.string.balloon_tip_skip));
										balloonTips.addBallonProperties(balloonTipProperties);
										balloonTips.show();
									}
								} catch (Exception e) {
									// ignore any errors
								}
							}
						}, 500);
					}
					else {
						BalloonTips.setTipDisplayed(getContext(), "send_customer_statement_email_copy_tip");
					}
				}
			} catch (Exception e) {
				// ignore any errors, just don't show the balloon
			}
		}
	}
}

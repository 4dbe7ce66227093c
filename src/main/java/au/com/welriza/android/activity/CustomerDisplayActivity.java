/*
 * Shows one customer record in a popup activity and drives the actions a user can take from it:
 * calling, emailing, mapping, listing related documents, creating an invoice or quote, and
 * producing a customer statement. The activity only hosts the fragment, which fills its many view
 * sections in load() and rebuilds the options menu in updateOptionsMenu(). Statement work runs as
 * a chain: a menu item picks a type code, a selection dialog is shown, downloadCustomerStatement
 * starts a static background task, and the outcome comes back as an event handled on the main
 * thread, which previews, prints or offers formats to share. Event delivery is registered in
 * onResume and dropped in onPause, so outcomes only reach a resumed fragment. Activity result
 * launchers must be registered in onCreate, and they clean up temporary files or unsaved documents
 * when the launched screen returns.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.dialog.ConfirmCallDialog;
import au.com.welriza.android.activity.dialog.ConfirmGetEmailClientDialog;
import au.com.welriza.android.activity.dialog.CustomerStatementSelectionDialog;
import au.com.welriza.android.activity.dialog.Phonable;
import au.com.welriza.android.activity.dialog.SelectPhoneNumberDialog;
import au.com.welriza.android.activity.dialog.ShareDocumentFormatSelectionDialog;
import au.com.welriza.android.activity.dialog.ShareWarningDialog;
import au.com.welriza.android.activity.document.invoice.InvoiceDisplayActivity;
import au.com.welriza.android.activity.document.quote.QuoteDisplayActivity;
import au.com.welriza.android.activity.task.DownloadCustomerStatementImageTask;
import au.com.welriza.android.activity.task.DownloadCustomerStatementTask;
import au.com.welriza.android.event.CustomerStatementDownloadedEvent;
import au.com.welriza.android.event.CustomerStatementImageDownloadedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Thin host activity whose only job is to place a CustomerDisplayFragment in the content area,
 * handing it the launching intent's extras as arguments.
 */
public class CustomerDisplayActivity extends PopupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ensure our view is populated
		FragmentManager fragmentManager = getSupportFragmentManager();
		// On recreation the fragment manager restores the earlier fragment into
		// android.R.id.content, so a new one is added only when none is found there; adding
		// unconditionally would stack a second copy over the restored one.
		Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new CustomerDisplayFragment();
			fragment.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
	
	/**
	 * Fragment that renders the customer and acts as the Phonable target for the phone dialogs, so
	 * a number chosen in a dialog comes back through callPhoneIfAllowed.
	 */
	public static class CustomerDisplayFragment extends EntityDisplayFragment implements Phonable {
		/**
		 * Dialog references kept so onCreate can re-point them at this fragment as their target.
		 */
		protected ConfirmCallDialog confirmCallDialog;
		protected String phoneNumberToCall;
		protected SelectPhoneNumberDialog selectPhoneNumberDialog;
		protected ConfirmGetEmailClientDialog confirmGetEmailClientDialog;
		
		protected TextView customerView;
		protected View customerForm;
		protected TextView referenceLabelView;
		protected TextView referenceView;
		protected View phoneForm;
		protected View phone1ClickForm;
		protected TextView phone1View;
		protected ImageView phone1Image;
		protected View phone2ClickForm;
		protected TextView phone2View;
		protected ImageView phone2Image;
		protected View emailForm;
		protected View emailClickForm;
		protected ImageView emailImage;
		protected TextView emailView;
		protected View addressForm;
		protected View addressClickForm;
		protected TextView addressView;
		protected View miscInfoForm;
		protected TextView languageLabelView;
		protected TextView languageView;
		protected TextView discountLabelView;
		protected TextView discountView;
		protected TextView paymentTermsLabelView;
		protected TextView paymentTermsView;
		protected View notesForm;
		protected View finForm;
		protected View finClickForm;
		protected TextView chargeGstView;
		protected TextView reverseGstView;
		protected View gstRegistrationNumberLabelView;
		protected TextView gstRegistrationNumberView;
		protected View extraInfoLabelView;
		protected TextView extraInfoView;
		protected TextView printExtraInfoView;
		protected TextView disabledView;
		protected TextView participantLabelView;
		protected View participantView;
		protected TextView participantIdView;
		
		public static final String CUSTOMER_ID = "au.com.welriza.android.customerId";
		
		protected ShareCustomerStatementWarningDialog shareCustomerStatementWarningDialog;
		protected ShareDocumentFormatSelectionDialog shareCustomerStatementFormatSelectionDialog;
		protected CustomerStatementSelectionDialog customerStatementSelectionDialog;
		
		/**
		 * Statement file handed to the viewer; the preview result callback deletes whatever this
		 * points to once the viewer returns.
		 */
		protected Uri tempFileUri;
		protected Uri tempPdfFileUri;
		protected Uri[] tempImageFileUris;
		
		/**
		 * Held in static fields so a download started before the fragment is recreated can still
		 * be reached and given the new fragment manager in onCreate.
		 */
		protected static DownloadCustomerStatementTask downloadCustomerStatementTask;
		protected static DownloadCustomerStatementImageTask downloadCustomerStatementImageTask;
		
		/**
		 * Launchers are registered in onCreate; the result framework requires registration before
		 * the fragment is started.
		 */
		ActivityResultLauncher<Intent> previewCustomerStatementActivityResultLauncher;
		ActivityResultLauncher<Intent> shareCustomerStatementActivityResultLauncher;
		ActivityResultLauncher<Intent> createInvoiceActivityResultLauncher;
		ActivityResultLauncher<Intent> createQuoteActivityResultLauncher;
		
		/**
		 * Picks how to call: with both a landline (phone1) and a mobile (phone2) the user chooses
		 * from a list, with only one that number goes straight to a confirmation, and when
		 * canCall() is false nothing happens.
		 */
		protected void confirmCallCustomer() {
			if (getCustomer().canCall()) {
				if (getCustomer().hasPhoneNumber() && getCustomer().hasMobilePhoneNumber()) {
					selectPhoneNumber();
				} else if (getCustomer().hasPhoneNumber()) {
					confirmCall(getCustomer().getAddress().getPhone1());
				} else if (getCustomer().hasMobilePhoneNumber()) {
					confirmCall(getCustomer().getAddress().getPhone2());
				}
			}
		}
		
		protected void selectPhoneNumber() {
			// Guard against showing a dialog while the hosting activity is gone or closing, which
			// would fail on the fragment manager.
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			selectPhoneNumberDialog = new SelectPhoneNumberDialog();
			selectPhoneNumberDialog.setTarget(this);
			selectPhoneNumberDialog.setTitle(getString(R.string.message_select_customer_phonenumber));
			selectPhoneNumberDialog.setPositiveText(getString(R.string.action_call));
			selectPhoneNumberDialog.setSelectionItems(getCustomer().getPhoneNumbers());
			// Preselects the first entry of the customer's phone number list, so OK without
			// touching the list calls that number.
			selectPhoneNumberDialog.setSelectedItem(0);
			selectPhoneNumberDialog.show(getParentFragmentManager());
		}
		
		/**
		 * Shows a confirmation for one number; the dialog reports back to this fragment through
		 * the Phonable target when the user accepts.
		 */
		protected void confirmCall(String phoneNumber) {
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			confirmCallDialog = new ConfirmCallDialog();
			confirmCallDialog.setTarget(this);
			confirmCallDialog.setTitle(getString(R.string.message_confirm_call_customer));
			confirmCallDialog.setPositiveText(getString(R.string.action_call));
			confirmCallDialog.setPhoneNumber(phoneNumber);
			confirmCallDialog.show(getParentFragmentManager());
		}
		
		/**
		 * Casts the generic displayed entity; returns null when no entity is loaded, which several
		 * callers check for.
		 */
		public Customer getCustomer() {
			return (Customer) this.getEntity();
		}

		@Override
		public void onPause() {
			// Unregisters before the superclass pause so statement events stop arriving once the
			// fragment is no longer in the foreground.
			EventHelper.unregister(this);
			super.onPause();
		}
		
		@Override
		public void onResume() {
			// Registration lasts only from here to onPause; a download outcome posted while paused
			// is not handled by this fragment.
			EventHelper.register(this);
			super.onResume();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// make sure static tasks have a reference to the current fragment manager
			if (downloadCustomerStatementTask != null) {
				// A static task started by an earlier instance still holds the old fragment
				// manager; giving it the current one lets it keep working with this instance's
				// screens.
				downloadCustomerStatementTask.setFragmentManager(getParentFragmentManager());
			}
			if (downloadCustomerStatementImageTask != null) {
				downloadCustomerStatementImageTask.setFragmentManager(getParentFragmentManager());
			}
			
			// make sure they have a target
			if (selectPhoneNumberDialog != null) {
				// Dialogs held in these fields point at this fragment as their target, which the
				// share warning dialog casts back to CustomerDisplayFragment.
				selectPhoneNumberDialog.setTarget(this);
			}
			if (confirmCallDialog != null) {
				confirmCallDialog.setTarget(this);
			}
			if (confirmGetEmailClientDialog != null) {
				confirmGetEmailClientDialog.setTarget(this);
			}
			if (customerStatementSelectionDialog != null) {
				customerStatementSelectionDialog.setTarget(this);
			}
			if (shareCustomerStatementWarningDialog != null) {
				shareCustomerStatementWarningDialog.setTarget(this);
			}
			if (shareCustomerStatementFormatSelectionDialog != null) {
				shareCustomerStatementFormatSelectionDialog.setTarget(this);
			}
			
			// setup our activity result launchers
			previewCustomerStatementActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						StorageHelper.deleteFile(getActivity(), tempFileUri);
					}
				});
			// After any share finishes, the cache directory is cleared with an argument of 3 * 60
			// * 1000 = 180000, three minutes when read as milliseconds.
			shareCustomerStatementActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						StorageHelper.clearCacheDir(getContext(), 3 * 60 * 1000L);
					}
				});
			// Invoice creation saves the new invoice before opening it; this callback undoes that
			// save when the editor comes back cancelled, then closes this popup in every case.
			createInvoiceActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult activityResult) {
						if ((getActivity() == null) || (getActivity().isFinishing())) {
							return;
						}
						
						// They may have cancelled the save
						if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
							try {
								if (activityResult.getData() != null) {
									// The invoice editor is expected to return the document id
									// under this extra; with no data or an empty id there is
									// nothing to remove.
									String invoiceId = activityResult.getData().getStringExtra("au.com.welriza.android.documentId");
									if (!TextUtils.isEmpty(invoiceId)) {
										// Find the added invoice
										final Invoice invoice = (Invoice)Invoice.getEntityForId(getContext(), Invoice.class, invoiceId);
										if (invoice != null) {
											// Remove it
											ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
											// Deletion runs on the shared executor to keep
											// database work off the main thread.
											executor.execute(new Runnable() {
												@Override
												public void run() {
													invoice.delete(getActivity(), false);
												}
											});
										}
									}
								}
							} catch (Exception e) {
								// Ready to close
							}
						}
						
						// Runs for every result code, saved or cancelled: a popup host is finished
						// after the invoice screen returns.
						if ((getActivity() != null) && (getActivity() instanceof PopupActivity)) {
							// close this activity
							getActivity().finish();
						}
					}
				});
			// Same flow as the invoice launcher, for quotes created from this screen.
			createQuoteActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult activityResult) {
						if ((getActivity() == null) || (getActivity().isFinishing())) {
							return;
						}
						
						// They may have cancelled the save
						if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
							try {
								if (activityResult.getData() != null) {
									String quoteId = activityResult.getData().getStringExtra("au.com.welriza.android.documentId");
									if (!TextUtils.isEmpty(quoteId)) {
										// Find the added quote
										final Quote quote = (Quote)Quote.getEntityForId(getContext(), Quote.class, quoteId);
										if (quote != null) {
											// Remove it
											ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
											executor.execute(new Runnable() {
												@Override
												public void run() {
													quote.delete(getActivity(), false);
												}
											});
										}
									}
								}
							} catch (Exception e) {
								// Ready to close
							}
						}
						
						if ((getActivity() != null) && (getActivity() instanceof PopupActivity)) {
							// close this activity
							getActivity().finish();
						}
					}
				});
			// Superclass onCreate runs after the launchers and dialog targets are set, so anything
			// it triggers sees them in place.
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The superclass inflates the layout named by getLayoutRes(); every view looked up
			// below must exist in that layout or the later setters fail with a null pointer.
			View rootView = super.onCreateView(inflater, container, savedInstanceState);
			
			// extract our display elements
			notesForm = rootView.findViewById(R.id.notes_form);
			customerForm = rootView.findViewById(R.id.customer_form);
			customerView = (TextView) rootView.findViewById(R.id.customer);
			referenceLabelView = (TextView) rootView.findViewById(R.id.reference_label);
			referenceView = (TextView) rootView.findViewById(R.id.reference);
			phoneForm = rootView.findViewById(R.id.phone_form);
			phone1ClickForm = rootView.findViewById(R.id.phone1_click_form);
			phone1View = (TextView) rootView.findViewById(R.id.phone1);
			phone1Image = (ImageView) rootView.findViewById(R.id.phone1_image);
			phone2ClickForm = rootView.findViewById(R.id.phone2_click_form);
			phone2View = (TextView) rootView.findViewById(R.id.phone2);
			phone2Image = (ImageView) rootView.findViewById(R.id.phone2_image);
			emailForm = rootView.findViewById(R.id.email_form);
			emailClickForm = rootView.findViewById(R.id.email_click_form);
			emailImage = (ImageView) rootView.findViewById(R.id.email_image);
			emailView = (TextView) rootView.findViewById(R.id.email);
			addressForm = rootView.findViewById(R.id.address_form);
			addressClickForm = rootView.findViewById(R.id.address_click_form);
			addressView = (TextView) rootView.findViewById(R.id.address);
			miscInfoForm = rootView.findViewById(R.id.misc_info_form);
			languageLabelView = (TextView) rootView.findViewById(R.id.language_label);
			languageView = (TextView) rootView.findViewById(R.id.language);
			discountLabelView = (TextView) rootView.findViewById(R.id.discount_label);
			discountView = (TextView) rootView.findViewById(R.id.discount);
			paymentTermsLabelView = (TextView) rootView.findViewById(R.id.payment_terms_label);
			paymentTermsView = (TextView) rootView.findViewById(R.id.payment_terms);
			finForm = rootView.findViewById(R.id.fin_form);
			finClickForm = rootView.findViewById(R.id.fin_click_form);
			chargeGstView = (TextView) rootView.findViewById(R.id.charge_gst);
			reverseGstView = (TextView) rootView.findViewById(R.id.reverse_gst);
			gstRegistrationNumberLabelView = rootView.findViewById(R.id.gst_registration_number_label);
			gstRegistrationNumberView = (TextView) rootView.findViewById(R.id.gst_registration_number);
			extraInfoLabelView = rootView.findViewById(R.id.extra_info_label);
			extraInfoView = (TextView) rootView.findViewById(R.id.extra_info);
			printExtraInfoView = (TextView) rootView.findViewById(R.id.print_extra_info);
			disabledView = (TextView) rootView.findViewById(R.id.disabled);
			participantLabelView = (TextView) rootView.findViewById(R.id.participant_label);
			participantView = rootView.findViewById(R.id.participant_form);
			participantIdView = (TextView) rootView.findViewById(R.id.participant_id);
			
			// setup some click handlers
			notesForm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomerNotes();
				}
			});
			rootView.findViewById(R.id.show_invoices_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomerInvoices();
				}
			});
			rootView.findViewById(R.id.show_quotes_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomerQuotes();
				}
			});
			rootView.findViewById(R.id.show_payments_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomerPayments();
				}
			});
			
			return rootView;
		}
		
		/**
		 * Each list screen gets the customer id and its own filter prefix, so each list keeps its
		 * filter settings apart from the others.
		 */
		protected void showCustomerInvoices() {
			Intent invoiceList = new Intent();
			invoiceList.setClass(getActivity(), CustomerInvoiceListActivity.class);
			invoiceList.putExtra("au.com.welriza.android.activity.customerId", getEntityId());
			invoiceList.putExtra("au.com.welriza.android.activity.listFilterPrefix", "CustomerInvoiceList_");
			startActivity(invoiceList);
			// Overrides the default transition so the list slides up from the bottom.
			getActivity().overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
		}
		
		protected void showCustomerQuotes() {
			Intent quoteList = new Intent();
			quoteList.setClass(getActivity(), CustomerQuoteListActivity.class);
			quoteList.putExtra("au.com.welriza.android.activity.customerId", getEntityId());
			quoteList.putExtra("au.com.welriza.android.activity.listFilterPrefix", "CustomerQuoteList_");
			startActivity(quoteList);
			getActivity().overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
		}
		
		protected void showCustomerPayments() {
			Intent paymentsList = new Intent();
			paymentsList.setClass(getActivity(), CustomerPaymentsListActivity.class);
			paymentsList.putExtra("au.com.welriza.android.activity.customerId", getEntityId());
			paymentsList.putExtra("au.com.welriza.android.activity.listFilterPrefix", "CustomerPaymentsList_");
			startActivity(paymentsList);
			getActivity().overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
		}
		
		/**
		 * Notes are keyed by parent type plus parent id, here the CUSTOMER type and this entity's
		 * id.
		 */
		protected void showCustomerNotes() {
			Intent invoiceNotes = new Intent();
			invoiceNotes.setClass(getActivity(), NoteListActivity.class);
			invoiceNotes.putExtra("au.com.welriza.android.activity.noteParentType", NoteParent.CUSTOMER.name());
			invoiceNotes.putExtra("au.com.welriza.android.activity.noteParentId", getEntityId());
			invoiceNotes.putExtra("themeName", "customer");
			startActivity(invoiceNotes);
			getActivity().overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
		}
		
		@Override
		protected void updateOptionsMenu() {
			// The menu may not exist yet when load() runs; returning early also skips the
			// superclass update until there is a menu.
			if (menu == null) {
				return;
			}
			
			super.updateOptionsMenu();
			
			MenuItem menuItem_email = menu.findItem(R.id.menu_email);
			MenuItem menuItem_call = menu.findItem(R.id.menu_call_customer);
			MenuItem menuItem_showOnMap = menu.findItem(R.id.menu_show_on_map);
			MenuItem menuItem_createInvoice = menu.findItem(R.id.menu_create_invoice);
			MenuItem menuItem_createQuote = menu.findItem(R.id.menu_create_quote);
			MenuItem menuItem_customerNotes = menu.findItem(R.id.menu_notes);
			MenuItem menuItem_customerStatement = menu.findItem(R.id.submenu_statement);
			
			// With no customer, all seven customer actions are hidden and nothing below runs, so
			// the later calls on getCustomer() never see null.
			if (getCustomer() == null) {
				menuItem_email.setVisible(false);
				menuItem_call.setVisible(false);
				menuItem_showOnMap.setVisible(false);
				menuItem_createInvoice.setVisible(false);
				menuItem_createQuote.setVisible(false);
				menuItem_customerNotes.setVisible(false);
				menuItem_customerStatement.setVisible(false);
				return;
			}
			
			if (getCustomer().canEmail()) {
				menuItem_email.setVisible(true);
			} else {
				menuItem_email.setVisible(false);
			}
			
			// Calling needs both a customer that allows calls and a device that can make them;
			// either one false hides the item.
			if (getCustomer().canCall() && SSUtil.hasPhoneAbility(getActivity())) {
				menuItem_call.setVisible(true);
			} else {
				menuItem_call.setVisible(false);
			}
			if (getCustomer().canShowOnMap(getActivity())) {
				menuItem_showOnMap.setVisible(true);
			} else {
				menuItem_showOnMap.setVisible(false);
			}
			
			// Document creation items follow the signed-in user's permissions rather than anything
			// on the customer.
			if (AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")) {
				menuItem_createInvoice.setVisible(true);
			} else {
				menuItem_createInvoice.setVisible(false);
			}
			if (AppUser.hasPermission(getActivity(), "MAINTAIN_QUOTE")) {
				menuItem_createQuote.setVisible(true);
			} else {
				menuItem_createQuote.setVisible(false);
			}
			
			menuItem_customerNotes.setVisible(true);
			menuItem_customerStatement.setVisible(true);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int itemId = item.getItemId();
			// Statement items map to the type codes used throughout: preview 1, email 2, share 3,
			// print 4; sharing goes through confirmShareCustomerStatement first, which may show a
			// warning.
			if (itemId == R.id.menu_edit) {
				this.edit();
				return true;
			} else if (itemId == R.id.menu_email) {
				emailCustomer();
				return true;
			} else if (itemId == R.id.menu_call_customer) {
				confirmCallCustomer();
				return true;
			} else if (itemId == R.id.menu_show_on_map) {
				showOnMap();
				return true;
			} else if (itemId == R.id.menu_create_invoice) {
				createInvoice();
				return true;
			} else if (itemId == R.id.menu_create_quote) {
				createQuote();
				return true;
			} else if (itemId == R.id.menu_notes) {
				showCustomerNotes();
				return true;
			} else if (itemId == R.id.menu_preview_statement) {
				selectInvoicesForStatement(1);
				return true;
			} else if (itemId == R.id.menu_email_statement) {
				selectInvoicesForStatement(2);
				return true;
			} else if (itemId == R.id.menu_share_statement) {
				confirmShareCustomerStatement();
				return true;
			} else if (itemId == R.id.menu_print_statement) {
				selectInvoicesForStatement(4);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
		/**
		 * Sharing shows a warning dialog first unless the user has turned it off in preferences;
		 * the warning's OK then continues with type 3.
		 */
		protected void confirmShareCustomerStatement() {
			// Do they want to see the warning
			if (PreferenceHelper.instance().getShowShareDocumentWarning(getActivity())) {
				showShareCustomerStatementWarning();
			} else {
				// Go straight to share
				selectInvoicesForStatement(3);
			}
		}
		
		protected void showShareCustomerStatementWarning() {
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			shareCustomerStatementWarningDialog = new ShareCustomerStatementWarningDialog();
			shareCustomerStatementWarningDialog.setTarget(this);
			shareCustomerStatementWarningDialog.setTitle(getString(R.string.title_share_customer_statement));
			shareCustomerStatementWarningDialog.setPositiveText(getString(R.string.action_ok));
			// A null negative text leaves the warning with only the OK button.
			shareCustomerStatementWarningDialog.setNegativeText(null);
			shareCustomerStatementWarningDialog.show(getParentFragmentManager());
		}
		
		/**
		 * Chooses the dialog title from the type code and hands the code to the selection dialog,
		 * which carries it on to the download; an unknown code gets the generic statement title.
		 */
		protected void selectInvoicesForStatement(int type) {
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			// Without a customer there is nothing to build a statement for.
			if (getCustomer() == null) {
				return;
			}
			
			// 1 = preview, 2 = email, 3 = share, 4 = print
			String title;
			switch (type) {
				case 1:
					title = getString(R.string.title_preview_customer_statement);
					break;
				case 2:
					title = getString(R.string.title_email_customer_statement);
					break;
				case 3:
					title = getString(R.string.title_share_customer_statement);
					break;
				case 4:
					title = getString(R.string.title_print_customer_statement);
					break;
				default:
					title = getString(R.string.title_customer_statement);
					break;
			}
			
			customerStatementSelectionDialog = new CustomerStatementSelectionDialog();
			customerStatementSelectionDialog.setTarget(this);
			customerStatementSelectionDialog.setType(type);
			customerStatementSelectionDialog.setTitle(title);
			customerStatementSelectionDialog.setPositiveText(getString(R.string.action_ok));
			customerStatementSelectionDialog.show(getParentFragmentManager());
		}
		
		/**
		 * Opens a map app with a geo URI whose 0,0 coordinates are paired with a search for the
		 * customer's address text.
		 */
		protected void showOnMap() {
			if (getCustomer().canShowOnMap(getActivity())) {
				// Find the party on the map
				try {
		    		String geoQuery = "geo:0,0?q=" + getCustomer().getAddressString(getActivity());

					Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoQuery));
					startActivity(mapIntent);
				} catch (ActivityNotFoundException e) {
					if (getActivity() != null) {
						String message = getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request);
						DialogHelperOld.displayMessage(getActivity(), message);
					}
				}
			}
		}
		
		/**
		 * Builds and saves a new invoice off the main thread, then returns to the main thread to
		 * open it; the handler is bound to the main looper so the launch runs on the UI thread.
		 */
		protected void createInvoice() {
			final Handler handler = new Handler(Looper.getMainLooper());
			
			// Do this in another thread in case there are lots of steps or attachments
			ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final Invoice invoice = new Invoice();
					// Not marked ready to sync while it is still a draft; the result callback
					// deletes it if the user cancels.
					invoice.setReadyToSync(false);
					invoice.setCustomer(getCustomer());
					invoice.updateAddress();
					invoice.initializeEinvoice();
					invoice.initializeTax(null);
					
					// add the new entities to the database so they don't get lost if anything goes wrong
					DomainDBEntity.updateOrAdd(getActivity(), invoice.getAddress());
					DomainDBEntity.updateOrAdd(getActivity(), invoice);
					
					// Add standard attachments
					invoice.addStandardAttachments();
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							// By the time the background work ends the user may have left, so the
							// launch is skipped rather than starting an activity from a dead
							// fragment.
							if ((getActivity() == null) || (getActivity().isFinishing())) {
								return;
							}
							
							// launch the invoice display activity
							Intent invoiceDisplay = new Intent();
							invoiceDisplay.setClass(getActivity(), InvoiceDisplayActivity.class);
							invoiceDisplay.putExtra("au.com.welriza.android.documentId", invoice.getId());
			
							createInvoiceActivityResultLauncher.launch(invoiceDisplay);
						}
					});
				}
			});
		}
		
		/**
		 * Same flow as createInvoice for a quote, except that no e-invoice setup is done.
		 */
		protected void createQuote() {
			final Handler handler = new Handler(Looper.getMainLooper());
			
			// Do this in another thread in case there are lots of steps or attachments
			ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final Quote quote = new Quote();
					quote.setReadyToSync(false);
					quote.setCustomer(getCustomer());
					quote.updateAddress();
					quote.initializeTax(null);
					
					// add the new entities to the database so they don't get lost if anything goes wrong
					DomainDBEntity.updateOrAdd(getActivity(), quote.getAddress());
					DomainDBEntity.updateOrAdd(getActivity(), quote);
					
					// Add standard attachments
					quote.addStandardAttachments();
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if ((getActivity() == null) || (getActivity().isFinishing())) {
								return;
							}
							
							// launch the quote display activity
							Intent quoteDisplay = new Intent();
							quoteDisplay.setClass(getActivity(), QuoteDisplayActivity.class);
							quoteDisplay.putExtra("au.com.welriza.android.documentId", quote.getId());
			
							createQuoteActivityResultLauncher.launch(quoteDisplay);
						}
					});
				}
			});
		}
		
		/**
		 * Opens an email composer addressed to the customer with an empty subject and body; when
		 * no app can take a mailto URI, a dialog offers to get an email app instead.
		 */
		protected void emailCustomer() {
			if (getCustomer().canEmail()) {
				try {
					Intent emailSend = new Intent(Intent.ACTION_SENDTO);
					emailSend.setType("text/plain");
					emailSend.putExtra(Intent.EXTRA_SUBJECT, "");
					emailSend.putExtra(Intent.EXTRA_TEXT, "");
					emailSend.setData(Uri.parse("mailto:" + getCustomer().getAddress().getEmail()));

					startActivity(emailSend);
				} catch (ActivityNotFoundException e) {
					if ((getActivity() == null) || (getActivity().isFinishing())) {
						return;
					}
					
					// No email client appears to be available!
					confirmGetEmailClientDialog = new ConfirmGetEmailClientDialog();
					confirmGetEmailClientDialog.setTarget(this);
					confirmGetEmailClientDialog.setTitle(getString(R.string.message_no_email_application_found));
					confirmGetEmailClientDialog.setMessage(getString(R.string.message_download_email_app_from_android_market));
					confirmGetEmailClientDialog.setPositiveText(getString(R.string.action_yes_please));
					confirmGetEmailClientDialog.setNegativeText(getString(R.string.action_no_thanks));
					confirmGetEmailClientDialog.show(getParentFragmentManager());
				}
			}
		}
		
		@Override
		public void callPhoneIfAllowed(String phoneNumber) {
			if (getCustomer().canCall()) {
				if (phoneNumber != null) {
					try {
						callPhone(phoneNumber);
					} catch (Exception e) {
						Log.e("WelriZa", "Calling customer failed", e);
					}
				}
			}
		}
		
		/**
		 * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		 * the user; canCall() is checked again because this can be reached from any caller.
		 */
		protected void callPhone(String phoneNumber) {
			if (getCustomer().canCall()) {
				if (phoneNumber != null) {
					try {
						Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
						phoneCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(phoneCallIntent);
					} catch (Exception e) {
						// There was some crucial problem launching the intent
						// so consume this. Maybe the user doesn't have a phone
						// number in the intent database for instance.
						Log.e("WelriZa", "Calling customer failed", e);
					}
				}
			}
		}
		
		@Override
		public void load() {
			// Clears the cached entity field before reading the customer through getEntity(), so
			// the screen is filled from a fresh read.
			entity = null;
			
			Customer customer = getCustomer();
			
			// Do we show a notes icon?
			notesForm.setVisibility(View.GONE);
			if ((customer != null) && (customer.hasNotes())) {
				notesForm.setVisibility(View.VISIBLE);
			}
			
			// Only show this if reverse gst is being used
			if (SettingsHelper.instance().getUseReverseGst()) {
				reverseGstView.setVisibility(View.VISIBLE);
			} else {
				reverseGstView.setVisibility(View.GONE);
			}
			
			if (customer != null) {
				// Later code calls getAddress() on many lines without checks; an empty Address
				// keeps those calls from failing on a customer saved without one.
				if (customer.getAddress() == null) {
					customer.setAddress(new Address());
				}
				
				contentLayout.setVisibility(View.VISIBLE);
				nothingSelected.setVisibility(View.GONE);
				
				// We do have a current customer
				customerView.setText(customer.toString());
				// A reference made only of spaces counts as none: "  " trims to length 0, so the
				// label and value are hidden.
				if ((customer.getAddress().getReference() != null) && (customer.getAddress().getReference().trim().length() > 0)) {
					referenceView.setText(customer.getAddress().getReference());
					referenceLabelView.setVisibility(View.VISIBLE);
					referenceView.setVisibility(View.VISIBLE);
				} else {
					referenceView.setText("");
					referenceLabelView.setVisibility(View.GONE);
					referenceView.setVisibility(View.GONE);
				}
				customerForm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						edit();
					}
				});
				
				// The phone section appears if either number exists; inside it each number has its
				// own row, and a long press on any row opens the editor.
				if (customer.hasPhoneNumber() || customer.hasMobilePhoneNumber()) {
					phoneForm.setVisibility(View.VISIBLE);
					
					if (customer.hasMobilePhoneNumber()) {
						phone2ClickForm.setVisibility(View.VISIBLE);
						phone2View.setText(customer.getAddress().getPhone2());
						phone2ClickForm.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								edit();
								return true;  // consume it
							}
						});
						// The tap-to-call handler and phone icon are attached only when the device
						// can phone; otherwise any earlier handler is removed so a reused view
						// does not keep calling.
						if (SSUtil.hasPhoneAbility(getActivity())) {
							phone2Image.setVisibility(View.VISIBLE);
							phone2ClickForm.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Calls whatever text the row currently shows, which was set
									// from phone2 just above.
									confirmCall(phone2View.getText().toString());
								}
							});
						} else {
							phone2ClickForm.setOnClickListener(null);
							phone2Image.setVisibility(View.GONE);
						}
					} else {
						phone2ClickForm.setVisibility(View.GONE);
					}
					
					if (customer.hasPhoneNumber()) {
						phone1ClickForm.setVisibility(View.VISIBLE);
						phone1View.setText(customer.getAddress().getPhone1());
						phone1ClickForm.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								edit();
								return true;  // consume it
							}
						});
						if (SSUtil.hasPhoneAbility(getActivity())) {
							phone1Image.setVisibility(View.VISIBLE);
							phone1ClickForm.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									confirmCall(phone1View.getText().toString());
								}
							});
						} else {
							phone1ClickForm.setOnClickListener(null);
							phone1Image.setVisibility(View.GONE);
						}
					} else {
						phone1ClickForm.setVisibility(View.GONE);
					}
				} else {
					phoneForm.setVisibility(View.GONE);
				}
				
				// Email row shows only when canEmail() holds; tap starts emailCustomer, long press
				// edits, and the else branch clears text and handler left from a previous
				// customer.
				if (customer.canEmail()) {
					emailForm.setVisibility(View.VISIBLE);
					emailView.setText(customer.getAddress().getEmail());
					
					emailImage.setVisibility(View.VISIBLE);
					emailClickForm.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							edit();
							return true;  // consume it
						}
					});
					emailClickForm.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							emailCustomer();
						}
					});
				} else {
					emailForm.setVisibility(View.GONE);
					emailView.setText("");
					emailClickForm.setOnClickListener(null);
					emailImage.setVisibility(View.GONE);
				}
				
				String addressString = customer.getAddressString(getActivity());
				// The address row hides only when there is no language and the address text is
				// null or blank; a customer with a language but no address still gets a visible,
				// empty address row.
				if ((customer.getLanguage() == null) && ((addressString == null) || (addressString.trim().length() <= 0))) {
					addressView.setText("");
					addressForm.setVisibility(View.GONE);
					addressClickForm.setOnClickListener(null);
				} else {
					addressForm.setVisibility(View.VISIBLE);
					addressView.setText(addressString);
					addressClickForm.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							edit();
						}
					});
				}
				// Set when any of language, discount or payment terms is shown; the section
				// holding them hides when none are.
				boolean miscInfoVisible = false;
				if (getCustomer().getLanguage() != null) {
					languageLabelView.setVisibility(View.VISIBLE);
					languageView.setVisibility(View.VISIBLE);
					languageView.setText(getCustomer().getLanguage().getDisplayName());
					miscInfoVisible = true;
				} else {
					languageLabelView.setVisibility(View.GONE);
					languageView.setVisibility(View.GONE);
					languageView.setText("");
				}
				// compareTo ignores scale, so a stored discount of 0.00 compares equal to ZERO and
				// is hidden, while 5.00 is formatted as a percent and shown.
				if ((customer.getDiscount() != null) && (customer.getDiscount().compareTo(BigDecimal.ZERO) != 0)) {
					discountLabelView.setVisibility(View.VISIBLE);
					discountView.setVisibility(View.VISIBLE);
					discountView.setText(FormattingHelper.instance().formatPercent(customer.getDiscount()));
					miscInfoVisible = true;
				} else {
					discountLabelView.setVisibility(View.GONE);
					discountView.setVisibility(View.GONE);
					discountView.setText("");
				}
				if (customer.getPaymentTerms() == null) {
					paymentTermsLabelView.setVisibility(View.GONE);
					paymentTermsView.setVisibility(View.GONE);
					paymentTermsView.setText("");
				} else {
					paymentTermsLabelView.setVisibility(View.VISIBLE);
					paymentTermsView.setVisibility(View.VISIBLE);
					// Payment terms are shown as the plain integer, for example 30 becomes "30".
					paymentTermsView.setText(Integer.toString(customer.getPaymentTerms()));
					miscInfoVisible = true;
				}
				if (miscInfoVisible) {
					miscInfoForm.setVisibility(View.VISIBLE);
					miscInfoForm.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							edit();
						}
					});
				} else {
					miscInfoForm.setVisibility(View.GONE);
				}
				finClickForm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						edit();
					}
				});
				
				// Only show some of these options if gst is being used
				if (SettingsHelper.instance().getUseGst()) {
					chargeGstView.setVisibility(View.VISIBLE);
					if (customer.getChargeGST()) {
						chargeGstView.setText(R.string.lbl_customer_gst_is_charged);
					} else {
						chargeGstView.setText(R.string.lbl_customer_gst_is_not_charged);
					}
					
					// Only show this if gst is reversed for this customer
					reverseGstView.setVisibility(View.VISIBLE);
					if (customer.getReverseGst()) {
						reverseGstView.setText(R.string.lbl_gst_is_reversed_for_this_customer);
					} else {
						reverseGstView.setVisibility(View.GONE);
					}
				} else {
					chargeGstView.setVisibility(View.GONE);
					reverseGstView.setVisibility(View.GONE);
				}
				
				// GST Registration Number
				gstRegistrationNumberLabelView.setVisibility(View.VISIBLE);
				gstRegistrationNumberView.setVisibility(View.VISIBLE);
				if (!SSUtil.empty(customer.getGstRegistrationNumber())) {
					gstRegistrationNumberView.setText(customer.getGstRegistrationNumber());
				} else {
					gstRegistrationNumberLabelView.setVisibility(View.GONE);
					gstRegistrationNumberView.setVisibility(View.GONE);
				}
				
				// Extra info
				extraInfoLabelView.setVisibility(View.VISIBLE);
				extraInfoView.setVisibility(View.VISIBLE);
				printExtraInfoView.setVisibility(View.VISIBLE);
				if (!SSUtil.empty(customer.getExtraInfo())) {
					extraInfoView.setText(customer.getExtraInfo());
					if (customer.getPrintExtraInfo()) {
						printExtraInfoView.setText(R.string.lbl_extra_info_is_printed);
					} else {
						printExtraInfoView.setText(R.string.lbl_extra_info_is_not_printed);
					}
				} else {
					extraInfoLabelView.setVisibility(View.GONE);
					extraInfoView.setVisibility(View.GONE);
					printExtraInfoView.setVisibility(View.GONE);
				}
				
				// Customer disabled
				if (customer.getDisabled()) {
					disabledView.setText(R.string.lbl_customer_is_disabled);
					disabledView.setVisibility(View.VISIBLE);
				} else {
					disabledView.setText("");
					disabledView.setVisibility(View.GONE);
				}
				
				// PEPPOL Participant ID
				participantView.setVisibility(View.GONE);
				Tenant tenant = Tenant.getTenant(getActivity());
				if ((tenant != null) && (tenant.usePeppol())) {
					participantView.setVisibility(View.VISIBLE);
					EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);
					String platformLabel = (platform != null ? platform.label : null);
					participantLabelView.setText(getString(R.string.lbl_platform_participant_id, platformLabel));
					participantIdView.setText(getCustomer().getPeppolId());
				}
			} else {
				// With no customer, every row's handler and clickability are removed so a tap on
				// leftover content cannot act on a customer that is no longer shown, and the empty
				// state replaces the content.
				customerForm.setOnClickListener(null);
				customerForm.setClickable(false);
				emailClickForm.setOnClickListener(null);
				emailClickForm.setClickable(false);
				emailImage.setVisibility(View.GONE);
				phone1ClickForm.setOnClickListener(null);
				phone1ClickForm.setClickable(false);
				phone1Image.setVisibility(View.GONE);
				phone2ClickForm.setOnClickListener(null);
				phone2ClickForm.setClickable(false);
				phone2Image.setVisibility(View.GONE);
				addressClickForm.setOnClickListener(null);
				addressClickForm.setClickable(false);
				finClickForm.setOnClickListener(null);
				finClickForm.setClickable(false);
				
				contentLayout.setVisibility(View.GONE);
				nothingSelected.setVisibility(View.VISIBLE);
			}
			
			// The superclass load runs after this screen's views are set up.
			super.load();
		}
		
		/**
		 * Keeps the file in tempFileUri so the preview result callback can delete it after the
		 * viewer closes; if no viewer app exists the file is deleted here at once and the user is
		 * asked to install one.
		 */
		protected void previewCustomerStatement(Uri fileUri) {
			if ((getActivity() == null) || (fileUri == null)) {
				return;
			}
			
			tempFileUri = fileUri;
			
			Intent view = IntentHelper.createViewIntent(getActivity(), fileUri);
			try {
				previewCustomerStatementActivityResultLauncher.launch(view);
			} catch (ActivityNotFoundException e) {
				// No application could be found to view the document!
				StorageHelper.deleteFile(getActivity(), tempFileUri);
				DialogHelper.displayMessage(this,
					getString(R.string.message_no_pdf_view_application_found),
					getString(R.string.message_please_install_an_app_to_view_pdf_files));
			}
		}
		
		/**
		 * Prints an already downloaded PDF by copying its bytes unchanged to the print system; the
		 * file is deleted when printing finishes.
		 */
		protected void printCustomerStatement(final Uri fileUri) {
			if ((getActivity() == null) || (fileUri == null)) {
				return;
			}
			
			PrintDocumentAdapter pda = new PrintDocumentAdapter() {
		        @Override
		        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				        CancellationSignal cancellationSignal, WriteResultCallback callback) {
		        	InputStream in = null;
		    	    OutputStream out = null;

		    	    try {
		    	        in = getActivity().getContentResolver().openInputStream(fileUri);
		    	        out = new FileOutputStream(destination.getFileDescriptor());

		    	        // Copies in 1024-byte chunks; read returns -1 at the end of the stream,
		    	        // which ends the loop.
		    	        byte[] buf = new byte[1024];
		    	        int bytesRead;

		    	        while ((bytesRead = in.read(buf)) > 0) {
		    	            out.write(buf, 0, bytesRead);
		    	        }

		    	        // Reports every page as written, since the whole file was copied without
		    	        // pagination.
		    	        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
		    	    } catch (FileNotFoundException e) {
		    	    	// Ready to cancel
		    	    } catch (Exception e) {
		    	    	// Ready to cancel
		    	    } finally {
		    	        if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								// Ready to close
							}
						}
		    	        if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								// Ready to close
							}
						}
		    	    }
		        }

		        @Override
		        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				        CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		            // A cancelled layout pass must be reported back to the print framework, and
		            // does no further work.
		            if (cancellationSignal.isCanceled()) {
		                callback.onLayoutCancelled();
		                return;
		            }

		            // The document name shown to the print service is the last part of the URI
		            // path; true tells the framework the layout changed so it asks for a write.
		            File file = new File(fileUri.getPath());
		            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(file.getName())
		                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
		                    .build();
		            callback.onLayoutFinished(pdi, true);
		        }

		        @Override
		        public void onFinish() {
		            // Called once printing ends or is abandoned, making it the single place the
		            // downloaded file is removed.
		            super.onFinish();
		            
					// Clean up anything we downloaded
					StorageHelper.deleteFile(getActivity(), fileUri);
		        }
		    };
		    
		    // WelriZaActivity hosts use their primary base context for the print service, and
		    // other hosts use the activity itself.
		    PrintManager printManager = (PrintManager)((getActivity() instanceof WelriZaActivity) ? ((WelriZaActivity)getActivity()).getPrimaryBaseContext() : getActivity()).getSystemService(Context.PRINT_SERVICE);
		    if (printManager != null) {
			    // Print job name, the app name with " Statement" appended.
			    String title = getString(R.string.app_name) + " Statement";
			    try {
			    	// Failures starting the print job are swallowed; the user then sees no print
			    	// dialog.
			    	printManager.print(title, pda, null);
			    } catch (Exception e) {
			    	// Ready to abort
			    }
		    }
		}
		
		/**
		 * Starts the background download for a statement: share (type 3) needs the image version
		 * and uses the image task, while every other type uses the plain task, which keeps the
		 * type so the outcome event can say what to do next.
		 */
		public void downloadCustomerStatement(int type, String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate) {
			if ((getActivity() != null) && (getCustomer() != null)) {
				// Sharing needs the image version of the statement
				if (type == 3) {
					// Stored in the static field so a recreated fragment can give the running task
					// its new fragment manager in onCreate.
					downloadCustomerStatementImageTask = new DownloadCustomerStatementImageTask(getCustomer().getId(), invoicesToInclude, fromInvoiceDate, toInvoiceDate);
					downloadCustomerStatementImageTask.setMessage(getString(R.string.progress_retreiving_document));
					downloadCustomerStatementImageTask.execute(getParentFragmentManager());
				} else {
					downloadCustomerStatementTask = new DownloadCustomerStatementTask(type, getCustomer().getId(), invoicesToInclude, fromInvoiceDate, toInvoiceDate);
					downloadCustomerStatementTask.setMessage(getString(R.string.progress_retreiving_document));
					downloadCustomerStatementTask.execute(getParentFragmentManager());
				}
			}
		}
		
		/**
		 * Email statements are handled by a separate screen, which gets the customer id, the
		 * invoice filter and date range; Date extras travel as Serializable values.
		 */
		public void emailCustomerStatement(String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate) {
			if ((getActivity() == null) || (getCustomer() == null)) {
				return;
			}
			
			Intent emailStatement = new Intent();
			emailStatement.setClass(getActivity(), EmailCustomerStatementActivity.class);
			emailStatement.putExtra("customerId", getCustomer().getId());
			emailStatement.putExtra("invoicesToInclude", invoicesToInclude);
			emailStatement.putExtra("fromInvoiceDate", fromInvoiceDate);
			emailStatement.putExtra("toInvoiceDate", toInvoiceDate);
			emailStatement.putExtra("themeName", getThemeName());
			
			startActivity(emailStatement);
		}
		
		/**
		 * Theme key passed to screens opened from here, such as the email statement screen.
		 */
		protected String getThemeName() {
			return "customer";
		}
		
		@Override
		protected Class getEntityClass() {
			return Customer.class;
		}

		@Override
		protected Class getEditActivityClass() {
			return CustomerEditActivity.class;
		}
		
		@Override
		protected int getLayoutRes() {
			return R.layout.customer_display;
		}
		
		@Override
		protected int getOptionsMenuRes() {
			return R.menu.customer_display_menu;
		}
		
		@Override
		protected String getEntityEditPermissionName() {
			return "MAINTAIN_CUSTOMER";
		}
		
		/**
		 * Warning shown before sharing; OK continues to statement selection with the share type
		 * before the dialog's own handling, which relies on the target fragment set by setTarget
		 * or re-set in onCreate.
		 */
		public static class ShareCustomerStatementWarningDialog extends ShareWarningDialog {
			@Override
			protected void onPositiveClick() {
				((CustomerDisplayFragment)getTargetFragment()).selectInvoicesForStatement(3);
				
				super.onPositiveClick();
			}
		}
		
		/**
		 * Offers the user the choice between sharing the PDF and sharing the images; the dialog
		 * keeps both sets of URIs and passes them to shareCustomerStatement.
		 */
		protected void selectCustomerStatementFormatToShare(Uri pdfFileUri, Uri[] imageFileUris) {
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			shareCustomerStatementFormatSelectionDialog = new ShareDocumentFormatSelectionDialog();
			shareCustomerStatementFormatSelectionDialog.setTarget(this);
			shareCustomerStatementFormatSelectionDialog.setTitle(getString(R.string.title_share_customer_statement));
			shareCustomerStatementFormatSelectionDialog.setPositiveText(getString(R.string.action_ok));
			shareCustomerStatementFormatSelectionDialog.setPdfFileUri(pdfFileUri);
			shareCustomerStatementFormatSelectionDialog.setImageFileUris(imageFileUris);
			shareCustomerStatementFormatSelectionDialog.show(getParentFragmentManager());
		}
		
		/**
		 * Builds a share intent aimed at the customer: the phone is phone2 when non-empty,
		 * otherwise phone1, so a customer with only a landline still gets a number.
		 */
		public void shareCustomerStatement(boolean withImage, Uri pdfFileUri, Uri[] imageFileUris) {
			if ((getActivity() == null) || (getCustomer() == null) || (pdfFileUri == null)) {
				return;
			}
			
			// Kept on the fragment so the share files stay reachable after the share app is
			// started.
			tempPdfFileUri = pdfFileUri;
			tempImageFileUris = imageFileUris;
			
			String phoneNumber = (!SSUtil.empty(getCustomer().getAddress().getPhone2()) ? getCustomer().getAddress().getPhone2() : null);
			if (SSUtil.empty(phoneNumber)) {
				phoneNumber = getCustomer().getAddress().getPhone1();
			}
			String emailAddress = getCustomer().getAddress().getEmail();
			String emailSubject = SettingsHelper.instance().getStatementEmailSubject(getActivity(), getCustomer());
			String emailText = SettingsHelper.instance().getStatementEmailText(getActivity(), getCustomer());
			// Makes sure the message body ends with a newline, so "Regards" becomes "Regards\n".
			if (!emailText.endsWith("\n")) {
				emailText += "\n";
			}
			
			String ccAddress = null;
			Tenant tenant = Tenant.getTenant(getActivity());
			// The tenant's own address is copied in only when a tenant exists and the copy-me
			// setting is on.
			if ((tenant != null) && (SettingsHelper.instance().getCCMeOnStatementEmail())) {
				ccAddress = tenant.getEmail();
			}
			
			Intent shareCustomerStatement = IntentHelper.getShareIntent(getActivity(), withImage, phoneNumber, emailAddress, ccAddress, emailSubject, emailText, pdfFileUri, imageFileUris, null);
			if (shareCustomerStatement != null) {
				// The intent is launched only when some app can handle it; otherwise nothing
				// happens and no message is shown.
				if (shareCustomerStatement.resolveActivity(getActivity().getPackageManager()) != null) {
					shareCustomerStatementActivityResultLauncher.launch(shareCustomerStatement);
				}
			}
		}
		
		@Subscribe ( threadMode = ThreadMode.MAIN )
		public void onCustomerStatementDownloaded(CustomerStatementDownloadedEvent theEvent) {
			// The event can arrive while the activity is closing; acting then would open screens
			// or dialogs for a dead host.
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			int type = theEvent.getType();
			int result = theEvent.getResult();
			int serverResponseCode = theEvent.getServerResponseCode();
			String serverResponseMessage = theEvent.getMessage();
			Uri fileUri = theEvent.getFileUri();
			
			switch (result) {
				case 0:
					if (type == 1) {
						previewCustomerStatement(fileUri);
					} else if (type == 4) {
						printCustomerStatement(fileUri);
					}
					break;
				case 1:
					// Server codes 41 and 42 are handed to checkSubscription and keep the
					// downloaded file; every other failure deletes the file first.
					if ((serverResponseCode == 41) || (serverResponseCode == 42)) {
						checkSubscription(true);
					} else {
						// Clean up anything we downloaded
						StorageHelper.deleteFile(getActivity(), fileUri);
						
						if (serverResponseMessage != null) {
							// These six codes make the message ask the user to sign in again, and
							// its button opens the login popup; other codes show the server's
							// message as is.
							if ((serverResponseCode == 1) ||
								(serverResponseCode == 2) ||
								(serverResponseCode == 4) ||
								(serverResponseCode == 5) ||
								(serverResponseCode == 7) ||
								(serverResponseCode == 8)) {
								// the user has to log in again
								serverResponseMessage = getActivity().getString(R.string.message_login_failed_please_login, serverResponseMessage);
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent loginActivity = new Intent();
										loginActivity.setClass(getActivity(), LoginActivityPopup.class);
										startActivity(loginActivity);
									} 
								};
								DialogHelperOld.displayMessage(getActivity(), serverResponseMessage, onClickListener);
							} else {
								DialogHelper.displayMessage(this, serverResponseMessage);
							}
						} else {
							DialogHelper.displayMessage(this, getString(R.string.message_network_error));
						}
					}
					break;
			}
		}
		
		@Subscribe ( threadMode = ThreadMode.MAIN )
		public void onCustomerStatementImageDownloaded(CustomerStatementImageDownloadedEvent theEvent) {
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			int result = theEvent.getResult();
			int serverResponseCode = theEvent.getServerResponseCode();
			String serverResponseMessage = theEvent.getMessage();
			Uri pdfFileUri = theEvent.getFileUri();
			Uri[] imageFileUris = theEvent.getImageFileUris();
			
			switch (result) {
				case 0:
					selectCustomerStatementFormatToShare(pdfFileUri, imageFileUris);
					break;
				case 1:
					if ((serverResponseCode == 41) || (serverResponseCode == 42)) {
						checkSubscription(true);
					} else {
						// Clean up anything we downloaded
						StorageHelper.deleteFile(getActivity(), pdfFileUri);
						StorageHelper.deleteFiles(getActivity(), imageFileUris);
						
						if (serverResponseMessage != null) {
							if ((serverResponseCode == 1) ||
								(serverResponseCode == 2) ||
								(serverResponseCode == 4) ||
								(serverResponseCode == 5) ||
								(serverResponseCode == 7) ||
								(serverResponseCode == 8)) {
								// the user has to log in again
								serverResponseMessage = getActivity().getString(R.string.message_login_failed_please_login, serverResponseMessage);
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent loginActivity = new Intent();
										loginActivity.setClass(getActivity(), LoginActivityPopup.class);
										startActivity(loginActivity);
									} 
								};
								DialogHelperOld.displayMessage(getActivity(), serverResponseMessage, onClickListener);
							} else {
								DialogHelper.displayMessage(this, serverResponseMessage);
							}
						} else {
							DialogHelper.displayMessage(this, getString(R.string.message_network_error));
						}
					}
					break;
			}
		}
	}
}

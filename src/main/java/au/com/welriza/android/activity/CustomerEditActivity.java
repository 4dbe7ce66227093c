/*
 * Lets the user create or edit a customer record: the activity hosts one CustomerEditFragment,
 * which fills the form from the customer in load(), checks it in validate() and writes it back
 * through applyChanges(). Country, language, contact import and e-invoice participant each open
 * another screen through an ActivityResultLauncher, and each result callback feeds its value back
 * into the form. The chosen country code and language id are held in fragment fields rather than
 * written straight to the customer, so they survive recreation through saved state and reach the
 * customer only in applyChanges. The flags languageChanged and languageRemoved tell loadLanguage
 * and the change checks whether the user altered or cleared the stored language.
 */
package au.com.welriza.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyActivity;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyCreateActivity;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.LocationAddress;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Thin host activity whose only job is to place the edit fragment in its content area.
 */
public class CustomerEditActivity extends PopupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
		// A fragment is added only when none is already in the content container; after recreation
		// the FragmentManager restores the earlier one, and adding again would stack a second
		// copy.
		if(fragment == null) {
			fragment = new CustomerEditFragment();
			// The intent extras become the fragment arguments, so COUNTRY_CODE and LANGUAGE_ID
			// extras passed to this activity seed the form on first creation.
			fragment.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
		}
	}

	/**
	 * Edit form for a Customer and its Address, built on the EntityEditFragment hooks it
	 * overrides.
	 */
	public static class CustomerEditFragment extends EntityEditFragment {
		/**
		 * Used as keys both in the fragment arguments and in the saved instance state.
		 */
		public static final String COUNTRY_CODE = "au.com.welriza.android.countryCode";
		public static final String LANGUAGE_ID = "au.com.welriza.android.languageId";

		protected View importFromContactsButton;
		protected View importFromContactsDivider;
	
		protected TextView nameView;
		protected TextView emailView;
		protected EditText discountView;
		protected EditText paymentTermsView;
		protected CompoundButton chargeGstView;
		protected TextView referenceView;
		protected TextView phone1View;
		protected TextView phone2View;
		protected TextView streetView;
		protected TextView cityView;
		protected TextView postCodeView;
		protected TextView stateView;
		protected View countryForm;
		protected TextView countryView;
		protected View languageForm;
		protected TextView languageView;
		protected CompoundButton reverseGstView;
		protected TextView gstRegistrationNumberView;
		protected TextView extraInfoView;
		protected CompoundButton printExtraInfoView;
		protected CompoundButton disabledView;
		protected TextView participantLabel;
		protected View participantView;
		protected TextView participantValue;
		/**
		 * Country code shown in the form; null means not yet resolved, in which case loadCountry
		 * derives it from the customer's address or the tenant. It is written to the address only
		 * in applyChanges.
		 */
		protected String countryCode;

		protected String languageId;
		/**
		 * Cached lookup of languageId; setLanguageId resets it to null so the next getLanguage
		 * reads the new id.
		 */
		protected Language language;
		/**
		 * Set when the user cleared the language, so loadLanguage does not refill it from the
		 * stored customer.
		 */
		protected boolean languageRemoved = false;
		/**
		 * Set by any language pick or clear; it makes anyCustomerChanges report a change and makes
		 * applyChanges copy the language onto the customer.
		 */
		protected boolean languageChanged = false;

		public Customer getCustomer() {
			return (Customer)getEntity();
		}

		public String getCountryCode() {
			return countryCode;
		}
	
		public void setCountryCode(String countryCode) {
			this.countryCode = countryCode;
		}

		/**
		 * Looks the language up lazily by id and caches it; with a null id it returns null without
		 * a lookup.
		 */
		public Language getLanguage() {
			if (language != null) {
				return language;
			}

			if (getLanguageId() != null) {
				language = (Language) DomainDBEntity.getEntityForId(getActivity(), Language.class, getLanguageId());
			}

			return language;
		}

		public String getLanguageId() {
			return languageId;
		}

		/**
		 * The cache is dropped before the id changes so getLanguage never returns the language of
		 * an older id.
		 */
		public void setLanguageId(String languageId) {
			language = null;
			this.languageId = languageId;
		}

		/**
		 * Assigned in onCreate, which keeps registration before the fragment is started, as
		 * AndroidX requires for registerForActivityResult.
		 */
		public ActivityResultLauncher<Intent> selectCountryActivityResultLauncher;
		public ActivityResultLauncher<Intent> selectLanguageActivityResultLauncher;
		public ActivityResultLauncher<Intent> importContactActivityResultLauncher;
		ActivityResultLauncher<Intent> editParticipantActivityResultLauncher;

		/**
		 * Registered during field initialisation, so it exists before onCreate. A granted
		 * permission goes on to the contact picker; a refusal shows a message and nothing is
		 * imported.
		 */
		private ActivityResultLauncher<String> readContactsPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
			@Override
			public void onActivityResult(Boolean result) {
				if(result) {
					readContactsPermissionGranted();
				} else {
					readContactsPermissionDenied();
				}
			}
		});

		/**
		 * Asks what to do with an already set language; it calls back into its target
		 * CustomerEditFragment, so the target must be set before it is shown.
		 */
		public static class ConfirmChangeLanguageDialog extends SSConfirmDialogFragment {
		
			@Override
			protected void onPositiveClick() {
				((CustomerEditFragment)getTargetFragment()).changeLanguage();
			
				// The fragment's change is started before the dialog's own handling runs.
				super.onPositiveClick();
			}
		
			@Override
			protected void onNegativeClick() {
				((CustomerEditFragment)getTargetFragment()).clearLanguage();
				// Negative removes the language at once, without opening the picker.
				super.onNegativeClick();
			}
		
			@Override
			protected void onNeutralClick() {
				// Neutral only closes the dialog, leaving the language as it was.
				super.onNeutralClick();
			}
		
		}
	
		/**
		 * Kept so onCreate can point the dialog back at this fragment.
		 */
		protected ConfirmChangeLanguageDialog confirmChangeLanguageDialog;
	
		/**
		 * Used only when a language is already set; without one the language form opens the picker
		 * directly.
		 */
		protected void confirmChangeLanguage() {
			// No dialog is shown once the host activity is gone or finishing.
			if(getActivity() == null || getActivity().isFinishing()) {
				return;
			}
	
			confirmChangeLanguageDialog = new ConfirmChangeLanguageDialog();
			confirmChangeLanguageDialog.setTarget(this);
			confirmChangeLanguageDialog.setTitle(getString(R.string.title_confirm_change_customer_language));
			confirmChangeLanguageDialog.setMessage(getString(R.string.message_confirm_change_language));
			confirmChangeLanguageDialog.setPositiveText(getString(R.string.action_select_new_language));
			confirmChangeLanguageDialog.setNegativeText(getString(R.string.action_clear_language));
			confirmChangeLanguageDialog.setNeutralText(getString(R.string.action_cancel));
			confirmChangeLanguageDialog.show(getParentFragmentManager());
		};
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Every view field is looked up on the view returned by the superclass, so later
			// methods such as load and validate must run after this.
			View view = super.onCreateView(inflater, container, savedInstanceState);

			importFromContactsButton = view.findViewById(R.id.import_from_contacts_button);
			importFromContactsDivider = view.findViewById(R.id.import_from_contacts_divider);

			nameView = view.findViewById(R.id.name);
			emailView = view.findViewById(R.id.email);
			// Attaches the invalid-email warning to the email field while the user types; validate
			// still runs its own email check.
			EmailWarningTextWatcher.attach(emailView, false, getString(R.string.warning_invalid_email));
			discountView = view.findViewById(R.id.discount);
			paymentTermsView = view.findViewById(R.id.payment_terms);
			chargeGstView = view.findViewById(R.id.charge_gst);
			referenceView = view.findViewById(R.id.contact_person);
			phone1View = view.findViewById(R.id.phone1);
			phone2View = view.findViewById(R.id.phone2);
			streetView = view.findViewById(R.id.street);
			cityView = view.findViewById(R.id.city);
			postCodeView = view.findViewById(R.id.post_code);
			stateView = view.findViewById(R.id.state);
			countryForm = view.findViewById(R.id.country_form);
			countryView = view.findViewById(R.id.country);
			languageForm = view.findViewById(R.id.language_form);
			languageView = view.findViewById(R.id.language);
			reverseGstView = view.findViewById(R.id.reverse_gst);
			gstRegistrationNumberView = view.findViewById(R.id.gst_registration_number);
			extraInfoView = view.findViewById(R.id.extra_info);
			printExtraInfoView = view.findViewById(R.id.print_extra_info);
			disabledView = view.findViewById(R.id.disabled);
			participantView = view.findViewById(R.id.participant_form);
			participantLabel = view.findViewById(R.id.einvoice_value_label);
			participantValue = view.findViewById(R.id.participant_value);

			// The participant form opens the verify screen for a stored customer, or the create
			// screen for an unsaved one with the name, GST number and current participant id typed
			// so far; both results arrive in editParticipantActivityResultLauncher.
			participantView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getActivity() == null || getActivity().isFinishing()) {
						return;
					}

					if (getCustomer() != null) {
						Intent i = new Intent();
						i.setClass(getActivity(), ParticipantVerifyActivity.class);
						// The existing customer is passed as its class name and id rather than as
						// the object.
						i.putExtra("au.com.welriza.android.activity.einvoiceParentType", getCustomer().getClass().getName());
						i.putExtra("au.com.welriza.android.activity.einvoiceParentId", getCustomer().getId());
						i.putExtra("themeName", "invoice");
						editParticipantActivityResultLauncher.launch(i);
					} else {
						Intent i = new Intent();
						i.setClass(getActivity(), ParticipantVerifyCreateActivity.class);
						i.putExtra("au.com.welriza.android.activity.einvoiceCustomerName", nameView.getText().toString());
						i.putExtra("au.com.welriza.android.activity.einvoiceCustomerGST", gstRegistrationNumberView.getText().toString());
						i.putExtra("au.com.welriza.android.activity.einvoiceCustomerPeppol", participantValue.getText().toString());
						i.putExtra("themeName", "invoice");

						editParticipantActivityResultLauncher.launch(i);
					}
				}
			});

			// The hint shows the default due days, so an empty field reads as that default; an
			// empty value is saved as null.
			paymentTermsView.setHint(Integer.toString(SettingsHelper.instance().getDefaultInvoiceDueDays()));

			// Saved state wins over arguments, and only saved state carries the two language
			// flags; on first creation both flags stay false.
			if (savedInstanceState != null) {
				setCountryCode(savedInstanceState.getString(COUNTRY_CODE));
				setLanguageId(savedInstanceState.getString(LANGUAGE_ID));
				languageRemoved = savedInstanceState.getBoolean("languageRemoved");
				languageChanged = savedInstanceState.getBoolean("languageChanged");
			} else if (getArguments() != null) {
				setCountryCode(getArguments().getString(COUNTRY_CODE));
				setLanguageId(getArguments().getString(LANGUAGE_ID));
			}

			((SoftKeyboardHandledLinearLayout)view.findViewById(R.id.main_view)).setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
				// Dropping focus from the numeric fields when the keyboard hides leaves no
				// half-edited number selected.
				public void onSoftKeyboardHide() {
					discountView.clearFocus();
					paymentTermsView.clearFocus();
				}
	
				public void onSoftKeyboardShow() {}
			});

			importFromContactsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideKeyboard();
					importFromContacts();
				}
			});

			countryForm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeCountry();
				}
			});

			languageForm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no language set the picker opens straight away; otherwise the user
					// first chooses between a new language and clearing it.
					Language language = getLanguage();

					if (language == null) {
						changeLanguage();
					} else {
						confirmChangeLanguage();
					}
				}
			});

			// Checking reverse GST unchecks and disables charge GST; unchecking it only re-enables
			// charge GST and does not check it again.
			reverseGstView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						chargeGstView.setChecked(false);
						chargeGstView.setEnabled(false);
					} else {
						chargeGstView.setEnabled(true);
					}
				}
			});

			// Selecting all on focus lets a typed value replace the old number instead of being
			// appended to it.
			SSUtil.setSelectAllOnFocus(discountView);
			SSUtil.setSelectAllOnFocus(paymentTermsView);

			return view;
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// A dialog held from before gets this fragment as its target again.
			if (confirmChangeLanguageDialog != null) {
				confirmChangeLanguageDialog.setTarget(this);
			}

			// A selected country code replaces the held one and loadCountry shows its name; a
			// cancelled pick changes nothing.
			selectCountryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}
		
					if (result.getResultCode() == Activity.RESULT_OK) {
						String selectedCountryCode = result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemCode");
						setCountryCode(selectedCountryCode);
						loadCountry();
					}
		
				}
			});

			// An empty selected code means the user chose no language, which is recorded as a
			// removal; either way languageChanged is set so the next save writes the language.
			selectLanguageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}
	
					if (result.getResultCode() == Activity.RESULT_OK) {
						String selectedLanguageId = result.getData().getStringExtra("au.com.welriza.android.activity.selectedItemCode");
						boolean clearLanguage = SSUtil.empty(selectedLanguageId);

						if (clearLanguage) {
							setLanguageId(null);
							languageRemoved = true;
						} else {
							setLanguageId(selectedLanguageId);
							languageRemoved = false;
						}

						languageChanged = true;
						loadLanguage();
					}
				}
			});

			// The picked contact comes back as a content URI, which loadFromImportedContact reads.
			importContactActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}

					if (result.getResultCode() == Activity.RESULT_OK) {
						Uri contractUri = result.getData().getData();
						loadFromImportedContact(contractUri);
					}
				}
			});

			// Both OK and CANCELED are handled. For a stored customer load() rebuilds the form
			// from the customer; for a new one only a returned peppolid is shown, and applyChanges
			// saves it with the new customer.
			editParticipantActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}

					if(result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED) {
						if (getCustomer() != null) {
							// Opened from the context of a customer, just reload from db.
							load();
						} else {
							// Opened from the context of a new customer, so get the peppolId from the result.
							Intent data = result.getData();

							if (data != null) {
								String participantId = data.getStringExtra("peppolid");
	
								if (participantId != null) {
									participantValue.setText(participantId);
								}
							}
						}
					}
				}
			});

			// super.onCreate runs after all launchers are registered.
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);

			// The import item's visibility is set once the menu exists, since load may have run
			// before it did.
			updateOptionsMenu();
		}

		public boolean onOptionsItemSelected(MenuItem item) {
			if(item.getItemId() == R.id.menu_import_from_contacts) {
				importFromContacts();
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}

		/**
		 * Every import goes through the permission request; if READ_CONTACTS is already held, the
		 * RequestPermission contract reports true without prompting.
		 */
		protected void importFromContacts() {
			if(getActivity() == null) {
				return;
			}

			readContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
		}

		/**
		 * Opens the system contact picker; when no app can handle ACTION_PICK the launch throws
		 * ActivityNotFoundException and a message is shown instead.
		 */
		protected void selectContactForImport() {
			if(getActivity() == null) {
				return;
			}

			Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

			try {
				importContactActivityResultLauncher.launch(i);
			} catch(ActivityNotFoundException e) {
				if (getActivity() != null) {
					DialogHelperOld.displayMessage(getActivity(), getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
				}
			}
		}

		public void readContactsPermissionGranted() {
			if(getActivity() == null) {
				return;
			}

			selectContactForImport();
		}

		public void readContactsPermissionDenied() {
			if(getActivity() == null) {
				return;
			}

			DialogHelperOld.displayMessage(getActivity(), getString(R.string.title_access_denied), getString(R.string.message_could_not_add_customer_from_contacts));
		}

		protected void changeCountry() {
			Intent i = new Intent();
			i.putExtra("themeName", "customer");
			i.putExtra("au.com.welriza.android.activity.selectedItemCode", getCountryCode());
			i.setClass(getActivity(), SelectCountryActivity.class);

			selectCountryActivityResultLauncher.launch(i);
		}

		protected void changeLanguage() {
			languageView.setError(null);
	
			Intent i = new Intent();
			i.putExtra("themeName", "customer");
			i.putExtra("useNativeLanguageForDisplay", false);
			i.putExtra("au.com.welriza.android.activity.selectedItemCode", getLanguageId());
			i.setClass(getActivity(), SelectLanguageActivity.class);
	
			selectLanguageActivityResultLauncher.launch(i);
		}
		
		protected void clearLanguage() {
			languageView.setError(null);
	
			setLanguageId(null);
			languageRemoved = true;
			languageChanged = true;
			loadLanguage();
		}


		/**
		 * Reads the picked contact's row for its id and name, then runs three queries keyed on
		 * that id: postal address, phone numbers and email. Only values found overwrite the form,
		 * so fields the contact lacks keep whatever the user had typed; a null URI or cursor does
		 * nothing.
		 */
		protected void loadFromImportedContact (Uri contractUri) {
			if(contractUri != null) {
				android.database.Cursor cur = getActivity().getContentResolver().query(contractUri, null, null, null, null);

				if(cur != null && !cur.isClosed()) {
					if (cur.moveToFirst()) {
						String id;
						boolean hasPhoneNumber;
						String name;
						Cursor pCur;
						String street;
						String city;
						String postCode;
						String state;
						final Map<Integer, String> phoneMap = new HashMap<Integer, String>();

						int index; // helper var for getting the column index
						index = cur.getColumnIndex(ContactsContract.Contacts._ID);
						// The postal, phone and email queries all filter by this id, so without it
						// nothing else can be read.
						if( index == -1) return; // if there is no ID our query fails!

						id = cur.getString(index); 

						index = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

						if(index != -1) { // if index is invalid, the column does not exist
							name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
							nameView.setText(name);
						}

						index = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
						// A missing HAS_PHONE_NUMBER column counts as 0, which skips the phone
						// query.
						hasPhoneNumber = 0 < (index == -1 ? 0 : cur.getInt(index));					

						// get the postal address of the contact
						pCur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
						},
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
						new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
						null);	

						if (pCur.moveToFirst()) { // only the first address is used
							index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);

							if(index != -1) {
								street = pCur.getString(index);
								streetView.setText(street);
							}

							index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);

							if(index != -1) {
								city = pCur.getString(index);
								cityView.setText(city);
							}

							index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);

							if(index != -1) {
								postCode = pCur.getString(index);
								postCodeView.setText(postCode);
							}

							index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);

							// State is assigned inside the condition. When REGION is missing or
							// empty, NEIGHBORHOOD is tried and set only if non-empty; when both
							// are empty the state field keeps its text.
							if(index == -1 || SSUtil.empty(state = pCur.getString(index))) { // if region not found then look for neighbourhood
								index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);

								if(index != -1) {
									state = pCur.getString(index);
									if(!SSUtil.empty(state)) {
										stateView.setText(state);
									}

								}
							} else {
								stateView.setText(state);
							}

							index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);

							if(index != -1) {
								String countryName = pCur.getString(index);

								if(!SSUtil.empty(countryName)) {

									// Only country names that match a known Country change the
									// held code and the displayed name.
									Country country2 = Country.getCountryForName(getActivity(), countryName);

									if(country2 != null) {
										// Setting the held code as well as the name means
										// applyChanges saves this country with the address.
										setCountryCode(country2.getIsoCode());
										countryView.setText(country2.getName());
									}
								}
							}
						}

						// The postal cursor is closed before the variable is reused for the phone
						// query.
						pCur.close();

						// get the phone numbers of the contact, keyed by phone type
						if (hasPhoneNumber) { 
							pCur = getActivity().getContentResolver().query( // pCur is reused here
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[]{id},
							null);
	
							// Numbers are keyed by phone type, so a second number of the same type
							// overwrites the first; rows with a missing number or type 0
							// (TYPE_CUSTOM) are skipped.
							while (pCur.moveToNext()) {					
								index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

								String phoneNo = index == -1 ? null : pCur.getString(index);
								index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
								int phoneType = index == -1 ? 0 : pCur.getInt(index);

								if(phoneType > 0 && !SSUtil.empty(phoneNo)) {
									phoneMap.put(phoneType, phoneNo);
								}
							}

							// Both loops walk the HashMap's key order, not the order of the
							// contact rows.
							boolean addedPhone1 = false;
							boolean addedPhone2 = false;
							String phone1AddToField = null;
							String phone2AddToField = null;

							// the mobile number is preferred for the first number
							for(int phoneMetaType : phoneMap.keySet()) {
								if(!addedPhone1 && phoneMetaType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
									phone1AddToField = phoneMap.get(phoneMetaType);
									addedPhone1 = true;
								}
							}

							// without a mobile the first number found is used, the second is the first non-mobile number
							for(int phoneMetaType : phoneMap.keySet()) {
								// Example: with a home number and a mobile, the first loop takes
								// the mobile as phone1AddToField and this loop takes the home
								// number as phone2AddToField; with home and work only, the first
								// key here becomes phone1AddToField and the next becomes
								// phone2AddToField.
								if(!addedPhone1) {
									phone1AddToField = phoneMap.get(phoneMetaType);
									addedPhone1 = true;
								} else if(!addedPhone2 && phoneMetaType != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
									phone2AddToField = phoneMap.get(phoneMetaType);
									addedPhone2 = true;
								}
							}

							if(!SSUtil.empty(phone1AddToField)) {
								phone2View.setText(phone1AddToField);
							}

							if(!SSUtil.empty(phone2AddToField)) {
								phone1View.setText(phone2AddToField);
							}

							pCur.close();
						}

						// Only the first email row is used and only when non-empty.
						pCur = getActivity().getContentResolver().query( // pCur is reused here
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[]{id},
						null);

						if (pCur.moveToFirst()) {
							index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

							if(index != -1) {
								String emailAddr = pCur.getString(index);

								if(!SSUtil.empty(emailAddr)) {
									emailView.setText(emailAddr);
								}
							}
						}


						pCur.close();
					}
					cur.close();
				}
			}
		}

		@Override
		public void onPause() {
			// Location updates stop while paused so no address arrives while the screen is in the
			// background.
			if (hasLocationProvider() && locationRetriver != null) {
				locationRetriver.stop();
			}

			super.onPause();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Stores the held country, language and both flags so a recreated fragment restores
			// them in onCreateView.
			outState.putString(COUNTRY_CODE, getCountryCode());
			outState.putString(LANGUAGE_ID, getLanguageId());
			outState.putBoolean("languageChanged", languageChanged);
			outState.putBoolean("languageRemoved", languageRemoved);
			super.onSaveInstanceState(outState);
		}
	
		@Override
		protected void entityChangedHook() {
			setCountryCode(null);
		}

		/**
		 * Resets the form to new-customer defaults (charge GST and print extra info on, reverse
		 * GST and disabled off) and then overwrites them from the customer when one exists. GST
		 * switches follow the settings, and the participant form stays hidden unless the tenant
		 * uses Peppol.
		 */
		@Override
		public void load() {
			entity = null;

			chargeGstView.setChecked(true);
			reverseGstView.setChecked(false);
			printExtraInfoView.setChecked(true);
			disabledView.setChecked(false);
			
			if (SettingsHelper.instance().getUseGst()) {
				chargeGstView.setVisibility(View.VISIBLE);
			} else {
				chargeGstView.setVisibility(View.GONE);
			}

			if (SettingsHelper.instance().getUseReverseGst()) {
				reverseGstView.setVisibility(View.VISIBLE);
			} else {
				reverseGstView.setVisibility(View.GONE);
			}


			Customer customer = getCustomer();
			participantView.setVisibility(View.GONE);

			if (customer != null) {
				// A customer without an address gets an empty one, so the address getters below
				// have an object to read.
				if(customer.getAddress() == null) {
					customer.setAddress(new Address());
				}

				nameView.setText(customer.getName());
				emailView.setText(customer.getAddress().getEmail());
				// The discount is formatted for input so validate and applyChanges can parse it
				// back with the same helpers.
				discountView.setText(SSUtil.formatNumberForInput(getActivity(), customer.getDiscount()));

				if (customer.getPaymentTerms() != null) {
					paymentTermsView.setText(Integer.toString(customer.getPaymentTerms()));
				} else {
					paymentTermsView.setText("");
				}

				chargeGstView.setChecked(customer.getChargeGST());
				referenceView.setText(customer.getAddress().getReference());
				phone1View.setText(customer.getAddress().getPhone1());
				phone2View.setText(customer.getAddress().getPhone2());
				streetView.setText(customer.getAddress().getStreetAddress());
				cityView.setText(customer.getAddress().getCity());
				postCodeView.setText(customer.getAddress().getPostCode());
				stateView.setText(customer.getAddress().getStateOrTerritory());
				reverseGstView.setChecked(customer.getReverseGst());
				gstRegistrationNumberView.setText(customer.getGstRegistrationNumber());
				extraInfoView.setText(customer.getExtraInfo());
				printExtraInfoView.setChecked(customer.getPrintExtraInfo());
				disabledView.setChecked(customer.getDisabled());

			}

			Tenant tenant = Tenant.getTenant(getActivity());

			// A null platform label is passed on as null into the prompt string.
			if (tenant != null && tenant.usePeppol()) {
				participantView.setVisibility(View.VISIBLE);
				EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);
				String platformName = platform != null 
					? platform.label
					: null;
				participantLabel.setText(getString(R.string.lbl_platform_participant_id_edit_prompt, platformName));
					
				if (getCustomer() != null) {
					participantValue.setText(getCustomer().getPeppolId());
				}
			}

			// Country and language are resolved before super.load() runs.
			loadCountry();
			loadLanguage();
			super.load();

			// Import is offered only for an unsaved customer, one that is null or has no id yet.
			if (customer != null && customer.getId() != null) {
				importFromContactsButton.setVisibility(View.GONE);
				importFromContactsDivider.setVisibility(View.GONE);
			} else {
				importFromContactsButton.setVisibility(View.VISIBLE);
				importFromContactsDivider.setVisibility(View.VISIBLE);
			}

			updateOptionsMenu();
		}

		/**
		 * The menu can still be null before onCreateOptionsMenu runs, so this is also called from
		 * there; the item follows the same rule as the import button in load.
		 */
		@Override
		protected void updateOptionsMenu() {
			MenuItem importFromContacts = null;

			if (menu != null) {
				importFromContacts = menu.findItem(R.id.menu_import_from_contacts);
			}

			if (getCustomer() != null && getCustomer().getId() != null) {
				if (importFromContacts != null) {
					importFromContacts.setVisible(false);
				}
			} else if (importFromContacts != null) {
				importFromContacts.setVisible(true);
			}
		}

		/**
		 * Order of sources: the held code, then the customer's address, then the tenant only when
		 * there is no customer. Example: a new customer with tenant code AU shows AU's name; a
		 * stored customer whose address code is null stays null and shows an empty field, since
		 * its address exists and the tenant is never asked.
		 */
		protected void loadCountry() {
			// Load the countryCode for name display.
			Customer customer = getCustomer();

			if (customer != null) {
				if(customer.getAddress() == null) {
					customer.setAddress(new Address());
				}

				if(getCountryCode() == null) {
					setCountryCode(customer.getAddress().getCountryIsoCode());
				}

			}

			if (getCountryCode() == null) {
				if(customer == null || customer.getAddress() == null) {
					Tenant tenant = Tenant.getTenant(getActivity());
					if(tenant != null) {
						setCountryCode(tenant.getCountryIsoCode());
					}
				}
			}

			if(SSUtil.empty(getCountryCode())) {
				countryView.setText("");
			} else {
				Country country = Country.getCountry(getActivity(), getCountryCode());

				// An unknown code leaves the displayed country text unchanged.
				if(country != null) {
					countryView.setText(country.getName());
				}
			}
		}
	
		/**
		 * The stored language is taken only when none is held and the user has not cleared it; a
		 * cleared or empty id shows blank, and a lookup that finds nothing leaves the text as it
		 * was.
		 */
		protected void loadLanguage() {
			Customer customer = getCustomer();

			if (customer != null && getLanguageId() == null && !languageRemoved) {
				setLanguageId(customer.getLanguageId());
			}

			if (languageRemoved) {
				languageView.setText("");
			} else if (SSUtil.empty(getLanguageId())) {
				languageView.setText("");
			} else {
				if (getLanguage() != null) {
					languageView.setText(getLanguage().toString());
				}
			}
		}

		/**
		 * Fills the address fields from a location lookup; each field is replaced only when the
		 * returned value is non-blank, so a partial result keeps the other typed values.
		 */
		@Override
		protected void updateAddressValues(LocationAddress returnedAddress) {
			// Only override the fields for which the returned address has a value.

			if(returnedAddress.streetAddress != null && returnedAddress.streetAddress.trim().length() > 0) {
				streetView.setText(returnedAddress.streetAddress);
			} 
			
			if(returnedAddress.city != null && returnedAddress.city.trim().length() > 0) {
				cityView.setText(returnedAddress.city);
			}
			
			if(returnedAddress.postCode != null && returnedAddress.postCode.trim().length() > 0) {
				postCodeView.setText(returnedAddress.postCode);
			}
			
			if(returnedAddress.state != null && returnedAddress.state.trim().length() > 0) {
				stateView.setText(returnedAddress.state);
			}
			
			if(returnedAddress.countryIsoCode != null && returnedAddress.countryIsoCode.trim().length() > 0) {
				// The code is held like any other country choice and saved with the address in
				// applyChanges.
				setCountryCode(returnedAddress.countryIsoCode);
				Country country = Country.getCountry(getActivity(), getCountryCode());

				if(country != null) {
					countryView.setText(country.getName());
				}
			}

			if(getActivity() != null && getActivity() != null && !getActivity().isFinishing()) {
				Toast.makeText(getActivity(), R.string.message_address_updated, Toast.LENGTH_SHORT).show();
			}
		}
	
		/**
		 * Clears old errors, marks every failing field and focuses only the first one in check
		 * order (name, email, discount, payment terms, charge GST, GST number); returns true only
		 * when nothing failed.
		 */
		@Override
		public boolean validate() {
			if (getActivity() == null || getActivity().isFinishing()) {
				return false;
			}
	
			boolean needsFocus = false;

			nameView.setError(null);
			emailView.setError(null);
			discountView.setError(null);
			paymentTermsView.setError(null);
			chargeGstView.setError(null);
			reverseGstView.setError(null);
			gstRegistrationNumberView.setError(null);

			String name = nameView.getText().toString().trim();

			if(name != null) {
				name = SSUtil.trimWhitespace(name);
			}

			String email = emailView.getText().toString().trim();
			String discount = discountView.getText().toString();
			String paymentTerms = paymentTermsView.getText().toString();

			// Name is required; it is trimmed and inner whitespace passes through
			// SSUtil.trimWhitespace before the empty test.
			if (SSUtil.empty(name.trim())) {
				nameView.setError(getString(R.string.error_field_required));
				nameView.requestFocus();
				needsFocus = true;
			}

			// An empty email is allowed; only a non-empty one must pass the simple format check.
			if(!SSUtil.empty(email) && !SSUtil.validateEmailSimple(email, false)) {
				emailView.setError(getString(R.string.error_invalid_email));

				if(!needsFocus) {
					needsFocus = true;
					emailView.requestFocus();
				}
			}

			// An empty discount is allowed; otherwise it must parse and lie from 0 to 100
			// inclusive. Example: 100 passes, 150 or -1 is marked, and text that does not parse
			// gets the same error.
			if(!SSUtil.empty(discount)) {
				try {
					BigDecimal discountValue = SSUtil.parseNumberFromInput(discountView);
		
					if(discountValue.compareTo(BigDecimal.ZERO) < 0 || discountValue.compareTo(new BigDecimal("100")) > 0) {
						discountView.setError(getString(R.string.error_invalid_discount));
		
						if(!needsFocus) {
							needsFocus = true;
							discountView.requestFocus();
						}
					}
				} catch (Exception e) {
					discountView.setError(getString(R.string.error_invalid_discount));
		
					if(!needsFocus) {
						needsFocus = true;
						discountView.requestFocus();
					}
				}
			}

			// An empty value falls back to the default. Otherwise, for example, abc gets the
			// invalid-number error and 1000 the range error, since only 0 to 999 days are
			// accepted.
			if (!SSUtil.empty(paymentTerms)) {
				boolean invalidNumber = false;
				Integer paymentTermsDays = 0;
				
				try {
					paymentTermsDays = Integer.parseInt(paymentTerms);
				} catch (Exception e) {
					invalidNumber = true;
				}

				if (invalidNumber){
					paymentTermsView.setError(getString(R.string.error_invalid_number));

					if (!needsFocus) {
						needsFocus = true;
						paymentTermsView.requestFocus();
					}
				} else if (paymentTermsDays < 0 || paymentTermsDays > 999) {
					paymentTermsView.setError(getString(R.string.error_payment_terms_not_within_range));

					if (!needsFocus) {
						needsFocus = true;
						paymentTermsView.requestFocus();
					}
				}
			}

			// These checks run only when the reverse GST setting is on: reverse GST cannot be
			// combined with charge GST and needs a GST registration number.
			if (SettingsHelper.instance().getUseReverseGst() && reverseGstView.isChecked()) {
				if (chargeGstView.isChecked()) {
					chargeGstView.setError(getString(R.string.error_charge_gst_not_allowed_with_reverse_gst));

					if(!needsFocus) {
						needsFocus = true;
						chargeGstView.requestFocus();
					}
				}

				if (SSUtil.empty(gstRegistrationNumberView.getText())) {
					gstRegistrationNumberView.setError(getString(R.string.error_gst_regnumber_must_be_entered_with_reverse_gst));

					if(!needsFocus) {
						needsFocus = true;
						gstRegistrationNumberView.requestFocus();
					}
				}
			}

			return !needsFocus;
		}

		/**
		 * Builds a new Customer when none is loaded, then saves the address only when it differs
		 * and the customer only when anything differs; it returns the customer whether or not a
		 * save happened.
		 */
		@Override
		protected Customer applyChanges() {
			Customer customer = getCustomer();
			boolean changed = false;
			boolean isNew = false;
			boolean addressChanged = false;

			if(customer == null) {
				customer = new Customer();
				isNew = true;
			}

			// A customer without an address always gets one saved from the form fields.
			if(customer.getAddress() == null) {
				customer.setAddress(new Address());
				addressChanged = true;
			} else {
				addressChanged = anyAdressChanges();
			}

			// A new customer always counts as changed, so it is saved even when every field
			// matches the defaults.
			changed = isNew || anyCustomerChanges();

			if(addressChanged || changed || languageChanged) {
				Address add = customer.getAddress();
		
				if(addressChanged) {
					add.setEmail(emailView.getText().toString().trim());
					add.setReference(referenceView.getText().toString());
					add.setPhone1(phone1View.getText().toString());
					add.setPhone2(phone2View.getText().toString());
					add.setStreetAddress(streetView.getText().toString());
					add.setCity(cityView.getText().toString());
					add.setPostCode(postCodeView.getText().toString());
					add.setStateOrTerritory(stateView.getText().toString());
					add.setCountryIsoCode(getCountryCode());
		
					// The address is stored first, and changed is forced so the customer is saved
					// along with it.
					Address.updateOrAdd(getActivity(), add); 

					changed = true;
				}

				if (languageChanged) {
					// getLanguage() is null after a clear, so a removal is written as no language.
					customer.setLanguage(getLanguage());
					changed = true;
				}

				if(changed) {
					customer.setName(nameView.getText().toString());
					customer.setDiscount(SSUtil.parseNumberFromInputNoException(discountView));
					// Relies on the text having passed validate; a non-numeric value would throw
					// NumberFormatException here.
					customer.setPaymentTerms(SSUtil.empty(paymentTermsView.getText().toString()) ? null : Integer.parseInt(paymentTermsView.getText().toString()));
					customer.setChargeGST(chargeGstView.isChecked());
					customer.setReverseGst(reverseGstView.isChecked());
					customer.setGstRegistrationNumber(gstRegistrationNumberView.getText().toString());
					customer.setExtraInfo(extraInfoView.getText().toString());
					customer.setPrintExtraInfo(printExtraInfoView.isChecked());
					customer.setDisabled(disabledView.isChecked());
					// A new customer keeps the participant id that the verify screen returned.
					if(isNew && !SSUtil.empty(participantValue.getText().toString())) {
						customer.setPeppolId(participantValue.getText().toString());
					}
		
					Customer.updateOrAdd(getActivity(), customer);
					// A sync is started only after a save.
					performSync();
				}
			}

			return customer;
		}
	
		@Override
		public boolean anyChanges() {
			return anyCustomerChanges() || anyAdressChanges();
		}

		/**
		 * For an unsaved customer the comparison runs against a blank Customer. A missing address
		 * is created on the customer and the held country code is cleared, so calling this has
		 * side effects on both.
		 */
		protected boolean anyAdressChanges() {
			Customer customer = getCustomer();

			if (customer == null) {
				customer = new Customer();
			}

			if(customer.getAddress() == null) {
				customer.setAddress(new Address());
				setCountryCode(null);
			}

			return anyAdressChanges(customer.getAddress());
		}
	
		/**
		 * The email is trimmed here as in applyChanges, so trailing spaces alone do not count as a
		 * change; the held country code is compared with the address code.
		 */
		protected boolean anyAdressChanges(Address add) {
			if(add == null) {
				return false;
			}

			if(SSComparer.isNotEqual(add.getReference(), referenceView.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(add.getEmail(), emailView.getText().toString().trim())){ return true; }

			if(SSComparer.isNotEqual(add.getPhone1(), phone1View.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(add.getPhone2(), phone2View.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(add.getStreetAddress(), streetView.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(add.getCity(), cityView.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(add.getPostCode(), postCodeView.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(add.getStateOrTerritory(), stateView.getText().toString())){ return true; }

			if(SSComparer.isNotEqual(getCountryCode(), add.getCountryIsoCode())){ return true; }

			return false;
		}

		/**
		 * Any language change counts at once; otherwise every customer field is compared with the
		 * form, against a blank Customer when none is loaded. Payment terms that do not parse
		 * compare as null, the same as an empty field.
		 */
		protected boolean anyCustomerChanges() {
			if (languageChanged) {
				return true;
			}

			Customer customer = getCustomer();
			Integer paymentTerms;

			if (customer == null) {
				customer = new Customer();
			}

			if(SSComparer.isNotEqual(customer.getName(), nameView.getText().toString())) { return true; }

			if (SSComparer.isNotEqual(customer.getDiscount(), SSUtil.parseNumberFromInputNoException(discountView))){ return true; }

			if (SSUtil.empty(paymentTermsView.getText().toString())) {
				paymentTerms = null;
			} else {
				try {
					paymentTerms = Integer.parseInt(paymentTermsView.getText().toString().trim());
				} catch (Exception e) {
					paymentTerms = null;
				}
			}

			if (SSComparer.isNotEqual(customer.getPaymentTerms(), paymentTerms)) { return true; }
			if (SSComparer.isNotEqual(customer.getChargeGST(), Boolean.valueOf(chargeGstView.isChecked()))){ return true; }
			if (SSComparer.isNotEqual(customer.getReverseGst(), Boolean.valueOf(reverseGstView.isChecked()))){ return true; }
			if (SSComparer.isNotEqual(customer.getGstRegistrationNumber(), gstRegistrationNumberView.getText().toString())) { return true; }
			if (SSComparer.isNotEqual(customer.getExtraInfo(), extraInfoView.getText().toString())) { return true; }
			if (SSComparer.isNotEqual(customer.getPrintExtraInfo(), Boolean.valueOf(printExtraInfoView.isChecked()))) { return true; }
			if (SSComparer.isNotEqual(customer.getDisabled(), Boolean.valueOf(disabledView.isChecked()))) { return true; }

			return false;
		}

		/**
		 * Resource and class hooks that EntityEditFragment reads for the customer form.
		 */
		@Override
		protected Class getEntityClass() {
			return Customer.class;
		}

		@Override
		protected int getLayoutRes() {
			return R.layout.customer_edit;
		}

		@Override
		protected int getAddTitleRes() {
			return R.string.title_add_customer;
		}

		@Override
		protected int getEditTitleRes() {
			return R.string.title_edit_customer;
		}

		@Override
		protected int getOptionsMenuRes() {
			return R.menu.customer_edit_menu;
		}

		protected void initViewHelp() {
		}
	}
}

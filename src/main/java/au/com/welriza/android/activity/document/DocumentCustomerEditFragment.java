/*
 * Edits which customer a document belongs to and the contact details stored on the document's own
 * address. load shows the document's customer and address, and a customer picked through the
 * launcher on the customer form goes through customerSelected. performSave validates, runs
 * applyChanges on the executor and posts a ChangesAppliedEvent. The handler for that event either
 * finishes or asks through ConfirmUpdateCustomerDialog whether to copy the details to the
 * customer. A yes runs updateCustomer, whose DocumentCustomerUpdatedEvent also finishes the
 * screen. customerId is the shared state kept across recreation, and customer caches its entity.
 */
package au.com.welriza.android.activity.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.SelectCustomerActivity;
import au.com.welriza.android.activity.dialog.ConfirmUpdateCustomerDialog;
import au.com.welriza.android.activity.dialog.CustomerUpdateable;
import au.com.welriza.android.event.DocumentCustomerUpdatedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits the customer of a Document and the contact details printed on it (contact person, street
 * address, phones and e-mail, kept in the document's own address). Picking another customer fills
 * in that customer's details. After saving, the user can copy changed contact details to the
 * customer as well. The screen returns the chosen customer id, which the display screen compares
 * with the customer it had before.
 */
public abstract class DocumentCustomerEditFragment extends EntityEditFragment implements CustomerUpdateable {

    /**
     * Posted once applyChanges has saved the document.
     */
    public static class ChangesAppliedEvent {

        protected Document document;

        public ChangesAppliedEvent(Document document) {
            this.document = document;
        }

        public Document getDocument() {
            return document;
        }
    }

    /**
     * Id of the picked customer; null until load takes it from the document, a customer is chosen,
     * or state is restored.
     */
    protected String customerId;
    /**
     * Cache for getCustomer; it is only assigned there and cleared in setCustomerId, so it always
     * matches customerId.
     */
    protected Customer customer;
    /**
     * Set by applyChanges: whether the last save wrote anything.
     */
    protected boolean documentChanged = false;

    protected View customerForm;
    protected TextView customerView;
    protected EditText contactPersonView;
    protected EditText streetView;
    protected EditText postCodeView;
    protected EditText cityView;
    protected EditText stateView;
    protected EditText phone1View;
    protected EditText phone2View;
    protected EditText emailView;

    /**
     * Kept so that onCreate can point a dialog still held by this instance back at it.
     */
    protected ConfirmUpdateCustomerDialog confirmUpdateCustomerDialog;
    /**
     * Registered in onCreate; a click on customerForm launches SelectCustomerActivity through it.
     */
    ActivityResultLauncher<Intent> selectCustomerActivityResultLauncher;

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
        return R.menu.document_customer_edit_menu;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.document_customer_edit;
    }

    public Document getDocument() {
        return (Document) getEntity();
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        // The cached customer is dropped so getCustomer cannot return the one for the old id.
        this.customer = null;
        this.customerId = customerId;
    }

    /**
     * The chosen customer, loaded lazily from customerId and cached.
     */
    public Customer getCustomer() {
        // After setCustomerId with a new id, the first call reads the database and later calls
        // reuse that entity until the id changes again; a null id gives null without a lookup.
        if (customer == null && getCustomerId() != null) {
            customer = (Customer) DomainDBEntity.getEntityForId(getActivity(), Customer.class, getCustomerId());
        }
        return customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A customer picked before recreation is kept; load only falls back to the document's
        // customer when none was picked.
        if (savedInstanceState != null) {
            setCustomerId(savedInstanceState.getString("customerId"));
        }

        // Points a dialog still held by this instance back at this fragment, so its answer reaches
        // it.
        if (confirmUpdateCustomerDialog != null) {
            confirmUpdateCustomerDialog.setTarget(this);
        }

        // Registered in onCreate, before the fragment is created, as the result API requires.
        selectCustomerActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A pick that arrives while the popup is closing is dropped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A cancelled pick, or a result without data, keeps the current customer.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    customerSelected(result.getData().getStringExtra(SelectCustomerActivity.SELECTED_CUSTOMER_ID));
                }
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("customerId", getCustomerId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up once here and used by load, validate and the address helpers, so
        // this must run before load.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        customerForm = view.findViewById(R.id.customer_form);
        customerView = (TextView) view.findViewById(R.id.customer);
        contactPersonView = (EditText) view.findViewById(R.id.contact_person);
        streetView = (EditText) view.findViewById(R.id.street);
        postCodeView = (EditText) view.findViewById(R.id.post_code);
        cityView = (EditText) view.findViewById(R.id.city);
        stateView = (EditText) view.findViewById(R.id.state);
        phone1View = (EditText) view.findViewById(R.id.phone1);
        phone2View = (EditText) view.findViewById(R.id.phone2);
        emailView = (EditText) view.findViewById(R.id.email);

        customerForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending customer-required error is cleared when the picker opens.
                customerView.setError(null);
                Intent intent = new Intent();
                intent.setClass(getActivity(), SelectCustomerActivity.class);
                selectCustomerActivityResultLauncher.launch(intent);
            }
        });

        return view;
    }

    @Override
    public void load() {
        // The cached entity is cleared first, so getDocument below fetches the document again
        // instead of reusing a stale one.
        entity = null;

        // When the document cannot be found, the views are left untouched and the base load is
        // skipped.
        Document document = getDocument();
        if (document == null)
            return;

        // Only the first load takes the document's customer; after a pick or a restore, a reload
        // keeps the picked one.
        if (getCustomerId() == null)
            setCustomerId(document.getCustomerId());

        customerView.setText(getCustomer() != null ? getCustomer().toString() : "");
        // Here the fields always come from the document's address; the customer's address only
        // fills them in customerSelected.
        setAddressViews(document.getAddress());

        super.load();
    }

    /**
     * Shows the chosen customer. A different customer than before also brings its own contact
     * details, replacing those on the screen.
     */
    protected void customerSelected(String id) {
        if (SSUtil.empty(id))
            return;

        // Example: picking the customer already shown gives changed false, so edits in the contact
        // fields stay; picking another customer fills them from that customer, unless it cannot be
        // loaded.
        boolean changed = !id.equals(getCustomerId());
        setCustomerId(id);
        customerView.setError(null);
        customerView.setText(getCustomer() != null ? getCustomer().toString() : "");
        if (changed && getCustomer() != null)
            setAddressViews(getCustomer().getAddress());
    }

    /**
     * A null address empties the contact fields.
     */
    protected void setAddressViews(Address address) {
        contactPersonView.setText(address != null ? address.getReference() : "");
        streetView.setText(address != null ? address.getStreetAddress() : "");
        postCodeView.setText(address != null ? address.getPostCode() : "");
        cityView.setText(address != null ? address.getCity() : "");
        stateView.setText(address != null ? address.getStateOrTerritory() : "");
        phone1View.setText(address != null ? address.getPhone1() : "");
        phone2View.setText(address != null ? address.getPhone2() : "");
        emailView.setText(address != null ? address.getEmail() : "");
    }

    /**
     * Puts the contact details on the screen into the address; the country is left as it is.
     */
    protected void setAddressValues(Address address) {
        address.setReference(contactPersonView.getText().toString());
        address.setStreetAddress(streetView.getText().toString());
        address.setPostCode(postCodeView.getText().toString());
        address.setCity(cityView.getText().toString());
        address.setStateOrTerritory(stateView.getText().toString());
        address.setPhone1(phone1View.getText().toString());
        address.setPhone2(phone2View.getText().toString());
        // Only the e-mail is trimmed, matching the trimmed value that anyAddressChanges compares
        // and validate checks.
        address.setEmail(emailView.getText().toString().trim());
    }

    /**
     * A missing address differs as soon as any contact field holds text.
     */
    protected boolean anyAddressChanges(Address address) {
        if (address == null) {
            return !SSUtil.empty(contactPersonView.getText()) || !SSUtil.empty(streetView.getText())
                    || !SSUtil.empty(postCodeView.getText()) || !SSUtil.empty(cityView.getText())
                    || !SSUtil.empty(stateView.getText()) || !SSUtil.empty(phone1View.getText())
                    || !SSUtil.empty(phone2View.getText()) || !SSUtil.empty(emailView.getText().toString().trim());
        }

        // Each field is compared with the screen text in the form setAddressValues would store, so
        // saving and then checking again reports no change; the first difference returns true.
        if (SSComparer.isNotEqual(address.getReference(), contactPersonView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getStreetAddress(), streetView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getPostCode(), postCodeView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getCity(), cityView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getStateOrTerritory(), stateView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getPhone1(), phone1View.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getPhone2(), phone2View.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(address.getEmail(), emailView.getText().toString().trim()))
            return true;

        return false;
    }

    protected boolean customerChanged(Document document) {
        // A null customerId never counts as a change. Example: document customer A with customerId
        // B is a change; customerId null is not.
        return getCustomerId() != null && !getCustomerId().equals(document.getCustomerId());
    }

    @Override
    protected boolean validate() {
        boolean cancel = false;

        customerView.setError(null);
        emailView.setError(null);

        // Checked through getCustomer, so an id whose entity cannot be loaded fails as well.
        if (getCustomer() == null) {
            customerView.setError(getString(R.string.error_customer_required));
            cancel = true;
        }

        String email = emailView.getText().toString().trim();
        // An empty e-mail is allowed; only text that fails SSUtil.validateEmailSimple is flagged.
        if (!SSUtil.empty(email) && !SSUtil.validateEmailSimple(email, false)) {
            emailView.setError(getString(R.string.error_invalid_email));
            // Focus moves to the e-mail only when no customer error was raised first.
            if (!cancel)
                emailView.requestFocus();
            cancel = true;
        }

        // True means the form may be saved.
        return !cancel;
    }

    /**
     * Saves on the executor like the base class, but reports with a ChangesAppliedEvent, since the
     * screen may still ask about the customer before it closes.
     */
    @Override
    protected void performSave() {
        if (validate()) {
            WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                public void run() {
                    Document document = applyChanges();
                    // When the document is missing, nothing is posted and the screen stays open.
                    if (document != null) {
                        EventHelper.post(new ChangesAppliedEvent(document));
                    }
                }
            });
        }
    }

    @Override
    protected Document applyChanges() {
        // Runs on the executor thread when called from performSave.
        Document document = getDocument();
        if (document == null)
            return null;

        // Unchanged fields are not written back, so neither the save nor a sync happens.
        documentChanged = anyChanges();
        // The unchanged document is still returned, so onChangesApplied runs and, with
        // documentChanged false, finishes without asking about the customer.
        if (!documentChanged)
            return document;

        // A new customer replaces the customer details on the document (GST flags, registration
        // number, extra info, Peppol id and the address, country included) before the contact
        // details on the screen are put on top.
        if (customerChanged(document) && getCustomer() != null) {
            document.setCustomer(getCustomer());
            document.updateCustomerInfo();
            document.setPeppolId(getCustomer().getPeppolId());
            document.updateAddress();
        }

        if (document.getAddress() == null) {
            // A document without an address gets a new one that takes the document's ready-to-sync
            // flag.
            Address address = new Address();
            address.setReadyToSync(document.isReadyToSync());
            document.setAddress(address);
        }
        // Screen values are written last, so they override whatever updateAddress copied from a
        // new customer.
        setAddressValues(document.getAddress());

        // The address is stored before the document that refers to it.
        DomainDBEntity.updateOrAdd(getActivity(), document.getAddress());
        DomainDBEntity.updateOrAdd(getActivity(), document);
        if (document.isReadyToSync())
            performSync();

        return document;
    }

    @Override
    public boolean anyChanges() {
        Document document = getDocument();
        if (document == null)
            return false;

        // Example: the same customer with one changed phone number gives true.
        return customerChanged(document) || anyAddressChanges(document.getAddress());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangesApplied(ChangesAppliedEvent event) {
        // A closing activity drops the event; documentChanged was set on the executor before this
        // event was posted.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // When the save changed the document and its contact details now differ from the
        // customer's own, the user is asked whether the customer should get them too.
        if (documentChanged && getCustomer() != null && anyAddressChanges(getCustomer().getAddress())) {
            // getCustomer is non-null here, which confirmUpdateCustomer relies on for the name in
            // its message.
            confirmUpdateCustomer();
        } else {
            finishWithResult();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomerUpdated(DocumentCustomerUpdatedEvent event) {
        // Reached after a yes answer even when the customer could not be loaded, since
        // updateCustomer posts the event in either case.
        finishWithResult();
    }

    protected void confirmUpdateCustomer() {
        confirmUpdateCustomerDialog = new ConfirmUpdateCustomerDialog();
        confirmUpdateCustomerDialog.setTarget(this);
        confirmUpdateCustomerDialog.setCustomerId(getCustomerId());
        confirmUpdateCustomerDialog.setTitle(getString(R.string.title_confirm_update_customer));
        confirmUpdateCustomerDialog.setMessage(getString(R.string.message_confirm_update_customer, getCustomer().getName()));
        confirmUpdateCustomerDialog.setPositiveText(getString(R.string.action_yes_please));
        confirmUpdateCustomerDialog.setNegativeText(getString(R.string.action_no_thanks));
        // The document is already saved, so the screen only closes through one of the two answers.
        confirmUpdateCustomerDialog.setCancelable(false);
        // setTarget links the dialog back here, and onCreate links it again after recreation.
        confirmUpdateCustomerDialog.show(getParentFragmentManager());
    }

    /**
     * Copies the contact details on the screen to the customer's address on the executor, then
     * posts a DocumentCustomerUpdatedEvent with the customer's id.
     */
    @Override
    public void updateCustomer(final String customerId) {
        WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
            public void run() {
                // The customer is read afresh by the given id instead of through the cache, and
                // the screen fields are read from this background thread.
                Customer customer = (Customer) DomainDBEntity.getEntityForId(getActivity(), Customer.class, customerId);
                if (customer != null) {
                    // Same missing-address handling as applyChanges, with the flag taken from the
                    // customer.
                    if (customer.getAddress() == null) {
                        Address address = new Address();
                        address.setReadyToSync(customer.isReadyToSync());
                        customer.setAddress(address);
                    }
                    setAddressValues(customer.getAddress());

                    // As in the customer editor, the address is stored first and the customer is
                    // saved with it.
                    DomainDBEntity.updateOrAdd(getActivity(), customer.getAddress());
                    DomainDBEntity.updateOrAdd(getActivity(), customer);
                    if (customer.isReadyToSync())
                        performSync();
                }
                // Posted even when no customer was found, so the screen still closes through
                // onCustomerUpdated.
                EventHelper.post(new DocumentCustomerUpdatedEvent(customerId));
            }
        });
    }

    @Override
    public void updateCustomerCancelled() {
        // A no answer closes the screen; the document was already saved.
        finishWithResult();
    }

    /**
     * Closes the screen, returning the document id and the chosen customer id.
     */
    protected void finishWithResult() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Outside a PopupActivity no result is set and the activity stays open.
        if (getActivity() instanceof PopupActivity) {
            Intent returnIntent = new Intent();
            // The document id goes under this literal key, next to the chosen customer id.
            returnIntent.putExtra("au.com.welriza.android.entityId", getEntityId());
            returnIntent.putExtra(SelectCustomerActivity.SELECTED_CUSTOMER_ID, getCustomerId());
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }
}

/*
 * Shows the invoices that are ready to sync, joined with their customer and address, with a text
 * search and paid, unpaid, part-paid and overdue filters that are kept as boolean preferences
 * under a key prefix. Adding an invoice is a chain of two result launchers: a customer picker,
 * then a draft invoice built on the background executor, stored, and opened in
 * InvoiceDisplayActivity. An OK result from the display records the invoice to position the list
 * on and may offer a payment-information tip, while a cancel deletes the draft in the background.
 * onCreateLoader copies the filter preferences into the loader, applyListFilter restarts it, and
 * the footer and empty text add a server note when older invoices were skipped.
 */
package au.com.welriza.android.activity.document.invoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.FilterListActivity;
import au.com.welriza.android.activity.SelectCustomerActivity;
import au.com.welriza.android.activity.document.DocumentListFragment;
import au.com.welriza.android.activity.settings.SystemSettingEditActivity;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.InvoiceFilterCursorLoader;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Fields used here but not declared, such as footerView, positionOnEntity, adapter, db,
 * currentFilter, isLoading, loadingForm and filterListActivityResultLauncher, are inherited from
 * DocumentListFragment.
 */
public class InvoiceListFragment extends DocumentListFragment {
    /**
     * Each filter choice is a boolean preference keyed as prefix plus item name, for example the
     * default prefix followed by the OVERDUE item's name; this prefix is used when the fragment
     * arguments give no non-empty custom one, so lists with different prefixes keep separate
     * filter choices.
     */
    public static final String
            DEFAULT_LIST_FILTER_PREFIX = "InvoiceList_";

    /**
     * Started by add() to open SelectCustomerActivity; an OK result hands the chosen customer id
     * to customerSelected.
     */
    ActivityResultLauncher<Intent> customerSelectedActivityResultLauncher;
    /**
     * Started by customerSelected with the freshly stored draft invoice, and handles what the
     * display activity returns.
     */
    ActivityResultLauncher<Intent> addInvoiceActivityResultLauncher;

    public InvoiceListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both launchers are registered here because registerForActivityResult must be called
        // before the fragment is started.
        super.onCreate(savedInstanceState);

        ActionBarHelper.setActionBarTitle(getAppCompatActivity(), R.string.title_activity_invoices);

        customerSelectedActivityResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // A result can arrive while the host activity is gone or
                                // finishing; returning early avoids touching a dead activity.
                                if ((getActivity() == null)
                                        || (getActivity().isFinishing())) {
                                    return;
                                }

                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    Intent data = result.getData();
                                    // A null or empty id is ignored later by customerSelected, so
                                    // no draft is created.
                                    String customerId =
                                            data.getStringExtra("au.com.welriza.android.activity.selectedCustomerId");

                                    customerSelected(customerId);
                                }
                            }
                        });

        addInvoiceActivityResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                if ((getActivity() == null)
                                        || (getActivity().isFinishing())) {
                                    return;
                                }

                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    if (result.getData() != null) {
                                        // The OK path reads the id under the entityId extra, while
                                        // the cancel path below reads the documentId extra.
                                        String invoiceId =
                                                result
                                                        .getData()
                                                        .getStringExtra("au.com.welriza.android.entityId");

                                        // An empty id leaves positionOnEntity at whatever value it
                                        // had before.
                                        if (!SSUtil.empty(invoiceId)) {
                                            InvoiceListFragment.this.positionOnEntity = invoiceId;
                                        }
                                    }
                                    // Runs on every OK result, whether or not an invoice id came
                                    // back.
                                    maybeDisplayBallonTips();
                                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                                    // A cancelled new invoice is deleted in the background
                                    try {
                                        // The draft created in customerSelected is looked up by id
                                        // and deleted on the executor so the database work stays
                                        // off the main thread; any exception is swallowed so a
                                        // failed lookup cannot crash the callback.
                                        if (result.getData() != null) {
                                            String invoiceId =
                                                    result
                                                            .getData()
                                                            .getStringExtra("au.com.welriza.android.documentId");

                                            if (!TextUtils.isEmpty(invoiceId)) {
                                                final Invoice invoice
                                                        = (Invoice)
                                                        Invoice
                                                                .getEntityForId(
                                                                        InvoiceListFragment
                                                                                .this
                                                                                .getContext(),
                                                                        Invoice
                                                                                .class,
                                                                        invoiceId);
                                                if (invoice != null) {
                                                    WelriZaApplication
                                                            .getInstance()
                                                            .getExecutorService()
                                                            .execute(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // getActivity() is read when the task runs, which
                                                                    // may be after the activity has gone.
                                                                    invoice
                                                                            .delete(getActivity(),
                                                                                    false);
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                }
                            }
                        });
    }

    /**
     * A new set is built on each call; payments matter because they change which rows the paid
     * filters keep, and settings because the footer and empty text read a global setting.
     */
    protected Set<String> getInterestingSyncEvents() {
        Set<String> interestingSyncEvents = new HashSet<>();

        interestingSyncEvents.add("SyncInvoicesChanged");
        interestingSyncEvents.add("SyncCustomersChanged");
        interestingSyncEvents.add("SyncAddressesChanged");
        interestingSyncEvents.add("SyncSettingsChanged");
        interestingSyncEvents.add("SyncPaymentsChanged");

        return interestingSyncEvents;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The base class handles the cursor first; this override only manages the footer that
        // explains older invoices remaining on the server.
        super.onLoadFinished(loader, data);

        ListView listView = getListView();

        if (listView != null) {
            if (PreferenceHelper.instance().getHasOldSkippedInvoices(getContext())) {
                // The footer is inflated once and reused across loads; passing a null parent and
                // false keeps it unattached until addFooterView.
                if (footerView == null) {
                    LayoutInflater inflater =
                            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    footerView = inflater.inflate(R.layout.invoice_list_footer, null, false);
                }

                TextView footerViewText = (TextView) footerView.findViewById(R.id.footer_view_text);

                if ((footerView != null) && (footerViewText != null)) {
                    GlobalSetting syncGlobalSetting
                            = GlobalSetting
                            .getSettingForName(
                                    getContext(),
                                    "MAX_INV_DAYS_SYNC");

                    // 730 is used when the MAX_INV_DAYS_SYNC global setting is absent; a setting
                    // whose integer value is 365 makes the text say 365 instead.
                    int maxInvoiceSyncDays = 730;
                    if (syncGlobalSetting != null) {
                        maxInvoiceSyncDays = syncGlobalSetting.getIntegerValue();
                    }

                    // The format arguments are the day count as a string and the server name from
                    // preferences.
                    footerViewText
                            .setText(
                                    getString(
                                            R.string.invoice_list_more_invoices_on_server_text,
                                            Integer.toString(maxInvoiceSyncDays),
                                            PreferenceHelper
                                                    .instance()
                                                    .getServer(getContext())));

                    // Loads repeat, so this check stops the same footer from being added a second
                    // time.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView, null, false);
                    }
                }
            } else if (footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }

    /**
     * Does nothing for a null or empty id; the database work runs on the executor, and the launch
     * is posted back to the main looper through the handler.
     */
    public void customerSelected(final String customerId) {
        if (!TextUtils.isEmpty(customerId)) {
            ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
            final Handler handler = new Handler(Looper.getMainLooper());

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    final Customer customer =
                            (Customer) DomainDBEntity.getEntityForId(Customer.class, customerId);

                    // A customer that cannot be found ends the task silently, and no draft is
                    // created or opened.
                    if (customer != null) {
                        final Invoice
                                invoice = new Invoice();

                        // With the flag false the draft stays out of this list, because buildQuery
                        // selects only rows whose ready-to-sync column equals 1.
                        invoice.setReadyToSync(false);
                        invoice.setCustomer(customer);
                        // The address comes from the customer and is stored before the invoice row
                        // that refers to it.
                        invoice.updateAddress();

                        // The rot/rut percentage is only filled in when the invoice reports that
                        // rot/rut applies, and then it takes the last used percentage.
                        if (invoice.getUseRotRut()) {
                            invoice.setRotRutPercent(
                                    Invoice
                                            .findLastUsedRotRutPercentage(
                                                    getActivity(),
                                                    true));
                        }

                        invoice.initializeEinvoice();
                        invoice.initializeTax(null);

                        DomainDBEntity.updateOrAdd(getActivity(), invoice.getAddress());
                        DomainDBEntity.updateOrAdd(getActivity(), invoice);

                        // Standard attachments are added only after the invoice itself has been
                        // stored.
                        invoice.addStandardAttachments();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The background work may finish after the user has left the
                                // screen, so the activity is checked again before launching.
                                if ((getActivity() == null)
                                        || (getActivity().isFinishing())) {
                                    return;
                                }

                                Intent displayIntent = new Intent();

                                displayIntent.setClass(getActivity(), InvoiceDisplayActivity.class);
                                displayIntent.putExtra("au.com.welriza.android.documentId", invoice.getId());

                                addInvoiceActivityResultLauncher.launch(displayIntent);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void add() {
        // The guard makes a second tap return early instead of opening a second customer picker.
        if (getPreventInput()) {
            return;
        }

        setPreventInput(true);

        Intent listIntent = new Intent();

        listIntent.setClass(getActivity(), SelectCustomerActivity.class);

        customerSelectedActivityResultLauncher.launch(listIntent);
    }

    @Override
    protected String buildQuery() {
        // The invoice id is aliased to _id as Android cursor adapters require, and the left outer
        // joins keep invoices with no customer or address, with those columns null. The extra
        // conditions are appended directly after the ready-to-sync test, so an override must begin
        // with its own " AND". COALESCE swaps a missing number for a very large value, so with
        // numbers 12, null and 40 the descending order is null, 40, 12, and ties fall back to
        // newest creation date first.
        return "SELECT"
                + " invoice." + Invoice.COLUMNS.ID.name + " as _id"
                + ", invoice." + Invoice.COLUMNS.NUMBER.name
                + ", invoice." + Invoice.COLUMNS.REFERENCE.name
                + ", " + Invoice.COLUMNS.CUSTOMER_EXTRA_INFO.name
                + ", " + Customer.COLUMNS.NAME.name
                + ", " + Address.COLUMNS.STREET_ADDRESS.name
                + ", " + Address.COLUMNS.CITY.name
                + ", " + Address.COLUMNS.POST_CODE.name
                + ", " + Address.COLUMNS.STATE.name
                + ", " + Address.COLUMNS.COUNTRY.name
                + ", " + Address.COLUMNS.EMAIL.name
                + ", " + Address.COLUMNS.PHONE1.name
                + ", " + Address.COLUMNS.PHONE2.name
                + " FROM invoice"
                + " left outer join customer on" +
                "(invoice." + Invoice.COLUMNS.CUSTOMER_ID.name + " = customer." + Customer.COLUMNS.ID.name + ")" +
                " "
                + " left outer join address on" +
                "(invoice." + Invoice.COLUMNS.ADDRESS_ID.name + " = address." + Address.COLUMNS.ID.name + ")" +
                " where invoice." + Invoice.COLUMNS.IS_READY_TO_SYNC.name + " = 1" + getExtraQueryWhereConditions()
                + " order by COALESCE(invoice." + Invoice.COLUMNS.NUMBER.name + ", 999999999999999) DESC,"
                + " invoice." + Invoice.COLUMNS.CREATION_DATE.name + " DESC";
    }

    protected String getExtraQueryWhereConditions() {
        // An empty string leaves the query unchanged; an override's text is appended exactly as
        // returned.
        return "";
    }

    protected Class getEntityClass() {
        return Invoice.class;
    }

    @Override
    public Class getAddActivityClass() {
        // The same display activity is used both for new drafts and for viewing existing invoices.
        return InvoiceDisplayActivity.class;
    }

    @Override
    public void display(String invoiceId) {
        // Shares the input guard with add(), so a tap while another screen is being opened is
        // ignored.
        if (getPreventInput()) {
            return;
        }

        setPreventInput(true);

        InvoiceDisplayActivity.InvoiceDisplayFragment invoiceDisplayFragment = (InvoiceDisplayActivity.InvoiceDisplayFragment) getDisplayFragment();

        // With no embedded display fragment a separate activity is started; otherwise the row is
        // marked selected and the shown fragment is switched to this invoice and reloaded in
        // place, scrolled to the top.
        if (invoiceDisplayFragment == null) {
            Intent displayIntent = new Intent();
            displayIntent.setClass(getActivity(), InvoiceDisplayActivity.class);
            displayIntent.putExtra("au.com.welriza.android.documentId", invoiceId);
            startActivity(displayIntent);
        } else {
            adapter.setSelectedId(invoiceId);
            invoiceDisplayFragment.setDocumentId(invoiceId);
            invoiceDisplayFragment.setScrollToTopAfterLoad(true);
            invoiceDisplayFragment.load();
        }
    }

    public InvoiceAdapter createAdapter() {
        // The adapter starts with no cursor and 0 as its flags.
        return new InvoiceAdapter(
                getActivity().getBaseContext(),
                R.layout.document_row,
                null,
                0);
    }

    protected String[] getSearchColumnNames() {
        // Passed to the loader together with the current search string in onCreateLoader.
        String[] searchColumns =
                new String[]{Invoice.COLUMNS.NUMBER.name
                        , Invoice.COLUMNS.REFERENCE.name
                        , Invoice.COLUMNS.CUSTOMER_EXTRA_INFO.name
                        , Customer.COLUMNS.NAME.name
                        , Address.COLUMNS.STREET_ADDRESS.name
                        , Address.COLUMNS.CITY.name
                        , Address.COLUMNS.POST_CODE.name
                        , Address.COLUMNS.CITY.name
                        , Address.COLUMNS.COUNTRY.name
                        , Address.COLUMNS.EMAIL.name
                        , Address.COLUMNS.PHONE1.name
                        , Address.COLUMNS.PHONE2.name
                };

        return searchColumns;
    }

    @Override
    protected int getListEmptyTextRes(boolean isFiltered, boolean isFirstTime) {
        // The same text is returned whether or not the list is filtered or loaded for the first
        // time.
        return R.string.list_empty_text_invoice;
    }

    @Override
    protected String getListEmptyTextExtra(boolean isFiltered, boolean isFirstTime) {
        // Returns an empty string while the fragment is detached, since getString needs a context.
        if (getContext() == null) {
            return "";
        }

        // When older invoices were skipped, the empty list shows the same server note as the
        // footer, with the same 730 default; otherwise the base text is used.
        if (PreferenceHelper.instance().getHasOldSkippedInvoices(getContext())) {
            GlobalSetting syncGlobalSetting
                    = GlobalSetting
                    .getSettingForName(
                            getContext(),
                            "MAX_INV_DAYS_SYNC");

            int maxInvoiceSyncDays = 730;
            if (syncGlobalSetting != null) {
                maxInvoiceSyncDays = syncGlobalSetting.getIntegerValue();
            }

            String server = PreferenceHelper.instance().getServer(getContext());

            if (getContext() == null) {
                return "";
            }

            return
                    getString(
                            R.string.invoice_list_more_invoices_on_server_text,
                            Integer.toString(maxInvoiceSyncDays),
                            server);
        }

        return super.getListEmptyTextExtra(isFiltered, isFirstTime);
    }

    @Override
    protected void editListFilter() {
        // The prefix is passed so FilterListActivity stores choices under the same preference keys
        // that onCreateLoader, listFilterApplied and setAppliedListFilterText read.
        Intent filterListIntent = new Intent();

        filterListIntent.putExtra(
                "au.com.welriza.android.activity.filterItemsTitle",
                getString(R.string.title_invoice_list_filter));
        filterListIntent.putExtra(
                "au.com.welriza.android.activity.filterItems",
                InvoiceListFilterItem.getAll());
        filterListIntent.putExtra(
                "au.com.welriza.android.activity.filterItemsPrefix",
                getListFilterPrefix());
        filterListIntent.putExtra(
                "au.com.welriza.android.activity.saveFilter",
                getSaveFilter());

        filterListIntent.setClass(getActivity(), FilterListActivity.class);

        filterListActivityResultLauncher.launch(filterListIntent);

        // Replaces the default transition with a right-slide animation for the filter screen.
        getActivity()
                .overridePendingTransition(
                        R.animator.right_slide_in,
                        R.animator.right_slide_out);
    }

    @Override
    protected void applyListFilter(Intent data) {
        // A reload happens only when the result carries selected codes; the restarted loader
        // re-reads the filter preferences in onCreateLoader, and a null intent leaves the list as
        // it is.
        if ((data != null)
                && (data.getStringArrayExtra("au.com.welriza.android.activity.selectedItemCodes") != null)) {
            LoaderManager
                    .getInstance(this)
                    .restartLoader(
                            0,
                            null,
                            this);
        }
    }

    @Override
    protected void setAppliedListFilterText(TextView listFilterTextArea) {
        // Produces text such as "Filter: Overdue, Unpaid": the label and commas use the link
        // color, the overdue item the alert color and the other items the status color, in the
        // order that getAll returns them.
        listFilterTextArea.setText("");

        Spannable prefix = new SpannableString(getString(R.string.text_list_filter) + ": ");
        prefix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        listFilterTextArea.append(prefix);

        InvoiceListFilterItem[] filterItems = InvoiceListFilterItem.getAll();
        Spannable s;

        // Makes sure a separating comma goes only before the second and later chosen items.
        boolean firstFilter = true;
        for (InvoiceListFilterItem item : filterItems) {
            if (PreferenceHelper
                    .instance()
                    .getBoolean(
                            getActivity(),
                            getListFilterPrefix() + item.getName())) {
                if (!firstFilter) {
                    s = new SpannableString(", ");
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    listFilterTextArea.append(s);
                }

                s = new SpannableString(item.getTranslatedName());

                if (item == InvoiceListFilterItem.OVERDUE) {
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.document_status_alert_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.document_status_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                listFilterTextArea.append(s);
                firstFilter = false;
            }
        }
    }

    @Override
    protected boolean listFilterApplied() {
        // True as soon as any item's preference is set; with none set the list counts as
        // unfiltered.
        InvoiceListFilterItem[] filterItems = InvoiceListFilterItem.getAll();

        for (InvoiceListFilterItem item : filterItems) {
            if (PreferenceHelper
                    .instance()
                    .getBoolean(
                            getActivity(),
                            getListFilterPrefix() + item.getName())) {
                return true;
            }
        }

        return false;
    }

    protected String getListFilterPrefix() {
        // A non-empty prefix from the arguments wins, and a missing or empty one falls back to the
        // default prefix.
        if (getArguments() != null) {
            String customPrefix =
                    getArguments().
                            getString(
                                    "au.com.welriza.android.activity.listFilterPrefix");

            if (SSUtil.empty(customPrefix)) {
                customPrefix = DEFAULT_LIST_FILTER_PREFIX;
            }
            return customPrefix;
        }

        return DEFAULT_LIST_FILTER_PREFIX;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The list is hidden only when it has no rows, so a reload keeps the rows already shown on
        // screen.
        isLoading = true;

        if ((getAdapter() == null)
                || (getAdapter().getCount() == 0)) {
            setListShown(false);
        }

        InvoiceFilterCursorLoader loader
                = new InvoiceFilterCursorLoader(
                getActivity(),
                db,
                buildQuery(),
                null);

        // The search string, the search columns and the four status flags are read fresh each time
        // a loader is created, which is why restarting the loader applies changed filters.
        loader.setSearchString(currentFilter);
        loader.setSearchColumnNames(getSearchColumnNames());
        loader.setReportProgress(showLoadListProgress());
        loader.setShowOverdue(
                PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + InvoiceListFilterItem.OVERDUE.getName()));
        loader.setShowUnpaid(
                PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + InvoiceListFilterItem.UNPAID.getName()));
        loader.setShowFullyPaid(
                PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + InvoiceListFilterItem.PAID.getName()));
        loader.setShowPartPaid(
                PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + InvoiceListFilterItem.PART_PAID.getName()));

        // The loading form is shown only when this loader reports progress.
        if (showLoadListProgress()
                && loadingForm != null) {
            loadingForm.setVisibility(View.VISIBLE);
        }

        return loader;
    }

    protected void maybeDisplayBallonTips() {
        // Users without the UPDATE_MYTENANT_INFO permission get neither this tip nor the base
        // class tips.
        if (!AppUser.hasPermission(getActivity(), "UPDATE_MYTENANT_INFO")) {
            return;
        }

        if (!BalloonTips.isTipDisplayed(getContext(), "payment_info_tip")) {
            final SystemSetting
                    setting = SystemSetting.getSystemSettingForName(getContext(), "invoicePaymentInformation");

            // A missing or empty payment-information setting skips this tip and falls through to
            // the base tips without marking it shown.
            if ((setting != null)
                    && !TextUtils.isEmpty(setting.getStringValue())) {
                String defaultValue = getContext().getResources().getString(R.string.default_payment_information);

                // Only offer the tip while the payment information is still the default text
                if ((defaultValue != null)
                        && setting.getStringValue().equalsIgnoreCase(defaultValue)) {
                    // The balloon is built 500 ms later on this thread's looper, after rechecking
                    // that the activity is still there; any exception is swallowed.
                    new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      try {
                                                          if ((getActivity() == null)
                                                                  || (getActivity().isFinishing())) {
                                                              return;
                                                          }

                                                          BalloonTips balloonTips = new BalloonTips(getContext());

                                                          // The balloon is anchored to a visible row, so with
                                                          // an empty list no properties are added, though
                                                          // show() is still called.
                                                          if (getListView().getAdapter().getCount() > 0) {
                                                              BalloonTips.BalloonProperties properties
                                                                      = new BalloonTips.BalloonProperties(
                                                                      "payment_info_tip"
                                                                      , getListView().getChildAt(getListView().getFirstVisiblePosition()));

                                                              properties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                                              properties.setxOffset(WelriZaUtil.dpToPixels(getContext(), getResources().getInteger(R.integer.balloon_tip_document_list_x_offset)));
                                                              properties.setyOffset(WelriZaUtil.dpToPixels(getContext(), getResources().getInteger(R.integer.balloon_tip_document_list_y_offset)));

                                                              properties.setArrowVisible(false);

                                                              // Ties the balloon to the fragment's view lifecycle.
                                                              properties.setLifecycleOwner(getViewLifecycleOwner());

                                                              properties.setText(getText(R.string.balloon_tip_edit_payment_info));
                                                              properties.setActionText(getText(R.string.balloon_tip_action_yes_please));
                                                              properties
                                                                      .setActionExecutor(
                                                                              new BalloonTips.BalloonTipActionExecutor() {
                                                                                  @Override
                                                                                  public void executeAction(Object... params) {
                                                                                      // The tip's action opens the settings editor on the
                                                                                      // payment-information setting, using its id.
                                                                                      Intent settingsIntent = new Intent();

                                                                                      settingsIntent.setClass(getActivity(), SystemSettingEditActivity.class);
                                                                                      settingsIntent.putExtra("au.com.welriza.android.entityId", setting.getId());

                                                                                      InvoiceListFragment.this.startActivity(settingsIntent);
                                                                                  }
                                                                              });
                                                              properties.setNoActionText(getText(R.string.balloon_tip_skip));

                                                              balloonTips.addBallonProperties(properties);
                                                          }
                                                          balloonTips.show();
                                                      } catch (Exception ex) {
                                                          // ignore
                                                      }
                                                  }
                                              }
                            , 500);

                    // While the tip is pending, this return skips both marking it shown and the
                    // base class tips.
                    return;
                }

                BalloonTips.setTipDisplayed(getContext(), "payment_info_tip");
            }
        }

        // Reached when the tip was already shown, when the setting is missing or empty, or when
        // the payment information is no longer the default text.
        super.maybeDisplayBallonTips();
    }

    @Override
    protected boolean showListFilterForm() {
        // The filter form is always shown for invoice lists.
        return true;
    }
}

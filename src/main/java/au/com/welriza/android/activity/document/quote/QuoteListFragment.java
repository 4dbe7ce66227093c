/*
 * Shows quotes that are ready to sync, joined to their customer and address, searchable over those
 * columns and narrowed by open, expired and invoiced flags kept in preferences under a key prefix.
 * Adding a quote takes two steps: pick a customer, then build and save a draft on the app executor
 * and open the display activity on the main thread. A cancelled display deletes that draft in the
 * background. onCreateLoader rereads the three flags on every load, so applying a filter only
 * needs a loader restart. When preferences record skipped older quotes, a footer and the
 * empty-list text point the user to the server.
 */
package au.com.welriza.android.activity.document.quote;

import android.app.Activity;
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
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.FilterListActivity;
import au.com.welriza.android.activity.SelectCustomerActivity;
import au.com.welriza.android.activity.document.DocumentListFragment;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.QuoteFilterCursorLoader;
import au.com.welriza.android.util.SSUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class QuoteListFragment extends DocumentListFragment {

    /**
     * Default key prefix; each filter flag is stored as prefix plus constant name, for example
     * "QuoteList_EXPIRED".
     */
    public static final String DEFAULT_LIST_FILTER_PREFIX = "QuoteList_";

    /**
     * Both launchers are registered in onCreate, because AndroidX requires registration before the
     * fragment is started.
     */
    ActivityResultLauncher<Intent> addQuoteActivityResultLauncher;
    ActivityResultLauncher<Intent> customerSelectedActivityResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.setActionBarTitle(getAppCompatActivity(), R.string.title_activity_quotes);

        // On RESULT_OK, reads the chosen customer id and hands it to customerSelected, which
        // builds the draft quote.
        customerSelectedActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                                               @Override
                                               public void onActivityResult(ActivityResult result) {
                                                   // The host can be gone or finishing by the time the
                                                   // result arrives, so nothing is done then.
                                                   if (getActivity() != null && !getActivity().isFinishing()) {
                                                       if (result.getResultCode() == Activity.RESULT_OK) {
                                                           String customerId = result.getData().getStringExtra("au.com.welriza.android.activity.selectedCustomerId");
                                                           customerSelected(customerId);
                                                       }
                                                   }
                                               }
                                           }
        );


        addQuoteActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                if (result.getData() != null) {
                                    // Keeps the saved quote's id in the inherited positionOnEntity
                                    // field; an empty id leaves the previous value in place.
                                    String quoteId = result.getData().getStringExtra("au.com.welriza.android.entityId");
                                    if (!SSUtil.empty(quoteId)) {
                                        QuoteListFragment.this.positionOnEntity = quoteId;
                                    }
                                }

                                maybeDisplayBallonTips();
                            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                                // A cancel means the draft made in customerSelected was not kept,
                                // so it is looked up and deleted on the executor; any failure is
                                // swallowed so the callback never crashes the screen.
                                try {
                                    if (result.getData() != null) {
                                        // Delete the document that was created but not kept
                                        String quoteId = result.getData().getStringExtra("au.com.welriza.android.documentId");

                                        if (!TextUtils.isEmpty(quoteId)) {
                                            Quote quote = (Quote) DomainDBEntity.getEntityForId(getContext(), Quote.class, quoteId);

                                            if (quote != null) {
                                                // The local has to be final to be captured by the
                                                // anonymous Runnable.
                                                final Quote finalQuote = quote;
                                                WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalQuote.delete(getActivity(), false);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Do nothing
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    protected Set<String> getInterestingSyncEvents() {
        // The query joins customer and address rows and the footer reads a global setting, so
        // changes to any of these four event types, not just quotes, are returned here.
        Set<String> events = new HashSet<>();
        events.add("SyncQuotesChanged");
        events.add("SyncCustomersChanged");
        events.add("SyncAddressesChanged");
        events.add("SyncSettingsChanged");
        return events;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cur) {
        super.onLoadFinished(cursorLoader, cur);

        ListView list = getListView();

        // If the preference does not show skipped records then just don't add it
        if (list != null) {

            // The footer is shown only while preferences report older quotes that were skipped;
            // otherwise any existing footer is taken away.
            if (PreferenceHelper.instance().getHasOldSkippedQuotes(getContext())) {
                // Inflated once and reused across reloads, with no parent because the ListView
                // attaches it.
                if (footerView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    footerView = inflater.inflate(R.layout.quote_list_footer, null, false);
                }

                TextView footerViewText = footerView.findViewById(R.id.footer_view_text);
                if (footerView != null && footerViewText != null) {
                    // Falls back to 730 days when the MAX_QUOTE_DAYS_SYNC setting is missing; a
                    // setting of 365 makes the text say 365.
                    int maxQuoteDays = 730;
                    GlobalSetting setting = GlobalSetting.getSettingForName(getContext(), "MAX_QUOTE_DAYS_SYNC");
                    if (setting != null) {
                        maxQuoteDays = setting.getIntegerValue();
                    }

                    String text = getString(R.string.quote_list_more_quotes_on_server_text, Integer.toString(maxQuoteDays), PreferenceHelper.instance().getServer(getContext()));
                    footerViewText.setText(text);

                    // Loads finish many times, so the footer is added only while the list has
                    // none, which keeps copies from stacking.
                    if (list.getFooterViewsCount() == 0) {
                        list.addFooterView(footerView, null, false);
                    }
                }
            } else {
                if (footerView != null) {
                    // The reference is cleared so a later load inflates a fresh footer if skipped
                    // quotes appear again.
                    list.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }

    /**
     * Creates a draft quote for the chosen customer on the executor, then opens it through
     * addQuoteActivityResultLauncher so a cancel can delete it. An empty id or unknown customer
     * does nothing.
     */
    public void customerSelected(final String customerId) {
        if (!TextUtils.isEmpty(customerId)) {

            ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
            final Handler handler = new Handler(Looper.getMainLooper());

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Customer customer = (Customer) DomainDBEntity.getEntityForId(Customer.class, customerId);

                    if (customer != null) {

                        final Quote quote = new Quote();
                        // Not ready to sync, so buildQuery's IS_READY_TO_SYNC = 1 condition hides
                        // the draft until it is saved.
                        quote.setReadyToSync(false);
                        quote.setCustomer(customer);

                        // Make sure the address is updated with what is loaded in the customer
                        quote.updateAddress();

                        quote.initializeTax(null);

                        if (quote.getUseRotRut()) {
                            quote.setRotRutPercent(Quote.findLastUsedRotRutPercentage(getActivity(), true));
                        }

                        // The address is stored before the quote that points to it.
                        DomainDBEntity.updateOrAdd(getActivity(), quote.getAddress());
                        DomainDBEntity.updateOrAdd(getActivity(), quote);

                        quote.addStandardAttachments();

                        // Starting an activity must happen on the main thread, so the launch is
                        // posted to a main-looper Handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have detached while the database work ran, so
                                // the launch is skipped then.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Intent i = new Intent();
                                    i.setClass(getActivity(), QuoteDisplayActivity.class);
                                    i.putExtra("au.com.welriza.android.documentId", quote.getId());
                                    addQuoteActivityResultLauncher.launch(i);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void add() {
        // Ignores repeated taps while an earlier action is still open, so the picker is not
        // launched twice.
        if (getPreventInput())
            return;

        setPreventInput(true);

        Intent i = new Intent();
        i.setClass(getActivity(), SelectCustomerActivity.class);
        customerSelectedActivityResultLauncher.launch(i);
    }


    @Override
    protected String buildQuery() {
        // Left joins keep quotes that lack a customer or address. COALESCE puts unnumbered quotes
        // first, then numbers high to low, then newest creation date: numbers 12, null and 40 sort
        // as null, 40, 12.
        return "SELECT quote." + Quote.COLUMNS.ID.name + " as _id, quote." + Quote.COLUMNS.NUMBER.name + ", quote." + Quote.COLUMNS.REFERENCE.name + ", " + Quote.COLUMNS.CUSTOMER_EXTRA_INFO.name + ", " + Customer.COLUMNS.NAME.name + ", " + Address.COLUMNS.STREET_ADDRESS.name +
                ", " + Address.COLUMNS.CITY.name + ", " + Address.COLUMNS.POST_CODE.name + ", " + Address.COLUMNS.STATE.name + ", " +
                Address.COLUMNS.COUNTRY.name + ", " + Address.COLUMNS.EMAIL.name + ", " +
                Address.COLUMNS.PHONE1.name + ", " + Address.COLUMNS.PHONE2.name +
                " FROM quote left outer join customer on(quote." + Quote.COLUMNS.CUSTOMER_ID.name + " = customer." + Customer.COLUMNS.ID.name + ") " +
                " left outer join address on(quote." + Quote.COLUMNS.ADDRESS_ID.name + " = address." + Address.COLUMNS.ID.name + ")" +
                " where quote." + Quote.COLUMNS.IS_READY_TO_SYNC.name + " = 1" +
                getExtraQueryWhereConditions() +
                " order by COALESCE(quote." + Quote.COLUMNS.NUMBER.name + ", 999999999999999) DESC, quote." + Quote.COLUMNS.CREATION_DATE.name + " DESC";
    }

    /**
     * Its text goes straight after the IS_READY_TO_SYNC condition, so an override must start with
     * a space and AND.
     */
    protected String getExtraQueryWhereConditions() {
        return "";
    }

    @Override
    protected Class getEntityClass() {
        return Quote.class;
    }

    @Override
    protected Class getAddActivityClass() {
        return QuoteDisplayActivity.class;
    }

    @Override
    public void display(String id) {
        // Null ids are ignored, and so is a call made while input is blocked.
        if (id == null)
            return;

        if (getPreventInput())
            return;

        setPreventInput(true);

        QuoteDisplayActivity.QuoteDisplayFragment frag = (QuoteDisplayActivity.QuoteDisplayFragment) this.getDisplayFragment();

        // With no embedded display fragment the quote opens in its own activity; otherwise the row
        // is selected and the embedded fragment reloads in place.
        if (frag == null) {
            Intent i = new Intent();
            i.setClass(getActivity(), QuoteDisplayActivity.class);
            i.putExtra("au.com.welriza.android.documentId", id);

            startActivity(i);
        } else {
            adapter.setSelectedId(id);
            frag.setDocumentId(id);
            frag.load();
        }
    }

    @Override
    public QuoteAdapter createAdapter() {
        // Built with no cursor; rows arrive once the loader delivers one.
        return new QuoteAdapter(getActivity().getBaseContext(), R.layout.document_row, null,
                0);
    }

    @Override
    protected String[] getSearchColumnNames() {
        // Unqualified names matching the columns selected in buildQuery, used by the loader for
        // text search.
        return new String[]{Quote.COLUMNS.NUMBER.name, Quote.COLUMNS.REFERENCE.name, Quote.COLUMNS.CUSTOMER_EXTRA_INFO.name, Customer.COLUMNS.NAME.name, Address.COLUMNS.STREET_ADDRESS.name, Address.COLUMNS.CITY.name, Address.COLUMNS.POST_CODE.name,
                Address.COLUMNS.STATE.name, Address.COLUMNS.COUNTRY.name, Address.COLUMNS.EMAIL.name,
                Address.COLUMNS.PHONE1.name, Address.COLUMNS.PHONE2.name};
    }

    @Override
    protected int getListEmptyTextRes(boolean searching, boolean filtered) {
        return R.string.list_empty_text_quote;
    }

    @Override
    protected String getListEmptyTextExtra(boolean searching, boolean filtered) {
        // When skipped quotes exist, the empty list shows the same server message as the footer;
        // otherwise the base text is used.
        String extraText = "";

        // getString needs an attached fragment, so an empty string is returned while detached.
        if (getActivity() == null)
            return extraText;

        if (PreferenceHelper.instance().getHasOldSkippedQuotes(getContext())) {

            int maxQuoteDays = 730;
            GlobalSetting setting = GlobalSetting.getSettingForName(getContext(), "MAX_QUOTE_DAYS_SYNC");
            if (setting != null) {
                maxQuoteDays = setting.getIntegerValue();
            }

            String server = PreferenceHelper.instance().getServer(getContext());
            try {
                extraText = getString(R.string.quote_list_more_quotes_on_server_text, Integer.toString(maxQuoteDays), server);
            } catch (Exception e) {
                extraText = "";
            }

        } else {
            extraText = super.getListEmptyTextExtra(searching, filtered);
        }

        return extraText;
    }

    @Override
    protected void editListFilter() {
        Intent i = new Intent();

        i.putExtra("au.com.welriza.android.activity.filterItemsTitle", getString(R.string.title_quote_list_filter));
        // All three items go as a parcelable array, and passing the prefix plus saveFilter lets
        // the filter screen write under the same keys this fragment reads.
        i.putExtra("au.com.welriza.android.activity.filterItems", QuoteListFilterItem.getAll());
        i.putExtra("au.com.welriza.android.activity.filterItemsPrefix", getListFilterPrefix());
        i.putExtra("au.com.welriza.android.activity.saveFilter", true);

        i.setClass(getActivity(), FilterListActivity.class);
        filterListActivityResultLauncher.launch(i);
        // Runs after launch so the filter screen slides in from the right.
        getActivity().overridePendingTransition(R.animator.right_slide_in, R.animator.right_slide_out);
    }


    @Override
    protected void applyListFilter(Intent result) {
        // Cancelled or empty results keep the current list.
        if (result == null || result.getStringArrayExtra("au.com.welriza.android.activity.selectedItemCodes") == null) {
            return;
        }

        // The selected codes are not read here; restarting loader 0 makes onCreateLoader reread
        // the saved flags.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void setAppliedListFilterText(TextView v) {
        // Builds text such as "Filter: Open, Expired": the heading and commas in link colour,
        // Expired in the alert colour and other items in the status colour.
        v.setText("");

        Spannable sb = new SpannableString(getString(R.string.text_list_filter) + ": ");
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        v.append(sb);

        // Tracks whether a comma is needed before the next set item.
        boolean first = true;

        for (QuoteListFilterItem item : QuoteListFilterItem.getAll()) {
            if (PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + item.getName())) {
                if (!first) {
                    sb = new SpannableString(", ");
                    sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    v.append(sb);
                }
                sb = new SpannableString(item.getTranslatedName());

                if (item == QuoteListFilterItem.EXPIRED)
                    sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.document_status_alert_color)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                else
                    sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.document_status_color)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                v.append(sb);

                first = false;
            }
        }
    }


    @Override
    protected boolean listFilterApplied() {
        // True as soon as one of the three flags is set under the current prefix.
        for (QuoteListFilterItem item : QuoteListFilterItem.getAll()) {
            if (PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + item.getName())) {
                return true;
            }
        }

        return false;
    }

    protected String getListFilterPrefix() {
        // A listFilterPrefix argument gives this list its own filter keys; a missing or empty one
        // uses the default.
        if (getArguments() != null) {
            String prefix = getArguments().getString("au.com.welriza.android.activity.listFilterPrefix");
            if (SSUtil.empty(prefix)) {
                return DEFAULT_LIST_FILTER_PREFIX;
            } else {
                return prefix;
            }
        } else {
            return DEFAULT_LIST_FILTER_PREFIX;
        }
    }

    /* ************************************************************************************************************************************************************************
     *  								Cursor Loader Methods
     */


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only one loader is used, so the ID is ignored.
        isLoading = true;
        // The list is hidden only when nothing is shown yet, so a reload keeps current rows
        // visible.
        if (getAdapter() == null || getAdapter().getCount() == 0)
            setListShown(false);

        // The same query text, search string and columns feed the loader, which then applies the
        // three flags below.
        QuoteFilterCursorLoader loader = new QuoteFilterCursorLoader(getActivity(), db, buildQuery(), null);
        loader.setSearchString(currentFilter);
        loader.setSearchColumnNames(getSearchColumnNames());
        loader.setReportProgress(showLoadListProgress());

        loader.setShowNotExpired(PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + QuoteListFilterItem.NOT_EXPIRED.getName()));
        loader.setShowExpired(PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + QuoteListFilterItem.EXPIRED.getName()));
        loader.setShowInvoiced(PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + QuoteListFilterItem.INVOICED.getName()));

        // The loading form is shown only when progress reporting is on and the view exists.
        if (showLoadListProgress() && loadingForm != null)
            loadingForm.setVisibility(View.VISIBLE);


        return loader;
    }

    @Override
    protected boolean showListFilterForm() {
        // The filter form is always shown for quotes.
        return true;
    }
}

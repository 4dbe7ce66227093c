/*
 * Shows one customer's payments in a popup window. The window's size comes from percentages in
 * resources, and it is anchored at the bottom centre of the screen. onCreate adds the nested list
 * fragment and passes the intent extras as its arguments. The fragment builds a newest-first
 * payment query from the customer id argument. The adapter loads each Payment by the row's _id and
 * fills a cached ViewHolder. Tapping a row opens the edit screen for the payment's first
 * allocation and that allocation's invoice. When the old-skipped-invoices preference is set, a
 * footer or the empty-list text points to the server.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.invoice.InvoicePaymentEditActivity;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.model.PaymentAllocation;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomerPaymentsListActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment is added only when none is in the content container. After a configuration
        // change, the fragment that the FragmentManager restored is kept and no second one is
        // stacked on it.
        if (fm.findFragmentById(android.R.id.content) == null) {
            CustomerPaymentsListFragment fragment = new CustomerPaymentsListFragment();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The flag is written into the intent's extras bundle before that bundle becomes
                // the fragment's arguments. With no extras, the fragment is added without
                // arguments.
                extras.putBoolean("au.com.welriza.android.activity.disableSwipeToRefresh", true);
                fragment.setArguments(extras);
            }
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both percentages come from the same integer resources that getWidthPercentRes and
        // getHeightPercentRes return, so the popup size is changed by editing those resources.
        int widthPercent = getResources().getInteger(R.integer.customer_payments_list_width);
        int heightPercent = getResources().getInteger(R.integer.customer_payments_list_height);
        int windowWidth = SSUtil.getWindowWidth(this);
        int windowHeight = SSUtil.getWindowHeight(this);
        int width = SSUtil.reduceByPercent(windowWidth, widthPercent);
        int height = SSUtil.reduceByPercent(windowHeight, heightPercent);
        // The decor view's layout params are read once the window is attached. If there are none,
        // the window keeps its default size.
        View decorView = getWindow().getDecorView();
        ViewGroup.LayoutParams layoutParams = decorView.getLayoutParams();
        if (layoutParams != null) {
            try {
                // WindowManager params take gravity, x and y offsets of 10, and the reduced size.
                // Each branch returns, so the fallback below does not run a second update.
                if (layoutParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) layoutParams;
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.x = 10;
                    params.y = 10;
                    params.width = width;
                    params.height = height;
                    getWindowManager().updateViewLayout(decorView, params);
                    return;
                }
                // FrameLayout params have no x or y fields, so only gravity and size are set.
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.width = width;
                    params.height = height;
                    getWindowManager().updateViewLayout(decorView, params);
                    return;
                }
                // Any other params type gets only the new width and height.
                layoutParams.width = width;
                layoutParams.height = height;
                getWindowManager().updateViewLayout(decorView, layoutParams);
            } catch (Exception e) {
                // Failures to resize the popup window are ignored
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The default exit transition is replaced by the bottom slide pair, which matches the
        // popup's bottom anchoring.
        overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
    }

    /**
     * Returns the same width-percent resource that onAttachedToWindow reads directly.
     */
    protected int getWidthPercentRes() {
        return R.integer.customer_payments_list_width;
    }

    /**
     * Returns the same height-percent resource that onAttachedToWindow reads directly.
     */
    protected int getHeightPercentRes() {
        return R.integer.customer_payments_list_height;
    }

    /**
     * Lists payments for the customer whose id arrives in the CUSTOMER_ID argument. Rows open
     * InvoicePaymentEditActivity. No add activity, search columns or options menu are supplied.
     */
    public static class CustomerPaymentsListFragment extends EntityListFragment {

        public static final String CUSTOMER_ID = "au.com.welriza.android.activity.customerId";

        protected int getListLayoutRes() {
            return R.layout.customer_payment_list;
        }

        @Override
        protected int getListEmptyTextRes(boolean filtered, boolean searching) {
            return R.string.list_empty_text_customer_payments;
        }

        @Override
        protected String getListEmptyTextExtra(boolean filtered, boolean searching) {
            // Without an attached activity there is no context for the preference and string
            // lookups, so no extra text is built.
            if (getActivity() == null) {
                return "";
            }
            // When the old-skipped-invoices preference is set, the empty text gains a note with a
            // day limit and the server. The limit comes from the MAX_INV_DAYS_SYNC setting, or is
            // 730 when that setting is missing. Otherwise the base class supplies the extra.
            if (PreferenceHelper.instance().getHasOldSkippedInvoices(getContext())) {
                GlobalSetting maxDaysSetting = GlobalSetting.getSettingForName(getContext(), "MAX_INV_DAYS_SYNC");
                int maxDays = maxDaysSetting != null ? maxDaysSetting.getIntegerValue() : 730;
                return getString(R.string.payment_list_more_payments_on_server_text, Integer.toString(maxDays), PreferenceHelper.instance().getServer(getContext()));
            } else {
                return super.getListEmptyTextExtra(filtered, searching);
            }
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            TextView title = (TextView) view.findViewById(R.id.title_view);
            if (title != null) {
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the title closes the whole popup activity, not just the
                        // fragment.
                        getActivity().finish();
                    }
                });
            }
            return view;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            super.onLoadFinished(loader, cursor);
            ListView listView = getListView();
            if (listView != null) {

                // The footer repeats the note from getListEmptyTextExtra, so a list that has rows
                // still shows that older payments may be on the server.
                if (PreferenceHelper.instance().getHasOldSkippedInvoices(getContext())) {
                    // The footer is inflated once and kept in footerView. Each load only refreshes
                    // its text with the current day limit and server.
                    if (footerView == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        footerView =  inflater.inflate(R.layout.invoice_list_footer, null, false);
                    }
                    TextView footerText = (TextView) footerView.findViewById(R.id.footer_view_text);
                    if (footerView == null || footerText == null) {
                        return;
                    }
                    GlobalSetting maxDaysSetting = GlobalSetting.getSettingForName(getContext(), "MAX_INV_DAYS_SYNC");
                    int maxDays = maxDaysSetting != null ? maxDaysSetting.getIntegerValue() : 730;
                    footerText.setText(getString(R.string.payment_list_more_payments_on_server_text, Integer.toString(maxDays), PreferenceHelper.instance().getServer(getContext())));
                    // The footer is added only when the list has none yet, so repeated loads do
                    // not stack copies. Passing false makes it unselectable.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView, null, false);
                    }
                } else {
                    // When the preference is cleared, the footer is removed and the field reset,
                    // so it is inflated again if the preference is set later.
                    if (footerView != null) {
                        listView.removeFooterView(footerView);
                        footerView = null;
                    }
                }
            }

        }

        public EntityListAdapter createAdapter() {
            // The adapter starts with a null cursor, so it has no rows until a cursor is supplied.
            return new CustomerPaymentAdapter(getActivity().getBaseContext(), R.layout.customer_payment_row, null, 0);
        }

        protected String[] getSearchColumnNames() {
            return null;
        }

        /**
         * Only the SyncPaymentsChanged event is reported as relevant to this list.
         */
        protected Set<String> getInterestingSyncEvents() {
            Set<String> events = new HashSet<String>();
            events.add("SyncPaymentsChanged");
            return events;
        }

        protected String buildQuery() {
            String customerId = getArguments().getString(CUSTOMER_ID);
            // Escape embedded quotes so the id stays a single string literal
            String quotedCustomerId = customerId != null ? customerId.replace("\"", "\"\"") : null;
            // For example, the id ab"c is quoted as ab""c, giving = "ab""c" in the WHERE clause,
            // then ordering by the payment date column DESC so the newest payments come first. The
            // payment id is aliased to _id, which bindView reads back.
            return "SELECT " + Payment.COLUMNS.ID.name + " as _id FROM payment where " + Quote.COLUMNS.CUSTOMER_ID.name + " = \"" + quotedCustomerId + "\" order by " + Payment.COLUMNS.PAYMENT_DATE.name + " DESC";
        }

        @Override
        protected Class getEntityClass() {
            return Payment.class;
        }

        protected Class getAddActivityClass() {
            return null;
        }

        protected Class getEditActivityClass()
        {
            return InvoicePaymentEditActivity.class;
        }

        @Override
        protected void display(String id) {
            // Displaying a payment goes straight to editing it.
            edit(id);
        }

        protected int getOptionsMenuRes(){

            return 0;
        }



        protected void edit(String id) {
            // Returns early while input is blocked, for a null id, or when there is no edit class.
            // The prevent-input flag is set just before the activity starts, so a second tap
            // cannot launch another editor until the flag is cleared.
            if (getPreventInput() || id == null || getEditActivityClass() == null) {
                return;
            }
            Payment payment = (Payment) DomainDBEntity.getEntityForId(Payment.class, id);
            if (payment != null) {
                List<PaymentAllocation> paymentAllocations = payment.getPaymentAllocations();
                // Only the first allocation is used. A payment with no allocations, or whose first
                // allocation has no invoice, opens nothing.
                if (paymentAllocations != null && paymentAllocations.size() > 0) {
                    PaymentAllocation paymentAllocation = paymentAllocations.get(0);
                    Invoice invoice = paymentAllocation.getInvoice();
                    if (invoice != null) {
                        setPreventInput(true);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(),  getEditActivityClass());
                        // The editor receives the allocation's id, not the payment's, as the
                        // entity id, and the invoice's id as the document id.
                        intent.putExtra("au.com.welriza.android.entityId", paymentAllocation.getId());
                        intent.putExtra("au.com.welriza.android.documentId", invoice.getId());
                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * Each row is bound by loading the Payment for the cursor's _id; no other cursor columns
         * are read.
         */
        public static class CustomerPaymentAdapter extends EntityListNonIndexingAdapter {




            public CustomerPaymentAdapter(Context context, int layout, Cursor c, int flags) {
                super(context, layout, c, flags);
            }



            public void bindView(View view, Context context, Cursor cursor) {
                // A closed cursor or a missing payment leaves the row's views as they were last
                // bound.
                if (cursor.isClosed()) {
                    return;
                }
                Payment entity = (Payment) DomainDBEntity.getEntityForId(Payment.class, cursor.getString(cursor.getColumnIndex("_id")));
                if (entity == null) {
                    return;
                }
                // This is the holder that newView attached with setTag.
                CustomerPaymentAdapter.ViewHolder viewHolder = (CustomerPaymentAdapter.ViewHolder) view.getTag();
                Date paymentDate = entity.getPaymentDate();
                // A null payment date shows as blank.
                String paymentDateString = paymentDate != null ? SSUtil.formatDate(getContext(), paymentDate) : "";
                viewHolder.paymentDate.setText(paymentDateString);
                viewHolder.amount.setText(FormattingHelper.instance().formatCurrency(entity.getAmount()));
                viewHolder.comment.setText(entity.getComment());
                List<PaymentAllocation> paymentAllocations = entity.getPaymentAllocations();
                // The invoice fields are cleared first and only filled when an invoice exists, so
                // a recycled row never keeps the previous row's invoice text.
                viewHolder.invoiceLabel.setText("");
                viewHolder.invoiceNumber.setText("");
                viewHolder.invoiceComment.setText("");
                if (paymentAllocations != null && paymentAllocations.size() > 0) {
                    PaymentAllocation paymentAllocation = paymentAllocations.get(0);
                    Invoice invoice = paymentAllocation.getInvoice();
                    if (invoice != null) {
                        String invoiceLabel = SSUtil.addColonToEnd(getContext().getString(R.string.lbl_invoice_colon));
                        viewHolder.invoiceLabel.setText(invoiceLabel);
                        Long invoiceNumber = invoice.getNumber();
                        // Only positive invoice numbers are shown; an invoice numbered null or 0
                        // leaves the field blank.
                        if (invoiceNumber != null && invoiceNumber > 0) {
                            viewHolder.invoiceNumber.setText(Long.toString(invoiceNumber));
                        } else {
                            viewHolder.invoiceNumber.setText("");
                        }
                        viewHolder.invoiceComment.setText(invoice.getReference());
                    }
                }
            }

            /**
             * Caches the row's text views so each bind avoids repeated findViewById lookups.
             */
            static class ViewHolder {
                TextView paymentDate;
                TextView amount;
                TextView comment;
                TextView invoiceLabel;
                TextView invoiceNumber;
                TextView invoiceComment;
            }

            public View newView(Context context, Cursor cursor, ViewGroup parent) {

                final CustomerPaymentAdapter.ViewHolder holder = new CustomerPaymentAdapter.ViewHolder();

                final View view = super.newView(context, cursor, parent);

                holder.paymentDate = (TextView) view.findViewById(R.id.payment_date);
                holder.amount = (TextView) view.findViewById(R.id.amount);
                holder.comment = (TextView) view.findViewById(R.id.comment);
                holder.invoiceLabel = (TextView) view.findViewById(R.id.invoice_label);
                holder.invoiceNumber = (TextView) view.findViewById(R.id.invoice_number);
                holder.invoiceComment = (TextView) view.findViewById(R.id.invoice_comment);

                // Tagging the view with the holder is what lets bindView retrieve the cached
                // views.
                view.setTag(holder);
                return view;
            }
        }

    }

}

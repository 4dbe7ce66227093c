/*
 * Lists incoming invoices from a raw SQL query over the incomingInvoice table, loaded through
 * IncomingInvoiceFilterCursorLoader. onCreateLoader builds that loader from buildQuery, the
 * current search text and four paid, unpaid, open and overdue flags read from preferences; every
 * key is getListFilterPrefix plus a filter item name, and the same keys drive the filter summary
 * text and listFilterApplied. editListFilter opens FilterListActivity with that prefix, and when a
 * result carries selected codes, applyListFilter restarts loader 0 so onCreateLoader reads the
 * flags again. IncomingInvoiceAdapter binds each row from cursor columns plus a loaded
 * IncomingInvoice for status and colours, and display either starts a separate activity or reloads
 * an embedded display fragment.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.welriza.android.R;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.IncomingInvoiceFilterCursorLoader;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

import java.util.HashSet;
import java.util.Set;

public class IncomingInvoiceListFragment extends EntityListFragment {

    /**
     * Fallback prefix for the filter preference keys, used when the fragment arguments give no
     * prefix; a key is this prefix followed by an item name such as the name of
     * IncomingInvoiceListFilterItem.PAID.
     */
    public final static String DEFAULT_LIST_FILTER_PREFIX = "IncomingInvoiceList_";

    public EntityListAdapter createAdapter() {
        // The adapter starts without a cursor (null); rows appear only once the loader from
        // onCreateLoader delivers one.
        return new IncomingInvoiceAdapter(getActivity().getBaseContext(),
                R.layout.incoming_invoice_row, null,
                IncomingInvoice.COLUMNS.INVOICE_NUMBER.name, 0);
    }

    protected Set<String> getInterestingSyncEvents() {
        // A new one-element set is built on each call, so a caller that changes it does not affect
        // later calls.
        Set<String> addTo = new HashSet<String>();
        addTo.add("SyncIncomingChanged");
        return addTo;
    }

    /**
     * Selects only the columns bindView reads; ID is aliased to _id because the adapter looks up
     * "_id" and a CursorAdapter needs that column. Rows come newest invoice date first, and
     * invoices sharing a date are ordered by invoice number, highest first.
     */
    protected String buildQuery() {
        String sql = "SELECT ";
        sql += IncomingInvoice.COLUMNS.ID.name + " as _id, ";
        sql += IncomingInvoice.COLUMNS.SUPPLIER.name + ", ";
        sql += IncomingInvoice.COLUMNS.INVOICE_DATE.name + ", ";
        sql += IncomingInvoice.COLUMNS.INVOICE_NUMBER.name + ", ";
        sql += IncomingInvoice.COLUMNS.INVOICE_DUE_DATE.name + ", ";
        sql += IncomingInvoice.COLUMNS.HANDLED.name + ", ";
        sql += IncomingInvoice.COLUMNS.PAID.name + ", ";
        sql += IncomingInvoice.COLUMNS.TOTAL_AMOUNT.name + ", ";
        // The column name constant comes from Unit.COLUMNS, so the query relies on incomingInvoice
        // having a column of the same name.
        sql += Unit.COLUMNS.LAST_MODIFIED_LOCALLY.name;
        sql += " FROM incomingInvoice";
        sql += " order by " + IncomingInvoice.COLUMNS.INVOICE_DATE.name + " DESC"
                + ", " + IncomingInvoice.COLUMNS.INVOICE_NUMBER.name + " DESC";
        return sql;
    }

    protected String[] getSearchColumnNames() {
        // Handed to the loader in onCreateLoader together with currentFilter, so the search text
        // is applied to supplier and invoice number.
        return new String[] {
                IncomingInvoice.COLUMNS.SUPPLIER.name,
                IncomingInvoice.COLUMNS.INVOICE_NUMBER.name
        };
    }

    protected Class getEntityClass() {
        return IncomingInvoice.class;
    }


    protected void display(String entityId) {
        // A null id or an input block already in place makes the tap do nothing; the block is set
        // before navigating so a second quick tap cannot open the invoice twice.
        if (entityId == null || getPreventInput()) return;
        setPreventInput(true);
        IncomingInvoiceDisplayActivity.IncomingInvoiceDisplayFragment fragment =
                (IncomingInvoiceDisplayActivity.IncomingInvoiceDisplayFragment) getDisplayFragment();
        // No display fragment means a single-pane layout, so the invoice opens in its own activity
        // with the id as an extra; otherwise the row is marked selected and the embedded fragment
        // is pointed at the new id before load is called.
        if(fragment == null ) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), IncomingInvoiceDisplayActivity.class);
            intent.putExtra("au.com.welriza.android.entityId", entityId);
            startActivity(intent);
        } else {
            adapter.setSelectedId(entityId);
            fragment.setEntityId(entityId);
            fragment.load();
        }
    }

    protected int getListEmptyTextRes(boolean hasSearch, boolean hasUserFilter) {
        // The same empty-list text is returned whether or not a search or user filter is active.
        return R.string.list_empty_text_invoice;
    }

    protected void editListFilter() {
        Intent incomingInvoiceListFilterIntent = new Intent();
        String title = getString(R.string.title_invoice_list_filter);
        incomingInvoiceListFilterIntent.putExtra("au.com.welriza.android.activity.filterItemsTitle", title);
        // The dialog gets every filter item plus the prefix, so it reads and writes the same
        // preference keys that onCreateLoader later reads.
        incomingInvoiceListFilterIntent.putExtra("au.com.welriza.android.activity.filterItems",
                IncomingInvoiceListFilterItem.getAll());
        incomingInvoiceListFilterIntent.putExtra("au.com.welriza.android.activity.filterItemsPrefix", getListFilterPrefix());
        incomingInvoiceListFilterIntent.putExtra("au.com.welriza.android.activity.saveFilter", getSaveFilter());
        incomingInvoiceListFilterIntent.setClass(getActivity(), FilterListActivity.class);
        // Launched through filterListActivityResultLauncher rather than startActivity so that a
        // result comes back; the slide transition is set right after the launch.
        filterListActivityResultLauncher.launch(incomingInvoiceListFilterIntent);
        getActivity().overridePendingTransition(R.animator.right_slide_in, R.animator.right_slide_out);
    }

    protected void applyListFilter(Intent data) {
        // A null result or one without the selected-codes array leaves the list as it is. The
        // codes themselves are not read here: restarting loader 0 makes onCreateLoader read the
        // flags from preferences again.
        if(data != null && data.getStringArrayExtra("au.com.welriza.android.activity.selectedItemCodes") != null) {
            // Reload the list with the new filter.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    protected void setAppliedListFilterText(TextView filterListTextView) {
        // Rebuilds the text from scratch on each call: a link-coloured label, then the translated
        // name of each enabled filter item in getAll order, comma separated. With PAID and OVERDUE
        // enabled it reads "label: paid, overdue", with the overdue name in the alert colour; with
        // nothing enabled only the label remains.
        filterListTextView.setText("");
        String filterListMessage = getString(R.string.text_list_filter) + ": ";

        SpannableString ss = new SpannableString(filterListMessage);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        filterListTextView.append(ss);

        IncomingInvoiceListFilterItem[] allItems = IncomingInvoiceListFilterItem.getAll();
        boolean first = true;
        for(IncomingInvoiceListFilterItem item : allItems) {
            if(PreferenceHelper.instance().getBoolean(getActivity(), getListFilterPrefix() + item.getName())) {
                // The first flag keeps a separator from appearing before the first name.
                if(!first) {
                    ss = new SpannableString(", ");
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link)), 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    filterListTextView.append(ss);
                }
                ss = new SpannableString(item.getTranslatedName());
                if (item == IncomingInvoiceListFilterItem.OVERDUE) {
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.document_status_alert_color)), 0,
                            ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.document_status_color)), 0,
                            ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                filterListTextView.append(ss);
                first = false;
            }
        }
    }

    protected boolean listFilterApplied() {
        // Returns true at the first item whose preference flag is set under the current prefix,
        // and false when none is set or getAll is empty.
        for(IncomingInvoiceListFilterItem item : IncomingInvoiceListFilterItem.getAll()) {
            if(PreferenceHelper.instance().getBoolean(getActivity(),
                    getListFilterPrefix() + item.getName())) {
                return true;
            }
        }

        return false;
    }

    protected String getListFilterPrefix() {
        // A prefix passed in the arguments lets a screen keep filter settings apart from the
        // default list; null arguments or a prefix that SSUtil.empty rejects fall back to the
        // default.
        if(getArguments() != null) {
            String listFilterPrefix = getArguments().getString("au.com.welriza.android.activity.listFilterPrefix");
            if (SSUtil.empty(listFilterPrefix)) {
                return DEFAULT_LIST_FILTER_PREFIX;
            }
            return listFilterPrefix;
        }
        return DEFAULT_LIST_FILTER_PREFIX;
    }

    @NonNull @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        isLoading = true;
        // The list is hidden only when it has no rows yet, so rows already shown stay visible
        // while a reload runs.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            // In the case the adapter has already been set for the list
            // then make sure we hide the list until the loader has finished.
            setListShown(false);
        }

        // The query is rebuilt on every loader creation; the last argument is passed as null.
        IncomingInvoiceFilterCursorLoader loader = new IncomingInvoiceFilterCursorLoader(getActivity(),
                db, buildQuery(),null);
        loader.setSearchString(currentFilter);
        loader.setSearchColumnNames(getSearchColumnNames());
        loader.setReportProgress(showLoadListProgress());
        // Each flag uses the same prefix-plus-name key as setAppliedListFilterText, so the summary
        // text and the loaded rows reflect the same choices.
        loader.setShowPaid(PreferenceHelper.instance().getBoolean(getActivity(),
                getListFilterPrefix() + IncomingInvoiceListFilterItem.PAID.getName()));
        loader.setShowUnpaid(PreferenceHelper.instance().getBoolean(getActivity(),
                getListFilterPrefix() + IncomingInvoiceListFilterItem.UNPAID.getName()));
        loader.setShowOpen(PreferenceHelper.instance().getBoolean(getActivity(),
                getListFilterPrefix() + IncomingInvoiceListFilterItem.OPEN.getName()));
        loader.setShowOverdue(PreferenceHelper.instance().getBoolean(getActivity(),
                getListFilterPrefix() + IncomingInvoiceListFilterItem.OVERDUE.getName()));
        // The loading form is shown only when progress is reported and the form view exists.
        if(showLoadListProgress() && loadingForm != null) {
            loadingForm.setVisibility(View.VISIBLE);
        }
        return loader;
    }

    /**
     * Binds one row per cursor position: text fields come from the cursor, while status and
     * colours come from the IncomingInvoice looked up by the row's _id.
     */
    public static class IncomingInvoiceAdapter extends EntityListIndexingAdapter {

        public IncomingInvoiceAdapter(Context context, int layout, Cursor c, String sectionColumn, int flags) {
            super(context, layout, c, sectionColumn, flags);
        }

        /**
         * Filled once in newView and stored as the row view's tag, so bindView can reuse the views
         * without a findViewById call per bind.
         */
        static class ViewHolder {
            TextView supplier;
            TextView totalAmount;
            TextView invoiceNumber;
            TextView invoiceDate;
            TextView invoiceDueDate;
            View unreadIndicator;
            TextView status;
            ImageView selected_arrow;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            // A closed cursor, or an id with no matching entity, returns before any view is
            // touched, so the row view keeps whatever it showed before.
            if(cursor.isClosed()) {
                return;
            }
            String entityId = cursor.getString(cursor.getColumnIndex("_id"));
            IncomingInvoice incomingInvoice = (IncomingInvoice)DomainDBEntity.getEntityForId(
                    IncomingInvoice.class, entityId);
            if(incomingInvoice == null) {
                return;
            }
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Row views are recycled, so the unselected look is restored first; only the row whose
            // id equals the selected id then gets the arrow, bold italic and the selected colour.
            holder.selected_arrow.setVisibility(View.GONE);
            holder.supplier.setTypeface(null, Typeface.BOLD);
            holder.supplier.setTextColor(view.getResources().getColor(R.color.list_item_text_color));

            if(selectedId != null && selectedId.trim().length() > 0) {
                if(entityId.equals(getSelectedId())) {
                    holder.selected_arrow.setVisibility(View.VISIBLE);
                    holder.supplier.setTypeface(null, Typeface.BOLD_ITALIC);
                    holder.supplier.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
                }
            }
            // Only a stored value of exactly 1 counts as handled; any other value shows the unread
            // indicator.
            boolean handled = cursor.getInt(cursor.getColumnIndex(IncomingInvoice.COLUMNS.HANDLED.name)) == 1;
            String invoiceDate, invoiceDueDate;
            invoiceDate = cursor.getString(cursor.getColumnIndex(IncomingInvoice.COLUMNS.INVOICE_DATE.name));
            // A null date is shown as empty text instead of being passed to SSUtil.formatDate.
            invoiceDate = invoiceDate == null ? "" : SSUtil.formatDate(getContext(), invoiceDate);
            invoiceDueDate = cursor.getString(cursor.getColumnIndex(IncomingInvoice.COLUMNS.INVOICE_DUE_DATE.name));
            invoiceDueDate = invoiceDueDate == null ? "" : SSUtil.formatDate(getContext(), invoiceDueDate);
            holder.supplier.setText(cursor.getString(cursor.getColumnIndex(IncomingInvoice.COLUMNS.SUPPLIER.name)));
            holder.totalAmount.setText(cursor.getString(cursor.getColumnIndex(IncomingInvoice.COLUMNS.TOTAL_AMOUNT.name)));
            holder.invoiceNumber.setText(cursor.getString(cursor.getColumnIndex(IncomingInvoice.COLUMNS.INVOICE_NUMBER.name)));
            holder.invoiceDate.setText(invoiceDate);
            holder.invoiceDueDate.setText(invoiceDueDate);

            // Status text comes from the loaded entity, not from a cursor column.
            holder.status.setText(incomingInvoice.getStatus().getTranslatedName());

            if(handled) {
                // INVISIBLE keeps the indicator's space in the layout, so handled and unhandled
                // rows stay aligned.
                holder.unreadIndicator.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadIndicator.setVisibility(View.VISIBLE);
            }

            setDueDateColor(incomingInvoice, holder.invoiceDueDate, holder.status);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View itemView = super.newView(context, cursor, parent);
            holder.supplier = itemView.findViewById(R.id.supplier);
            holder.totalAmount = itemView.findViewById(R.id.totalAmount);
            holder.invoiceNumber = itemView.findViewById(R.id.invoiceNumber);
            holder.invoiceDate = itemView.findViewById(R.id.invoiceDate);
            holder.invoiceDueDate = itemView.findViewById(R.id.invoiceDueDate);
            holder.unreadIndicator = itemView.findViewById(R.id.unread_indicator);
            holder.status = itemView.findViewById(R.id.status);
            holder.selected_arrow = (ImageView) itemView.findViewById(R.id.selected_arrow);
            itemView.setTag(holder);
            return itemView;
        }

        /**
         * Sets the same colour on due date and status: overdue and paid gives green, overdue and
         * unpaid gives the alert colour, not overdue with a pre-paid amount gives light blue,
         * anything else green. intValue drops the fraction, so a pre-paid amount of 0.50 becomes 0
         * and counts as none.
         */
        private void setDueDateColor(IncomingInvoice incomingInvoice, TextView invoiceDueDateField, TextView statusField) {
            boolean hasPrePaidAmount = incomingInvoice.getPrePaidAmount() != null &&
                    incomingInvoice.getPrePaidAmount().intValue() > 0;
            if(incomingInvoice.getIsOverdue()) {
                if(incomingInvoice.getPaid()) {
                    invoiceDueDateField.setTextColor(getContext().getColor(R.color.review_green));
                    statusField.setTextColor(getContext().getColor(R.color.review_green));
                } else {
                    invoiceDueDateField.setTextColor(getContext().getColor(R.color.document_status_alert_color));
                    statusField.setTextColor(getContext().getColor(R.color.document_status_alert_color));
                }
            } else {
                if(hasPrePaidAmount) {
                    invoiceDueDateField.setTextColor(getContext().getColor(R.color.text_light_blue));
                    statusField.setTextColor(getContext().getColor(R.color.text_light_blue));
                } else {
                    invoiceDueDateField.setTextColor(getContext().getColor(R.color.review_green));
                    statusField.setTextColor(getContext().getColor(R.color.review_green));
                }
            }
        }
    }

    @Override
    protected int getOptionsMenuRes() {
        // This list names no options menu resource and, in the two methods below, no add or edit
        // activity class, while showListFilterForm turns the filter form on.
        return 0;
    }

    @Override
    protected Class getAddActivityClass() {
        return null;
    }

    @Override
    protected Class getEditActivityClass() {
        return null;
    }

    @Override
    protected boolean showListFilterForm() {
        return true;
    }
}

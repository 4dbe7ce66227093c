/*
 * Shows the payments allocated to one invoice in a popup docked to the bottom of the screen, and
 * opens the payment editor to add or change them. The activity adds the list fragment once,
 * passing the intent extras with swipe-to-refresh turned off, and resizes its window when it is
 * attached. The fragment's query returns the allocation ids for the invoice id argument, and the
 * adapter loads each allocation and its payment to fill a row with date, amount and comment. Both
 * adding and editing open InvoicePaymentEditActivity with the invoice id as documentId. Editing
 * also passes the entity id and needs the MAINTAIN_INVOICE permission, which also decides whether
 * the add button shows.
 */
package au.com.welriza.android.activity.document.invoice;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListAdapter;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.EntityListNonIndexingAdapter;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.model.PaymentAllocation;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class InvoicePaymentsListActivity
        extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment eF = fm.findFragmentById(android.R.id.content);
        if (eF == null) {
            eF = new InvoicePaymentsListActivity.InvoicePaymentsListFragment();
            Bundle arguments = getIntent().getExtras();
            // Arguments are set only when the intent has extras; without them buildQuery returns
            // null.
            if (arguments != null) {
                arguments.putBoolean("au.com.welriza.android.activity.disableSwipeToRefresh", true);
                eF.setArguments(arguments);
            }

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(android.R.id.content, eF);
            transaction.commit();
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The target size comes from the window size and the list width and height integer
        // resources through reduceByPercent.
        int widthPercent = getResources().getInteger(R.integer.invoice_payments_list_width);
        int heightPercent = getResources().getInteger(R.integer.invoice_payments_list_height);
        int windowWidth = SSUtil.getWindowWidth(this);
        int windowHeight = SSUtil.getWindowHeight(this);
        int width = SSUtil.reduceByPercent(windowWidth, widthPercent);
        int height = SSUtil.reduceByPercent(windowHeight, heightPercent);

        // dock the popup to the bottom of the screen
        View decorView = getWindow().getDecorView();
        ViewGroup.LayoutParams lp = decorView.getLayoutParams();
        if (lp == null) return;

        // Window manager params get bottom-centred gravity with a 10-pixel offset, frame params
        // get the same gravity without offsets, and any other params only get the size. An
        // exception from the update is caught so that attaching still completes.
        try {
            if (lp instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
                wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                wlp.x = 10;
                wlp.y = 10;
                wlp.width = width;
                wlp.height = height;
                getWindowManager().updateViewLayout(decorView, wlp);
                return;
            }
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                flp.width = width;
                flp.height = height;
                getWindowManager().updateViewLayout(decorView, flp);
                return;
            }
            lp.width = width;
            lp.height = height;
            getWindowManager().updateViewLayout(decorView, lp);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closing uses the bottom slide animations, to match the bottom-docked popup.
        overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
    }


    @Override
    protected int getWidthPercentRes() { return R.integer.invoice_payments_list_width; }

    @Override
    protected int getHeightPercentRes() { return R.integer.invoice_payments_list_height; }


    public static class InvoicePaymentsListFragment
            extends EntityListFragment {

        /**
         * Argument key for the invoice id. The editor reads the documentId key instead, so add and
         * edit copy the value across.
         */
        public static final String INVOICE_ID = "au.com.welriza.android.activity.invoiceId";



        @Override
        protected int getListLayoutRes() { return R.layout.invoice_payment_list; }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);


            FloatingActionButton fab = v.findViewById(R.id.floatingAddButton);
            activateFloatingAdd(fab);

            return v;
        }

        /**
         * Handle events when the user taps an options menu item.
         * @param item The menu item tapped.
         * @return Whether this action has been handled.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_close) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public EntityListAdapter createAdapter() {
            // The adapter starts without a cursor and uses the invoice_payment_row layout for each
            // row.
            return new InvoicePaymentAdapter(getActivity().getBaseContext(), R.layout.invoice_payment_row, null, 0);
        }

        @Override
        protected Set<String> getInterestingSyncEvents() {
            // Only the SyncPaymentsChanged sync event is of interest to this list.
            Set<String> retval = new HashSet<>();
            retval.add("SyncPaymentsChanged");
            return retval;
        }

        @Override
        protected String buildQuery() {
            // Without arguments there is no invoice to filter by, so no query is built.
            if (getArguments() == null) return null;

            String invoiceId = getArguments().getString(INVOICE_ID);
            // double any quotes so the id cannot break out of the string literal
            String safeInvoiceId = (invoiceId != null) ? invoiceId.replace("\"", "\"\"") : null;
            // Each row is one allocation of this invoice, joined to its payment and sorted by
            // payment date. The left join keeps allocations that have no payment, but their rows
            // are shown blank by bindView.
            String sql = "SELECT paymentAllocation." + PaymentAllocation.COLUMNS.ID.name + " as _id FROM paymentAllocation left outer join payment on(paymentAllocation." + PaymentAllocation.COLUMNS.PAYMENT_ID.name + " = payment." + Payment.COLUMNS.ID.name +
            ") where paymentAllocation." + PaymentAllocation.COLUMNS.INVOICE_ID.name + " = \"" + safeInvoiceId + "\" order by payment." + Payment.COLUMNS.PAYMENT_DATE.name;

            return sql;
        }

        @Override
        protected Class getEntityClass() { return Payment.class; }

        @Override
        protected int getOptionsMenuRes() { return R.menu.invoice_payment_list_menu; }

        @Override
        protected String[] getSearchColumnNames() {
            // This list offers no search columns.
            return null;
        }




        public void add() {
            // The preventInput flag is set before launching, so a second tap does nothing while
            // the flag stays set.
            if (getPreventInput()) return;
            setPreventInput(true);

            Intent i = new Intent();
            i.setClass(getActivity(), getAddActivityClass());
            i.putExtra("au.com.welriza.android.documentId", getArguments().getString(INVOICE_ID));
            // Adding goes through the result launcher, while editing below uses startActivity.
            addActivityResultLauncher.launch(i);
        }


        protected void edit(String entityId){
            // Does nothing without an entity id or an editor class.
            if (entityId == null || getEditActivityClass() == null) return;

            if (!getPreventInput())
            {
                // Without permission it returns before locking input, so later taps are not
                // blocked.
                if (!AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")) return;
                setPreventInput(true);

                Intent i = new Intent();
                i.setClass(getActivity(), getEditActivityClass());
                i.putExtra("au.com.welriza.android.documentId", getArguments().getString(INVOICE_ID));
                i.putExtra("au.com.welriza.android.entityId", entityId);
                startActivity(i);
            }
        }




        protected Class getAddActivityClass() { return InvoicePaymentEditActivity.class; }
        protected Class getEditActivityClass() { return InvoicePaymentEditActivity.class; }
        /**
         * Tapping a row goes through edit, so it is subject to the same permission check.
         */
        protected void display(String entityId) {
            edit(entityId);
        }




        /*
         * Sets fab visibility based on user permissions and sets up onclick action.
         */
        public void activateFloatingAdd(FloatingActionButton fab) {
            if (fab == null) return;
            // The button is visible by default. Its click listener is attached only when the user
            // has permission; otherwise the button is hidden.
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(fab.getContext(), R.color.invoice_background_start)));
            fab.setVisibility(View.VISIBLE); // default

            if (AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")){
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add();
                    }
                });
            }
            else {
                fab.setVisibility(View.GONE);
            }
        }



        public static class InvoicePaymentAdapter extends EntityListNonIndexingAdapter {

            public InvoicePaymentAdapter(Context context, int layout, Cursor c, int flags) {
                super(context, layout, c, flags);
            }

            /**
             * Caches a row's text views: newView creates it and stores it as the view tag, and
             * bindView reads it back.
             */
            static class ViewHolder {
                TextView paymentDate;
                TextView amount;
                TextView comment;
            }


            @Override
            public void bindView(View view, Context context, Cursor cur) {

                // Nothing is bound from a closed cursor.
                if (cur.isClosed()) return;

                // The row cursor carries only the allocation id; the allocation and its payment
                // are loaded per row, and rows whose allocation or payment is missing are shown
                // blank.
                ViewHolder holder = (ViewHolder) view.getTag();
                // The cursor carries only the allocation id, so the allocation, and through it the
                // payment, is loaded for each row.
                PaymentAllocation e = (PaymentAllocation)DomainDBEntity.getEntityForId(PaymentAllocation.class, cur.getString(cur.getColumnIndex("_id")));
                Payment p = (e != null) ? e.getPayment() : null;
                if (p == null) {
                    holder.paymentDate.setText("");
                    holder.amount.setText("");
                    holder.comment.setText("");
                    return;
                }

                Date date = p.getPaymentDate();
                // A payment without a date shows an empty date cell.
                String s = (date != null) ? SSUtil.formatDate(getContext(), date) : "";
                holder.paymentDate.setText(s);

                holder.amount.setText(FormattingHelper.instance().formatCurrency(p.getAmount()));
                holder.comment.setText(p.getComment());
            }



            @Override
            public View newView(Context context, Cursor cur, ViewGroup parent) {
                // The holder is filled after the base class has inflated the row, then attached as
                // its tag.
                ViewHolder holder = new ViewHolder();

                View v = super.newView(context, cur, parent);

                holder.paymentDate = v.findViewById(R.id.payment_date);
                holder.amount = v.findViewById(R.id.amount);
                holder.comment = v.findViewById(R.id.comment);

                v.setTag(holder);

                return v;
            }

        }
    }
}

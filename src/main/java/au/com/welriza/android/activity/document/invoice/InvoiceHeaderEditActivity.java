/*
 * Popup activity hosting the invoice header editor, sized by integer resources giving width and
 * height percentages. The nested fragment adds paid and remaining amount views to the shared
 * document header editor. onCreateView binds those views, load() fills them from the invoice
 * before handing over to the parent load, and updateAmountsHook() rewrites only the remaining
 * amount.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentHeaderEditFragment;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.util.FormattingHelper;

public class InvoiceHeaderEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the existing fragment into the content
        // view, so a new one is added only when none is there. The intent extras become its
        // arguments.
        if (fm.findFragmentById(android.R.id.content) == null) {
            InvoiceHeaderEditFragment fragment = new InvoiceHeaderEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.document_header_edit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.document_header_edit_height_percent;
    }

    public static class InvoiceHeaderEditFragment extends DocumentHeaderEditFragment {

        /**
         * Bound in onCreateView, so load() and updateAmountsHook() must run after the view exists
         * or these fields are null.
         */
        protected TextView paidAmountLabelView;
        protected TextView paidAmountView;
        protected TextView remainingAmountLabelView;
        protected TextView remainingAmountView;

        /* ---- Customization ---- */

        public Invoice getInvoice() {
            return (Invoice) getEntity();
        }

        /* ---- Lifecycle ---- */

        @Override
        protected int getLayoutRes() {
            return R.layout.invoice_header_edit;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            paidAmountLabelView = (TextView) view.findViewById(R.id.paid_amount_label);
            paidAmountView = (TextView) view.findViewById(R.id.paid_amount);
            remainingAmountLabelView = (TextView) view.findViewById(R.id.remaining_amount_label);
            remainingAmountView = (TextView) view.findViewById(R.id.remaining_amount);

            return view;
        }

        @Override
        public void load() {
            // Clears the cached entity before reading. getInvoice() goes through getEntity(), so
            // the values shown are whatever that call returns after the clear.
            entity = null;

            // Paid views start hidden and are shown only for a fully or part paid invoice, so an
            // unpaid invoice never shows a paid amount.
            paidAmountLabelView.setVisibility(View.GONE);
            paidAmountView.setVisibility(View.GONE);
            if (getInvoice() != null && (getInvoice().getIsFullyPaid() || getInvoice().getIsPartPaid())) {
                paidAmountView.setText(FormattingHelper.instance().formatCurrency(getInvoice().getPaidAmount(), false));
                paidAmountLabelView.setVisibility(View.VISIBLE);
                paidAmountView.setVisibility(View.VISIBLE);
            }

            // With no invoice the remaining amount text is left as it was.
            if (getInvoice() != null) {
                remainingAmountView.setText(FormattingHelper.instance().formatCurrency(getInvoice().getRemainingAmount(), false));
            }

            updateOptionsMenu();
            super.load();
        }

        /* ---- Other ---- */

        @Override
        protected void updateAmounts() {
            super.updateAmounts();
        }

        @Override
        protected void updateAmountsHook() {
            Invoice updatedInvoice = getInvoice();

            if (updatedInvoice == null) {
                return;
            }

            // Only the remaining amount is refreshed here; the paid amount keeps the value set in
            // load().
            remainingAmountView.setText(FormattingHelper.instance().formatCurrency(updatedInvoice.getRemainingAmount(), false));
        }

        @Override
        protected Class getEntityClass() {
            return Invoice.class;
        }
    }

}

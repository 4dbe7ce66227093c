/*
 * Keeps the document's fixed price, GST rate and GST description in editable fields and shows a
 * live summary of amount, discount, GST, ROT/RUT deduction, total and payable amount. Text
 * watchers on the inputs call updateAmounts, which copies the typed values onto the document
 * through setValues, reads the computed totals and then puts the stored values back, so the entity
 * only changes for good in applyChanges. validate must pass before applyChanges, and anyChanges
 * decides whether anything is saved or synced at all. Subclasses can add rows of their own through
 * updateAmountsHook.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;

import java.math.BigDecimal;

/**
 * Edits the amounts in a Document's header: a fixed price for the whole document and, with a fixed
 * price, the document level GST rate and description. The totals below the inputs are recalculated
 * while the values are typed.
 */
public abstract class DocumentHeaderEditFragment extends EntityEditFragment {

    /**
     * Inputs whose values reach the document only through setValues, either temporarily in
     * updateAmounts or for good in applyChanges.
     */
    protected EditText fixedPriceView;
    /**
     * Holds the rate and description inputs; its visibility is set by updateAmounts and also
     * decides whether validate checks the rate.
     */
    protected View gstForm;
    protected EditText gstRateView;
    protected EditText gstDescriptionView;

    /**
     * Read-only summary views, rewritten on every updateAmounts call; each label is hidden and
     * shown together with its amount.
     */
    protected TextView amountView;
    protected TextView discountAmountLabelView;
    protected TextView discountAmountView;
    protected TextView gstAmountLabelView;
    protected TextView gstAmountView;
    protected TextView totalAmountView;
    protected TextView rotrutAmountLabelView;
    protected TextView rotrutAmountView;
    protected View rotrutWarningView;
    protected TextView payableAmountView;

    @Override
    protected int getAddTitleRes() {
        // Zero means no title resource is supplied for adding or editing.
        return 0;
    }

    @Override
    protected int getEditTitleRes() {
        return 0;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.document_header_edit_menu;
    }

    /**
     * Casts the superclass entity; it can be null, which every method here checks before use.
     */
    public Document getDocument() {
        return (Document) getEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout, which must contain every id looked up below, since
        // listeners are attached to these views without null checks.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        fixedPriceView = (EditText) view.findViewById(R.id.fixed_price);
        gstForm = view.findViewById(R.id.gst_form);
        gstRateView = (EditText) view.findViewById(R.id.gst_rate);
        gstDescriptionView = (EditText) view.findViewById(R.id.gst_description);

        amountView = (TextView) view.findViewById(R.id.amount);
        discountAmountLabelView = (TextView) view.findViewById(R.id.discount_amount_label);
        discountAmountView = (TextView) view.findViewById(R.id.discount_amount);
        gstAmountLabelView = (TextView) view.findViewById(R.id.gst_amount_label);
        gstAmountView = (TextView) view.findViewById(R.id.gst_amount);
        totalAmountView = (TextView) view.findViewById(R.id.total_amount);
        rotrutAmountLabelView = (TextView) view.findViewById(R.id.rotrut_amount_label);
        rotrutAmountView = (TextView) view.findViewById(R.id.rotrut_amount);
        rotrutWarningView = view.findViewById(R.id.rotrut_warning);
        payableAmountView = (TextView) view.findViewById(R.id.payable_amount);

        SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.main_view);
        mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow() {
            }

            @Override
            public void onSoftKeyboardHide() {
                // Only the two numeric inputs lose focus when the keyboard hides; the description
                // keeps it.
                fixedPriceView.clearFocus();
                gstRateView.clearFocus();
            }
        });

        // Selecting the whole value on focus lets a typed number replace the prefilled one instead
        // of being appended to it.
        SSUtil.setSelectAllOnFocus(fixedPriceView);
        SSUtil.setSelectAllOnFocus(gstRateView);

        // When any of these fields change, update the amounts
        TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAmounts();
            }
        };

        // The description uses the plain watcher, so typing in it only refreshes the totals; the
        // rate has its own watcher because it also rewrites the description.
        fixedPriceView.addTextChangedListener(amountWatcher);
        gstDescriptionView.addTextChangedListener(amountWatcher);
        gstRateView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This calls setText on the description, which fires the description watcher and
                // so updateAmounts; with the call below, every rate change refreshes the totals at
                // least twice.
                attemptGstDescriptionUpdate();
                updateAmounts();
            }
        });

        return view;
    }

    @Override
    public void load() {
        Document document = getDocument();
        // Without a document nothing is filled in, and the superclass load is skipped too.
        if (document == null)
            return;

        // Each setText fires a watcher; the rate's watcher rewrites whatever description is in the
        // field, and the next line then replaces it with the stored description.
        fixedPriceView.setText(SSUtil.formatNumberForInput(getActivity(), document.getFixedPrice()));
        gstRateView.setText(SSUtil.formatNumberForInput(getActivity(), document.getGSTRate()));
        gstDescriptionView.setText(document.getGSTDescription());

        // Amounts are recalculated once all fields are filled, since the watchers may have fired
        // on partial data.
        updateAmounts();

        super.load();
    }

    @Override
    protected void updateOptionsMenu() {
        // Done is hidden while there is no document to save.
        if (menu != null) {
            // menu stays null until the options menu has been created, so an early call has no
            // effect.
            MenuItem done = menu.findItem(R.id.menu_done);
            if (done != null)
                done.setVisible(getDocument() != null);
        }
    }

    /**
     * Puts the current rate into the numbers of the trimmed description by way of
     * FormattingHelper.replaceNumbersInString, then writes the result back; it runs on every rate
     * change, so the description follows the rate as it is typed.
     */
    protected void attemptGstDescriptionUpdate() {
        // Replace values in the GST Description
        String description = gstDescriptionView.getText().toString().trim();
        BigDecimal rate = SSUtil.parseNumberFromInputNoException(gstRateView);
        description = FormattingHelper.instance().replaceNumbersInString(getActivity(), description, rate);
        // Writing the text fires the description watcher even when the text is unchanged.
        gstDescriptionView.setText(description);
    }

    /**
     * Puts the typed values on the document. The GST rate and description of the document are only
     * used with a fixed price, so they are left alone without one.
     */
    protected void setValues(Document document) {
        // A field that parses to null clears the document's fixed price, and then the stored rate
        // and description are kept as they are.
        document.setFixedPrice(SSUtil.parseNumberFromInputNoException(fixedPriceView));
        if (document.getFixedPrice() != null) {
            document.setGSTRate(SSUtil.parseNumberFromInputNoException(gstRateView));
            document.setGSTDescription(gstDescriptionView.getText().toString());
        }
    }

    /**
     * Recomputes every summary row from the document with the typed values applied; while detached
     * or without a document it returns early and leaves the rows as they were.
     */
    protected void updateAmounts() {
        // Text watchers can fire after the fragment is detached.
        if (getActivity() == null)
            return;

        Document document = getDocument();
        if (document == null)
            return;

        // The typed values are put on the document only while the totals are read; the stored
        // values are put back afterwards, and the cached totals are cleared both times, so nothing
        // unsaved stays on the entity or in its cache.
        BigDecimal savedFixedPrice = document.getFixedPrice();
        BigDecimal savedGstRate = document.getGSTRate();
        String savedGstDescription = document.getGSTDescription();
        setValues(document);
        document.clearCache();
        try {
            // The document's own GST rate applies only to a fixed price that is charged GST; line
            // prices carry their own rates.
            if (document.getFixedPrice() != null && document.getUseGst() && document.getChargeGST())
                gstForm.setVisibility(View.VISIBLE);
            else
                gstForm.setVisibility(View.GONE);

            // The discount is shown negated, as a deduction. Zero hides the discount row and shows
            // the amount after discount as the amount.
            BigDecimal discountAmount = SSUtil.negate(document.getDiscountAmount());
            // Example: a discount amount of 50 is shown as -50 under the amount before discount;
            // compareTo ignores scale, so 0.00 takes the zero branch too.
            if (discountAmount == null || discountAmount.compareTo(BigDecimal.ZERO) == 0) {
                amountView.setText(FormattingHelper.instance().formatCurrency(document.getAmount(), false));
                discountAmountLabelView.setVisibility(View.GONE);
                discountAmountView.setVisibility(View.GONE);
            }
            else {
                amountView.setText(FormattingHelper.instance().formatCurrency(document.getAmountBeforeDiscount(), false));
                discountAmountView.setText(FormattingHelper.instance().formatCurrency(discountAmount, false));
                discountAmountLabelView.setVisibility(View.VISIBLE);
                discountAmountView.setVisibility(View.VISIBLE);
            }

            // Both GST views are hidden first and shown only when GST is used and charged, so a
            // row from an earlier call never stays visible.
            gstAmountLabelView.setVisibility(View.GONE);
            gstAmountView.setVisibility(View.GONE);
            if (document.getUseGst() && document.getChargeGST()) {
                String gstLabel = document.getGstLabel(getActivity());
                // With inclusive GST the label becomes the including text, a space and the
                // document's GST label, before it is shortened.
                if (document.getGstInclusive())
                    gstLabel = getString(R.string.lbl_including) + " " + gstLabel;
                // The label is cut to 25 characters to fit the summary row.
                gstAmountLabelView.setText(SSUtil.shorten(gstLabel, 25));
                gstAmountView.setText(FormattingHelper.instance().formatCurrency(document.getGSTAmount(), false));
                gstAmountLabelView.setVisibility(View.VISIBLE);
                gstAmountView.setVisibility(View.VISIBLE);
            }

            // updateAmountsRotRut runs while the typed fixed price is still on the document, so
            // typing a fixed price hides the deduction at once.
            totalAmountView.setText(FormattingHelper.instance().formatCurrency(document.getTotalAmount(), false));
            updateAmountsRotRut(document);
            payableAmountView.setText(FormattingHelper.instance().formatCurrency(document.getPayableAmount(), false));

            updateAmountsHook();
        } finally {
            // Being in finally, the restore also happens when a getter or view update throws.
            document.setFixedPrice(savedFixedPrice);
            document.setGSTRate(savedGstRate);
            document.setGSTDescription(savedGstDescription);
            document.clearCache();
        }
    }

    /**
     * Shows the ROT/RUT deduction of a document that uses ROT/RUT, and a warning when a payment
     * request for the deduction has already been made, since changing the amounts here does not
     * change that request.
     */
    protected void updateAmountsRotRut(Document document) {
        // All three views start hidden so each call shows only what applies to the current
        // document.
        rotrutAmountLabelView.setVisibility(View.GONE);
        rotrutAmountView.setVisibility(View.GONE);
        rotrutWarningView.setVisibility(View.GONE);

        if (!document.getUseRotRut())
            return;

        // The warning is set before the fixed-price check, so it also shows for a fixed-price
        // document.
        if (document.getRotRutPaymentRequested())
            rotrutWarningView.setVisibility(View.VISIBLE);

        // Fixed-price documents get no deduction.
        if (document.getFixedPrice() != null)
            return;

        BigDecimal rotRutAmount = document.getRotRutAmountNegative();
        // A zero amount is hidden; compareTo ignores scale, so 0.00 also counts as zero.
        if (rotRutAmount == null || rotRutAmount.compareTo(BigDecimal.ZERO) == 0)
            return;

        rotrutAmountLabelView.setVisibility(View.VISIBLE);
        rotrutAmountView.setVisibility(View.VISIBLE);
        rotrutAmountView.setText(FormattingHelper.instance().formatCurrency(rotRutAmount, false));
    }

    /**
     * Called while the typed values are on the document, after the amounts have been shown, so
     * subclasses can show amounts of their own.
     */
    protected void updateAmountsHook() {
    }

    @Override
    protected boolean validate() {
        // cancel records whether any field failed; the first failing field takes the focus and the
        // result is its negation.
        boolean cancel = false;

        // Old errors are cleared first so a field corrected since the last attempt shows none.
        fixedPriceView.setError(null);
        gstRateView.setError(null);

        // An empty fixed price is allowed and means the line amounts make up the total.
        if (!SSUtil.empty(fixedPriceView.getText().toString().trim())) {
            boolean ok = true;
            try {
                // Example: 9999999999.99 and -9999999999.99 pass, while 10000000000 fails because
                // its absolute value is larger.
                BigDecimal number = SSUtil.parseNumberFromInput(fixedPriceView);
                // Accepted range is -9999999999.99 to 9999999999.99 inclusive; a parse failure
                // counts as invalid too.
                if (number.abs().compareTo(new BigDecimal("9999999999.99")) > 0)
                    ok = false;
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                fixedPriceView.setError(getString(R.string.error_invalid_price));
                fixedPriceView.requestFocus();
                cancel = true;
            }
        }

        // The rate is only checked while it is shown, i.e. with a fixed price that is charged GST.
        if (gstForm.getVisibility() == View.VISIBLE && !SSUtil.empty(gstRateView.getText().toString().trim())) {
            boolean ok = true;
            try {
                BigDecimal number = SSUtil.parseNumberFromInput(gstRateView);
                // Accepted range is 0 to 100 inclusive.
                if (number.compareTo(BigDecimal.ZERO) < 0 || number.compareTo(new BigDecimal("100")) > 0)
                    ok = false;
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                gstRateView.setError(getString(R.string.error_invalid_rate));
                // The rate takes focus only when the fixed price has not already taken it.
                if (!cancel)
                    gstRateView.requestFocus();
                cancel = true;
            }
        }

        return !cancel;
    }

    @Override
    protected Document applyChanges() {
        // Returns null without a document; otherwise the same document, whether or not it was
        // saved.
        Document document = getDocument();
        if (document == null)
            return null;

        // Saving, and syncing when the document is ready, happen only when a field differs from
        // the document.
        if (anyChanges()) {
            // Unlike in updateAmounts, the typed values stay on the document here and are stored
            // by updateOrAdd.
            setValues(document);

            DomainDBEntity.updateOrAdd(getActivity(), document);
            // Syncing starts only for a document that reports itself ready to sync.
            if (document.isReadyToSync())
                performSync();
        }

        return document;
    }

    @Override
    public boolean anyChanges() {
        // Without a document there is nothing to change.
        Document document = getDocument();
        if (document == null)
            return false;

        // Numbers are compared as parsed values, so a field changed only in formatting does not
        // count as a change.
        BigDecimal fixedPrice = SSUtil.parseNumberFromInputNoException(fixedPriceView);
        if (SSComparer.isNotEqual(document.getFixedPrice(), fixedPrice))
            return true;
        // The rate and description count only with a typed fixed price, matching setValues, so
        // changing just the rate of a document without a fixed price is no change.
        if (fixedPrice != null) {
            if (SSComparer.isNotEqual(document.getGSTRate(), SSUtil.parseNumberFromInputNoException(gstRateView)))
                return true;
            if (SSComparer.isNotEqual(document.getGSTDescription(), gstDescriptionView.getText().toString()))
                return true;
        }

        return false;
    }
}

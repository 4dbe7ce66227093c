/*
 * Edits a quote's quote date and valid-until date in a popup. The activity hosts
 * QuoteDateEditFragment, which keeps both dates in working fields, shows them in two text views
 * and opens one date picker dialog per view. Each dialog reports a confirmed date back through its
 * target fragment, and a new quote date also recalculates valid-until and shows a toast. load()
 * fills the fields from the stored quote, anyChanges() compares them with it, and applyChanges()
 * writes them back, saves and may start a sync.
 */
package au.com.welriza.android.activity.document.quote;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentDateEditFragment;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSDatePickerDialogFragment;

import java.util.Date;

public class QuoteDateEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Adds the fragment only on first creation; a recreated activity already has it restored
        // into the content area.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new QuoteDateEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    protected int getWidthPercentRes() {
        return R.integer.document_date_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_date_edit_height_percent;
    }

    public static class QuoteDateEditFragment extends DocumentDateEditFragment {

        public static class PickQuoteDateDialog extends SSDatePickerDialogFragment {

            /**
             * Runs the base positive handling first, then hands the chosen date to the target
             * fragment; the target must be a QuoteDateEditFragment or the cast throws.
             */
            protected void onPositiveClick() {
                super.onPositiveClick();
                ((QuoteDateEditFragment) getTargetFragment()).setQuoteDate(getDate());
            }
        }

        public static class PickValidUntilDialog extends SSDatePickerDialogFragment {

            /**
             * Works like PickQuoteDateDialog but sets valid-until directly, so no recalculation or
             * toast follows.
             */
            protected void onPositiveClick() {
                super.onPositiveClick();
                ((QuoteDateEditFragment) getTargetFragment()).setValidUntil(getDate());
            }
        }

        /**
         * Working copies of the two dates; they can differ from the quote's stored values until
         * applyChanges() writes them back.
         */
        protected Date quoteDate;
        protected Date validUntil;

        /**
         * Kept as fields so that onCreate can point an open dialog back at this fragment.
         */
        protected PickQuoteDateDialog pickQuoteDateDialog;
        protected PickValidUntilDialog pickValidUntilDialog;

        protected TextView quoteDateView;
        protected TextView validUntilView;

        public Date getQuoteDate() {
            return quoteDate;
        }

        public void setQuoteDate(Date quoteDate) {
            // only update if the date actually changed
            if (SSComparer.isNotEqual(this.quoteDate, quoteDate, true)) {
                this.quoteDate = quoteDate;
                // The new date is stored even when views are missing, but the text update, the
                // valid-until recalculation and the toast need a non-null date, an attached
                // activity and a created view. Setting an equal date does nothing, so a manually
                // chosen valid-until survives until the quote date really changes.
                if (quoteDate != null && getActivity() != null && quoteDateView != null) {
                    quoteDateView.setText(SSUtil.formatDate(getActivity(), quoteDate));

                    // Recalculate the valid until date from the selected quote date
                    Date validUntil = Quote.calculateValidUntilDate(quoteDate);
                    setValidUntil(validUntil);

                    // The toast formats valid-until with the device's date format from DateFormat,
                    // not with SSUtil.formatDate, and it is shown only while the activity is not
                    // finishing.
                    String message = getString(R.string.message_quote_valid_until_date_updated, DateFormat.getDateFormat(getActivity()).format(validUntil));
                    if (getActivity() != null && !getActivity().isFinishing())
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }

        public Date getValidUntil() {
            return validUntil;
        }

        public void setValidUntil(Date validUntil) {
            // Unlike setQuoteDate, this always assigns, even an equal or null date; a null date
            // leaves the previous text on screen.
            this.validUntil = validUntil;
            if (validUntil != null && getActivity() != null && validUntilView != null)
                validUntilView.setText(SSUtil.formatDate(getActivity(), validUntil));
        }

        public void onCreate(Bundle savedInstanceState) {
            // Re-attach any open date dialogs to this fragment
            if (pickQuoteDateDialog != null)
                pickQuoteDateDialog.setTarget(this);
            if (pickValidUntilDialog != null)
                pickValidUntilDialog.setTarget(this);

            super.onCreate(savedInstanceState);
        }

        public Quote getQuote() {
            return (Quote)getEntity();
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // This runs before the view fields are looked up, so on a new fragment instance
            // setQuoteDate only stores the date without recalculating valid-until, and the saved
            // valid-until is restored as it was.
            if (savedInstanceState != null) { // retrieve item state on a rotate
                setQuoteDate((Date) savedInstanceState.getSerializable("quoteDate"));
                setValidUntil((Date) savedInstanceState.getSerializable("validUntil"));
            }

            quoteDateView = view.findViewById(R.id.quote_date);
            quoteDateView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pickQuoteDate();
                }
            });

            validUntilView = view.findViewById(R.id.valid_until);
            validUntilView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pickValidUntil();
                }
            });

            return view;
        }

        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Both dates are saved as Serializable under the keys that onCreateView reads back.
            savedInstanceState.putSerializable("quoteDate", getQuoteDate());
            savedInstanceState.putSerializable("validUntil", getValidUntil());
            super.onSaveInstanceState(savedInstanceState);
        }

        protected void pickQuoteDate() {
            // No dialog opens while the fragment is detached or the activity is finishing; the
            // picker starts at the current working date, which may be null, and confirms through
            // setQuoteDate.
            if (getActivity() != null && !getActivity().isFinishing()) {
                pickQuoteDateDialog = new PickQuoteDateDialog();
                pickQuoteDateDialog.setTarget(this);
                pickQuoteDateDialog.setTitle(getString(R.string.title_select_quote_date));
                pickQuoteDateDialog.setDate(getQuoteDate());
                pickQuoteDateDialog.show(getParentFragmentManager());
            }
        }

        protected void pickValidUntil() {
            // Same flow for valid-until, with its own title; a confirmed date goes to
            // setValidUntil.
            if (getActivity() != null && !getActivity().isFinishing()) {
                pickValidUntilDialog = new PickValidUntilDialog();
                pickValidUntilDialog.setTarget(this);
                pickValidUntilDialog.setTitle(getString(R.string.title_select_quote_due_date));
                pickValidUntilDialog.setDate(getValidUntil());
                pickValidUntilDialog.show(getParentFragmentManager());
            }
        }

        public void load() {
            // The cached entity is cleared before getQuote() is read. With no quote, the quote
            // date defaults to now and valid-until to Quote.calculateValidUntil(). The text views
            // are set directly, so no toast appears and the loaded valid-until is not
            // recalculated. quoteDateView and validUntilView must already be set by onCreateView.
            entity = null;
            if (getQuote() != null)
                quoteDate = getQuote().getQuoteDate();
            else
                quoteDate = new Date();

            // Use the quote's valid until date, otherwise the calculated default
            if (getQuote() != null)
                validUntil = getQuote().getValidUntil();
            else
                validUntil = Quote.calculateValidUntil();

            quoteDateView.setText(SSUtil.formatDate(getActivity(), quoteDate));
            validUntilView.setText(SSUtil.formatDate(getActivity(), validUntil));
            super.load();
        }

        /**
         * Returns null when there is no quote; otherwise it returns the quote, and saves it and
         * possibly syncs only when a date differs.
         */
        protected Quote applyChanges() {
            Quote quote = getQuote();
            if (quote == null)
                return null;

            if (anyChanges()) {
                quote.setQuoteDate(quoteDate);
                quote.setValidUntil(validUntil);
                DomainDBEntity.updateOrAdd(getActivity(), quote);
                if (quote.isReadyToSync())
                    performSync();
            }
            return quote;
        }

        public boolean anyChanges() {
            // Without a quote there is nothing to compare, so no changes are reported; otherwise
            // either date differing is enough.
            Quote quote = getQuote();
            if (quote == null)
                return false;

            if (SSComparer.isNotEqual(quote.getQuoteDate(), quoteDate, true))
                return true;

            if (SSComparer.isNotEqual(quote.getValidUntil(), validUntil, true))
                return true;

            return false;
        }

        protected Class getEntityClass() {
            return Quote.class;
        }

        protected int getLayoutRes() {
            return R.layout.quote_date_edit;
        }
    }
}

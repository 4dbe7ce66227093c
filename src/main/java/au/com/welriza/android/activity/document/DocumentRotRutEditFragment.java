/*
 * Edits the RotRut fields of a Document: a percent, two personal ids, two maximum amounts, a real
 * estate id, a housing society and an apartment id, plus read-only payment request details.
 * onCreateView binds every view. load copies the document into the views. validate checks the
 * typed values, marking each invalid field and focusing the first one. applyChanges writes the
 * views back only when anyChanges finds a difference, stores the document with
 * DomainDBEntity.updateOrAdd and syncs when the document is ready. All methods read the same
 * document from getEntity() through getDocument() and return early when it is null.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.ValidatePersonalNumber;

import java.math.BigDecimal;

public abstract class DocumentRotRutEditFragment extends EntityEditFragment {

    protected EditText rotRutPercentView;
    protected EditText rotPersonalId1View;
    protected EditText rotPersonalId2View;
    protected EditText rotMaxAmount1View;
    protected EditText rotMaxAmount2View;
    protected EditText rotRealEstateIdView;
    protected EditText rotHousingSocietyView;
    protected EditText rotApartmentIdView;

    /**
     * Container for the payment request details; load hides it unless the document's
     * payment-requested flag is set.
     */
    protected View rotRutPaymentRequestForm;
    protected TextView rotRutPaymentRequestedView;
    protected TextView rotRutPaymentRequestView;
    protected TextView rotRutPaymentRequestDateView;

    @Override
    protected int getLayoutRes() {
        return R.layout.document_rotrut_edit;
    }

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
        return R.menu.document_rotrut_edit_menu;
    }

    protected void initViewHelp() {
    }

    public Document getDocument() {
        return (Document) getEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up inside the view returned by super.onCreateView, so the layout from
        // getLayoutRes must hold every id used here, or later calls on these fields fail with a
        // null view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        rotRutPercentView = (EditText) view.findViewById(R.id.rotrut_percent);
        rotPersonalId1View = (EditText) view.findViewById(R.id.rot_personal_id1);
        rotPersonalId2View = (EditText) view.findViewById(R.id.rot_personal_id2);
        rotMaxAmount1View = (EditText) view.findViewById(R.id.rot_max_amount1);
        rotMaxAmount2View = (EditText) view.findViewById(R.id.rot_max_amount2);
        rotRealEstateIdView = (EditText) view.findViewById(R.id.rot_real_estate_id);
        rotHousingSocietyView = (EditText) view.findViewById(R.id.rot_housing_society);
        rotApartmentIdView = (EditText) view.findViewById(R.id.rot_apartment_id);

        rotRutPaymentRequestForm = view.findViewById(R.id.rotrut_payment_request_form);
        rotRutPaymentRequestedView = (TextView) view.findViewById(R.id.rotrut_payment_requested);
        rotRutPaymentRequestView = (TextView) view.findViewById(R.id.rotrut_payment_request);
        rotRutPaymentRequestDateView = (TextView) view.findViewById(R.id.rotrut_payment_request_date);

        // Hiding the soft keyboard clears focus from the three numeric fields only; the id and
        // property fields keep their focus.
        SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.main_view);
        mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow() {
            }

            @Override
            public void onSoftKeyboardHide() {
                rotRutPercentView.clearFocus();
                rotMaxAmount1View.clearFocus();
                rotMaxAmount2View.clearFocus();
            }
        });

        // Only the same three numeric fields get select-all-on-focus behaviour from SSUtil.
        SSUtil.setSelectAllOnFocus(rotRutPercentView);
        SSUtil.setSelectAllOnFocus(rotMaxAmount1View);
        SSUtil.setSelectAllOnFocus(rotMaxAmount2View);

        return view;
    }

    @Override
    public void load() {
        // With no document, load returns before touching any view, and super.load() is not reached
        // either.
        Document document = getDocument();
        if (document == null)
            return;

        rotRutPercentView.setText(SSUtil.formatNumberForInput(getActivity(), document.getRotRutPercent()));
        rotPersonalId1View.setText(document.getRotPersonalId1());
        rotPersonalId2View.setText(document.getRotPersonalId2());

        // A missing maximum amount is shown as the SettingsHelper default rather than left blank,
        // and each of the two amounts falls back on its own.
        if (document.getRotMaximumAmount1() != null)
            rotMaxAmount1View.setText(SSUtil.formatNumberForInput(getActivity(), document.getRotMaximumAmount1()));
        else
            rotMaxAmount1View.setText(SSUtil.formatNumberForInput(getActivity(), SettingsHelper.instance().getMaxAmountForRotRut()));

        if (document.getRotMaximumAmount2() != null)
            rotMaxAmount2View.setText(SSUtil.formatNumberForInput(getActivity(), document.getRotMaximumAmount2()));
        else
            rotMaxAmount2View.setText(SSUtil.formatNumberForInput(getActivity(), SettingsHelper.instance().getMaxAmountForRotRut()));

        rotRealEstateIdView.setText(document.getRotRealEstateId());
        rotHousingSocietyView.setText(document.getRotHousingSociety());
        rotApartmentIdView.setText(document.getRotApartmentId());

        // The payment request number and date are filled in and the form shown only when the
        // document reports a requested payment; otherwise the whole form is hidden.
        if (!document.getRotRutPaymentRequested())
            rotRutPaymentRequestForm.setVisibility(View.GONE);
        else {
            rotRutPaymentRequestView.setText(document.getRotRutPaymentRequestNumber());
            rotRutPaymentRequestDateView.setText(SSUtil.formatDate(getActivity(), document.getRotRutPaymentRequestedDate()));
            rotRutPaymentRequestForm.setVisibility(View.VISIBLE);
        }

        // super.load() runs only after every view has been filled from the document.
        super.load();
    }

    @Override
    protected boolean validate() {
        // cancel records whether any check failed. Every check still runs, so all invalid fields
        // show their error at once. Each later check requests focus only while cancel is still
        // false, which leaves focus on the first invalid field in check order.
        boolean cancel = false;

        // Errors left on these five fields by an earlier call are cleared before checking.
        rotRutPercentView.setError(null);
        rotPersonalId1View.setError(null);
        rotPersonalId2View.setError(null);

        rotMaxAmount1View.setError(null);
        rotMaxAmount2View.setError(null);

        String rutPercent = rotRutPercentView.getText().toString().trim();
        String rotPersonalId1 = rotPersonalId1View.getText().toString();
        String rotPersonalId2 = rotPersonalId2View.getText().toString();
        String rotMaxAmount1 = rotMaxAmount1View.getText().toString();
        String rotMaxAmount2 = rotMaxAmount2View.getText().toString();
        String rotHousingSociety = rotHousingSocietyView.getText().toString();
        String rotRealEstateId = rotRealEstateIdView.getText().toString();
        String rotApartmentId = rotApartmentIdView.getText().toString();

        // An empty percent is accepted. Otherwise the parsed value must lie in 0 to 99.99
        // inclusive, so "99.99" passes and "100" fails, and any parse exception also counts as
        // invalid. Being the first check, it can take focus without testing cancel.
        if (!SSUtil.empty(rutPercent)) {
            boolean ok = true;
            try {
                BigDecimal number = SSUtil.parseNumberFromInput(rotRutPercentView);
                if (number.compareTo(BigDecimal.ZERO) < 0 || number.compareTo(new BigDecimal("99.99")) > 0)
                    ok = false;
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                rotRutPercentView.setError(getString(R.string.error_invalid_discount));
                rotRutPercentView.requestFocus();
                cancel = true;
            }
        }

        // Each personal id is checked only when non-empty, with ValidatePersonalNumber.isPnrLegal;
        // the housing society below uses isOrgnrLegal instead.
        if (!SSUtil.empty(rotPersonalId1View.getText()) && !ValidatePersonalNumber.isPnrLegal(rotPersonalId1)) {
            rotPersonalId1View.setError(getString(R.string.error_invalid_rot_personal_id));
            if (!cancel)
                rotPersonalId1View.requestFocus();
            cancel = true;
        }

        if (!SSUtil.empty(rotPersonalId2View.getText()) && !ValidatePersonalNumber.isPnrLegal(rotPersonalId2)) {
            rotPersonalId2View.setError(getString(R.string.error_invalid_rot_personal_id));
            if (!cancel)
                rotPersonalId2View.requestFocus();
            cancel = true;
        }

        if (!SSUtil.empty(rotHousingSocietyView.getText()) && !ValidatePersonalNumber.isOrgnrLegal(rotHousingSociety)) {
            rotHousingSocietyView.setError(getString(R.string.error_invalid_rot_housing_society_id));
            if (!cancel)
                rotHousingSocietyView.requestFocus();
            cancel = true;
        }

        // When both ids are present, they are compared case-insensitively after hyphens and spaces
        // are removed. For example, "1234-56" and "12 3456" both become "123456", so they count as
        // the same id and the error goes on the second field.
        if (!SSUtil.empty(rotPersonalId1View.getText()) && !SSUtil.empty(rotPersonalId2View.getText())) {
            String id1 = rotPersonalId1View.getText().toString().trim().replace("-", "").trim().replace(" ", "");
            String id2 = rotPersonalId2View.getText().toString().trim().replace("-", "").trim().replace(" ", "");
            if (id1.equalsIgnoreCase(id2)) {
                rotPersonalId2View.setError(getString(R.string.error_personal_ids_are_the_same));
                if (!cancel)
                    rotPersonalId2View.requestFocus();
                cancel = true;
            }
        }

        // Both maximum amounts follow the percent pattern, but with the range 0 to 9999999999.99;
        // empty is accepted and each amount is checked on its own.
        if (!SSUtil.empty(rotMaxAmount1)) {
            boolean ok = true;
            try {
                BigDecimal number = SSUtil.parseNumberFromInput(rotMaxAmount1View);
                if (number.compareTo(BigDecimal.ZERO) < 0 || number.compareTo(new BigDecimal("9999999999.99")) > 0)
                    ok = false;
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                rotMaxAmount1View.setError(getString(R.string.error_invalid_amount));
                if (!cancel)
                    rotMaxAmount1View.requestFocus();
                cancel = true;
            }
        }

        if (!SSUtil.empty(rotMaxAmount2)) {
            boolean ok = true;
            try {
                BigDecimal number = SSUtil.parseNumberFromInput(rotMaxAmount2View);
                if (number.compareTo(BigDecimal.ZERO) < 0 || number.compareTo(new BigDecimal("9999999999.99")) > 0)
                    ok = false;
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                rotMaxAmount2View.setError(getString(R.string.error_invalid_amount));
                if (!cancel)
                    rotMaxAmount2View.requestFocus();
                cancel = true;
            }

        }

        // These property checks run only if at least one of the three fields is filled. A real
        // estate id excludes both the apartment and the housing society, and those two must be
        // given together. Example: a real estate id plus an apartment id with no housing society
        // fails both the first and the second check; focus goes to the real estate field if
        // nothing earlier failed.
        if (!SSUtil.empty(rotRealEstateId) || !SSUtil.empty(rotHousingSociety) || !SSUtil.empty(rotApartmentId)) {
            if (!SSUtil.empty(rotRealEstateId) && (!SSUtil.empty(rotApartmentId) || !SSUtil.empty(rotHousingSociety))) {
                rotRealEstateIdView.setError(getString(R.string.error_realestate_or_apartment));
                if (!cancel)
                    rotRealEstateIdView.requestFocus();
                cancel = true;
            }

            if (!SSUtil.empty(rotApartmentId) && SSUtil.empty(rotHousingSociety)) {
                rotHousingSocietyView.setError(getString(R.string.error_apartment_and_no_housing));
                if (!cancel)
                    rotHousingSocietyView.requestFocus();
                cancel = true;
            }
            if (!SSUtil.empty(rotHousingSociety) && SSUtil.empty(rotApartmentId)) {
                rotApartmentIdView.setError(getString(R.string.error_housing_and_no_apartment));
                if (!cancel)
                    rotApartmentIdView.requestFocus();
                cancel = true;
            }
        }

        // Returns true only when no check failed.
        return !cancel;
    }

    @Override
    protected Document applyChanges() {
        Document document = getDocument();
        if (document == null)
            return null;

        // When nothing differs, the document is returned as is, with no field written, no save and
        // no sync.
        if (!anyChanges())
            return document;

        // Numeric fields are parsed with the NoException variant, while text fields are stored
        // exactly as typed, without trimming.
        document.setRotRutPercent(SSUtil.parseNumberFromInputNoException(rotRutPercentView));
        document.setRotPersonalId1(rotPersonalId1View.getText().toString());
        document.setRotPersonalId2(rotPersonalId2View.getText().toString());
        document.setRotMaximumAmount1(SSUtil.parseNumberFromInputNoException(rotMaxAmount1View));
        document.setRotMaximumAmount2(SSUtil.parseNumberFromInputNoException(rotMaxAmount2View));
        document.setRotRealEstateId(rotRealEstateIdView.getText().toString());
        document.setRotHousingSociety(rotHousingSocietyView.getText().toString());
        document.setRotApartmentId(rotApartmentIdView.getText().toString());

        // The document is stored through DomainDBEntity.updateOrAdd, and performSync runs only
        // when the document reports it is ready to sync.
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

        // Returns true at the first field whose stored value differs from the view according to
        // SSComparer.isNotEqual. Numeric fields are compared after parsing the view text, and the
        // rest as raw strings, in the same field order as applyChanges.
        if (SSComparer.isNotEqual(document.getRotRutPercent(), SSUtil.parseNumberFromInputNoException(rotRutPercentView)))
            return true;
        if (SSComparer.isNotEqual(document.getRotPersonalId1(), rotPersonalId1View.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(document.getRotPersonalId2(), rotPersonalId2View.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(document.getRotMaximumAmount1(), SSUtil.parseNumberFromInputNoException(rotMaxAmount1View)))
            return true;
        if (SSComparer.isNotEqual(document.getRotMaximumAmount2(), SSUtil.parseNumberFromInputNoException(rotMaxAmount2View)))
            return true;
        if (SSComparer.isNotEqual(document.getRotRealEstateId(), rotRealEstateIdView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(document.getRotHousingSociety(), rotHousingSocietyView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(document.getRotApartmentId(), rotApartmentIdView.getText().toString()))
            return true;

        return false;
    }
}

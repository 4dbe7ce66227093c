/*
 * Edit fragment for one invoice line item, built on the shared document detail editor, with
 * overrides for the invoice and detail classes, titles and theme. On save, applyChanges() reuses
 * the loaded detail, or in add mode builds a new one linked to the current invoice. Only when
 * anyChanges() reports a difference does it copy the form values, store the detail and possibly
 * sync it.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.DocumentDetailEditFragment;
import au.com.welriza.android.model.DocumentDetail;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;

public class InvoiceDetailEditFragment extends DocumentDetailEditFragment {

    /* ============ PUBLIC API ============== */

    public InvoiceDetail getInvoiceDetail() {
        return (InvoiceDetail) getDocumentDetail();
    }

    public Invoice getInvoice() {
        return (Invoice) getDocument();
    }

    /* ============ INTERNAL ============== */

    @Override
    protected Class getDocumentClass() {
        return Invoice.class;
    }

    @Override
    protected int getAddTitleRes() {
        return R.string.title_add_invoice_detail;
    }

    @Override
    protected int getEditTitleRes() {
        return R.string.title_edit_invoice_detail;
    }

    @Override
    protected Class getEntityClass() {
        return InvoiceDetail.class;
    }

    /**
     * Returns the detail even when nothing changed, so in add mode with no edits the result is a
     * new unsaved detail. The record is stored before performSync() runs, and a sync starts only
     * once the detail reports itself ready.
     */
    @Override
    protected InvoiceDetail applyChanges() {
        InvoiceDetail updatedDetail = getInvoiceDetail();

        if (updatedDetail == null) {
            updatedDetail = new InvoiceDetail();
            updatedDetail.setInvoice(getInvoice());
        }

        if (anyChanges()) {
            applyChanges(updatedDetail);
            DomainDBEntity.updateOrAdd(getActivity(), updatedDetail, false);

            if (updatedDetail.isReadyToSync()) {
                performSync();
            }
        }

        return updatedDetail;
    }

    @Override
    protected boolean applyChanges(DocumentDetail updatedEntity) {
        // The parent copy runs even for a null entity; the check below only forces the reported
        // result to false.
        boolean anyChanges = super.applyChanges(updatedEntity);

        if (updatedEntity == null) {
            anyChanges = false;
        }

        return anyChanges;
    }

    @Override
    public boolean anyChanges() {
        InvoiceDetail updatedDetail = getInvoiceDetail();

        // With no existing detail, the form is compared against a fresh InvoiceDetail, so add mode
        // still has a baseline to compare with.
        if (updatedDetail == null) {
            updatedDetail = new InvoiceDetail();
        }

        return anyChanges(updatedDetail);
    }

    @Override
    protected String getThemeName() {
        return "invoice";
    }

    @Override
    protected DocumentDetail getTemporaryDetail() {
        // Builds a detail from the current form values, linked to the invoice, without writing it
        // to the database.
        InvoiceDetail result = new InvoiceDetail();
        result.setInvoice(getInvoice());
        applyChanges(result);
        return result;
    }

    @Override
    protected void updateItemTypeRelatedViews() {
        super.updateItemTypeRelatedViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

}

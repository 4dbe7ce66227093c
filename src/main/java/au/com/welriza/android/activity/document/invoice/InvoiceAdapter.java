/*
 * Binds invoice rows of a cursor list: each row is loaded again as a full entity by its _id,
 * bindDocument fills the shared document fields, and then the e-invoice status icon and the
 * invoice date are set through the row's ViewHolder.
 */
package au.com.welriza.android.activity.document.invoice;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.DocumentAdapter;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;

public class InvoiceAdapter extends DocumentAdapter {

    public InvoiceAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    /**
     * Subclasses can return another class; bindView still casts the loaded entity to Invoice.
     */
    protected Class getDocumentClass() {
        return Invoice.class;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A cursor closed during a swap is skipped instead of throwing on column access.
        if (cursor.isClosed())
            return;

        // getColumnIndex returns -1 for a missing column, so the cursor must include _id.
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        // The row is reloaded as a full entity by its _id; rows whose entity no longer exists
        // leave the view as it was.
        Document document = (Document) DomainDBEntity.getEntityForId(getDocumentClass(), id);
        if (document == null)
            return;
        bindDocument(view, context, document);
        // The holder kept in the row's tag gives access to the icon and date views.
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        Invoice invoice = (Invoice) document;

        // The e-invoice icon shows the same state as the e-invoice panel of the invoice screen;
        // a missing status counts as not sent.
        if (invoice.showEinvoiceIconInList()) {
            EinvoiceStatus status = (invoice.getEinvoiceStatus() != null ? invoice.getEinvoiceStatus() : EinvoiceStatus.NOT_SENT);
            // The icon is made visible before the switch, so the default case has to hide it
            // again.
            viewHolder.invoiceStatusIcon.setVisibility(View.VISIBLE);
            // Example: SENDING shows the blue sending icon, SENT the green lock, and NOT_SENT with
            // an error the red document.
            switch (status) {
                case NOT_SENT:
                    if (invoice.hasEinvoiceError())
                        viewHolder.invoiceStatusIcon.setImageResource(R.drawable.document_red);
                    else
                        viewHolder.invoiceStatusIcon.setImageResource(R.drawable.document_blue);
                    break;
                case SENDING:
                    viewHolder.invoiceStatusIcon.setImageResource(R.drawable.document_sending_blue);
                    break;
                case SENT:
                    viewHolder.invoiceStatusIcon.setImageResource(R.drawable.document_lock_green);
                    break;
                case CANCELLING:
                    viewHolder.invoiceStatusIcon.setImageResource(R.drawable.document_sending_red);
                    break;
                case CANCELLED:
                    viewHolder.invoiceStatusIcon.setImageResource(R.drawable.document_lock_red);
                    break;
                default:
                    // Statuses without an icon on the invoice screen show none in the list either.
                    viewHolder.invoiceStatusIcon.setVisibility(View.GONE);
                    break;
            }
        }
        else {
            // Hidden explicitly because row views are reused across positions.
            viewHolder.invoiceStatusIcon.setVisibility(View.GONE);
        }

        Date documentDate = invoice.getInvoiceDate();
        // An invoice without a date gets an empty string, so a reused row view never keeps an
        // earlier row's date.
        String dateString = "";
        if (documentDate != null)
            dateString = SSUtil.formatDate(getContext(), documentDate);
        viewHolder.date.setText(dateString);
    }
}

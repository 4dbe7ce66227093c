/*
 * Reuses DocumentDetailAdapter for invoice lines, supplying only the detail class it works with;
 * the constructor passes context, layout, cursor and flags straight through.
 */
package au.com.welriza.android.activity.document.invoice;

import android.content.Context;
import android.database.Cursor;

import au.com.welriza.android.activity.document.DocumentDetailAdapter;
import au.com.welriza.android.model.InvoiceDetail;

/**
 * Binds the shared detail adapter to invoice lines.
 */
public class InvoiceDetailAdapter extends DocumentDetailAdapter {

    public InvoiceDetailAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    protected Class getDocumentDetailClass() {
		return InvoiceDetail.class;
	}
}

/*
 * Adapts the shared document detail adapter to quotes by naming QuoteDetail as the row entity
 * class; all binding is inherited.
 */
package au.com.welriza.android.activity.document.quote;

import android.content.Context;
import android.database.Cursor;

import au.com.welriza.android.activity.document.DocumentDetailAdapter;
import au.com.welriza.android.model.QuoteDetail;

public class QuoteDetailAdapter extends DocumentDetailAdapter {

    public QuoteDetailAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    protected Class getDocumentDetailClass() {
		return QuoteDetail.class;
	}
}

/*
 * Binds quote rows of a cursor-backed list. Each row's _id loads the Quote, the shared document
 * binding fills the row, and then the quote-specific parts are set.
 */
package au.com.welriza.android.activity.document.quote;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import au.com.welriza.android.activity.document.DocumentAdapter;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;

public class QuoteAdapter extends DocumentAdapter {

    public QuoteAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    protected Class getDocumentClass() {
        return Quote.class;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A closed cursor, or an id with no stored quote, returns before anything is bound,
        // leaving the row view as it was.
        if (cursor.isClosed())
            return;

        String id = cursor.getString(cursor.getColumnIndex("_id"));
        Document document = (Document) DomainDBEntity.getEntityForId(getDocumentClass(), id);
        if (document == null)
            return;
        bindDocument(view, context, document);
        // The view's tag holds the ViewHolder; the status icon is always hidden for quotes, and
        // the date shows the quote date, or an empty string when that date is null.
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        viewHolder.invoiceStatusIcon.setVisibility(View.GONE);
        Date documentDate = ((Quote)document).getQuoteDate();
        String dateString = "";
        if (documentDate != null)
            dateString = SSUtil.formatDate(getContext(), documentDate);
        viewHolder.date.setText(dateString);
    }
}

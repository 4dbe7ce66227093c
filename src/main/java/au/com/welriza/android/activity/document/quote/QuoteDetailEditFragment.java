/*
 * Ties the generic document line editor to quotes. It names Quote and QuoteDetail as the entity
 * classes and supplies the titles and the "quote" theme. It saves a line by copying the form into
 * a QuoteDetail, which is new and linked to the quote when no existing line is being edited.
 */
package au.com.welriza.android.activity.document.quote;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.DocumentDetailEditFragment;
import au.com.welriza.android.model.DocumentDetail;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;

public class QuoteDetailEditFragment extends DocumentDetailEditFragment {

    public QuoteDetail getQuoteDetail() {
        return (QuoteDetail)getDocumentDetail();
    }

    public Quote getQuote() {
        return (Quote)getDocument();
    }

    protected Class getDocumentClass() {
        return Quote.class;
    }

    protected int getAddTitleRes() {
        return R.string.title_add_quote_detail;
    }

    protected int getEditTitleRes() {
        return R.string.title_edit_quote_detail;
    }

	protected Class getEntityClass() {
		return QuoteDetail.class;
	}

	protected QuoteDetail applyChanges() {
        QuoteDetail quoteDetail = getQuoteDetail();
        // When adding, a new QuoteDetail linked to the current quote is created. It is saved only
        // when anyChanges() finds a difference; otherwise the unsaved object is still returned.
        if (quoteDetail == null) {
            quoteDetail = new QuoteDetail();
            quoteDetail.setQuote(getQuote());
        }

		if (anyChanges()) {
			applyChanges(quoteDetail);

			DomainDBEntity.updateOrAdd(getActivity(), quoteDetail, false);
		    if (quoteDetail.isReadyToSync())
                performSync();
		}
		return quoteDetail;
	}

	public boolean anyChanges() {
        QuoteDetail quoteDetail = getQuoteDetail();
        // When adding, the form is compared against a blank QuoteDetail, so any field that differs
        // from a new object's value counts as a change.
        if (quoteDetail == null)
            quoteDetail = new QuoteDetail();

        return anyChanges(quoteDetail);
	}
	
    protected String getThemeName() {
    	return "quote";
    }

    protected DocumentDetail getTemporaryDetail() {
    	// Builds an unsaved line from the current form values, linked to the quote, and leaves the
    	// edited detail untouched.
    	QuoteDetail detail = new QuoteDetail();
        detail.setQuote(getQuote());
        applyChanges(detail);
        return detail;
    }

    protected void updateItemTypeRelatedViews() {
    	super.updateItemTypeRelatedViews();
    }

    protected String copyItemText() {
        // Copies the item's expanded long description; getItem() must return an item here or the
        // call throws.
        return getItem().getLongDescriptionExpanded(getActivity(), true);
    }
}

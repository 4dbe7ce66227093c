/*
 * Edits a Document's reference and text in two EditText fields. onCreateView binds them, load
 * copies the document's values in, and anyChanges compares views and document. applyChanges writes
 * both values back, stores the document with DomainDBEntity.updateOrAdd and calls performSync when
 * the document is ready to sync.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.SSComparer;

public abstract class DocumentTextEditFragment extends EntityEditFragment {

    protected EditText referenceView;
    protected EditText textView;

    @Override
    protected int getLayoutRes() {
        return R.layout.document_text_edit;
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
        return R.menu.document_text_edit_menu;
    }

    protected void initViewHelp() {
    }

    public Document getDocument() {
        return (Document) getEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        referenceView = (EditText) view.findViewById(R.id.reference);
        textView = (EditText) view.findViewById(R.id.text);

        return view;
    }

    @Override
    public void load() {
        entity = null;

        if (getDocument() == null)
            return;

        referenceView.setText(getDocument().getReference());
        textView.setText(getDocument().getText());
    }

    @Override
    protected Document applyChanges() {
        Document document = getDocument();
        if (document == null)
            return null;

        // Fields are written and the document saved only when anyChanges reports a difference. The
        // document is returned either way, and null is returned only when there is no document.
        if (anyChanges()) {
            document.setReference(referenceView.getText().toString());
            document.setText(textView.getText().toString());

            DomainDBEntity.updateOrAdd(getActivity(), document);
            if (document.isReadyToSync())
                performSync();
        }

        return document;
    }

    @Override
    public boolean anyChanges() {
        Document document = getDocument();
        if (document == null)
            return false;

        // Both fields are compared as raw, untrimmed strings, returning true at the first
        // difference.
        if (SSComparer.isNotEqual(document.getReference(), referenceView.getText().toString()))
            return true;
        if (SSComparer.isNotEqual(document.getText(), textView.getText().toString()))
            return true;

        return false;
    }

    @Override
    protected boolean validate() {
        // Every input is accepted, so validation never blocks saving here.
        return true;
    }
}

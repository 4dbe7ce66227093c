/*
 * Activity that hosts the invoice image editor, adding it to the content view with the intent
 * extras as its arguments. The nested fragment only supplies Document.TYPE_INVOICE to the shared
 * image editor.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.document.DocumentImageEditActivity;
import au.com.welriza.android.model.Document;

public class InvoiceImageEditActivity extends DocumentImageEditActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Skipped when the FragmentManager has already restored a fragment, which prevents a
        // second copy after recreation.
        if (fm.findFragmentById(android.R.id.content) == null) {
            InvoiceImageEditFragment editFragment = new InvoiceImageEditFragment();
            editFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, editFragment).commit();
        }
    }

    public static class InvoiceImageEditFragment extends DocumentImageEditFragment {

        @Override
        protected int getDocumentType() {
            return Document.TYPE_INVOICE;
        }
    }

}

/*
 * Shows the document image editor for a quote. onCreate adds a QuoteImageEditFragment with the
 * intent's extras on first creation. That fragment differs from its base only by reporting
 * Document.TYPE_QUOTE as its document type.
 */
package au.com.welriza.android.activity.document.quote;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.document.DocumentImageEditActivity;
import au.com.welriza.android.model.Document;

public class QuoteImageEditActivity extends DocumentImageEditActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A restored fragment is kept after recreation, so no duplicate is added.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new QuoteImageEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public static class QuoteImageEditFragment extends DocumentImageEditFragment {

        // document type of a quote
        protected int getDocumentType() {
            return Document.TYPE_QUOTE;
        }
    }
}

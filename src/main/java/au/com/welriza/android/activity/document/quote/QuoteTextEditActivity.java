/*
 * Popup activity that hosts the shared text edit fragment, bound to quotes and sized from the two
 * integer resources. The launching Intent's extras go to the fragment as its arguments.
 */
package au.com.welriza.android.activity.document.quote;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentTextEditFragment;
import au.com.welriza.android.model.Quote;

public class QuoteTextEditActivity extends PopupActivity{
    
    @Override
    protected int getWidthPercentRes () {
    	return R.integer.document_text_edit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.document_text_edit_height_percent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        // A fragment restored after recreation is reused; a new one is added only when the
        // container is empty, which keeps two from stacking.
        if (fragment == null) {
            fragment = new QuoteTextEditFragment();
            fragment.setArguments (getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Only the entity class is supplied; editing comes from DocumentTextEditFragment.
     */
    public static class QuoteTextEditFragment extends DocumentTextEditFragment {

        @Override
        protected Class getEntityClass() {
            return Quote.class;
        }
    }
}

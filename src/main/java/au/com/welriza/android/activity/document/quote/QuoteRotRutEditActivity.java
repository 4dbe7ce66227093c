/*
 * Popup activity that hosts the shared RotRut edit fragment, bound to quotes and sized from the
 * two integer resources. The launching Intent's extras go to the fragment unchanged as its
 * arguments.
 */
package au.com.welriza.android.activity.document.quote;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentRotRutEditFragment;
import au.com.welriza.android.model.Quote;

public class QuoteRotRutEditActivity extends PopupActivity {

    @Override
    protected int getWidthPercentRes() {
        return R.integer.document_rotrut_edit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.document_rotrut_edit_height_percent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        // After recreation the FragmentManager restores the fragment, so one is added only when
        // none exists; adding again would stack two.
        if (fragment == null) {
            fragment = new QuoteRotRutEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Only the entity class is supplied; editing comes from DocumentRotRutEditFragment.
     */
    public static class QuoteRotRutEditFragment extends DocumentRotRutEditFragment {

        @Override
        protected Class getEntityClass() {
            return Quote.class;
        }
    }
}

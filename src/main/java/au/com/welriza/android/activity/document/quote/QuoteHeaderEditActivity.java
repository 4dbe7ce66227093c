/*
 * Hosts the quote header editor in a popup. The nested fragment reuses DocumentHeaderEditFragment
 * with the Quote entity class and the quote layout, and it clears the cached entity before each
 * load. It also replaces how the RotRut amount is shown.
 */
package au.com.welriza.android.activity.document.quote;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentHeaderEditFragment;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.FormattingHelper;

import java.math.BigDecimal;

public class QuoteHeaderEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new QuoteHeaderEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    protected int getWidthPercentRes() {
        return R.integer.document_header_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_header_edit_height_percent;
    }

    public static class QuoteHeaderEditFragment extends DocumentHeaderEditFragment {

        @Override
        public void load() {
            entity = null;
            super.load();
        }

        @Override
        protected Class getEntityClass() {
    		return Quote.class;
    	}
    	
    	@Override
        protected int getLayoutRes() {
        	return R.layout.quote_header_edit;
        }
    	
        @Override
    	protected void updateAmountsRotRut(Document document) {
            // All three RotRut views are hidden first, so each early return leaves them hidden;
            // the warning view is never shown by this method.
            rotrutAmountLabelView.setVisibility(View.GONE);
            rotrutAmountView.setVisibility(View.GONE);
            rotrutWarningView.setVisibility(View.GONE);

            // Documents that do not use RotRut, or that have a fixed price, show no amount.
            if (!document.getUseRotRut() || document.getFixedPrice() != null)
                return;

            BigDecimal rotRutAmount = document.getRotRutAmountNegative();
            // compareTo ignores scale, so an amount of 0.00 counts as zero and stays hidden;
            // equals would treat 0.00 and 0 as different.
            if (rotRutAmount == null || rotRutAmount.compareTo(BigDecimal.ZERO) == 0)
                return;

            rotrutAmountLabelView.setVisibility(View.VISIBLE);
            rotrutAmountView.setVisibility(View.VISIBLE);
            rotrutAmountView.setText(FormattingHelper.instance().formatCurrency(rotRutAmount, false));
        }
    }
}

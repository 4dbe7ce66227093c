/*
 * Wizard screen for the invoice page, with a number field for due days and a text field for
 * payment details. Edits are stored in the InvoiceInfoPage under that page's keys, and the page's
 * description is hidden while the soft keyboard is up.
 */
package au.com.welriza.android.setup.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.setup.wizard.ui.NumberAndTextFragment;
import au.com.welriza.android.util.SSUtil;

public class InvoiceInfoFragment extends NumberAndTextFragment {

	private static final String ARG_KEY = "key";
	
	/**
	 * Fragments should come from this factory, because onCreate reads the key from the arguments
	 * bundle.
	 */
	public static InvoiceInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        InvoiceInfoFragment fragment = new InvoiceInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // mCallbacks must be set before onCreate. The page registered under this key must be an
        // InvoiceInfoPage, or the cast throws.
        mPage = (InvoiceInfoPage) mCallbacks.onGetPage(mKey);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
		setInputType();
		// These keys match the ones InvoiceInfoPage reads and writes, which ties each view to its
		// saved choice.
		addTextListener(this.numberView, InvoiceInfoPage.INVOICE_DUE_DAYS);
		addTextListener(this.textView, InvoiceInfoPage.PAYMENT_INFORMATION);
		
		//hide description when soft keyboard shows and display if hidden
		if(this.mPage != null && !SSUtil.empty(this.mPage.getDescription())) {
			// The layout's main_view must be a SoftKeyboardHandledLinearLayout. When the page has
			// no description, no listener is set.
			SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.main_view);
			final TextView descriptionView = (TextView) view.findViewById(R.id.description);
			mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
				
				@Override
				public void onSoftKeyboardShow() {
					descriptionView.setVisibility(View.GONE);
				}
				
				@Override
				public void onSoftKeyboardHide() {
					descriptionView.setVisibility(View.VISIBLE);
				}
			});
		}
    }
}

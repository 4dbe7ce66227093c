/*
 * Shows a wizard page with a number field for quote validity days and a text field for quote
 * information. create stores the page key in the fragment arguments, onCreate resolves that key to
 * the page through mCallbacks, and onViewCreated binds each field to its own key on that page.
 */
package au.com.welriza.android.setup.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.setup.wizard.ui.NumberAndTextFragment;
import au.com.welriza.android.util.SSUtil;

public class QuoteInfoFragment extends NumberAndTextFragment
{
	private static final String ARG_KEY = "key";

	/**
	 * The key goes into the arguments bundle rather than a field, so it is still available when
	 * the system recreates the fragment.
	 */
	public static QuoteInfoFragment create(String key)
	{
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		QuoteInfoFragment fragment = new QuoteInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mKey = getArguments().getString(ARG_KEY);
		// A key that resolves to another page type throws ClassCastException here, while a null
		// result only skips the description handling below.
		mPage = (QuoteInfoPage) mCallbacks.onGetPage(mKey);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setInputType();
		addTextListener(numberView, QuoteInfoPage.QUOTE_VALIDITY_DAYS);
		addTextListener(textView, QuoteInfoPage.QUOTE_INFORMATION);

		//if we have a description
		if (mPage != null && !SSUtil.empty(mPage.getDescription()))
		{
			// hide the description while the soft keyboard is showing
			SoftKeyboardHandledLinearLayout root = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.main_view);

			// the listener needs access to this variable, so we need to make this final
			final TextView descriptionView = view.findViewById(R.id.description);

			// Installed only when the page has a non-empty description; it hides that description
			// while the soft keyboard shows and restores it when the keyboard hides.
			root.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener()
			{
				@Override
				public void onSoftKeyboardShow()
				{
					descriptionView.setVisibility(View.GONE);
				}

				@Override
				public void onSoftKeyboardHide()
				{
					descriptionView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}

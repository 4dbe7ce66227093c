/*
 * Shows a single-text wizard page and, when the page has a description, hides that description
 * while the soft keyboard is showing. create stores the page key in the fragment arguments; unlike
 * QuoteInfoFragment, this class does not override onCreate, so mPage is not assigned here.
 */
package au.com.welriza.android.setup.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.setup.wizard.ui.SingleTextFragment;
import au.com.welriza.android.util.SSUtil;

public class RotRutInfoFragment extends SingleTextFragment
{
	private static final String ARG_KEY = "key";

	public static RotRutInfoFragment create(String key)
	{
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		RotRutInfoFragment fragment = new RotRutInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// When mPage is null or its description is empty, no keyboard listener is installed and
		// the description stays as laid out.
		super.onViewCreated(view, savedInstanceState);

		//if we have a description
		if (mPage != null && !SSUtil.empty(mPage.getDescription()))
		{
			// hide the description while the soft keyboard is showing
			SoftKeyboardHandledLinearLayout root = (SoftKeyboardHandledLinearLayout) view.findViewById(R.id.main_view);

			// the listener needs access to this variable, so we need to make this final
			final TextView descriptionView = (TextView) view.findViewById(R.id.description);

			root.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener()
			{
				@Override
				public void onSoftKeyboardShow()
				{
					// GONE rather than INVISIBLE, so the description also gives up its space in
					// the layout while typing.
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

/*
 * Ties a single-text wizard page to RotRutInfoFragment, passing this page's key into the
 * fragment's arguments.
 */
package au.com.welriza.android.setup.wizard;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.SingleTextPage;

public class RotRutInfoPage extends SingleTextPage
{
	public RotRutInfoPage(ModelCallbacks callbacks, String title, String key)
	{
		super(callbacks, title, key);
	}

	@Override
	public Fragment createFragment()
	{
		return RotRutInfoFragment.create(getKey());
	}
}

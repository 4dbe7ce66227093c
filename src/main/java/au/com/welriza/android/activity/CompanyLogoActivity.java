/*
 * Hosts CompanyLogoFragment in a popup. The fragment is added only when none exists, so recreation
 * keeps the restored one. The popup's width and height percentages come from the company-logo
 * integer resources.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

public class CompanyLogoActivity extends PopupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new CompanyLogoFragment();
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.company_logo_edit_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.company_logo_edit_height_percent;
	}
}

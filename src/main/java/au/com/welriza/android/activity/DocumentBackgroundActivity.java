/*
 * Hosts a DocumentBackgroundFragment in a popup window, handing it the launching intent's extras
 * as arguments and adding it only on first creation so a recreated activity reuses the restored
 * fragment.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

public class DocumentBackgroundActivity extends PopupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager supportFragmentManager = getSupportFragmentManager();
		Fragment contentFragment = supportFragmentManager.findFragmentById(android.R.id.content);

		if (contentFragment == null) {
			contentFragment = new DocumentBackgroundFragment();
			Bundle args = getIntent().getExtras();
			contentFragment.setArguments(args);
			supportFragmentManager.beginTransaction().add(android.R.id.content, contentFragment).commit();
		}
	}

	/**
	 * The two overrides name integer resources holding the popup's width and height as
	 * percentages.
	 */
	@Override
	protected int getWidthPercentRes() {
		return R.integer.document_background_edit_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.document_background_edit_height_percent;
	}

}

/*
 * Hosts SelectCustomerFragment in a popup window, adding it only when the content container holds
 * none and passing the intent extras as its arguments.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

public class SelectCustomerActivity extends PopupActivity {

	/**
	 * Result extra key under which SelectCustomerFragment returns the chosen customer's id.
	 */
	public final static String SELECTED_CUSTOMER_ID = "au.com.welriza.android.activity.selectedCustomerId";	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new SelectCustomerFragment();
			fragment.setArguments(this.getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.select_customer_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.select_customer_height_percent;
	}

}

/*
 * Hosts a ResetPasswordFragment in a popup sized by PopupActivity, giving it the intent's extras
 * as arguments. The fragment is added only when the content container is empty, so recreation does
 * not add a second one.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ResetPasswordActivity extends PopupActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment existingFragment = fragmentManager.findFragmentById(android.R.id.content);
		if (existingFragment == null) {
			ResetPasswordFragment fragment = new ResetPasswordFragment();
			fragment.setArguments(getIntent().getExtras());
	        fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
		}
    }

}

/*
 * Shows a LoginFragment inside a popup activity sized by the login width and height percentage
 * resources. Unlike LoginActivity, it gives the fragment no intent extras.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

public class LoginActivityPopup extends PopupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is kept, so a second login fragment is not added on
        // top of it.
        final Fragment loginFragment = supportFragmentManager.findFragmentById(android.R.id.content);
        if (loginFragment == null) {
            final LoginFragment fragment = new LoginFragment();
            supportFragmentManager.beginTransaction().add(
                    android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.login_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.login_height_percent;
    }

}

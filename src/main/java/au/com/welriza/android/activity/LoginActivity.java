/*
 * Hosts a LoginFragment as the whole content view. It copies the START_COMPANY_SETUP boolean extra
 * from the launching intent, and from any later intent sent to this activity, into the fragment's
 * setup-wizard flag.
 */
package au.com.welriza.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;

public class LoginActivity extends WelriZaActivity {
    public static final String START_COMPANY_SETUP = "START_COMPANY_SETUP";
    protected LoginFragment loginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // After recreation the framework restores the fragment into android.R.id.content. A new
        // one is added only when none is found, and a restored one is not set up again here.
        loginFragment = (LoginFragment) supportFragmentManager.findFragmentById(android.R.id.content);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            loginFragment.setArguments(getIntent().getExtras());
            initFragment(getIntent());
            supportFragmentManager.beginTransaction().add(android.R.id.content, loginFragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (loginFragment != null) {
            initFragment(intent);
        }

        super.onNewIntent(intent);
    }

    protected void initFragment(Intent intent) {
        // A missing fragment, intent or extras leaves the flag as it is. Extras without the
        // START_COMPANY_SETUP key set the flag to false.
        if (loginFragment == null || intent == null || intent.getExtras() == null) { return; }

        loginFragment.setStartSetupWizard(intent.getBooleanExtra(START_COMPANY_SETUP, false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true adds no items, so this activity has no menu entries.
        return true;
    }

}

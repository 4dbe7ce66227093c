/*
 * A popup activity that hosts a MyUserEditFragment as its content and passes the launching
 * intent's extras to it as arguments.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class MyUserEditActivity extends PopupActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment myUserEditFragment = fragmentManager
                .findFragmentById(android.R.id.content);
        // A fragment the framework restored after recreation is kept, so a new one is added only
        // when the content container is empty.
        if (myUserEditFragment == null) {
            final MyUserEditFragment fragment = new MyUserEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}

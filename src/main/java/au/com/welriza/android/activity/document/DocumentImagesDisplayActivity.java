/*
 * Hosts a DocumentImageViewerFragment in the content area after setting the action bar title and
 * background, handing it the launching intent's extras as its arguments.
 */
package au.com.welriza.android.activity.document;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.WelriZaActivity;
import au.com.welriza.android.util.ActionBarHelper;

public abstract class DocumentImagesDisplayActivity extends WelriZaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.setActionBarTitle(this);
        ActionBarHelper.setActionBarBackground(this);
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(android.R.id.content);
        // A fragment restored after recreation is reused, so a second viewer is not stacked on
        // top.
        if (fragment == null) {
            DocumentImageViewerFragment viewerFragment = new DocumentImageViewerFragment();
            viewerFragment.setArguments(getIntent().getExtras());
            manager.beginTransaction().add(android.R.id.content, viewerFragment).commit();
        }
    }

}

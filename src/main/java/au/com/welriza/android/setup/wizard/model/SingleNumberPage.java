/*
 * Keeps SingleTextPage's storage, review, value-map and completion rules and differs only in being
 * shown by a SingleNumberFragment.
 */
package au.com.welriza.android.setup.wizard.model;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.ui.SingleNumberFragment;

public class SingleNumberPage extends SingleTextPage {

    public SingleNumberPage(ModelCallbacks callbacks, String id, String title) {
        super(callbacks, id, title);
    }

    @Override
    public Fragment createFragment() {
        return SingleNumberFragment.create(getKey());
    }
}

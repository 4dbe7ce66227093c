package au.com.welriza.android.setup.wizard.ui;

import au.com.welriza.android.setup.wizard.model.AbstractWizardModel;

/**
 * A call-back interface that all activities containing a wizard flow must implement.
 */
public interface Callbacks {
    /**
     * Wizard activities are expected to return their wizard model.
     */
    AbstractWizardModel onGetModel();
}

/*
 * Contract for turning the wizard model and a country into that country's branch of pages.
 * BasicBuilder returns null for a null country.
 */
package au.com.welriza.android.setup.wizard.builder;

import au.com.welriza.android.setup.wizard.WelriZaWizardModel;
import au.com.welriza.android.setup.wizard.model.Branch;
import au.com.welriza.android.util.Country;

public interface CountryWizardModelBuilder {
  public Branch buildBranch(WelriZaWizardModel model, Country country);
}

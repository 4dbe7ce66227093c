/*
 * Builds the same page sequence as BasicBuilder, with the RotRut page inserted between the GST
 * inclusive and quick setup pages.
 */
package au.com.welriza.android.setup.wizard.builder;

import au.com.welriza.android.util.Country;

public class BuilderSE extends BasicBuilder {

  @Override
  protected void addPages(Country country) {
    addLanguagePage(country);
    addTimeZonePage();
    addCurrencyPage(country);
    addUserInfoPage();
    addgstInclusivePage();
    addRotRutPage();
    addQuickSetupPage();
  }
}

/*
 * Builds the wizard branch for one country: a Branch keyed by the country's ISO code and name,
 * filled with pages in a fixed order. The language, time zone and currency pages are single-choice
 * pages built here from lists of options, each with a default preselected where one is found. The
 * user info, GST inclusive and quick setup pages are taken from the wizard model. buildBranch
 * stores the model, country and branch in fields before the add*Page helpers run, because those
 * helpers read the fields. Subclasses change the page set by overriding addPages.
 */
package au.com.welriza.android.setup.wizard.builder;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.setup.wizard.WelriZaWizardModel;
import au.com.welriza.android.setup.wizard.model.Branch;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.SingleFixedChoicePage;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.Currency;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.SSTimeZone;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BasicBuilder implements CountryWizardModelBuilder {
  /**
   * Set by buildBranch and read by the add*Page helpers, so a builder holds the state of the last
   * branch it built.
   */
  protected WelriZaWizardModel model;
  protected Branch branch;
  protected Country country;

  @Override public Branch buildBranch(WelriZaWizardModel model, Country country) {
    this.model = model;
    this.country = country;
    // The model and country are stored before this check, so a null country still replaces them
    // but yields no branch.
    if (country == null) {
      return null;
    }
    Choice countryChoice = new Choice(country.getIsoCode(), country.getName());
    Branch branch = new Branch(countryChoice);
    // The field must be set before addPages, because each helper appends to this.branch rather
    // than to the local variable.
    this.branch = branch;

    addPages(country);

    return branch;
  }

  protected void addPages(Country country) {
    addLanguagePage(country);
    addTimeZonePage();
    addCurrencyPage(country);
    addUserInfoPage();
    addgstInclusivePage();
    addQuickSetupPage();
  }

  protected void addTimeZonePage() {
    List<SSTimeZone> TimeZones = Country.getTimeZones(model.getContext(), this.country.getIsoCode());
    List<Choice> choices = new ArrayList<Choice>();
    for (SSTimeZone TimeZone : TimeZones) {
      choices.add(new Choice(TimeZone.getId(), TimeZone.getName(model.getContext())));
    }

    SingleFixedChoicePage TimeZonePage =
        new SingleFixedChoicePage(model, "timeZoneID",
                model.getContext().getString(R.string.title_your_timezone), R.layout.list_item_single_choice_small_text)
            .setChoices(choices);
    // With only one zone that zone is preselected and the page stays optional. Otherwise the user
    // must pick, starting from the device's zone when it is in the list.
    if (choices.size() == 1) {
      TimeZonePage.setChoice(choices.get(0));
    } else {
      TimeZonePage.setRequired(true);
      // Any failure while finding the default is ignored, and the page is left without a
      // preselection.
      try {
        SSTimeZone defaultTimeZone = this.findDefaultTimeZone(TimeZones);
        if (defaultTimeZone != null) {
          TimeZonePage.setChoice(new Choice(defaultTimeZone.getId(), defaultTimeZone.getName(model.getContext())));
        }
      } catch (Exception e) {
      }
    }
    TimeZonePage.setDescription(model.getContext().getString(R.string.setup_wizard_page_description_timezone));
    branch.addPage(TimeZonePage);
  }

  /**
   * Matches the device's default zone ID against the list, ignoring case. Returns null when the
   * list is empty or nothing matches.
   */
  protected SSTimeZone findDefaultTimeZone(List<SSTimeZone> TimeZones) {
    if (TimeZones == null || TimeZones.size() == 0) return null;
    TimeZone defaultTimeZone = TimeZone.getDefault();
    if (defaultTimeZone == null) return null;
    for (SSTimeZone TimeZone : TimeZones) {
      if (TimeZone.getId().equalsIgnoreCase(defaultTimeZone.getID()))
        return TimeZone;
    }
    return null;
  }

  protected void addCurrencyPage(Country country) {
    Locale locale = Locale.getDefault();
    try {
      // Pairs the device language with the country code, e.g. language en and country AU give
      // locale en_AU, whose currency is AUD. If this fails, the helper's locale is used.
      locale = new Locale(locale.getLanguage(), country.getIsoCode());
    } catch (Exception e) {
      try {
        locale = WelriZaLocaleHelper.instance().getLocale();
      } catch (Exception ex) {

      }
    }
    java.util.Currency c = null;
    try {
      c = java.util.Currency.getInstance(locale);
      // For the ISO code hr the currency is set to EUR whatever the locale gives.
      if (country.getIsoCode().equalsIgnoreCase("hr")) {
        c = java.util.Currency.getInstance("EUR");
      }
    } catch (Exception e) {
    }
    String defaultCurrency = null;
    if (c != null) {
      defaultCurrency = c.getCurrencyCode();
    }
    List<Choice> choices = new ArrayList<Choice>();
    Currency defaultCurrencyObject = null;
    for (Currency currency : CurrencyHelper.getCurrencies(model.getContext())) {
      choices.add(new Choice(currency.getIsoCode(), currency.getName()));
      // The default is kept only if it is among the currencies CurrencyHelper offers, matched
      // without case.
      if (!SSUtil.empty(defaultCurrency) && currency.getIsoCode().equalsIgnoreCase(defaultCurrency)) {
        defaultCurrencyObject = currency;
      }
    }

    SingleFixedChoicePage currencyPage =
        new SingleFixedChoicePage(model, "currencyCode",
            model.getContext().getString(R.string.title_your_currency))
            .setChoices(choices);
    if (choices.size() == 1) {
      currencyPage.setChoice(choices.get(0));
    } else {
      currencyPage.setRequired(true);
      if (defaultCurrencyObject != null) {
        currencyPage.setChoice(new Choice(defaultCurrency, defaultCurrencyObject.getName()));
      }
    }
    currencyPage.setDescription(model.getContext().getString(R.string.setup_wizard_page_description_currency));
    branch.addPage(currencyPage);
  }

  protected void addLanguagePage(Country country) {
    List<Choice> choices = new ArrayList<Choice>();
    List<Language> languages = Language.getAllNativeSort();
    // With no language list no language page is added, so the branch starts with the time zone
    // page.
    if (languages == null) return;
    for (Language language : languages) {
      choices.add(new Choice(language.getId(), language.getDisplayNameNative()));
    }

    SingleFixedChoicePage languagePage =
            new SingleFixedChoicePage(model, "languageId",
                    model.getContext().getString(R.string.title_your_language))
                    .setChoices(choices);
    if (choices.size() == 1) {
      languagePage.setChoice(choices.get(0));
    } else {
      languagePage.setRequired(true);
      // Preselects the country's default language when getDefaultLanguageForCountry returns one.
      Language defaultLanguage = Language.getDefaultLanguageForCountry(country);
      if (defaultLanguage != null) {
        languagePage.setChoice(new Choice(defaultLanguage.getId(), defaultLanguage.getDisplayName()));
      }
    }
    languagePage.setDescription(model.getContext().getString(R.string.setup_wizard_page_description_language));
    branch.addPage(languagePage);
  }

  protected void addUserInfoPage() {
    // Appends the page returned by the model, and Branch.addPage sets its parent key to this
    // branch's country code.
    branch.addPage(this.model.getUserInfoPage());
  }

  protected void addCompanyInfoPage() {
    branch.addPage(this.model.getCompanyInfoPage());
  }

  protected void addgstInclusivePage() {
    branch.addPage(this.model.getGSTInclusivePage());
  }

  protected void addQuickSetupPage() {
    branch.addPage(this.model.getQuickSetupPage());
  }

  protected void addQuoteInfoPage() {
    branch.addPage(this.model.getQuoteInfoPage());
  }

  protected void addInvoiceInfoPage() {
    branch.addPage(this.model.getInvoiceInfoPage());
  }

  protected void addRotRutPage() {
    branch.addPage(this.model.getRotRutPage());
  }
}

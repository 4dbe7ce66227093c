/*
 * Builds the setup wizard's page tree. The root list holds one required country page, whose
 * branches come from a per-country builder found by reflection. Each other page is created on its
 * getter's first call and cached in a field, so every branch that includes a page shares one
 * instance. A company code and email given as extras in the launching activity's intent are kept
 * and added to the collected value map, and the email also prefills the user info page.
 */
package au.com.welriza.android.setup.wizard;

import android.app.Activity;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.setup.wizard.builder.BasicBuilder;
import au.com.welriza.android.setup.wizard.builder.CountryWizardModelBuilder;
import au.com.welriza.android.setup.wizard.model.AbstractWizardModel;
import au.com.welriza.android.setup.wizard.model.Branch;
import au.com.welriza.android.setup.wizard.model.BranchPage;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.NumberAndTextPage;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.PageList;
import au.com.welriza.android.setup.wizard.model.SingleFixedChoicePage;
import au.com.welriza.android.setup.wizard.model.SingleTextPage;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WelriZaWizardModel  extends AbstractWizardModel {

    public static final String START_PAGE_CODE = "start";

    /**
     * Page codes are passed as the key of each page built here.
     */
    public static final String COUNTRY_PAGE_CODE = "countryIsoCode";
    public static final String CURRENCY_PAGE_CODE = "currencyCode";
    public static final String LANGUAGE_PAGE_CODE = "languageId";
    public static final String TIME_ZONE_PAGE_CODE = "timeZoneID";
    public static final String GST_INCLUSIVE_PAGE_CODE = "gstInclusive";

    public static final String USER_INFO_PAGE_CODE = "userInfo";
    public static final String COMPANY_INFO_PAGE_CODE = "companyInfo";
    public static final String QUICK_SETUP_WIZARD_PAGE_CODE = "quickSetup";
    public static final String QUOTE_INFO_PAGE_CODE = "quoteInfo";
    public static final String INVOICE_INFO_PAGE_CODE = "invoiceInfo";
    public static final String ROT_RUT_PAGE_CODE = "useRotRut";
    public static final String ROT_RUT_INFO_PAGE_CODE = "rotrutInformation";

    /**
     * Choice key for the rot/rut text; it differs from the page code ROT_RUT_INFO_PAGE_CODE.
     */
    public static final String ROTRUT_INFORMATION = "rotrutInfo";

    /**
     * GST answer value kept apart from the "true" and "false" values used by the other two GST
     * answers.
     */
    public static final String NO_GST = "NOGST";

    /**
     * Used both as intent extra names in the constructor and as keys in getValueMap.
     */
    public static final String COMPANY_CODE = "code";
    public static final String COMPANY_EMAIL = "email";

    //common
    protected String companyCode;
    protected String companyEmail;

    /**
     * Each extra is read only if present, so a missing one leaves its field null and getValueMap
     * skips it.
     */
    public WelriZaWizardModel(Activity context) {
        super(context);

        if (context.getIntent().hasExtra(COMPANY_CODE))
            this.companyCode = context.getIntent().getExtras().getString(COMPANY_CODE);
        if (context.getIntent().hasExtra(COMPANY_EMAIL))
            this.companyEmail = context.getIntent().getExtras().getString(COMPANY_EMAIL);
    }

    /**
     * The base root list holds only the country page; the pages after it come from the branch
     * chosen there.
     */
    protected PageList onNewRootPageList() {
        return new PageList(
                createCountryPage());
    }

    /**
     * Empty values are left out. The company entries go in before the base values, so if the base
     * writes the same keys, its values replace these.
     */
    public void getValueMap(Map<String, String> valueMap) {
        if (!SSUtil.empty(companyCode))
            valueMap.put(COMPANY_CODE, companyCode);
        if (!SSUtil.empty(companyEmail))
            valueMap.put(COMPANY_EMAIL, companyEmail);
        super.getValueMap(valueMap);
    }

    public String getReviewPageDescription () {
        if (getContext() == null)
            return null;
        return getContext().getString(R.string.setup_wizard_page_description_review);
    }

    /**
     * The default country comes from the app locale. If that locale has no country, such as a bare
     * language locale, the tenant's stored ISO code is combined with the locale's language
     * instead. If both sources are empty, the default choice gets an empty value.
     */
    protected BranchPage createCountryPage() {
        List<Country> countries = Country.getCountriesSorted(getContext());
        Locale defLocale = WelriZaLocaleHelper.instance().getLocale(getContext());
        String defaultValue = defLocale.getCountry();
        if (SSUtil.empty(defaultValue)) {
            Tenant tenant = Tenant.getTenant(getContext());
            if (tenant != null && !SSUtil.empty(tenant.getCountryIsoCode())) {
                defLocale = new Locale(defLocale.getLanguage(), tenant.getCountryIsoCode());
                defaultValue = defLocale.getCountry();
            }
        }
        // The label is the country name in that same locale; for example, a Swedish language
        // locale with SE gives "Sverige".
        String defaultLabel = defLocale.getDisplayCountry(defLocale);

        BranchPage pageForBranch = new BranchPage(this, COUNTRY_PAGE_CODE,getContext().getString(R.string.title_your_country));
        pageForBranch.setChoice(new Choice(defaultValue, defaultLabel));

        // Only countries with time zones get a branch, and a builder returning null adds nothing;
        // branches keep the order of the sorted country list.
        pageForBranch.setRequired(true);
        for (Country country : countries) {
            if (Country.hasTimeZonesFor(getContext(), country)) {
                Branch branch = createCountryBranch(country);
                if (branch != null)
                    pageForBranch.addBranch(branch);
            }
        }

        pageForBranch.setDescription(getContext().getString(R.string.setup_wizard_page_description_country));

        return pageForBranch;
    }

    // Uses a country specific builder when one exists, otherwise the basic one
    protected Branch createCountryBranch(Country country) {
        CountryWizardModelBuilder builder;
        try {
            // The builder class name is the fixed prefix plus the ISO code; for example, AU looks
            // up BuilderAU in the builder package. That class must extend
            // CountryWizardModelBuilder and have an accessible no-argument constructor.
            Class<? extends CountryWizardModelBuilder> builderClass = Class.forName("au.com.welriza.android.setup.wizard.builder.Builder" + country.getIsoCode()).asSubclass(CountryWizardModelBuilder.class);
            if (builderClass != null)
                builder = builderClass.newInstance();
            else
                builder = new BasicBuilder();
        } catch (Exception e) {
            // Any failure falls back to the basic builder, whether the class is absent, of the
            // wrong type or cannot be instantiated.
            builder = new BasicBuilder();
        }
        return builder.buildBranch(this, country);
    }

    /**
     * Cached pages: each field stays null until its getter first runs, then holds the one instance
     * returned to every later caller.
     */
    protected Page userInfoPage;

    public Page getUserInfoPage() {
        if (userInfoPage == null) {
            // Marked required. When a company email was given, it prefills the email under
            // "userEmail", the same key UserInfoFragment writes edits to.
            userInfoPage = (new UserInfoPage(this, USER_INFO_PAGE_CODE, getContext().getString(R.string.title_user_info)).setRequired(true));
            userInfoPage.setDescription(getContext().getString(R.string.setup_wizard_page_description_user));

            if (!SSUtil.empty(companyEmail))
                ((UserInfoPage)userInfoPage).setEmailChoice(new Choice("userEmail", companyEmail));
        }

        return userInfoPage;
    }

    protected Page companyInfoPage;

    public Page getCompanyInfoPage() {
        if (companyInfoPage == null) {
            companyInfoPage = (new CompanyInfoPage(this, COMPANY_INFO_PAGE_CODE, getContext().getString(R.string.title_company_info)).setRequired(true));
        }

        return companyInfoPage;
    }

    protected Page gstInclusivePage;

    /**
     * Three fixed answers: NO_GST, "true" for GST included and "false" for GST not included.
     */
    public Page getGSTInclusivePage () {
        if (gstInclusivePage == null) {
            List<Choice> choices = new ArrayList<>();
            choices.add(new Choice(NO_GST, getContext().getString(R.string.lbl_i_dont_use_gst)));
            choices.add(new Choice(Boolean.valueOf(true).toString(), getContext().getString(R.string.lbl_yes_gst_included)));
            choices.add(new Choice(Boolean.valueOf(false).toString(), getContext().getString(R.string.lbl_no_gst_not_included)));
            gstInclusivePage = (new SingleFixedChoicePage(this, GST_INCLUSIVE_PAGE_CODE, getContext().getString(R.string.title_gst_inclusive)).setChoices(choices));
            gstInclusivePage.setRequired(true);
            gstInclusivePage.setDescription(getContext().getString(R.string.setup_wizard_page_description_gst_inclusive));
        }

        return gstInclusivePage;
    }

    protected BranchPage quickSetupPage;

    public Page getQuickSetupPage() {
        if (quickSetupPage == null) {
            // Choosing "false" continues through the company, quote and invoice pages, while
            // "true" leads to a branch with no further pages. The pages come from calls on this
            // object, so a subclass's overriding getters supply them.
            quickSetupPage = (new QuickSetupPage(this, QUICK_SETUP_WIZARD_PAGE_CODE, getContext().getString(R.string.title_quick_setup), R.layout.list_item_single_choice_small_text));
            quickSetupPage.addBranch(new Choice(Boolean.valueOf(false).toString(), getContext().getString(R.string.quicksetup_complete_setup)) ,
                                                        getCompanyInfoPage(),
                                                        getQuoteInfoPage(),
                                                        getInvoiceInfoPage());
            quickSetupPage.addBranch(new Branch(new Choice(Boolean.valueOf(true).toString(), getContext().getString(R.string.quicksetup_finish_wizard))));

            quickSetupPage.setRequired(true);
            quickSetupPage.setDescription(getContext().getString(R.string.setup_wizard_page_description_quicksetup));

        }
        return quickSetupPage;
    }

    protected Page quoteInfoPage;

    public Page getQuoteInfoPage() {
        if (quoteInfoPage == null) {
            // The number field starts from a resource default and is required; the text field is
            // multiline and also starts from a resource default.
            quoteInfoPage = (new QuoteInfoPage(this, QUOTE_INFO_PAGE_CODE, getContext().getString(R.string.title_quote_info)));
            ((NumberAndTextPage)quoteInfoPage).setNumberLabel(getContext().getString(R.string.lbl_default_quote_validity_days));
            ((NumberAndTextPage)quoteInfoPage).setTextLabel(getContext().getString(R.string.lbl_quote_information));
            ((NumberAndTextPage)quoteInfoPage).setNumberChoice(new Choice("quoteValidityDays", getContext().getString(R.string.default_quote_validity_days)));
            ((NumberAndTextPage)quoteInfoPage).setTextChoice(new Choice("quoteInformation", getContext().getString(R.string.default_quote_information)));

            ((NumberAndTextPage)quoteInfoPage).setNumberRequired(true);
            ((NumberAndTextPage)quoteInfoPage).setMultiline(true);

            quoteInfoPage.setDescription(getContext().getString(R.string.setup_wizard_page_description_quote));

        }
        return quoteInfoPage;
    }

    protected Page invoiceInfoPage;

    public Page getInvoiceInfoPage() {
        if (invoiceInfoPage == null) {
            // Same form as the quote page, with due days and payment information as its two
            // choices.
            invoiceInfoPage = (new InvoiceInfoPage(this, INVOICE_INFO_PAGE_CODE, getContext().getString(R.string.title_invoice_info)));
            ((NumberAndTextPage)invoiceInfoPage).setNumberLabel(getContext().getString(R.string.lbl_default_invoice_due_days));
            ((NumberAndTextPage)invoiceInfoPage).setTextLabel(getContext().getString(R.string.lbl_payment_information));
            ((NumberAndTextPage)invoiceInfoPage).setNumberChoice(new Choice("invoiceDueDays", getContext().getString(R.string.default_invoice_due_days)));
            ((NumberAndTextPage)invoiceInfoPage).setTextChoice(new Choice("invoicePaymentInformation", getContext().getString(R.string.default_payment_information)));

            ((NumberAndTextPage)invoiceInfoPage).setNumberRequired(true);
            ((NumberAndTextPage)invoiceInfoPage).setMultiline(true);

            invoiceInfoPage.setDescription(getContext().getString(R.string.setup_wizard_page_description_invoice));

        }
        return invoiceInfoPage;
    }

    protected BranchPage rotrutPage;

    public Page getRotRutPage() {
        if (rotrutPage == null) {
            // Answering "true" adds the rot/rut information page; "false" adds no further page.
            rotrutPage = (new BranchPage(this, ROT_RUT_PAGE_CODE, getContext().getString(R.string.title_use_rotrut)));
            rotrutPage.addBranch(new Choice(Boolean.valueOf(true).toString(), getContext().getString(R.string.yes)) ,
                    getRotRutInfoPage());
            rotrutPage.addBranch(new Branch(new Choice(Boolean.valueOf(false).toString(), getContext().getString(R.string.no))));

            rotrutPage.setRequired(true);
            rotrutPage.setDescription(getContext().getString(R.string.setup_wizard_page_description_rotrut));
        }
        return rotrutPage;
    }

    protected Page rotrutInfoPage;

    public Page getRotRutInfoPage() {
        if (rotrutInfoPage == null) {
            // Multiline text page prefilled with the default rot/rut text under the
            // ROTRUT_INFORMATION key.
            rotrutInfoPage = (new RotRutInfoPage(this, ROT_RUT_INFO_PAGE_CODE, getContext().getString(R.string.title_rotrut_info)));
            ((SingleTextPage)rotrutInfoPage).setChoice(new Choice(ROTRUT_INFORMATION, getContext().getString(R.string.default_rotrut_information)));
            ((SingleTextPage)rotrutInfoPage).setMultiline(true);

            rotrutInfoPage.setDescription(getContext().getString(R.string.setup_wizard_page_description_rotrutinfo));

        }
        return rotrutInfoPage;
    }

}

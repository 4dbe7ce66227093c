/*
 * Wizard model for finishing setup. Its root list holds only the company, quote and invoice pages,
 * each prefilled from the stored tenant record or from app settings. These getters override the
 * base ones, so the base quick setup branch built through this model also gets the prefilled
 * pages. Because the base getters cache each page, every call writes the current stored values
 * into the same page's data again.
 */
package au.com.welriza.android.setup.wizard;

import android.app.Activity;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.PageList;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

public class WelriZaFinishSetupWizardModel extends WelriZaWizardModel {

    public WelriZaFinishSetupWizardModel(Activity context) {
        super(context);
    }

    /**
     * Pages run in this order: company, then quote, then invoice.
     */
    protected PageList onNewRootPageList() {
        return new PageList(getCompanyInfoPage(), getQuoteInfoPage(), getInvoiceInfoPage());
    }

    public Page getCompanyInfoPage() {
        Page page = super.getCompanyInfoPage();
        // With no stored tenant, the page is returned with whatever its data already holds. Each
        // tenant field is copied only when non-empty, under a key equal to its Choice key, so
        // empty fields leave earlier entries in place.
        final Tenant tenantInfo = Tenant.getTenant(getContext());
        if (tenantInfo != null) {
            if (!SSUtil.empty(tenantInfo.getCompanyName())) {
                page.getData().putSerializable("companyName", new Choice("companyName", tenantInfo.getCompanyName()));
            }
            if (!SSUtil.empty(tenantInfo.getBusinessNumber())) {
                page.getData().putSerializable("businessNumber", new Choice("businessNumber", tenantInfo.getBusinessNumber()));
            }
            if (!SSUtil.empty(tenantInfo.getGstRegistrationNumber())) {
                page.getData().putSerializable("gstRegistrationNumber", new Choice("gstRegistrationNumber", tenantInfo.getGstRegistrationNumber()));
            }
            if (!SSUtil.empty(tenantInfo.getStreetAddress())) {
                page.getData().putSerializable("streetAddress", new Choice("streetAddress", tenantInfo.getStreetAddress()));
            }
            if (!SSUtil.empty(tenantInfo.getCity())) {
                page.getData().putSerializable("city", new Choice("city", tenantInfo.getCity()));
            }
            if (!SSUtil.empty(tenantInfo.getPostCode())) {
                page.getData().putSerializable("postCode", new Choice("postCode", tenantInfo.getPostCode()));
            }
            if (!SSUtil.empty(tenantInfo.getStateOrTerritory())) {
                page.getData().putSerializable("stateOrTerritory", new Choice("stateOrTerritory", tenantInfo.getStateOrTerritory()));
            }
            if (!SSUtil.empty(tenantInfo.getPhone1())) {
                page.getData().putSerializable("phone1", new Choice("phone1", tenantInfo.getPhone1()));
            }
            if (!SSUtil.empty(tenantInfo.getPhone2())) {
                page.getData().putSerializable("phone2", new Choice("phone2", tenantInfo.getPhone2()));
            }
        }
        return page;
    }

    public Page getQuoteInfoPage() {
        Page page = super.getQuoteInfoPage();
        // A stored number is kept as text; for example, 14 becomes the Choice value "14". A null
        // setting leaves that key of the page data untouched, and the same holds for empty text.
        Integer quoteValidityDays = SettingsHelper.instance().getDefaultQuoteValidityDays();
        if (quoteValidityDays != null)
            page.getData().putSerializable("quoteValidityDays", new Choice("quoteValidityDays", quoteValidityDays.toString()));
        String quoteInformation = SettingsHelper.instance().getQuoteInformation();
        if (!SSUtil.empty(quoteInformation))
            page.getData().putSerializable("quoteInformation", new Choice("quoteInformation", quoteInformation));
        return page;
    }

    public Page getInvoiceInfoPage() {
        Page page = super.getInvoiceInfoPage();
        Integer invoiceDueDays = SettingsHelper.instance().getDefaultInvoiceDueDays();
        if (invoiceDueDays != null)
            page.getData().putSerializable("invoiceDueDays", new Choice("invoiceDueDays", invoiceDueDays.toString()));
        String invoicePaymentInformation = SettingsHelper.instance().getInvoicePaymentInformation();
        if (!SSUtil.empty(invoicePaymentInformation))
            page.getData().putSerializable("invoicePaymentInformation", new Choice("invoicePaymentInformation", invoicePaymentInformation));
        return page;
    }

    /**
     * Returns null when the model has no context; otherwise it returns the finish-setup review
     * text in place of the base one.
     */
    public String getReviewPageDescription () {
        if (getContext() == null)
            return null;
        return getContext().getString(R.string.finish_setup_wizard_page_description_review);
    }

}

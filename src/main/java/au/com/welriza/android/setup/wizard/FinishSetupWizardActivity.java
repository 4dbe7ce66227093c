/*
 * Ends the setup wizard by writing the collected answers to the local tenant record and to four
 * system settings, then syncing and closing with RESULT_OK. finishWizard gathers every page's
 * values into one map. It reads the company fields by CompanyInfoPage keys, the invoice fields by
 * InvoiceInfoPage keys, and the two quote fields by literal names.
 */
package au.com.welriza.android.setup.wizard;

import android.app.Activity;

import au.com.welriza.android.R;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.setup.wizard.model.AbstractWizardModel;
import au.com.welriza.android.util.SSUtil;

import java.util.HashMap;
import java.util.Map;

public class FinishSetupWizardActivity extends SetupWizardActivity {

	@Override
	protected AbstractWizardModel getWizardModel() {
		// Created on the first call and reused afterwards, so the pages keep their state across
		// calls.
		if(mWizardModel == null) {
			mWizardModel = new WelriZaFinishSetupWizardModel(this);
		}
		
		return mWizardModel;
	}

	@Override
	protected int getFinishWizardButtonTextRes() {
		return R.string.menu_action_done;
	}

	@Override
	protected void finishWizard() {
		Tenant tenant = Tenant.getTenant(this);
		// With no tenant, nothing is saved and the activity stays open.
		if(tenant == null) {
			return;
		}
		
		Map<String, String> valueMap = new HashMap<String, String>();
		getWizardModel().getValueMap(valueMap);
		
		// A key absent from the map sets the field to null, clearing any earlier value.
		tenant.setCompanyName(valueMap.get(CompanyInfoPage.COMPANY_NAME));
		tenant.setBusinessNumber(valueMap.get(CompanyInfoPage.BUSINESS_NUMBER));
		tenant.setGstRegistrationNumber(valueMap.get(CompanyInfoPage.GST_NUMBER));
		tenant.setStreetAddress(valueMap.get(CompanyInfoPage.STREET));
		tenant.setCity(valueMap.get(CompanyInfoPage.CITY));
		tenant.setPostCode(valueMap.get(CompanyInfoPage.POST_CODE));
		tenant.setStateOrTerritory(valueMap.get(CompanyInfoPage.STATE));
		tenant.setPhone1(valueMap.get(CompanyInfoPage.PHONE));
		tenant.setPhone2(valueMap.get(CompanyInfoPage.MOBILE));
		
		tenant.setSetupCompleted(true);
		
		DomainDBEntity.updateOrAdd(this, tenant);
		
		SystemSetting systemSetting;
		String value;
		
		systemSetting = SystemSetting.getSystemSettingForName("quoteValidityDays");
		value = valueMap.get("quoteValidityDays");
		// A setting is written only if it exists and the answer is non-empty, so a blank answer
		// keeps the stored value. A non-numeric answer such as "ten" is saved as 30.
		if(systemSetting != null && !SSUtil.empty(value)) {
			try {
				systemSetting.setIntegerValue(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				systemSetting.setIntegerValue(30);
			}
			DomainDBEntity.updateOrAdd(this, systemSetting);
		}
		
		systemSetting = SystemSetting.getSystemSettingForName("quoteInformation");
		value = valueMap.get("quoteInformation");
		if(systemSetting != null && !SSUtil.empty(value)) {
			systemSetting.setStringValue(value);
			DomainDBEntity.updateOrAdd(this, systemSetting);
		}
		
		systemSetting = SystemSetting.getSystemSettingForName("invoiceDueDays");
		value = valueMap.get(InvoiceInfoPage.INVOICE_DUE_DAYS);
		if(systemSetting != null && !SSUtil.empty(value)) {
			try {
				systemSetting.setIntegerValue(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				systemSetting.setIntegerValue(30);
			}
			DomainDBEntity.updateOrAdd(this, systemSetting);
		}
		
		systemSetting = SystemSetting.getSystemSettingForName("invoicePaymentInformation");
		value = valueMap.get(InvoiceInfoPage.PAYMENT_INFORMATION);
		if(systemSetting != null && !SSUtil.empty(value)) {
			systemSetting.setStringValue(value);
			DomainDBEntity.updateOrAdd(this, systemSetting);
		}
		
		// Called after the tenant and all settings are saved, and before the result is set and the
		// activity finishes.
		performSync();
		
		setResult(Activity.RESULT_OK);
		finish();
	}

}

/*
 * Number-and-text wizard page for invoice defaults. It stores due days and payment information as
 * Choices in mData under the two key constants, whose strings match the system setting names that
 * finishWizard updates.
 */
package au.com.welriza.android.setup.wizard;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.NumberAndTextPage;

public class InvoiceInfoPage extends NumberAndTextPage {

	public static final String INVOICE_DUE_DAYS = "invoiceDueDays";
	public static final String PAYMENT_INFORMATION = "invoicePaymentInformation";
	
	public InvoiceInfoPage(ModelCallbacks callbacks, String title, String key) {
		super(callbacks, title, key);
	}

	@Override
	public Fragment createFragment() {
		return InvoiceInfoFragment.create(getKey());
	}

	@Override
	public Choice getSavedNumberChoice() {
		// Returns null when the key is absent, the stored value is not a Choice, or reading mData
		// throws.
		try {
			return (Choice)this.mData.getSerializable(INVOICE_DUE_DAYS);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Choice getSavedTextChoice() {
		try {
			return (Choice)this.mData.getSerializable(PAYMENT_INFORMATION);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public NumberAndTextPage setNumberChoice(Choice choice) {
		// Returns this so setter calls can be chained.
		this.mData.putSerializable(INVOICE_DUE_DAYS, choice);
		return this;
	}

	@Override
	public NumberAndTextPage setTextChoice(Choice choice) {
		this.mData.putSerializable(PAYMENT_INFORMATION, choice);
		return this;
	}

}

/*
 * Wizard page holding the company's name, registration numbers, address and phones. Each value is
 * kept in the page's mData bundle as a Choice under one of the key constants, and createFragment
 * builds the editing fragment for this page's key. getReviewItems turns the nine values into
 * review rows. getValueMap copies the non-null values into the map that
 * FinishSetupWizardActivity.finishWizard reads when the wizard completes.
 */
package au.com.welriza.android.setup.wizard;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.ReviewItem;
import au.com.welriza.android.setup.wizard.ui.CompanyInfoFragment;

import java.util.ArrayList;
import java.util.Map;

public class CompanyInfoPage extends Page {

	/**
	 * Bundle keys for mData. finishWizard looks values up by these same strings, but getValueMap
	 * keys the map by each Choice's code, so a Choice's code must equal its constant for the value
	 * to reach the tenant.
	 */
	public static final String COMPANY_NAME = "companyName";
	public static final String BUSINESS_NUMBER = "businessNumber";
	public static final String GST_NUMBER = "gstRegistrationNumber";
	public static final String STREET = "streetAddress";
	public static final String CITY = "city";
	public static final String POST_CODE = "postCode";
	public static final String STATE = "stateOrTerritory";
	public static final String PHONE = "phone1";
	public static final String MOBILE = "phone2";
	
	public CompanyInfoPage(ModelCallbacks callbacks, String title, String key) {
		super(callbacks, title, key);
	}

	@Override
	public Fragment createFragment() {
		return CompanyInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		// Adds all nine rows in a fixed order even when a choice is null. Each row points back to
		// this page's key, with -1 as the last argument.
		dest.add(new ReviewItem(getString(R.string.lbl_company_name), getSavedCompanyNameChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_business_number), getSavedBusinessNumberChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_company_gst_registration_number_colon), getSavedGstNumberChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_street_address), getSavedStreetAddressChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_city), getSavedCityChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_post_code), getSavedPostCodeChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_state), getSavedStateChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_phone), getSavedPhoneChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_mobile), getSavedMobileChoice(), getKey(), -1));
	}

	@Override
	public void getValueMap(Map<String, String> valueMap) {
		
		// Absent choices are left out of the map rather than put as null. Each getter may run up
		// to three times here, reading the bundle again each time.
		if(getSavedCompanyNameChoice() != null) {
			valueMap.put(getSavedCompanyNameChoice().getCode(), getSavedCompanyNameChoice().getValue());
		}
		if(getSavedBusinessNumberChoice() != null) {
			valueMap.put(getSavedBusinessNumberChoice().getCode(), getSavedBusinessNumberChoice().getValue());
		}
		if(getSavedGstNumberChoice() != null) {
			valueMap.put(getSavedGstNumberChoice().getCode(), getSavedGstNumberChoice().getValue());
		}
		if(getSavedStreetAddressChoice() != null) {
			valueMap.put(getSavedStreetAddressChoice().getCode(), getSavedStreetAddressChoice().getValue());
		}
		if(getSavedCityChoice() != null) {
			valueMap.put(getSavedCityChoice().getCode(), getSavedCityChoice().getValue());
		}
		if(getSavedPostCodeChoice() != null) {
			valueMap.put(getSavedPostCodeChoice().getCode(), getSavedPostCodeChoice().getValue());
		}
		if(getSavedStateChoice() != null) {
			valueMap.put(getSavedStateChoice().getCode(), getSavedStateChoice().getValue());
		}
		if(getSavedPhoneChoice() != null) {
			valueMap.put(getSavedPhoneChoice().getCode(), getSavedPhoneChoice().getValue());
		}
		if(getSavedMobileChoice() != null) {
			valueMap.put(getSavedMobileChoice().getCode(), getSavedMobileChoice().getValue());
		}
	}

	public Choice getSavedCompanyNameChoice() {
		try {
			// A missing key gives null from getSerializable. A stored value that is not a Choice
			// fails the cast and is also returned as null, as is any other exception from reading
			// mData. The eight getters below follow the same pattern.
			return (Choice)this.mData.getSerializable(COMPANY_NAME);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedBusinessNumberChoice() {
		try {
			return (Choice)this.mData.getSerializable(BUSINESS_NUMBER);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedGstNumberChoice() {
		try {
			return (Choice)this.mData.getSerializable(GST_NUMBER);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedStreetAddressChoice() {
		try {
			return (Choice)this.mData.getSerializable(STREET);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedCityChoice() {
		try {
			return (Choice)this.mData.getSerializable(CITY);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedPostCodeChoice() {
		try {
			return (Choice)this.mData.getSerializable(POST_CODE);
		} catch (Exception e) {
			return null;
		}
	}
	
	public Choice getSavedStateChoice() {
		try {
			return (Choice)this.mData.getSerializable(STATE);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedPhoneChoice() {
		try {
			return (Choice)this.mData.getSerializable(PHONE);
		} catch (Exception e) {
			return null;
		}
	}

	public Choice getSavedMobileChoice() {
		try {
			return (Choice)this.mData.getSerializable(MOBILE);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isCompleted() {
		// Returns true whatever was entered, so every field is optional and an empty page still
		// counts as complete.
		return true;
	}

}

/*
 * Hosts an edit screen for one GST rate as a fragment inside a popup activity. The activity adds
 * the fragment once and hands it the launching intent's extras. The fragment fills the description
 * and rate fields in load() and checks them in validate(). applyChanges() writes the fields back
 * only when anyChanges() finds a difference, then saves the rate and calls performSync(). A null
 * getGSTRate() means a new rate is being added, and the methods then compare or fill against a
 * blank GSTRate.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;

import java.math.BigDecimal;

public class GSTRateEditActivity extends PopupActivity {
	public static class GSTRateEditFragment extends EntityEditFragment {
		
		EditText descriptionView = null;
		EditText rateView = null;
		
		public GSTRate getGSTRate(){
			return (GSTRate)getEntity();
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){	
			View rootView = super.onCreateView(inflater, container, savedInstanceState);
			
			descriptionView = (EditText)rootView.findViewById(R.id.description);
			rateView = (EditText)rootView.findViewById(R.id.rate);
			
			SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout)rootView.findViewById(R.id.main_view);
			mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener(){
				@Override
				public void onSoftKeyboardShow() {
				}
				@Override
				public void onSoftKeyboardHide() {
					//get rid of cursor/focus when keyboard is hidden, at least in this case, 
					//it's annoying to just have the cursor sitting at the end of the field
					rateView.clearFocus();
				}
			});
			
			SSUtil.setSelectAllOnFocus(rateView);
			
			return rootView;
		}
		
		@Override
		public void load(){
			// Clears the inherited entity field before reading getGSTRate(); when that returns
			// null, the two fields keep whatever text they already hold.
			entity = null;
			
			if (getGSTRate() != null){
				descriptionView.setText(getGSTRate().getDescription());
				// The rate is formatted for input rather than shown raw, which matches the input
				// parsing used when validating and saving.
				rateView.setText(SSUtil.formatNumberForInput(getActivity(), getGSTRate().getRate()));
			}
			
			super.load();
		}
		
		@Override
		public boolean validate(){
			if (getActivity() == null || getActivity().isFinishing()){
				return false;//finishing, don't bother
			}
			
			boolean errors = false;
			
			// Errors from an earlier attempt are cleared first, so only problems found in this
			// pass stay shown.
			descriptionView.setError(null);
			rateView.setError(null);
				
			// Both values are trimmed only for checking; applyChanges() stores the description
			// text as typed, untrimmed.
			String description = descriptionView.getText().toString().trim();
			String rate = rateView.getText().toString().trim();
			
			if (SSUtil.empty(description)){	
				descriptionView.setError(getString(R.string.error_field_required));
				descriptionView.requestFocus();
				errors = true;
			}else{
				// When adding, a new GSTRate is passed so that isDescriptionUnique always gets a
				// non-null rate to check the description against.
				GSTRate editedGSTRate = getGSTRate();
				if (editedGSTRate == null){
					editedGSTRate = new GSTRate();			
				}
				
				if (!GSTRate.isDescriptionUnique(getActivity(), editedGSTRate, description)){
					descriptionView.setError(getString(R.string.error_gstrate_description_already_used));
					descriptionView.requestFocus();
					errors = true;
				}
			}
			
			// Focus goes to the first bad field in screen order: the rate only takes focus when
			// the description had no error.
			if (SSUtil.empty(rate)){	
				rateView.setError(getString(R.string.error_invalid_rate));
				if (!errors){
					rateView.requestFocus();
				}
				errors = true;
			}else{
				try{
					BigDecimal rateDecimal = SSUtil.parseNumberFromInput(rateView);
					// Accepts 0 to 99.99 inclusive, so 10 and 99.99 pass, while 100 or -0.5 get
					// the invalid-rate error.
					if (rateDecimal.compareTo(BigDecimal.ZERO) >= 0
					&&  rateDecimal.compareTo(new BigDecimal("99.99")) <= 0){
						//valid
					}else{
						rateView.setError(getString(R.string.error_invalid_rate));
						if (!errors){
							rateView.requestFocus();
						}
						errors = true;							
					}
				}catch (Exception e){
					rateView.setError(getString(R.string.error_invalid_rate));
					if (!errors){
						rateView.requestFocus();
					}
					errors = true;
				}
			}
			
			return !errors;
		}
		
		@Override
		protected GSTRate applyChanges(){	
			GSTRate editedGSTRate = getGSTRate();
			
			// When nothing has changed, nothing is written or synced; when adding with no changes,
			// this returns null.
			if (anyChanges()){								
				if (editedGSTRate == null){
					editedGSTRate = new GSTRate();			
				}
				editedGSTRate.setDescription(descriptionView.getText().toString());
				editedGSTRate.setRate(SSUtil.parseNumberFromInputNoException(rateView));
				
				// performSync() is only reached after updateOrAdd, so a sync runs only when a
				// write was made.
				GSTRate.updateOrAdd(getActivity(), editedGSTRate);
				
				performSync();
			}
			
			return editedGSTRate;
		}
		
		@Override
		public boolean anyChanges(){
			GSTRate editedGSTRate = getGSTRate();

			if (editedGSTRate == null){
				// A blank GSTRate is compared when adding, so any text typed into either field
				// counts as a change.
				editedGSTRate = new GSTRate();			
			}
			
			if (SSComparer.isNotEqual(editedGSTRate.getDescription(), descriptionView.getText().toString())
			||  SSComparer.isNotEqual(editedGSTRate.getRate(), SSUtil.parseNumberFromInputNoException(rateView))){
				return true;
			}
			
			return false;
		}
		
		@Override
		protected Class getEntityClass() {
			return GSTRate.class;
		}
		@Override
		protected int getLayoutRes() {
			return R.layout.gstrate_edit;
		}
		@Override
		protected int getAddTitleRes() {
			return R.string.title_add_gstrate;
		}
		@Override
		protected int getEditTitleRes() {
			return R.string.title_edit_gstrate;
		}
		@Override
		protected int getOptionsMenuRes() {
			return R.menu.gstrate_edit_menu;
		}
		
		protected void initViewHelp() {
		}
	}
	
	@Override
	protected int getWidthPercentRes(){
		return R.integer.gstrate_edit_width_percent;
	}

	@Override
	protected int getHeightPercentRes(){
		return R.integer.gstrate_edit_height_percent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
		
		// A fragment is created only when none is attached yet, so after recreation the restored
		// fragment is reused instead of stacking a second copy. The launching intent's extras
		// become the new fragment's arguments.
		if (fragment == null){
			fragment = new GSTRateEditFragment();
			fragment.setArguments(getIntent().getExtras());
			
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(android.R.id.content, fragment);
			fragmentTransaction.commit();
		}
	}
}

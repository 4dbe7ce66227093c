/*
 * Branch page of the setup wizard with an optional row item layout; it adds no rows to the review
 * list.
 */
package au.com.welriza.android.setup.wizard;

import au.com.welriza.android.setup.wizard.model.BranchPage;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.ReviewItem;

import java.util.ArrayList;

public class QuickSetupPage extends BranchPage {

	public QuickSetupPage(ModelCallbacks callbacks, String title, String key) {
		// Passes 0 as the row item layout.
		this(callbacks, title, key, 0);
	}

	public QuickSetupPage(ModelCallbacks callbacks, String title, String key, int rowItemLayout) {
		super(callbacks, title, key);
		this.rowItemLayout = rowItemLayout;
	}
	
	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
	}

}

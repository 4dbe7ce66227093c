/*
 * Hosts the background viewer fragment in a popup activity and passes the intent extras, including
 * the category name, as the fragment's arguments. The popup's width and height percentages come
 * from two integer resources.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

/**
 * This activity is shown in a pop up window.
 */
public class DocumentBackgroundImagesDisplayActivity extends PopupActivity {
	public static final String DOCUMENT_BACKGROUND_IMAGE_ID = "documentBackgroundImageId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// Adds the fragment only when none exists, so after recreation the restored fragment is
		// reused and no second one is stacked on top.
		if (fragment == null) {
			fragment = new DocumentBackgroundImageViewerFragment();
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
		}

	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.select_document_background_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.select_document_background_height_percent;
	}
}

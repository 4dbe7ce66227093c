/*
 * Shows a popup listing document background image categories. Tapping one opens
 * DocumentBackgroundImagesDisplayActivity for that category, and when that screen returns
 * RESULT_OK this popup finishes as well. The activity only hosts the fragment and hands it its
 * intent extras as arguments. The fragment registers its result launcher in onCreate, uses
 * category names as item codes and sends the chosen name to the display screen.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.DocumentBackgroundImage;
import au.com.welriza.android.model.DocumentBackgroundImageCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup activity to select a document background image category from a list.
 */
public class SelectDocumentBackgroundCategoryActivity extends PopupActivity {

    public static final String SELECTED_DOCUMENT_BACKGROUND_CATEGORY_NAME = "au.com.welriza.android.activity.selectedDocumentBackgroundCategoryName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Guard against adding a second fragment when the fragment manager has already restored
        // one, for example after rotation.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectDocumentBackgroundCategoryFragment list = new SelectDocumentBackgroundCategoryFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.select_document_background_category_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_document_background_category_height_percent;
    }

    public static class SelectDocumentBackgroundCategoryFragment extends SimpleSingleSelectListFragment {

        /**
         * Created in onCreate and used by onListItemClick, which depends on it being non-null.
         */
        public ActivityResultLauncher<Intent> selectBackgroundActivityResultLauncher;

        public SelectDocumentBackgroundCategoryFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Registering in onCreate meets the AndroidX rule that result launchers are registered
            // before the fragment is started. Registering later, for example in the click handler,
            // would throw IllegalStateException.
            selectBackgroundActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The result can arrive after the fragment is detached or the host is
                        // finishing. These checks stop finish being called on a null or dying
                        // activity.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // Other result codes, such as RESULT_CANCELED when the user backs out,
                            // leave the category list open for another pick.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // A positive result closes this activity as well
                                getActivity().finish();
                            }
                        }
                    }
                });
            super.onCreate(savedInstanceState);
        }

        @Override
        protected List<Object> getItems() {
            // getCategories can return null, and that case gives an empty list instead of a crash.
            List<DocumentBackgroundImageCategory> categories = DocumentBackgroundImage.getCategories(getActivity());
            if (categories == null) {
                return new ArrayList<Object>();
            }
            return new ArrayList<Object>(categories);
        }

        @Override
        protected String getCodeForItem(Object item) {
            // Categories are identified by name, so the name is the code passed on when a row is
            // tapped.
            if (item instanceof DocumentBackgroundImageCategory) {
                return ((DocumentBackgroundImageCategory) item).getName();
            } else {
                return null;
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Intent intent = new Intent();
            // The code for the tapped position is the category name, sent under the plain key
            // "categoryName".
            intent.putExtra("categoryName", getCodeForPosition(position));
            intent.setClass(getActivity(), DocumentBackgroundImagesDisplayActivity.class);
            // Launching through the registered launcher routes the result back to the callback set
            // up in onCreate.
            selectBackgroundActivityResultLauncher.launch(intent);
        }
    }
}

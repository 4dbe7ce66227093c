/*
 * Builds the review list from every page in the model's current sequence and keeps it in step with
 * the model. onAttach takes the model from the host, registers for changes and builds the first
 * list at once. Every tree or data change rebuilds the whole list and invalidates the adapter, and
 * onDetach unregisters. The adapter and the click handler both index mCurrentReviewItems, so a
 * tapped position always maps to the item its row shows.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.AbstractWizardModel;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.ReviewItem;
import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Last wizard step: one row per review item of every page in the current sequence. Tapping a row
 * sends the user back to the page it belongs to. The list follows the model while it is shown.
 */
public class ReviewFragment extends ListFragment implements ModelCallbacks {
    private ReviewCallbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    /**
     * Replaced, never changed in place, on each rebuild. It starts empty, so the adapter reports
     * zero rows until the first build.
     */
    private List<ReviewItem> mCurrentReviewItems = new ArrayList<ReviewItem>();

    private ReviewAdapter mReviewAdapter;

    public ReviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after onAttach has already built the first list, which is why onPageDataChanged
        // checks the adapter for null.
        mReviewAdapter = new ReviewAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_page_list, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.title_review);

        String description = mWizardModel != null ? mWizardModel.getReviewPageDescription() : null;
        View descriptionFormView = rootView.findViewById(R.id.descriptionForm);
        if (SSUtil.empty(description)) {
            descriptionFormView.setVisibility(View.GONE);
        } else {
            descriptionFormView.setVisibility(View.VISIBLE);
            TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
            descriptionView.setText(description);
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
        }

        setListAdapter(mReviewAdapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Single choice mode marks the tapped row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof ReviewCallbacks)) {
            throw new ClassCastException("Activity must implement ReviewCallbacks");
        }

        mCallbacks = (ReviewCallbacks) context;

        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
        // Builds the list at once, since the model may already hold answers when the review is
        // attached.
        onPageTreeChanged();
    }

    @Override
    public void onPageTreeChanged() {
        // A tree change is handled like a data change, as every row is rebuilt either way.
        onPageDataChanged(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;

        // The model reference is kept after detach only so the fragment can unregister here.
        mWizardModel.unregisterListener(this);
    }

    /**
     * Rebuilds all rows whatever page changed. Rows are ordered by weight; the sort is stable, so
     * rows of equal weight keep page order.
     */
    @Override
    public void onPageDataChanged(Page changedPage) {
        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
        for (Page page : mWizardModel.getCurrentPageSequence()) {
            // Each page appends its own rows into the one shared list.
            page.getReviewItems(reviewItems);
        }
        // Example: pages A, B and C in sequence giving rows of weight 3, 1 and 1 end up ordered B,
        // C, A.
        Collections.sort(reviewItems, new Comparator<ReviewItem>() {
            @Override
            public int compare(ReviewItem a, ReviewItem b) {
                return Integer.compare(a.getWeight(), b.getWeight());
            }
        });
        mCurrentReviewItems = reviewItems;

        if (mReviewAdapter != null) {
            // Invalidated rather than changed, since the whole list was replaced.
            mReviewAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps after onDetach are ignored.
        if (mCallbacks != null) {
            mCallbacks.onEditScreenAfterReview(mCurrentReviewItems.get(position).getPageKey());
        }
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        public boolean hasStableIds() {
            // Row ids are positions, and positions change when the list is rebuilt.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return mCurrentReviewItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                // Two-line row: the item's title above its display value.
                view = inflater.inflate(android.R.layout.simple_list_item_2, container, false);
            }

            ReviewItem reviewItem = mCurrentReviewItems.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(reviewItem.getTitle());
            ((TextView) view.findViewById(android.R.id.text2)).setText(reviewItem.getDisplayValue());
            return view;
        }

        @Override
        public int getCount() {
            return mCurrentReviewItems.size();
        }
    }
}

/*
 * Lists a single-choice page's options and stores the row the user taps as the page's choice.
 * onCreate takes the row layout from the arguments, looks the page up through the host stored by
 * onAttach and copies its choices. onCreateView binds that copy to an ArrayAdapter, and
 * onViewCreated checks the row whose code matches the saved choice. Clicks then write the chosen
 * Choice into the page data and tell the page it changed.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.SingleFixedChoicePage;
import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard step listing the choices of a {@link SingleFixedChoicePage} (or a branch page), of which
 * one can be picked. Tapping a row saves that Choice at once.
 */
public class SingleChoiceFragment extends ListFragment {
    private static final String ARG_KEY = "key";
    private static final String ARG_ROW_LAYOUT = "rowLayout";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private int mRowLayout;
    private SingleFixedChoicePage mPage;
    /**
     * Filled once in onCreate. The adapter and onListItemClick both index it, so a click position
     * picks the Choice its row shows.
     */
    private List<Choice> mChoices;

    /**
     * A row layout of 0 uses the platform's single choice row; any other layout must hold a
     * checkable text view with the id android:id/text1.
     */
    public static SingleChoiceFragment create(String key, int rowLayout) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt(ARG_ROW_LAYOUT, rowLayout);

        SingleChoiceFragment fragment = new SingleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SingleChoiceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // A missing argument reads as 0, which selects the platform row.
        mRowLayout = args.getInt(ARG_ROW_LAYOUT, 0);
        // The cast throws ClassCastException if the key names a page of another type.
        mPage = (SingleFixedChoicePage) mCallbacks.onGetPage(mKey);

        // Read through getChoiceAt so a branch page lists its branches.
        mChoices = new ArrayList<Choice>();
        // Without a page the list stays empty and the view shows no rows.
        if (mPage != null) {
            for (int i = 0; i < mPage.getChoiceCount(); i++) {
                mChoices.add(mPage.getChoiceAt(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_page_list, container, false);
        if (mPage != null) {
            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

            View descriptionFormView = rootView.findViewById(R.id.descriptionForm);
            if (SSUtil.empty(mPage.getDescription())) {
                descriptionFormView.setVisibility(View.GONE);
            } else {
                descriptionFormView.setVisibility(View.VISIBLE);
                TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
                descriptionView.setText(mPage.getDescription());
                descriptionView.setMovementMethod(new ScrollingMovementMethod());
            }
        }

        // Example: create(key, 0) gives simple_list_item_single_choice rows.
        int rowLayout = mRowLayout != 0 ? mRowLayout : android.R.layout.simple_list_item_single_choice;
        // ArrayAdapter puts each Choice's toString() into text1.
        setListAdapter(new ArrayAdapter<Choice>(getActivity(), rowLayout, android.R.id.text1, mChoices));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The saved choice is matched by code, since its value may be in another language.
        Choice selection = mPage != null ? mPage.getSavedChoice() : null;
        // A null saved choice or code leaves every row unchecked; only the first match is checked.
        if (selection != null && selection.getCode() != null) {
            for (int i = 0; i < mChoices.size(); i++) {
                if (selection.getCode().equals(mChoices.get(i).getCode())) {
                    listView.setItemChecked(i, true);
                    // Also scrolls the list so the checked row is in view.
                    listView.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mPage == null) {
            return;
        }
        // Replaces the page's choice under SIMPLE_DATA_KEY with the tapped Choice.
        mPage.getData().putSerializable(Page.SIMPLE_DATA_KEY, mChoices.get(position));
        mPage.notifyDataChanged();
    }
}

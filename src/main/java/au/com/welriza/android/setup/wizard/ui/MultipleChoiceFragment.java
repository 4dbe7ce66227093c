/*
 * Shows a multiple-choice wizard page as a checkable list and writes the ticks back to the page.
 * create passes the page key in the arguments. onAttach takes the hosting activity as
 * PageFragmentCallbacks, which onCreate then uses to find the page and copy its choices.
 * onCreateView fills the title, description and adapter, and onViewCreated restores ticks from the
 * page's saved ChoiceList. Each click rebuilds that list and notifies the page.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.ChoiceList;
import au.com.welriza.android.setup.wizard.model.MultipleFixedChoicePage;
import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard step listing the choices of a {@link MultipleFixedChoicePage}, of which any number can be
 * ticked. Every tap saves the whole selection, in list order, as one ChoiceList.
 */
public class MultipleChoiceFragment extends ListFragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private MultipleFixedChoicePage mPage;
    private List<Choice> mChoices;

    /**
     * The key goes in the arguments, which the framework restores when it recreates the fragment.
     */
    public static MultipleChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        MultipleChoiceFragment fragment = new MultipleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public MultipleChoiceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // mCallbacks is already set here, as onAttach runs before onCreate; the page under the key
        // must be a MultipleFixedChoicePage or the cast fails.
        mPage = (MultipleFixedChoicePage) mCallbacks.onGetPage(mKey);

        // List positions equal indexes in mChoices, which onListItemClick relies on to map a
        // ticked row back to its choice.
        mChoices = new ArrayList<Choice>();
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
            // SSUtil.empty decides whether the description area is shown at all.
            if (SSUtil.empty(mPage.getDescription())) {
                descriptionFormView.setVisibility(View.GONE);
            } else {
                descriptionFormView.setVisibility(View.VISIBLE);
                TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
                descriptionView.setText(mPage.getDescription());
                descriptionView.setMovementMethod(new ScrollingMovementMethod());
            }
        }

        // ArrayAdapter shows each Choice through toString, that is, its value, in the text1 view
        // of the row layout.
        setListAdapter(new ArrayAdapter<Choice>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, mChoices));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        // Set here because the list view only exists once the view has been created.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ChoiceList selections = mPage != null ? mPage.getSavedChoiceList() : null;
        if (selections != null) {
            for (int i = 0; i < mChoices.size(); i++) {
                // Matched by code, since Choice has no equals of its own and saved choices can be
                // copies read back from a Bundle.
                if (selections.containsCode(mChoices.get(i).getCode())) {
                    listView.setItemChecked(i, true);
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
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        ChoiceList selections = new ChoiceList();
        for (int i = 0; i < checkedPositions.size(); i++) {
            // The array keeps unticked rows as false entries: tick rows 0 and 2, untick 0, and it
            // holds {0: false, 2: true}, giving only choice 2. Keys ascend, so the selection keeps
            // list order.
            if (checkedPositions.valueAt(i)) {
                selections.add(mChoices.get(checkedPositions.keyAt(i)));
            }
        }
        mPage.setChoice(selections);
        mPage.notifyDataChanged();
    }
}

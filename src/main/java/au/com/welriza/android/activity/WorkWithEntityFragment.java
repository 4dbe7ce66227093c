/*
 * Base fragment for the work-with screens. It shows a list of entities and, on tablets, a detail
 * pane beside it, both as child fragments in listFragmentContainer and detailFragmentContainer.
 * Subclasses provide the two fragments, the title and how the floating add button appears. A list
 * selection reaches displaySelectedItem, which records the id, marks it in the list adapter and
 * loads it into the detail pane. The id is kept across recreation in the saved-instance bundle and
 * in fragment state, and is applied again on every resume.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.util.FragmentStateHelper;
import au.com.welriza.android.util.SSUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class WorkWithEntityFragment extends WelriZaFragment implements FloatingAdd, EntityListFragment.OnListItemSelectedListener {

    protected String selectedId = null;
    protected FloatingActionButton floatingAddButton = null;

    public WorkWithEntityFragment() {
        super();
        // An empty arguments bundle is set at construction, so getArguments is non-null from the
        // start.
        this.setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_work_with_entity, container, false);
        floatingAddButton = (FloatingActionButton) view.findViewById(R.id.floatingAddButton);
        // This runs on every view creation, and subclasses override it to decide whether the
        // button shows.
        activateFloatingAdd(floatingAddButton);

        return view;

    }

    @Override
    public void onResume() {

        super.onResume();

        // When the field holds no id, the id stored by displaySelectedItem through
        // FragmentStateHelper is used, and the detail pane is then refreshed for it.
        if (SSUtil.empty(selectedId))
            selectedId = FragmentStateHelper.getFragmentStateString(this, "selectedId");

        displaySelectedItem(selectedId);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Child fragments are added only on a fresh start. After recreation the child fragment
        // manager restores them itself, and replacing them again would discard that restored
        // state.
        if (savedInstanceState == null) {

            // On tablets both panes are created and the list reports selections to this fragment.
            // On phones only the list is added and no callback is set, so selections are not
            // routed here.
            if (this.isTablet()) {

                EntityListFragment f = getListFragment();
                f.setListItemSelectedCallback(this);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.listFragmentContainer, f)
                        .commit();

                Fragment df = getDisplayFragment();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentContainer, df)
                        .commit();

            } else {

                EntityListFragment f = getListFragment();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.listFragmentContainer, f)
                        .commit();

            }


        } else {

            // On recreation the id comes back from the bundle. The callback is a plain reference,
            // so it must be set again on the restored list, and this is done only when a detail
            // pane exists.
            selectedId = savedInstanceState.getString("selectedId");

            if (getChildFragmentManager().findFragmentById(R.id.detailFragmentContainer) != null) {
                EntityListFragment f = (EntityListFragment) getChildFragmentManager().findFragmentById(R.id.listFragmentContainer);
                if (f != null) {
                    f.setListItemSelectedCallback(this);

                }
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (outState != null)
            outState.putString("selectedId", selectedId);

    }

    @Override
    public void displaySelectedItem(String id) {

        // An empty id is ignored, so whatever item is already shown stays displayed.
        if (!SSUtil.empty(id)) {

            selectedId = id;
            FragmentStateHelper.putFragmentState(this, "selectedId", id);

            //Mark the selected item in the list.
            EntityListFragment f = (EntityListFragment) getChildFragmentManager().findFragmentById(R.id.listFragmentContainer);
            if (f != null) {
                if (f.getAdapter() != null) {
                    f.getAdapter().setSelectedId(id);
                }
            }

            Fragment df = getChildFragmentManager().findFragmentById(R.id.detailFragmentContainer);

            if (df != null) {

                // Only two kinds of detail pane are handled. The id is stored on the pane before
                // any load, and a fragment of any other type receives nothing.
                if (df instanceof DocumentDisplayFragment) {

                    DocumentDisplayFragment ddf = (DocumentDisplayFragment) df;
                    ddf.setDocumentId(id);
                    ddf.setScrollToTopAfterLoad(true);

                    //Only load the document once the fragment has been resumed.
                    if (ddf.isResumed()) {
                        ddf.load();
                    }


                } else if (df instanceof EntityDisplayFragment) {

                    EntityDisplayFragment edf = (EntityDisplayFragment) df;
                    edf.setEntityId(id);

                    //Defer loading until the fragment is visible.
                    if (edf.isVisible()) {
                        edf.load();
                    }
                }

            }

        }

    }

    protected abstract EntityListFragment getListFragment();

    protected abstract Fragment getDisplayFragment();

    /**
     * Adding is handed to the current list fragment, which may refuse; UserListFragment, for
     * example, refuses when user limits are reached. With no list fragment present, nothing
     * happens.
     */
    protected void add() {

        EntityListFragment f = (EntityListFragment) getChildFragmentManager().findFragmentById(R.id.listFragmentContainer);

        if (f != null) {
            f.add();
        }

    }

    protected EntityListFragment getCurrentListFragment() {


        try {
            // A fragment of another type in the list container would throw on the cast, and any
            // exception yields null.
            return (EntityListFragment) getChildFragmentManager().findFragmentById(R.id.listFragmentContainer);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The base behaviour shows the button and makes a click call add. Subclasses call this after
     * their permission check, or skip it to keep the button hidden.
     */
    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        if (floatingAdd != null) {
            floatingAdd.setVisibility(View.VISIBLE);
            floatingAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add();
                }
            });
        }
    }


}

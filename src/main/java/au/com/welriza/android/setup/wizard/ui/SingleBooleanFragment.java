/*
 * Shows a yes/no wizard page as one check box, ticked from the saved choice, and stores each tap
 * back into the page. onCreate looks the page up through the host stored by onAttach. onCreateView
 * sets the label and ticked state. onViewCreated then adds the listener, which writes a new Choice
 * into the page data and tells the page its data changed.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.SingleFixedBooleanPage;
import au.com.welriza.android.util.SSUtil;

/**
 * Yes/no wizard step for a {@link SingleFixedBooleanPage}, shown as one check box. The answer is
 * saved as a Choice whose code is "true" or "false" and whose value is the translated yes or no.
 */
public class SingleBooleanFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private SingleFixedBooleanPage mPage;

    /**
     * Null when no page was found, in which case no listener is added.
     */
    private CheckBox checkBox;

    public static SingleBooleanFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        SingleBooleanFragment fragment = new SingleBooleanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SingleBooleanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast throws ClassCastException if the key names a page of another type.
        mPage = (SingleFixedBooleanPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_single_boolean, container, false);
        // Without a page the bare layout is shown and checkBox stays null.
        if (mPage == null) {
            return rootView;
        }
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

        checkBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        // Without a label the check box repeats the page title.
        checkBox.setText(mPage.getLabel() != null ? mPage.getLabel() : mPage.getTitle());
        Choice choice = mPage.getSavedChoice();
        // Boolean.parseBoolean ignores case, so a code of "TRUE" ticks the box, while "yes" or a
        // null code leaves it clear.
        checkBox.setChecked(choice != null && Boolean.parseBoolean(choice.getCode()));
        return rootView;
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Added after the saved state is shown, so only the user's taps are stored.
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Example: ticking the box stores Choice("true", the yes string), and clearing
                    // it stores Choice("false", the no string).
                    Choice choice = new Choice(Boolean.valueOf(isChecked).toString(),
                            getString(isChecked ? R.string.yes : R.string.no));
                    // The choice is written straight into the page's data under SIMPLE_DATA_KEY,
                    // then the page is told its data changed.
                    mPage.getData().putSerializable(Page.SIMPLE_DATA_KEY, choice);
                    mPage.notifyDataChanged();
                }
            });
        }
    }
}

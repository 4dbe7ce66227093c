/*
 * Shows a wizard page with a number field and a text field, both filled from the page's saved
 * choices, and writes every edit back to the page. onCreate looks the page up through the host
 * stored by onAttach, so onAttach must come first. onCreateView fills the views. onViewCreated
 * then sets the input types and attaches one watcher per field. Each watcher builds a new Choice
 * from the field's text, hands it to the page through the number or text setter, and tells the
 * page its data changed.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.NumberAndTextPage;
import au.com.welriza.android.util.SSUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Wizard step with a number field and a text field for a {@link NumberAndTextPage}. Each edit is
 * stored at once through the page's setNumberChoice or setTextChoice, so a page subclass decides
 * where its values are kept.
 */
public class NumberAndTextFragment extends Fragment {
    /**
     * Name under which create stores the page key and onCreate reads it back.
     */
    private static final String ARG_KEY = "key";

    /**
     * Set in onAttach and cleared in onDetach; onCreate dereferences it, so the page can only be
     * looked up while attached.
     */
    protected PageFragmentCallbacks mCallbacks;
    protected String mKey;
    /**
     * Null when the host has no page for mKey; the view fields below then stay null too.
     */
    protected NumberAndTextPage mPage;

    /**
     * Set only when onCreateView finds a page, and descriptionView only when the description is
     * shown.
     */
    protected TextView descriptionView;
    protected TextView numberView;
    protected TextView textView;

    /**
     * One watcher per field: adding a listener for a field again replaces the earlier one, so a
     * subclass that wires its fields with its own keys does not store each edit twice.
     */
    private Map<TextView, TextWatcher> textWatchers = new HashMap<TextView, TextWatcher>();

    /**
     * The key travels in the fragment arguments rather than a constructor parameter, so the
     * no-argument constructor below is all the framework needs to re-create the fragment.
     */
    public static NumberAndTextFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NumberAndTextFragment fragment = new NumberAndTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NumberAndTextFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast throws ClassCastException if the key names a page of another type; a null page
        // passes through.
        mPage = (NumberAndTextPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_number_and_text, container, false);
        // Without a page the bare layout is shown and the fields stay null; addTextListener and
        // setInputType then skip them.
        if (mPage == null) {
            return rootView;
        }
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        View descriptionFormView = rootView.findViewById(R.id.descriptionForm);
        // When SSUtil.empty reports the description as empty, the whole description form is
        // hidden, not just its text.
        if (SSUtil.empty(mPage.getDescription())) {
            descriptionFormView.setVisibility(View.GONE);
        } else {
            descriptionFormView.setVisibility(View.VISIBLE);
            descriptionView = (TextView) rootView.findViewById(R.id.description);
            descriptionView.setText(mPage.getDescription());
            // Lets a long description scroll inside its own view.
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
        }

        ((TextView) rootView.findViewById(R.id.number_label)).setText(mPage.getNumberLabel());
        ((TextView) rootView.findViewById(R.id.text_label)).setText(mPage.getTextLabel());

        // Filled before any listener is added, so the saved values are not stored again as edits.
        numberView = (TextView) rootView.findViewById(R.id.number_value);
        Choice numberChoice = mPage.getSavedNumberChoice();
        // A page with no saved number choice shows an empty field.
        numberView.setText(numberChoice != null ? numberChoice.getValue() : "");

        textView = (TextView) rootView.findViewById(R.id.text_value);
        Choice textChoice = mPage.getSavedTextChoice();
        textView.setText(textChoice != null ? textChoice.getValue() : "");

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here names the missing interface at attach time, instead of failing later in
        // onCreate.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment keeps no reference to the activity.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setInputType();
        // The saved choices' codes are kept, since the value map is keyed by them.
        if (mPage != null) {
            Choice numberChoice = mPage.getSavedNumberChoice();
            Choice textChoice = mPage.getSavedTextChoice();
            // Example: a saved number choice with code "n1" makes each edit store Choice("n1",
            // text); with nothing saved the code is NUMBER_DATA_KEY.
            addTextListener(numberView, numberChoice != null ? numberChoice.getCode() : NumberAndTextPage.NUMBER_DATA_KEY);
            addTextListener(textView, textChoice != null ? textChoice.getCode() : NumberAndTextPage.TEXT_DATA_KEY);
        }
    }

    /**
     * Whole numbers only in the number field; the text field takes several lines when the page is
     * multiline.
     */
    protected void setInputType() {
        // Both views are null when onCreateView found no page. The textView branch reads mPage,
        // which is non-null whenever textView was set.
        if (numberView != null) {
            numberView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (textView != null) {
            if (mPage.getMultiline()) {
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            } else {
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
        }
    }

    /**
     * Stores every edit of the number or text field as a new Choice with the given code. A null
     * view is skipped, which happens when onCreateView found no page.
     */
    protected void addTextListener(final TextView view, final String key) {
        if (view == null) {
            return;
        }
        // A second call for the same view first takes off the watcher the first call added.
        TextWatcher previous = textWatchers.remove(view);
        if (previous != null) {
            view.removeTextChangedListener(previous);
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guards a null Editable, in which case the stored value is null.
                Choice choice = new Choice(key, (s != null ? s.toString() : null));
                // The setter is picked by identity with numberView: any other view, including a
                // field a subclass adds, goes to setTextChoice.
                if (view == numberView) {
                    NumberAndTextFragment.this.mPage.setNumberChoice(choice);
                } else {
                    NumberAndTextFragment.this.mPage.setTextChoice(choice);
                }
                // Called after the choice is stored, so listeners read the new value.
                NumberAndTextFragment.this.mPage.notifyDataChanged();
            }
        };
        textWatchers.put(view, watcher);
        view.addTextChangedListener(watcher);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Hide the soft keyboard when this page is no longer shown
        if (numberView != null && getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}

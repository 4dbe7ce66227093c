/*
 * Shows a wizard page with one text field, filled from the saved choice, and stores every edit
 * back into the page. onCreate looks the page up through the host stored by onAttach. onCreateView
 * fills the field and calls setInputType, which subclasses override to change what the field
 * accepts. onViewCreated attaches the watcher, which replaces the page's simple choice on each
 * edit and tells the page its data changed.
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
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.SingleTextPage;
import au.com.welriza.android.util.SSUtil;

/**
 * Wizard step with one text field for a {@link SingleTextPage}. Every edit is stored at once as
 * the page's saved Choice.
 */
public class SingleTextFragment extends Fragment {
    /**
     * Argument key for the page key; subclasses put their key under the same name.
     */
    private static final String ARG_KEY = "key";

    /**
     * Set in onAttach and cleared in onDetach. onCreate dereferences it, so the page is looked up
     * only while the fragment is attached.
     */
    protected PageFragmentCallbacks mCallbacks;
    protected String mKey;
    protected SingleTextPage mPage;

    protected TextView descriptionView;
    protected TextView textView;

    /**
     * The key travels in the fragment arguments, so the no-argument constructor below is enough
     * for the framework to re-create the fragment.
     */
    public static SingleTextFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        SingleTextFragment fragment = new SingleTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SingleTextFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast throws ClassCastException if the key names a page of another type; a null page
        // passes through.
        mPage = (SingleTextPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_single_text, container, false);
        // Without a page the bare layout is shown and textView stays null, so no listener is added.
        if (mPage == null) {
            return rootView;
        }
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        View descriptionFormView = rootView.findViewById(R.id.descriptionForm);
        // When SSUtil.empty reports the description as empty, the whole form is hidden and
        // descriptionView stays null.
        if (SSUtil.empty(mPage.getDescription())) {
            descriptionFormView.setVisibility(View.GONE);
        } else {
            descriptionFormView.setVisibility(View.VISIBLE);
            descriptionView = (TextView) rootView.findViewById(R.id.description);
            descriptionView.setText(mPage.getDescription());
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) rootView.findViewById(R.id.text_value);
        // Filled before the listener is added in onViewCreated, so the saved text is not stored
        // again as an edit.
        Choice choice = mPage.getSavedChoice();
        textView.setText(choice != null ? choice.getValue() : "");
        // Called only after textView is set, so an overriding setInputType always finds the field.
        setInputType();
        return rootView;
    }

    /**
     * Plain text, on several lines when the page is multiline.
     */
    protected void setInputType() {
        if (textView == null) {
            return;
        }
        // mPage is non-null here, since textView is set only after the page check in onCreateView.
        if (mPage.getMultiline()) {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The code of the saved choice is kept, so a preset choice keeps its code; a
                    // page without one uses its ID.
                    Choice saved = mPage.getSavedChoice();
                    // Example: with a saved Choice("c1", "old"), typing "new" stores Choice("c1",
                    // "new"); with nothing saved, the code is the page's ID.
                    String code = saved != null ? saved.getCode() : mPage.getId();
                    // Guards a null Editable, in which case the stored value is null.
                    mPage.getData().putSerializable(Page.SIMPLE_DATA_KEY,
                            new Choice(code, (s != null ? s.toString() : null)));
                    mPage.notifyDataChanged();
                }
            });
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Hide the soft keyboard when this page is no longer shown
        if (textView != null && getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}

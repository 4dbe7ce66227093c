/*
 * Shows a wizard page's name, username, password and email fields, fills them from the page's
 * saved choices, and writes every edit back into the page's data as a Choice before notifying the
 * page. onAttach keeps the host activity as the PageFragmentCallbacks. onCreate uses it to look up
 * the page by the key passed to create. onCreateView then binds and fills the fields, and
 * onViewCreated attaches the write-back listeners. validate checks only the email, and leaving the
 * page hides the soft keyboard.
 */
package au.com.welriza.android.setup.wizard;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.ui.PageFragmentCallbacks;
import au.com.welriza.android.util.EmailWarningTextWatcher;
import au.com.welriza.android.util.SSUtil;

public class UserInfoFragment extends Fragment {
    private static final String ARG_KEY = "key";

    /**
     * Set in onAttach and cleared in onDetach; onCreate reads it, which works because Android
     * calls onAttach before onCreate.
     */
    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    /**
     * Null when the host returns no page for the key; onCreateView then returns the bare layout
     * and every field view stays null.
     */
    private UserInfoPage mPage;

    private TextView descriptionView, yourNameView, usernameView, passwordView, userEmailView;

    /**
     * The key is stored in the arguments bundle so it is still there when Android re-creates the
     * fragment; onCreate reads it back from that bundle.
     */
    public static UserInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UserInfoFragment () {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast assumes the key names a UserInfoPage; any other page type makes this line throw
        // ClassCastException.
        mPage = (UserInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_user_info, container, false);
        if (mPage == null)
            return rootView;

        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        View descriptionForm = rootView.findViewById(R.id.descriptionForm);
        // With no description the whole description form is hidden, and neither the touch listener
        // nor the keyboard listener is installed.
        if (SSUtil.empty(mPage.getDescription()))
            descriptionForm.setVisibility(View.GONE);
        else {
            SoftKeyboardHandledLinearLayout v = (SoftKeyboardHandledLinearLayout) rootView.findViewById(R.id.main_view);
            descriptionForm.setVisibility(View.VISIBLE);
            descriptionView = (TextView) rootView.findViewById(R.id.description);
            descriptionView.setText(mPage.getDescription());
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
            descriptionView.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    if (v.getId() == R.id.description) {
                        // While a finger is on the description, the scrolling parent is told not
                        // to take over the gesture, so the description scrolls its own text;
                        // lifting the finger (ACTION_UP) hands the gesture back to the parent.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // Returning false lets the ScrollingMovementMethod still receive and handle
                    // the touch.
                    return false;
                }
            });
            // Hiding the description while the soft keyboard is up leaves more room for the input
            // fields; it is shown again when the keyboard goes away.
            v.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
                @Override
                public void onSoftKeyboardShow() {
                    descriptionView.setVisibility(View.GONE);
                }

                @Override
                public void onSoftKeyboardHide() {
                    descriptionView.setVisibility(View.VISIBLE);
                }

            });
        }

        yourNameView = (TextView)rootView.findViewById(R.id.your_name);
        // A missing saved choice sets empty text, so the field never keeps text from the layout.
        Choice yourNameChoice = mPage.getSavedNameChoice();
        if (yourNameChoice != null)
            yourNameView.setText(yourNameChoice.getValue());
        else
            yourNameView.setText("");

        usernameView = (TextView)rootView.findViewById(R.id.username);
        Choice usernameChoice = mPage.getSavedUsernameChoice();
        if (usernameChoice != null)
            usernameView.setText(usernameChoice.getValue());
        else
            usernameView.setText("");

        passwordView = (TextView) rootView.findViewById(R.id.password);
        Choice passwordChoice = mPage.getSavedPasswordChoice();
        if (passwordChoice != null)
            passwordView.setText(passwordChoice.getValue());
        else
            passwordView.setText("");

        userEmailView = (TextView) rootView.findViewById(R.id.user_email);
        EmailWarningTextWatcher.attach(userEmailView, false, getString(R.string.warning_invalid_email));
        Choice emailChoice = mPage.getSavedUserEmailChoice();
        if (emailChoice != null)
            userEmailView.setText(emailChoice.getValue());
        else
            userEmailView.setText("");

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Listeners are added only here, after onCreateView has set the saved values, so restoring
     * those values does not write them back into the page.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addTextListener(yourNameView, "name");
        addTextListener(usernameView, "username");
        addTextListener(passwordView, "password");
        addTextListener(userEmailView, "userEmail");
    }

    /**
     * A null view, as happens when the page was missing, simply gets no listener.
     */
    protected void addTextListener(TextView textView, final String choiceKey) {
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change replaces the stored Choice under the same key; for example,
                    // typing "a" then "b" in the name field leaves Choice("name", "ab") in the
                    // page data. The "userEmail" key matches the one the wizard model uses to
                    // prefill the email.
                    Choice choice = new Choice(choiceKey, (s != null ? s.toString() : null));
                    mPage.getData().putSerializable(choiceKey, choice);
                    mPage.notifyDataChanged();
                }
            });
        }
    }

    /**
     * Only the email is checked. Text that is empty after trimming, such as "  ", gets the
     * required error; otherwise a failed simple format check gets the invalid error. On either
     * error the email field takes focus and false is returned.
     */
    protected boolean validate () {
        boolean cancel = false;
        View focusView = null;

        // Reset errors.
        String email = userEmailView.getText().toString().trim();
        passwordView.setError(null);
        userEmailView.setError(null);

        // Check for a valid email address.
        if (SSUtil.empty(email)) {
            userEmailView.setError(getString(R.string.error_field_required));
            focusView = userEmailView;
            cancel = true;
        } else if (!SSUtil.validateEmailSimple(email, false)) {
            userEmailView.setError(getString(R.string.error_invalid_email));
            focusView = userEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't go any further, but focus the first form field with an error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // hide the soft keyboard once this page is no longer the visible one
        if (yourNameView != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // yourNameView can outlive the view, so getView() is checked as well.
            if (!visible) imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }


}

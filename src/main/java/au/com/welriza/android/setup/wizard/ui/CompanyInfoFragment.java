/*
 * Shows and edits the company details of a CompanyInfoPage that it looks up by the key stored in
 * its arguments. The host is obtained as PageFragmentCallbacks in onAttach, and onCreate uses it
 * to find the page. onCreateView fills nine text fields from the page's saved choices and sets up
 * an optional description. onViewCreated then attaches watchers that write every edit back into
 * the page's data Bundle as a Choice under a fixed key and notify the page. When the menu is
 * hidden, the soft keyboard is closed.
 */
package au.com.welriza.android.setup.wizard.ui;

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
import au.com.welriza.android.setup.wizard.CompanyInfoPage;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.util.SSUtil;

/**
 * Wizard step that edits the company details of a {@link CompanyInfoPage}.
 */
public class CompanyInfoFragment extends Fragment {
    /**
     * Argument name shared by create, which writes the page key, and onCreate, which reads it
     * back.
     */
    private static final String ARG_KEY = "key";

    /**
     * Set in onAttach and cleared in onDetach; onCreate can use it because the fragment lifecycle
     * runs onAttach before onCreate.
     */
    private PageFragmentCallbacks mCallbacks;
    private String mKey;

    private CompanyInfoPage mPage;
    private TextView descriptionView;
    private TextView companyNameView;
    private TextView cityView;
    private TextView postCodeView;
    private TextView phoneView;
    private TextView mobileView;
    private TextView businessNumberView;
    private TextView streetAddressView;
    private TextView stateView;
    private TextView gstNumberView;

    /**
     * The page key goes into the arguments Bundle rather than a field so that it is still there
     * when the framework recreates the fragment through the no-argument constructor.
     */
    public static CompanyInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        CompanyInfoFragment fragment = new CompanyInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CompanyInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast throws ClassCastException if the key belongs to a page of another type.
        mPage = (CompanyInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setup_wizard_company_info, container, false);
        // With no page, the bare layout is returned and every field view stays null, so the
        // addTextListener calls in onViewCreated skip them.
        if (mPage == null) {
            return rootView;
        }
        ((TextView)rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        View descriptionFormView = rootView.findViewById(R.id.descriptionForm);
        // An empty description hides the whole description form. Otherwise the text is made
        // scrollable and is hidden while the soft keyboard is up, leaving room for the fields.
        if (SSUtil.empty(mPage.getDescription())) {
            descriptionFormView.setVisibility(View.GONE);
        } else {
            SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout)rootView.findViewById(R.id.main_view);
            descriptionFormView.setVisibility(View.VISIBLE);
            descriptionView = (TextView)rootView.findViewById(R.id.description);
            descriptionView.setText(mPage.getDescription());
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
            descriptionView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Let the description scroll on its own instead of the enclosing view
                    if (view.getId() == R.id.description) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        // ACTION_MASK strips the pointer index bits so the comparison works for
                        // multi-touch events; only ACTION_UP lets the parent intercept again.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so the TextView's
                    // ScrollingMovementMethod still receives it and scrolls.
                    return false;
                }
            });

            // Installed only in this branch because the listener does nothing but toggle
            // descriptionView, which is set only here.
            mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {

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

        // Each field shows its saved Choice value, or "" when none is saved. These setText calls
        // run before onViewCreated adds the watchers, so loading saved values writes nothing back
        // to the page.
        companyNameView = (TextView)rootView.findViewById(R.id.company_name);
        Choice companyNameChoice = mPage.getSavedCompanyNameChoice();
        if (null != companyNameChoice) {
            companyNameView.setText(companyNameChoice.getValue());
        } else {
            companyNameView.setText("");
        }
        businessNumberView = (TextView)rootView.findViewById(R.id.business_number);
        Choice businessNumberChoice = mPage.getSavedBusinessNumberChoice();
        if (null != businessNumberChoice) {
            businessNumberView.setText(businessNumberChoice.getValue());
        } else {
            businessNumberView.setText("");
        }
        gstNumberView = (TextView)rootView.findViewById(R.id.gst_number);
        Choice gstNumberChoice = mPage.getSavedGstNumberChoice();
        if (null != gstNumberChoice) {
            gstNumberView.setText(gstNumberChoice.getValue());
        } else {
            gstNumberView.setText("");
        }
        streetAddressView = (TextView)rootView.findViewById(R.id.street_address);
        Choice streetChoice = mPage.getSavedStreetAddressChoice();
        if (null != streetChoice) {
            streetAddressView.setText(streetChoice.getValue());
        } else {
            streetAddressView.setText("");
        }
        cityView = (TextView)rootView.findViewById(R.id.city);
        Choice cityChoice = mPage.getSavedCityChoice();
        if (null != cityChoice) {
            cityView.setText(cityChoice.getValue());
        } else {
            cityView.setText("");
        }
        postCodeView = (TextView)rootView.findViewById(R.id.post_code);
        Choice postCodeChoice = mPage.getSavedPostCodeChoice();
        if (null != postCodeChoice) {
            postCodeView.setText(postCodeChoice.getValue());
        } else {
            postCodeView.setText("");
        }
        stateView = (TextView)rootView.findViewById(R.id.state);
        Choice stateChoice = mPage.getSavedStateChoice();
        if (null != stateChoice) {
            stateView.setText(stateChoice.getValue());
        } else {
            stateView.setText("");
        }
        phoneView = (TextView)rootView.findViewById(R.id.phone);
        Choice phoneChoice = mPage.getSavedPhoneChoice();
        if (null != phoneChoice) {
            phoneView.setText(phoneChoice.getValue());
        } else {
            phoneView.setText("");
        }
        mobileView = (TextView)rootView.findViewById(R.id.mobile);
        Choice mobileChoice = mPage.getSavedMobileChoice();
        if (null != mobileChoice) {
            mobileView.setText(mobileChoice.getValue());
        } else {
            mobileView.setText("");
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PageFragmentCallbacks fails here at attach time rather
        // than later in onCreate.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment no longer points at its old host.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each string is both the Bundle key and the Choice's first argument for its field, so the
        // order of these calls does not matter, but the strings must stay distinct or two fields
        // would overwrite one entry.
        addTextListener(companyNameView, "companyName");
        addTextListener(businessNumberView, "businessNumber");
        addTextListener(gstNumberView, "gstRegistrationNumber");
        addTextListener(streetAddressView, "streetAddress");
        addTextListener(cityView, "city");
        addTextListener(postCodeView, "postCode");
        addTextListener(stateView, "stateOrTerritory");
        addTextListener(phoneView, "phone1");
        addTextListener(mobileView, "phone2");
    }

    protected void addTextListener(TextView view, final String key) {
        // A null view comes from the missing-page case in onCreateView and gets no watcher.
        if (view != null) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit builds a new Choice from the field key and the whole current text
                    // and replaces the previous entry. For example, typing "AB" into the city
                    // field stores ("city", "A") and then ("city", "AB"), and each step calls
                    // notifyDataChanged, which reports through the page's ModelCallbacks.
                    Choice choice = new Choice(key, (s != null ? s.toString() : null));
                    CompanyInfoFragment.this.mPage.getData().putSerializable(key, choice);
                    CompanyInfoFragment.this.mPage.notifyDataChanged();
                }
            });
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Hide the soft keyboard when this page is no longer shown
        if (companyNameView != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only hiding is handled; becoming visible again does not open the keyboard.
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

}

/*
 * Shows a web page in a popup activity that hosts a single fragment. The fragment's WebView loads
 * the URI passed in the launching intent's extras, and the action bar shows the optional title
 * from those extras. The hardware back key first steps back through the WebView's history and only
 * falls through to the default handling when there is no earlier page. The Done menu item finishes
 * the activity, and the two resource getters supply the integer resources for the popup's width
 * and height.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.SSUtil;

public class ViewHtmlActivity extends PopupActivity {

    /**
     * These are extra keys. The intent's extras are passed to the fragment unchanged as its
     * arguments, so callers put the page URI and title under these keys.
     */
    public static final String URI = "au.com.welriza.android.htmlURI";
    public static final String TITLE="au.com.welriza.android.title";
    protected ViewHtmlFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment into
        // the content view. A new one is created and added only when none is found, which avoids
        // stacking two copies.
        fragment = (ViewHtmlFragment) fm.findFragmentById(android.R.id.content);

        if (fragment == null) {
            fragment = new ViewHtmlFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the key, so the activity stays open while the page history has
        // an earlier entry.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && fragment != null && fragment.canGoBack()) {
            fragment.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    protected int getWidthPercentRes() {
        return R.integer.view_help_details_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.view_help_details_height_percent;
    }

    public static class ViewHtmlFragment extends WelriZaFragment {

        /**
         * This stays null until onCreateView runs, and canGoBack checks for that, so a back press
         * before the view exists gets the default behaviour.
         */
        WebView webView = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            super.onCreateView(inflater, container, savedInstanceState);

            final View view = inflater.inflate(R.layout.view_html, container, false);

            webView = (WebView) view.findViewById(R.id.web_view);
            String uri = getArguments().getString(URI);
            // When SSUtil.empty reports the URI empty, nothing is loaded and the WebView stays
            // blank.
            if (!SSUtil.empty(uri)) {
                webView.loadUrl(uri);
            }

            return view;

        }

        public boolean canGoBack() {
            return webView != null && webView.canGoBack();
        }

        public void goBack() {
            webView.goBack();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {

            //Display the supplied title in the host activity's title bar
            String title = getArguments().getString(TITLE);
            // An empty title leaves the action bar's current title unchanged.
            if (!SSUtil.empty(title)) {
                ActionBarHelper.setActionBarTitle(this.getAppCompatActivity(), title);
            }

            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

            menuInflater.inflate(R.menu.view_html_menu, menu);
            super.onCreateOptionsMenu(menu, menuInflater);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {

                // Done closes the whole host activity, not just this fragment.
                case R.id.menu_done:
                    getActivity().finish();
                    return true;

                default:
                    return super.onOptionsItemSelected(item);

            }

        }

    }

}

/*
 * Shows a raw HTML resource in a WebView inside a fragment hosted by this activity. Subclasses
 * choose the fragment, and the fragment subclass chooses the raw resource. The activity's intent
 * extras become the fragment's arguments.
 */
package com.ss.android.framework.activity.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ss.android.framework.R;

import au.com.welriza.android.activity.util.SpeedFragment;

import java.io.IOException;
import java.io.InputStream;

public abstract class ViewDocumentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // A fragment already in the content container, such as one restored after a configuration
        // change, is kept so that a second copy is not added.
        if (fragment == null) {
            ViewDocumentFragment viewDocumentFragment = getFragment();
            viewDocumentFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, viewDocumentFragment).commit();
        }

    }

    protected abstract ViewDocumentFragment getFragment();

    public static abstract class ViewDocumentFragment extends SpeedFragment {

        /**
         * Raw resource id of the HTML document to display.
         */
        protected abstract int getDocumentId();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            View ret = inflater.inflate(R.layout.activity_view_document, container, false);

            WebView docView = (WebView) ret.findViewById(R.id.document_view);
            try {
                InputStream licenseStream = getResources().openRawResource(getDocumentId());
                // Sizes the buffer from available() and fills it with a single read.
                byte[] byteLicense = new byte[licenseStream.available()];
                licenseStream.read(byteLicense);
                licenseStream.close();

                // The bytes are decoded with the platform default charset, then handed to the
                // WebView as HTML.
                docView.loadData(new String(byteLicense), "text/html", "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return ret;

        }
    }
}

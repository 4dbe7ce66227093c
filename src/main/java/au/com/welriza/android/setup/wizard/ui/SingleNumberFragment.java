/*
 * Single-field wizard step that takes whole numbers only. It inherits everything from
 * SingleTextFragment except the input type.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.os.Bundle;
import android.text.InputType;

/**
 * Same as {@link SingleTextFragment}, but the field takes whole numbers only.
 */
public class SingleNumberFragment extends SingleTextFragment {
    /**
     * Same name as the parent's key, so the inherited onCreate finds the key that create stored.
     */
    private static final String ARG_KEY = "key";

    public static SingleNumberFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        SingleNumberFragment fragment = new SingleNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SingleNumberFragment() {
    }

    @Override
    protected void setInputType() {
        if (textView != null) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
}

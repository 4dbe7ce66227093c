/*
 * Base AlertDialog fragment that builds its title, message and up to three buttons from string
 * fields. It keeps those fields across recreation through the saved Bundle and dismisses on any
 * button click. Subclasses change behaviour by overriding the text getters, getDialogBuilder and
 * the click hooks. The builder reads every value through the getters, so overridden defaults take
 * effect. Showing goes through show(FragmentManager), which requires a target fragment with a live
 * activity.
 */
package au.com.welriza.android.util.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SSDialogFragment extends DialogFragment {
    /**
     * Empty defaults mean no title, message or button appears until a setter or a getter override
     * supplies text.
     */
    protected String title = "";
    protected String message = "";
    protected String positiveText = "";
    protected String neutralText = "";
    protected String negativeText = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public String getNeutralText() {
        return neutralText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * Returns silently when there is no manager or target fragment, or the target's activity is
     * missing or finishing. If the normal show throws IllegalStateException, as happens after the
     * host saved its state, it retries with a state-loss commit and only logs if that fails too.
     */
    public void show(FragmentManager fragmentManager) {

        if (fragmentManager == null ||
                getTargetFragment() == null ||
                getTargetFragment().getActivity() == null ||
                getTargetFragment().getActivity().isFinishing()) {
            return;
        }

        try {
            super.show(fragmentManager, null);
        } catch (IllegalStateException e1) {
            try {
                showAllowingStateLoss(fragmentManager);
            } catch (Exception e) {
                Log.e("Error", e1.getMessage());
            }
        }
    }


    /**
     * Adds this fragment without a tag and commits even after state was saved, so the dialog may
     * be lost if the activity is recreated.
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Sets the target with request code 1, which lets show proceed.
     */
    public void setTarget(Fragment fragment) {
        super.setTargetFragment(fragment, 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("positiveText", positiveText);
        outState.putString("neutralText", neutralText);
        outState.putString("negativeText", negativeText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing key restores null, which the builder treats like blank text.
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getString("title"));
            setMessage(savedInstanceState.getString("message"));
            setPositiveText(savedInstanceState.getString("positiveText"));
            setNeutralText(savedInstanceState.getString("neutralText"));
            setNegativeText(savedInstanceState.getString("negativeText"));
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Each part is added only when its text is non-blank after trimming, so whitespace-only labels
     * are omitted. Subclasses call this through super and then add content such as a picker or a
     * list.
     */
    protected AlertDialog.Builder getDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getTitle() != null && getTitle().trim().length() > 0) {
            builder.setTitle(getTitle());
        }
        if (getMessage() != null && getMessage().trim().length() > 0) {
            builder.setMessage(getMessage());
        }
        if (getPositiveText() != null && getPositiveText().trim().length() > 0) {
            builder.setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveClick();
                }
            });
        }
        if (getNeutralText() != null && getNeutralText().trim().length() > 0) {
            builder.setNeutralButton(getNeutralText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onNeutralClick();
                }
            });
        }
        if (getNegativeText() != null && getNegativeText().trim().length() > 0) {
            builder.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeClick();
                }
            });
        }

        return builder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = getDialogBuilder();
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The button listeners call these hooks. Overrides should call super to keep the dismissal,
     * which tolerates clicks that arrive after state was saved.
     */
    protected void onPositiveClick() {
        this.dismissAllowingStateLoss();
    }

    protected void onNeutralClick() {
        this.dismissAllowingStateLoss();
    }

    protected void onNegativeClick() {
        this.dismissAllowingStateLoss();
    }

}

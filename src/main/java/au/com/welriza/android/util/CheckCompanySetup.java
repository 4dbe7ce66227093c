/*
 * Shows a prompt inviting users of a demo company to set up their own company, at most once a day.
 * Accepting the prompt opens LoginActivity with the START_COMPANY_SETUP extra. checkCompany first
 * asks checkNeeded, which also updates the stored check timestamp. It then builds the dialog, but
 * shows it only if the fragment's activity exists and is not finishing. A static flag stops a
 * second dialog while one is open, and dismissing the dialog clears the flag and restamps the
 * check time.
 */
package au.com.welriza.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.LoginActivity;
import au.com.welriza.android.model.Tenant;

public class CheckCompanySetup {
    protected Fragment fragment;
    protected AlertDialog dialog;

    /**
     * Static, so it is shared by every instance. It is set only after show() runs and is cleared
     * by the dismiss listener.
     */
    protected static boolean DialogOpen = false;

    public CheckCompanySetup(Fragment fragment) {
        this.fragment = fragment;
    }

    public void checkCompany() {

        if (!checkNeeded()) {
            return;
        }

        Tenant tenant = Tenant.getTenant(fragment.getActivity());
        if (tenant != null && tenant.getIsDemoCompany()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setCancelable(true);
            builder.setTitle(fragment.getActivity().getString(R.string.title_demo_company));
            builder.setMessage(fragment.getActivity().getString(R.string.message_setup_your_own_company));
            builder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.setClass(fragment.getActivity(), LoginActivity.class);
                    intent.putExtra("START_COMPANY_SETUP", true);
                    fragment.getActivity().startActivity(intent);
                }
            });

            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogOpen = false;
                    // Any dismissal, whether by either button or by cancelling, restarts the
                    // one-day wait.
                    PreferenceHelper.instance().setLastCompanySetupCheckTimestamp(fragment.getActivity(), System.currentTimeMillis());
                }
            });
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                dialog.show();
                DialogOpen = true;
            }
        }
    }

    /**
     * Dismissing a shown dialog runs its dismiss listener, which clears DialogOpen and restamps
     * the check time.
     */
    public void reset() {

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected boolean checkNeeded() {

        if (DialogOpen) {
            return false;
        }

        // check at most only once a day
        long lastCheckTimestamp = PreferenceHelper.instance().getLastCompanySetupCheckTimestamp(fragment.getActivity());
        long now = System.currentTimeMillis();
        // A stored value of 0 is treated as no earlier check. The first call therefore only
        // records now, so the prompt can appear no sooner than a day later.
        if (lastCheckTimestamp == 0) {
            PreferenceHelper.instance().setLastCompanySetupCheckTimestamp(fragment.getActivity(), now);
            return false;
        }

        // 86400000 ms is 24 hours. A passing check also stores now, so the following check waits
        // another full day.
        if (now - lastCheckTimestamp > 86400000L) {
            PreferenceHelper.instance().setLastCompanySetupCheckTimestamp(fragment.getActivity(), now);
            return true;
        }

        return false;
    }
}

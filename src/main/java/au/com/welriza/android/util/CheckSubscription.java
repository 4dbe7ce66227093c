/*
 * Decides whether the tenant's best subscription has lapsed past the allowed overrun and, if so,
 * leads the user through expiry dialogs. checkSubscription throttles runs, reads the tenant and
 * asks the server to validate it on the shared executor, then hands over to runCheckSubscription
 * on the UI thread. That method shows the dialogs directly or first requests a purchased-products
 * check over the event bus. If that check reports no changes, a custom synchronise runs and its
 * completion event triggers a forced recheck without the product test. The running flag and the
 * stored last-check timestamp are shared by every instance.
 */
package au.com.welriza.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.PurchaseProductActivity;
import au.com.welriza.android.activity.task.CustomSynchroniseTask;
import au.com.welriza.android.activity.task.SynchroniseTask;
import au.com.welriza.android.event.CustomSyncCompletedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.PurchasedProductsCheckedEvent;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckSubscription {
    /**
     * Days remaining down to -10 still count as valid; -11 or fewer leads to the expiry dialogs.
     */
    public static final int SUBSCRIPTION_OVERRUN_ALLOWED = -10;
    protected static final String SUBSCRIPTION_SYNC_COMPLETED = "SubscriptionSyncCompleted";
    /**
     * Static, so the guard spans every instance: a second fragment cannot start a check while one
     * is in flight.
     */
    protected static boolean checkRunning = false;
    /**
     * Start time in epoch ms, used to expire a stuck checkRunning flag after 20 seconds.
     */
    protected static long checkStarted = 0;

    protected FragmentActivity activity;
    protected Fragment fragment;
    protected AlertDialog dialog;
    protected Tenant tenant;

    /**
     * The next three fields are filled by runCheckSubscription just before it waits for the
     * product-check event, so that handler can reuse the computed day counts.
     */
    protected TenantProduct bestSub;
    protected int graceDaysRemaining;
    protected int subscriptionDaysRemaining;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchasedProdutsChecked(final PurchasedProductsCheckedEvent event) {
        // Unregisters first, so each registration from runCheckSubscription or tryAgain handles at
        // most one event.
        EventHelper.unregister(this);
        // A finished activity cannot host a dialog, so the check just ends here.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // When purchases changed, the tenant is re-read off the main thread, because the stored
        // subscription may no longer be expired.
        if (event.getAnyChanges()) {
            ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
            // Bound to the main looper, so the dialog posted below runs on the UI thread even
            // though it is built from the executor thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            executorService.execute(new Runnable() {
                public void run() {
                    // retest after the product check
                    Tenant tenant = Tenant.getTenant(activity);
                    if (tenant != null) {
                        final TenantProduct bestSub = tenant.getBestSubscription();
                        // A missing subscription, or one within the overrun, means the product
                        // check resolved the problem and no dialog is needed.
                        if (bestSub == null || bestSub.getSubscriptionDaysRemaining() >= SUBSCRIPTION_OVERRUN_ALLOWED)
                            return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the fresh tenant and subscription but the day counts saved
                                // from the earlier run.
                                showSubscriptionExpiredDialog(tenant, bestSub, graceDaysRemaining, subscriptionDaysRemaining);
                            }
                        });
                    }
                }
            });
        }
        else {
            // No purchase changes: fall back to a full custom sync, whose completion is handled by
            // onSubscriptionSyncCompleted.
            tryAgain(fragment);
        }
    }

    @Subscribe
    public void onSubscriptionSyncCompleted(final CustomSyncCompletedEvent event) {
        // Unregisters before checking the action, so an event for another action still ends this
        // registration.
        EventHelper.unregister(this);
        if (event.getAction().equals(SUBSCRIPTION_SYNC_COMPLETED)) {
            if (event.getSyncResult() != null && event.getSyncResult().getResultCode() == 0) {
                // Result code 0 is the only one that triggers a recheck. It is forced past the
                // two-hour throttle and skips the product test, so a sync that still leaves the
                // subscription expired shows the dialog instead of starting another product check
                // and sync.
                checkSubscription(true, false);
            }
        }
    }



    /**
     * Captures the activity once. The fragment is kept for reading preferences and for starting
     * the fallback sync.
     */
    public CheckSubscription(Fragment pageFragment) {
        fragment = pageFragment;
        activity = pageFragment.getActivity();
    }

    public void checkSubscription() {
        // Defaults to an unforced run with the product test.
        checkSubscription(false);
    }

    public void checkSubscription(final boolean force) {
        checkSubscription(force, true);
    }

    public void checkSubscription(final boolean force, final boolean testProducts) {
        // Drops any registration left by a previous run so its pending event cannot act on this
        // new check.
        EventHelper.unregister(this);

        // No check runs while a database sync is active, since the stored subscription data may be
        // mid-update.
        if (DatabaseSynchHelper.isSyncRunning()) {
            return;
        }

        if (checkRunning) {
            // max check run ms
            if (checkStarted < System.currentTimeMillis() - 20000)
                checkRunning = false;
            else
                return;
        }

        // checkNeeded stores the current time whenever it returns true, so the two-hour window is
        // used up even if a later guard returns early. A forced run leaves the timestamp alone.
        if (force || checkNeeded()) {
            if (WelriZaApplication.getInstance() == null) {
                return;
            }
            checkStarted = System.currentTimeMillis();
            checkRunning = true;
            ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
            executorService.execute(new Runnable() {
                public void run() {
                    if (activity == null) {
                        checkRunning = false;
                        return;
                    }
                    final Tenant tenant = Tenant.getTenant(activity);
                    if (tenant == null) {
                        checkRunning = false;
                        return;
                    }

                    TenantProduct bestSub = tenant.getBestSubscription();
                    // Returns early only for a valid subscription. A null one still goes on to
                    // server validation, so an invalid tenant is reported even without a
                    // subscription.
                    if (bestSub != null && bestSub.getSubscriptionDaysRemaining() >= SUBSCRIPTION_OVERRUN_ALLOWED) {
                        checkRunning = false;
                        return;
                    }

                    // check the tenant is still valid on the server
                    final String validationMessage = validateTenantId(tenant);

                    if (activity != null) {
                        // Dialogs must be built on the UI thread. Any exception from the UI step
                        // is logged and dropped.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    runCheckSubscription(tenant, testProducts, validationMessage);
                                } catch (Exception ex) {
                                    Log.e("Error", ex.getMessage());
                                }
                            }});
                    }
                }});
        }
    }

    /**
     * Runs on the UI thread. Server validation messages take priority over expiry handling.
     */
    public void runCheckSubscription(Tenant currentTenant, final boolean testProducts, String validationMessage) {
        if (currentTenant == null) {
            checkRunning = false;
            return;
        }

        if (validationMessage != null && validationMessage.length() > 0) {
            checkRunning = false;
            // The tenant dialog replaces any subscription dialog for this run.
            showTenantInvalidDialog(validationMessage);
            return;
        }

        try {
            final Tenant tenant = currentTenant;
            TenantProduct bestSub = tenant.getBestSubscription();

            int subscriptionDaysRemaining = 0;
            int graceDaysRemaining = 0;
            if (bestSub != null) {
                subscriptionDaysRemaining = bestSub.getSubscriptionDaysRemaining();
                // Grace days are counted from the same base as the subscription, falling back to
                // 31 when the product is missing. Example: -15 remaining with a 30-day grace gives
                // 15 grace days; -40 with the 31-day fallback gives -9.
                graceDaysRemaining = subscriptionDaysRemaining + (int) (bestSub.getProduct() != null ? bestSub.getProduct().getGracePeriodDays() : 31L);
            }
            // Also covers a null subscription, since 0 is at least -10.
            if (subscriptionDaysRemaining >= SUBSCRIPTION_OVERRUN_ALLOWED) {
                return;
            }

            this.tenant = tenant;
            this.bestSub = bestSub;
            this.subscriptionDaysRemaining = subscriptionDaysRemaining;
            this.graceDaysRemaining = graceDaysRemaining;

            // request product check before showing the expired dialog
            if (testProducts) {
                // Registration must come before the check starts, so the completion event is not
                // missed.
                EventHelper.register(this);
                new CheckPurchasedProducts(activity).check();
            } else {
                showSubscriptionExpiredDialog(tenant, bestSub, graceDaysRemaining, subscriptionDaysRemaining);
            }
        }
        finally {
            // Clears the flag even when waiting on the product-check event, so the static guard
            // covers only the background phase.
            checkRunning = false;
        }
    }

    protected void showSubscriptionExpiredDialog(Tenant tenant, TenantProduct bestSub, int graceDaysRemaining, int subscriptionDaysRemaining) {
        // Falls back to the application context, which may be null; the settings lookup is wrapped
        // so that case keeps the default.
        Context appContext = activity != null ? activity : WelriZaApplication.getAppContextCanBeNull();
        int trialPeriod = 31;
        try {
            // A missing or unreadable setting keeps the 31-day default.
            GlobalSetting trialPeriodSetting = GlobalSetting.getSettingForName(appContext, "TRIAL_PERIOD_EXTENSION_DAYS");
            if (trialPeriodSetting != null)
                trialPeriod = trialPeriodSetting.getIntegerValue();
        }
        catch (Exception ex) {}

        if (bestSub != null && bestSub.getIsTrial()) {
            // A trial goes to the final dialog if it was already extended, extensions are turned
            // off with a period of zero or less, or the tenant has paid before; otherwise the user
            // may extend.
            if (tenant != null && (tenant.getTrialExtended() || trialPeriod <= 0) || tenant.getHasHadPaidSubscription()) {
                showFinalSubscriptionExpiredDialog(graceDaysRemaining, subscriptionDaysRemaining);
            }
            else {
                showTrialExpiredDialog(tenant, bestSub, graceDaysRemaining, subscriptionDaysRemaining);
            }
        }
        else {
            showFinalSubscriptionExpiredDialog(graceDaysRemaining, subscriptionDaysRemaining);
        }
    }

    /**
     * Offers buying or a one-time trial extension; cancelling only schedules a recheck.
     */
    protected void showTrialExpiredDialog(final Tenant tenant, final TenantProduct bestSub, final int graceDaysRemaining, final int subscriptionDaysRemaining) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkRunning = false;
                // Cancelling makes the next check run without waiting two hours.
                setNewCheckNeeded();
            }
        });
        String host = PreferenceHelper.instance().getServer(activity);
        builder.setTitle(activity.getString(R.string.title_trial_subscription_expired));
        builder.setMessage(activity.getString(R.string.message_trial_subscription_expired, host));

        builder.setNeutralButton(R.string.action_buy_subscription, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkRunning = false;
                dialog.dismiss();
                setNewCheckNeeded();
                Intent intent = new Intent();
                intent.setClass(activity, PurchaseProductActivity.class);
                activity.startActivity(intent);
            }
        });

        builder.setPositiveButton(R.string.action_extend_my_trial, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkRunning = false;
                // Rechecked at click time, so a second tap or a stale dialog cannot extend the
                // trial twice.
                if (bestSub.getIsTrial() && !tenant.getTrialExtended()) {
                    extendTrial(tenant, bestSub);
                    // The review prompt appears only after an actual extension.
                    trialExtendedRequestReview();
                }
            }
        });

        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            try {
                // Failures while showing the dialog are swallowed, for example if the window
                // cannot be attached.
                dialog.show();
            }catch (Exception ex) {
            }
        }
    }

    /**
     * Message depends on grace: with days left the user sees the count, otherwise a plain expired
     * notice.
     */
    protected void showFinalSubscriptionExpiredDialog(final int graceDaysRemaining, final int subscriptionDaysRemaining) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkRunning = false;
                // During grace, dismissing keeps the normal two-hour throttle; once grace is over,
                // the next check runs immediately.
                if (graceDaysRemaining <= 0) {
                    setNewCheckNeeded();
                }
            }
        });
        String host = PreferenceHelper.instance().getServer(activity);
        builder.setTitle(activity.getString(R.string.title_subscription_expired));
        if (graceDaysRemaining > 0) {
            builder.setMessage(activity.getString(R.string.message_subscription_expired_grace_period, graceDaysRemaining, host));
        }
        else {
            builder.setMessage(activity.getString(R.string.message_subscription_expired, host));
        }

        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkRunning = false;
                dialog.dismiss();
                if (graceDaysRemaining <= 0) {
                    setNewCheckNeeded();
                }
            }
        });

        builder.setPositiveButton(R.string.action_buy_subscription, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkRunning = false;
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                // After a purchase attempt the next check always runs without throttling, to pick
                // up the new subscription.
                setNewCheckNeeded();
                Intent intent = new Intent();
                intent.setClass(activity, PurchaseProductActivity.class);
                activity.startActivity(intent);
            }
        });

        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Dismisses any open dialog and clears the guard, then starts a custom sync tagged with the
     * action that onSubscriptionSyncCompleted filters on.
     */
    protected void tryAgain(Fragment fragment) {
        reset();
        if (fragment != null && fragment.getActivity() != null) {
            // Registered before the task runs so its completion event reaches this instance.
            EventHelper.register(this);
            CustomSynchroniseTask task = new CustomSynchroniseTask(fragment.getActivity());
            task.setAction(SUBSCRIPTION_SYNC_COMPLETED);
            task.setMessage(activity.getString(R.string.progress_checking_subscription));
            task.setExtraText(activity.getString(R.string.progress_looking_for_valid_subscription));
            task.execute(activity.getSupportFragmentManager());
        }
    }

    /**
     * Only the most recently created dialog is dismissed, because each dialog method overwrites
     * the same field.
     */
    public void reset() {
        if (dialog != null) {
            dialog.dismiss();
        }
        checkRunning = false;
    }

    protected boolean checkNeeded() {
        // The threshold is 2 * 60 * 60 * 1000 = 7,200,000 ms. A stored value of 0 counts as never
        // checked.
        long lastCheck = PreferenceHelper.instance().getLastSubscritionCheckTimestamp(fragment.getActivity());
        long now = System.currentTimeMillis();
        if (lastCheck == 0 || (now - lastCheck) > 2 * 60 * 60 * 1000) {
            PreferenceHelper.instance().setLastSubscritionCheckTimestamp(fragment.getActivity(), now);
            return true;
        }
        return false;
    }

    // force a new check with the next resume
    protected void setNewCheckNeeded() {
        // Stores a time exactly two hours ago. Because checkNeeded needs strictly more than
        // 7,200,000 ms, any further elapsed millisecond makes the next call return true.
        long lastCheck = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        PreferenceHelper.instance().setLastSubscritionCheckTimestamp(fragment.getActivity(), lastCheck);
    }

    // extend the trial expiry and mark the tenant as extended
    protected void extendTrial(Tenant tenant, TenantProduct bestSub) {
        // Reads the same extension setting as showSubscriptionExpiredDialog, with the same 31-day
        // default.
        Context appContext = activity != null ? activity : WelriZaApplication.getAppContextCanBeNull();
        int trialPeriod = 31;
        try {
            GlobalSetting trialPeriodSetting = GlobalSetting.getSettingForName(appContext, "TRIAL_PERIOD_EXTENSION_DAYS");
            if (trialPeriodSetting != null)
                trialPeriod = trialPeriodSetting.getIntegerValue();
        }
        catch (Exception ex) {}

        GlobalSetting trialPeriodExtension = GlobalSetting.getSettingForName(appContext, "TRIAL_PERIOD_EXTENSION_DAYS");
        Date ed = new Date();
        // The 24L makes the product long. 31 days is 2,678,400,000 ms, which would overflow an
        // int.
        long edms = ed.getTime() + trialPeriod * 24L * 60 * 60 * 1000;
        // The new expiry counts from now, not from the old expiry date.
        bestSub.setExpiryDate(new Date(edms));
        bestSub.setIsNew(true);
        tenant.setTrialExtended(true);
        // Subscription and tenant are saved locally before the sync starts, so the sync sees the
        // extended state.
        TenantProduct.updateOrAdd(bestSub);
        Tenant.updateOrAdd(tenant);
        if (appContext != null) {
            // Skipped when no context is available; the local change is still kept.
            SynchroniseTask sync = new SynchroniseTask(appContext);
            sync.setBroadcast(false);
            sync.execute();
        }
    }

    /**
     * Asks for a store review only when an app can open market links; any failure silently skips
     * the prompt.
     */
    protected void trialExtendedRequestReview() {
        if (activity != null) {
            try {
                boolean hasAccess = hasAccessToAppStore();
                if (hasAccess) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle(activity.getString(R.string.title_trial_extended_request_review));
                    builder.setMessage(activity.getString(R.string.message_trial_extended_request_review));

                    builder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A yes answer leads to an explanation dialog first; the store opens
                            // only from that dialog's OK button.
                            trialExtendedShowReviewInfo();
                        }
                    });

                    dialog = builder.create();
                    if (activity != null && !activity.isFinishing()) {
                        dialog.show();
                    }
                }
            }
            catch(Exception ex) {
                // silent
            }
        }
    }

    protected void trialExtendedShowReviewInfo() {
        if (activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(true);
                builder.setTitle(activity.getString(R.string.title_trial_extended_request_review));
                builder.setMessage(activity.getString(R.string.message_leave_review_info));

                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // Opens the store listing for this package; a failure to launch is
                            // ignored.
                            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                            Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(ratingIntent);
                        }
                        catch(Exception ex) {
                            // silent
                        }
                    }
                });

                dialog = builder.create();
                if (activity != null && !activity.isFinishing()) {
                    dialog.show();
                }
            }
            catch(Exception ex) {
                // silent
            }
        }
    }

    /**
     * Shows the server's message as the whole dialog body with no title.
     */
    protected void showTenantInvalidDialog(String invalidHost) {
        if (activity != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(true);
                builder.setMessage(invalidHost);

                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                if (activity != null && !activity.isFinishing()) {
                    dialog.show();
                }
            }
            catch(Exception ex) {
                // silent
            }
        }
    }

    protected boolean hasAccessToAppStore() {
        if (activity != null) {
            try {
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> resolveInfoList;
                // True when at least one installed activity can handle the market URI; errors
                // count as no access.
                resolveInfoList = pm.queryIntentActivities(ratingIntent, 0);
                if (resolveInfoList.size() > 0) {
                    return true;
                }
            }
            catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Blocking network call, so it runs only on the executor thread. Returns the server's message
     * only when the result carries a non-empty error text. A null result, missing id, missing
     * activity or any exception returns null, which lets the subscription check go on.
     */
    protected String validateTenantId(Tenant tenant) {
        if (activity != null && tenant != null && tenant.getId() != null) {
            try {
                NetworkUtilitiesSpring utils = NetworkUtilitiesSpring.instance();
                final NetworkResult result = utils.validateTenantId(activity, tenant);

                if (result == null) return null;
                if (result.hasErrorMessage() && result.getMessage() != null && !TextUtils.isEmpty(result.getMessage().getMessage())) {
                    return result.getMessage().getMessage();
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }
}

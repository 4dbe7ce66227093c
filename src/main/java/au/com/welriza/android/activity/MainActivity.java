/*
 * Runs the app's main screen: a navigation drawer whose entries either swap list, report and
 * settings fragments into one content area or launch separate activities, each entry gated by the
 * current user's permissions and the tenant's settings. The lifecycle drives a refresh loop.
 * onResume registers for bus events, restores the expanded state of each collapsible menu group
 * and calls load, which hides every gated entry and starts a background lookup; the
 * CurrentUserRetrievedEvent it posts then re-shows only the allowed entries. Sync, sync-error,
 * subscription and billing results arrive the same way, as events handled on the main thread,
 * until onPause unregisters. An invalid tenant or a changed language ends in a dialog that
 * relaunches the app in a fresh task.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import au.com.welriza.android.BillingHelper;
import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.document.invoice.WorkWithInvoicesFragment;
import au.com.welriza.android.activity.document.quote.WorkWithQuotesFragment;
import au.com.welriza.android.activity.einvoice.EinvoiceRegisterActivity;
import au.com.welriza.android.activity.report.CustomerReportFragment;
import au.com.welriza.android.activity.report.ItemProfitReportFragment;
import au.com.welriza.android.activity.report.ItemReportFragment;
import au.com.welriza.android.activity.report.ItemTypeReportFragment;
import au.com.welriza.android.activity.report.PaymentReportFragment;
import au.com.welriza.android.activity.report.SalesReportFragment;
import au.com.welriza.android.activity.report.VatReportFragment;
import au.com.welriza.android.event.BestSubscriptionRetrievedEvent;
import au.com.welriza.android.event.BillingClientReadyEvent;
import au.com.welriza.android.event.CurrentUserRetrievedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.event.SyncErrorSetupEvent;
import au.com.welriza.android.event.SyncStartedEvent;
import au.com.welriza.android.event.TenantInvalidEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.SyncError;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.setup.wizard.FinishSetupWizardActivity;
import au.com.welriza.android.util.ActionBarHelper;
import au.com.welriza.android.util.AnimationHelper;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.CheckPurchasedProducts;
import au.com.welriza.android.util.CrashlyticsHelper;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.DialogHelperOld;
import au.com.welriza.android.util.EmailHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.balloon.ArrowOrientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for the plain drawer entries: onClick passes the clicked view's id to
 * displaySelection, so each entry's layout id also serves as its menu key. Groups that expand or
 * collapse, and entries with special actions, get their own anonymous listeners in onCreate
 * instead.
 */
public class MainActivity extends WelriZaActivity implements View.OnClickListener
{
    /**
     * Privacy and help links are built from the base, then a language path segment from
     * adjustLanguageCode, then the suffix. For a zh-CN locale the segment becomes zh-hans; for
     * en-AU it stays en-AU.
     */
    protected static final String BASE_PRIVACY_POLICY_URL = "https://www.billingsite.example/";
    protected static final String PRIVACY_POLICY_URL_SUFFIX = "/privacypolicy";
    protected static final String BASE_HELP_URL = "https://www.billingsite.example/";
    protected static final String HELP_URL_SUFFIX = "/help";

    /**
     * Assigned in onCreate. drawerToggle ties the toolbar's navigation button to this drawer and
     * also triggers balloon tips each time the drawer finishes opening.
     */
    protected DrawerLayout drawer;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * These views are looked up once in onCreate, then shown or hidden by load and
     * continueLoadAfterUserRetrieved according to the user's permissions.
     */
    protected View navigationDrawerHeader;
    protected TextView companyNameView;
    protected View quoteView;
    protected ScrollView menuScrollView;
    protected View reportsForm;
    protected View invoiceView;
    protected View customerView;
    protected View itemView;
    protected View unitView;
    protected View incomingInvoiceView;

    /**
     * syncErrorView gets no listener in onCreate; onSyncErrorSetup attaches this activity as its
     * listener only while the error count is non-zero.
     */
    protected View syncOptionView;
    protected View finishSetupView;
    protected View createCompanyView;
    protected View syncErrorView;

    /**
     * The static sync icon and the progress bar take the same spot, and updateSynchroniseAnimation
     * shows only one of them, chosen by isSynchronising.
     */
    protected ImageView syncImageView;
    protected ProgressBar syncImageProgressBar;

    /**
     * Group headers (reports, company, settings, more settings, users and help) toggle the form
     * below them and save its open state in PreferenceHelper. The matching adjust method restores
     * that state on resume.
     */
    protected TextView reportsView;
    protected TextView salesReportView;
    protected TextView paymentReportView;
    protected TextView customerReportView;
    protected TextView itemReportView;
    protected TextView itemTypeReportView;
    protected TextView itemProfitReportView;
    protected TextView vatReportView;

    protected View importExportView;

    protected TextView companyView;
    protected View companyForm;
    protected View companyInfoView;
    protected View companyBankInfoView;
    protected View companyLogoEditView;
    protected View companySignatureView;

    protected TextView settingsView;
    protected View settingsForm;
    protected View loginView;
    protected View resetContentView;
    protected View companySettingsView;
    protected View documentBackgroundView;
    protected View gstRateView;

    protected TextView moreSettingsView;
    protected View moreSettingsForm;
    protected View listUsersView;
    protected View editMyUserView;
    protected View resetUserPasswordView;
    protected View appSettingsView;
    protected View numberSeriesView;
    protected View privacyPolicyView;

    /**
     * There are two purchase entries, one at the top level and one inside a group.
     * setupPurchaseSubscriptionMenuOption shows at most one of them, chosen from the tenant's best
     * subscription.
     */
    protected TextView purchaseViewMainMenu;
    protected TextView purchaseViewSubMenu;

    protected TextView usersView;
    protected View usersForm;

    protected TextView helpView;
    protected View helpForm;
    protected TextView showHelpView;
    protected TextView emailSupportView;

    protected TextView einvoiceRegisterView;

    /**
     * This field is static, so the twelve-hour throttle in setupInAppMessaging covers every
     * MainActivity instance in the process, including ones recreated after a configuration change.
     * Zero means setup has not run yet.
     */
    protected static long inAppMessagingSetupTime;

    /**
     * Holds one fragment per menu id, so a repeated selection reuses the same instance instead of
     * building a new one. The map is not saved with instance state, so it starts empty after
     * recreation.
     */
    protected Map<Integer, WelriZaFragment> fragmentMap = new HashMap<Integer, WelriZaFragment>();

    /**
     * Set by synchronise or a SyncStartedEvent, and cleared by a SyncCompletedEvent or by onPause.
     * It blocks overlapping manual syncs and decides whether the icon or the progress bar is
     * shown.
     */
    private boolean isSynchronising = false;

    /**
     * Reacts to any SyncStartedEvent, not only syncs started from the drawer entry, so the
     * progress bar appears whenever such an event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStarted(SyncStartedEvent syncStartedEvent)
    {
        isSynchronising = true;
        updateSynchroniseAnimation();
    }

    /**
     * An invalid tenant cannot be handled on this screen, so the handler goes straight to the
     * relaunch dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTenantInvalid(TenantInvalidEvent tenantInvalidEvent)
    {
        restartApp();
    }

    /**
     * Tells the user the company code is no longer valid, with a month count derived from a
     * days-to-keep global setting, and restarts the app once they confirm.
     */
    protected void restartApp()
    {
        // Only the positive button is handled, and it is the only button added below. It
        // relaunches the package's launch activity with NEW_TASK and CLEAR_TASK, which discards
        // the whole back stack, including this activity, before the app starts over.
        DialogInterface.OnClickListener restartListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
        };

        // A tenant that has ever had a paid subscription uses the paying setting instead of the
        // active one. If the chosen setting or its integer value is missing, the count falls back
        // to 180 days; it does not fall back to the other setting.
        GlobalSetting useDaysSetting = GlobalSetting.getSettingForName("DAYS_TO_KEEP_ACTIVE_CUSTOMERS");
        Tenant tenant = Tenant.getTenant(this);
        if (tenant != null && tenant.getHasHadPaidSubscription())
        {
            useDaysSetting = GlobalSetting.getSettingForName("DAYS_TO_KEEP_PAYING_CUSTOMERS");
        }

        int useDays = (useDaysSetting != null && useDaysSetting.getIntegerValue() != null)
                ? useDaysSetting.getIntegerValue() : 180;
        // Integer division turns days into whole months: 180 gives 6 and 95 gives 3. Any value
        // under 30 would give 0, so it is raised to 3 and the message never shows zero months.
        int months = useDays / 30;
        if (months <= 0) months = 3;

        // A dialog shown on a finishing activity would fail as its window goes away, so the dialog
        // is skipped in that case. It cannot be cancelled, so the only way out is the OK button
        // that restarts the app.
        if (!isFinishing())
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(getString(R.string.title_login_invalid_company_code));
            alertDialog.setMessage(getString(R.string.message_login_invalid_company_code_extended, Integer.toString(months)));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), restartListener);
            alertDialog.show();
        }
    }

    /**
     * Handles at most one outcome per event, checked in priority order. A language change comes
     * first and asks for a restart. Changed sync errors refresh the error entry and reload the
     * menu. Changed products or users only reload. The sync result turns into a message for the
     * user only when none of these flags is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncCompleted(SyncCompletedEvent syncCompletedEvent)
    {
        isSynchronising = false;
        updateSynchroniseAnimation();

        if (syncCompletedEvent.hasChange("SyncLanguageChanged"))
        {
            confirmLanguageChanged();
            return;
        }
        else if (syncCompletedEvent.hasChange("SyncErrorsChanged"))
        {
            setupSyncErrorOption();
            load();
            return;
        }
        else if (syncCompletedEvent.hasChange("SyncTenantProductsChanged")
                || syncCompletedEvent.hasChange("SyncUsersChanged"))
        {
            load();
            return;
        }

        // A null result leaves nothing more to report, so the handler ends quietly.
        DatabaseSynchHelper.SyncResult syncResult = syncCompletedEvent.getSyncResult();
        if (syncResult != null)
        {
            int messageCode = syncResult.getMessageCode();
            final String message = syncResult.getMessage();

            // Any exception while building the dialogs is swallowed, so a failed message display
            // never escapes the event handler.
            try
            {
                // Result code 1: login failed, 2: connection error
                if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.FAILED)
                {
                    // These message codes show the server message inside a please-login text and
                    // open the login popup after the user dismisses it. Code 2 shows the server
                    // message alone; any other failure code shows it under a generic failed title.
                    if (messageCode == 1
                            || messageCode == 4
                            || messageCode == 5
                            || messageCode == 7
                            || messageCode == 8)
                    {
                        DialogHelperOld.displayMessage(this, getString(R.string.message_login_failed_please_login, message),
                                new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, LoginActivityPopup.class);
                                startActivity(intent);
                            }
                        });
                    }
                    else if (messageCode == 2)
                    {
                        DialogHelperOld.displayMessage(this, message);
                        return;
                    }
                    else
                    {
                        DialogHelperOld.displayMessage(this, getString(R.string.message_synchronisation_failed), message);
                        return;
                    }
                }
                else if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.NO_CONNECTION)
                {
                    // A missing connection gets a fixed two-part message instead of the server
                    // text.
                    DialogHelperOld.displayMessage(this, getString(R.string.no_connection_to_server),
                            getString(R.string.please_check_your_connection));
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Order matters: the activity registers for events before calling the methods that post them,
     * so replies from setupSyncErrorOption, setupInAppMessaging and load can be delivered. Group
     * forms are restored from the saved flags on every resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        EventHelper.register(this);

        adjustReportsView();
        adjustSettingsView();
        adjustMoreSettingsView();
        adjustHelpView();

        setupSyncErrorOption();

        setupInAppMessaging();

        load();
    }

    /**
     * Unregisters first, so events posted while paused are not handled here. The spinner is reset
     * because the completion event of a sync still running could arrive while unregistered, and
     * the progress bar would otherwise stay on screen. onResume rebuilds the menu later anyway.
     */
    @Override
    public void onPause()
    {
        EventHelper.unregister(this);
        
        if (isSynchronising)
        {
            isSynchronising = false;
            updateSynchroniseAnimation();
        }

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // From API level VANILLA_ICE_CREAM on, the window is laid out edge to edge. This runs
        // before super.onCreate so it is in place before the content view is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        super.onCreate(savedInstanceState);

        // Enables crash reporting and gathers user details for it on the shared executor, keeping
        // that lookup off the main thread. Any failure here is ignored so startup continues.
        try
        {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            if (WelriZaApplication.getInstance() != null)
            {
                WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            CrashlyticsHelper.initUserInfo(getApplicationContext());
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
        }

        setContentView(R.layout.main_activity);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find our drawer view
        drawer = findViewById(R.id.drawer_layout);

        // The subclass adds one hook: each time the drawer finishes opening, it may show tips
        // anchored to drawer entries, which are only on screen while the drawer is open.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

                maybeDisplayBalloonTips();
            }
        };
        // With the slide animation off, the toolbar icon does not morph while the drawer is
        // dragged. syncState then sets the icon to match the drawer's current open or closed
        // state.
        drawerToggle.setDrawerSlideAnimationEnabled(false);

        drawer.addDrawerListener(drawerToggle);

        drawerToggle.syncState();

        navigationDrawerHeader = findViewById(R.id.navigation_header);
        companyNameView = findViewById(R.id.company_name);
        menuScrollView = findViewById(R.id.menu_scroll);

        // Plain entries register this activity as their listener, so a tap goes to onClick and
        // then to displaySelection with the view id.
        quoteView = findViewById(R.id.left_menu_quotes);
        quoteView.setOnClickListener(this);

        invoiceView = findViewById(R.id.left_menu_invoices);
        invoiceView.setOnClickListener(this);

        customerView = findViewById(R.id.left_menu_customers);
        customerView.setOnClickListener(this);

        itemView = findViewById(R.id.left_menu_items);
        itemView.setOnClickListener(this);

        unitView = findViewById(R.id.left_menu_units);
        unitView.setOnClickListener(this);

        incomingInvoiceView = findViewById(R.id.left_menu_incoming_invoices);
        incomingInvoiceView.setOnClickListener(this);

        reportsView = findViewById(R.id.left_menu_reports);
        reportsForm = findViewById(R.id.reports_form);
        // Toggles the reports form, flips the saved open flag, then reads the flag back to pick
        // the up or down arrow, so the arrow always matches the saved state.
        reportsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnimationHelper.toggleSlideUpDown(reportsForm, 300);

                PreferenceHelper.instance().setReportsMenuOpen(MainActivity.this,
                        !PreferenceHelper.instance().getReportsMenuOpen(MainActivity.this));

                if (PreferenceHelper.instance().getReportsMenuOpen(MainActivity.this))
                {
                    reportsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon, 0, R.drawable.arrow_up_white, 0);
                }
                else
                {
                    reportsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon, 0, R.drawable.arrow_down_white, 0);
                }
            }
        });
        salesReportView = findViewById(R.id.left_menu_reports_sales);
        salesReportView.setOnClickListener(this);
        paymentReportView = findViewById(R.id.left_menu_reports_payment);
        paymentReportView.setOnClickListener(this);
        customerReportView = findViewById(R.id.left_menu_reports_customer);
        customerReportView.setOnClickListener(this);
        itemReportView = findViewById(R.id.left_menu_reports_item);
        itemReportView.setOnClickListener(this);
        itemTypeReportView = findViewById(R.id.left_menu_reports_item_type);
        itemTypeReportView.setOnClickListener(this);
        itemProfitReportView = findViewById(R.id.left_menu_reports_item_profit);
        itemProfitReportView.setOnClickListener(this);
        vatReportView = findViewById(R.id.left_menu_reports_vat);
        vatReportView.setOnClickListener(this);

        createCompanyView = findViewById(R.id.left_menu_create_company);
        createCompanyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startSetupWizard();
            }
        });

        finishSetupView = findViewById(R.id.left_menu_finish_setup);
        finishSetupView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startFinishSetupWizard();
            }
        });

        syncOptionView = findViewById(R.id.left_menu_synchronise);
        syncOptionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                synchronise();
            }
        });

        syncImageView = findViewById(R.id.synchronise_image);
        syncImageProgressBar = findViewById(R.id.synchronise_progress_bar);

        companyView = findViewById(R.id.left_menu_company);
        companyForm = findViewById(R.id.company_form);
        // Unlike the other headers, this one reads the saved flag once, before flipping it, and
        // picks the arrow from the old value. A menu that was closed therefore now shows the up
        // arrow.
        companyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnimationHelper.toggleSlideUpDown(companyForm, 300);

                boolean companyMenuOpen = PreferenceHelper.instance().getCompanyMenuOpen(MainActivity.this);
                PreferenceHelper.instance().setCompanyMenuOpen(MainActivity.this, !companyMenuOpen);

                if (!companyMenuOpen)
                {
                    companyView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_icon, 0, R.drawable.arrow_up_white, 0);
                }
                else
                {
                    companyView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_icon, 0, R.drawable.arrow_down_white, 0);
                }
            }
        });
        companyInfoView = findViewById(R.id.left_menu_company_info);
        companyInfoView.setOnClickListener(this);
        einvoiceRegisterView = findViewById(R.id.left_menu_company_einvoice);
        einvoiceRegisterView.setOnClickListener(this);
        companyBankInfoView = findViewById(R.id.left_menu_company_bank_info);
        companyBankInfoView.setOnClickListener(this);
        companyLogoEditView = findViewById(R.id.left_menu_company_logo);
        companyLogoEditView.setOnClickListener(this);
        companySignatureView = findViewById(R.id.left_menu_company_signature);
        companySignatureView.setOnClickListener(this);

        settingsView = findViewById(R.id.left_menu_settings);
        settingsForm = findViewById(R.id.settings_form);
        settingsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnimationHelper.toggleSlideUpDown(settingsForm, 300);

                PreferenceHelper.instance().setSettingsMenuOpen(MainActivity.this,
                        !PreferenceHelper.instance().getSettingsMenuOpen(MainActivity.this));

                if (PreferenceHelper.instance().getSettingsMenuOpen(MainActivity.this))
                {
                    settingsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_icon, 0, R.drawable.arrow_up_white, 0);
                }
                else
                {
                    settingsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_icon, 0, R.drawable.arrow_down_white, 0);
                }
            }
        });

        loginView = findViewById(R.id.left_menu_login);
        loginView.setOnClickListener(this);
        resetContentView = findViewById(R.id.left_menu_reset_content);
        resetContentView.setOnClickListener(this);
        companySettingsView = findViewById(R.id.left_menu_system_settings);
        companySettingsView.setOnClickListener(this);
        documentBackgroundView = findViewById(R.id.left_menu_document_background);
        documentBackgroundView.setOnClickListener(this);
        gstRateView = findViewById(R.id.left_menu_gstrates);
        gstRateView.setOnClickListener(this);

        moreSettingsView = findViewById(R.id.left_menu_more_settings);
        moreSettingsForm = findViewById(R.id.more_settings_form);
        moreSettingsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnimationHelper.toggleSlideUpDown(moreSettingsForm, 300);

                PreferenceHelper.instance().setMoreSettingsMenuOpen(MainActivity.this,
                        !PreferenceHelper.instance().getMoreSettingsMenuOpen(MainActivity.this));

                if (PreferenceHelper.instance().getMoreSettingsMenuOpen(MainActivity.this))
                {
                    moreSettingsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_white, 0);
                }
                else
                {
                    moreSettingsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_white, 0);
                }
            }
        });

        usersView = findViewById(R.id.left_menu_users);
        usersForm = findViewById(R.id.users_form);
        usersView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnimationHelper.toggleSlideUpDown(usersForm, 300);

                PreferenceHelper.instance().setUsersMenuOpen(MainActivity.this,
                        !PreferenceHelper.instance().getUsersMenuOpen(MainActivity.this));

                if (PreferenceHelper.instance().getUsersMenuOpen(MainActivity.this))
                {
                    usersView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_icon, 0, R.drawable.arrow_up_white, 0);
                }
                else
                {
                    usersView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_icon, 0, R.drawable.arrow_down_white, 0);
                }
            }
        });
        listUsersView = findViewById(R.id.left_menu_list_users);
        listUsersView.setOnClickListener(this);
        resetUserPasswordView = findViewById(R.id.left_menu_reset_user_password);
        resetUserPasswordView.setOnClickListener(this);
        editMyUserView = findViewById(R.id.left_menu_edit_my_user);
        editMyUserView.setOnClickListener(this);

        purchaseViewSubMenu = findViewById(R.id.left_menu_purchase_submenu);
        purchaseViewSubMenu.setOnClickListener(this);

        // Number series and import/export open information dialogs rather than screens.
        numberSeriesView = findViewById(R.id.left_menu_number_series);
        numberSeriesView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNumberSeriesDialog();
            }
        });
        appSettingsView = findViewById(R.id.left_menu_app_settings);
        appSettingsView.setOnClickListener(this);
        purchaseViewMainMenu = findViewById(R.id.left_menu_purchase_mainmenu);
        purchaseViewMainMenu.setOnClickListener(this);
        importExportView = findViewById(R.id.left_menu_import_export);
        importExportView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showImportExportDialog();
            }
        });
        privacyPolicyView = findViewById(R.id.left_menu_privacy_policy);
        // With no known locale the language segment is left out; otherwise the locale tag is
        // mapped by adjustLanguageCode. If no app can open the link, a message is shown instead of
        // a crash.
        privacyPolicyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Locale locale = getLocale();
                String url = locale == null
                        ? BASE_PRIVACY_POLICY_URL + PRIVACY_POLICY_URL_SUFFIX
                        : BASE_PRIVACY_POLICY_URL + adjustLanguageCode(locale.toLanguageTag()) + PRIVACY_POLICY_URL_SUFFIX;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try
                {
                    startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    DialogHelperOld.displayMessage(MainActivity.this,
                            getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
                }
            }
        });

        helpView = findViewById(R.id.left_menu_help);
        helpForm = findViewById(R.id.help_form);
        // When the help group opens, the menu scrolls to its bottom 450 ms later. That is longer
        // than the 300 passed to the toggle, so the form has had time to expand before fullScroll
        // runs.
        helpView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnimationHelper.toggleSlideUpDown(helpForm, 300);

                PreferenceHelper.instance().setHelpMenuOpen(MainActivity.this,
                        !PreferenceHelper.instance().getHelpMenuOpen(MainActivity.this));

                if (PreferenceHelper.instance().getHelpMenuOpen(MainActivity.this))
                {
                    helpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_white_help, 0, R.drawable.arrow_up_white, 0);

                    if (menuScrollView != null)
                    {
                        menuScrollView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                menuScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }

                        }, 450);
                    }
                }
                else
                {
                    helpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_white_help, 0, R.drawable.arrow_down_white, 0);
                }
            }
        });
        showHelpView = findViewById(R.id.left_menu_show_help);
        // Unlike the privacy link, the help link always inserts a language segment taken from
        // getLocale.
        showHelpView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String url = BASE_HELP_URL;
                url += adjustLanguageCode(getLocale().toLanguageTag());
                url += HELP_URL_SUFFIX;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try
                {
                    startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    DialogHelperOld.displayMessage(MainActivity.this,
                            getString(R.string.message_no_installed_app_could_be_found_to_handle_the_request));
                }
            }
        });
        emailSupportView = findViewById(R.id.left_menu_email_support);
        emailSupportView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmSendSupportEmail();
            }
        });

        // Starts the background count that decides, through onSyncErrorSetup, whether this entry
        // is shown.
        syncErrorView = findViewById(R.id.left_menu_sync_errors);
        setupSyncErrorOption();

        // Group forms are restored here, again in onResume and again at the end of
        // continueLoadAfterUserRetrieved. Each call starts from the collapsed state, so repeated
        // calls end in the same state.
        adjustReportsView();
        adjustSettingsView();
        adjustMoreSettingsView();
        adjustHelpView();

        // Only a fresh start chooses the first screen. After recreation the fragment manager has
        // already restored the shown fragment, so only the action bar is restyled to match it.
        if (savedInstanceState == null)
        {
            // These actions come from the launcher shortcuts built in displayInitialSelection.
            // They select the invoice or quote list and pass AUTO_ADD to it as fragment arguments.
            // The action name is matched case-insensitively.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("NEW_INVOICE"))
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("AUTO_ADD", true);

                displaySelection(R.id.left_menu_invoices, bundle);
            }
            else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("NEW_QUOTE"))
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("AUTO_ADD", true);

                displaySelection(R.id.left_menu_quotes, bundle);
            }
            else
            {
                displayInitialSelection();
            }
        }
        else
        {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
            if (currentFragment != null && currentFragment instanceof WelriZaFragment)
            {
                updateActionBar((WelriZaFragment)currentFragment);
            }
        }

        // Registered during onCreate because AndroidX requires result launchers to be registered
        // before the activity is started. startSetupWizard launches through it.
        startCompanySetupActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                //activity has ended...
                if (isFinishing()) return;

                // A cancelled wizard that set a temporary locale would leave the screen in that
                // language. So the locale is cleared, cached currency and language data are reset,
                // and the activity is recreated to redraw without it.
                if (result.getResultCode() == Activity.RESULT_CANCELED
                        && WelriZaLocaleHelper.instance().getTempLocale() != null)
                {
                    // If a temporary locale was set and the wizard was cancelled, revert it.
                    WelriZaLocaleHelper.instance().setTempLocale(null);
                    // Update the currencies
                    CurrencyHelper.reset();
                    Language.reset();
                    recreate();
                }
            }
        });
    }

    /**
     * Chooses the first screen after a fresh start. With no current user, content is flagged for
     * reset on the next sync and the login fragment opens with resetData, either after the message
     * is acknowledged or at once if the activity is finishing. Otherwise the first list the user
     * may see is chosen in fixed order: invoices, quotes, customers, items, units, then GST rates.
     * If none is allowed, the login screen is shown the same way.
     */
    protected void displayInitialSelection()
    {
        // isLoggedIn records whether a usable screen was found; the drawer may be opened on start
        // only then.
        boolean isLoggedIn = true;

        AppUser currentUser = AppUser.getCurrentUser(this);
        if (currentUser == null)
        {
            PreferenceHelper.instance().setResetContentNextSync(this, true);

            if (!isFinishing())
            {
                DialogHelperOld.displayMessage(this, getString(R.string.message_login_failed), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("resetData", true);

                        displaySelection(R.id.left_menu_login, bundle);
                    }
                });
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("resetData", true);

                displaySelection(R.id.left_menu_login, bundle);
            }

            isLoggedIn = false;
        }
        else
        {
            // Dynamic shortcuts need N_MR1 or later, the level where ShortcutManager is available.
            // They are rebuilt on the executor each time a logged-in user arrives here, so they
            // follow permission changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            {
                try
                {
                    if (WelriZaApplication.getInstance() != null)
                    {
                        final Context context = this;

                        WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // Add dynamic shortcuts
                                    ShortcutManager shortcutManager =
                                            getSystemService(ShortcutManager.class);

                                    // A user without either document permission has every dynamic
                                    // shortcut removed, so no launcher entry opens a screen they
                                    // cannot use.
                                    if (!AppUser.hasPermission(context, "MAINTAIN_INVOICE")
                                            && !AppUser.hasPermission(context, "MAINTAIN_QUOTE"))
                                    {
                                        shortcutManager.removeAllDynamicShortcuts();
                                        return;
                                    }

                                    // The shortcuts use explicit intents carrying the custom
                                    // action that onCreate checks. Each shortcut keeps a fixed id,
                                    // so a rebuild updates the same shortcut rather than adding
                                    // another.
                                    Intent newInvoiceIntent = new Intent("NEW_INVOICE");
                                    newInvoiceIntent.setPackage("au.com.welriza.android");
                                    newInvoiceIntent.setClass(context, MainActivity.class);
                                    ShortcutInfo newInvoiceShortcut = new ShortcutInfo.Builder(context, "newInvoiceShortcut")
                                            .setShortLabel(getString(R.string.label_shortcut_new_invoice))
                                            .setLongLabel(getString(R.string.label_shortcut_new_invoice))
                                            .setIcon(Icon.createWithResource(context, R.drawable.invoice_icon))
                                            .setIntent(newInvoiceIntent)
                                            .build();

                                    Intent newQuotelIntent = new Intent("NEW_QUOTE");
                                    newQuotelIntent.setPackage("au.com.welriza.android");
                                    newQuotelIntent.setClass(context, MainActivity.class);
                                    ShortcutInfo newQuoteShortcut = new ShortcutInfo.Builder(context, "newQuoteIntent")
                                            .setShortLabel(getString(R.string.label_shortcut_new_quote))
                                            .setLongLabel(getString(R.string.label_shortcut_new_quote))
                                            .setIcon(Icon.createWithResource(context, R.drawable.quote_icon))
                                            .setIntent(newQuotelIntent)
                                            .build();

                                    // A user with only one of the two permissions gets a one-item
                                    // list.
                                    List<ShortcutInfo> shortcutInfoList = new ArrayList<ShortcutInfo>();
                                    // Quote shortcut should be displayed at the top
                                    if (AppUser.hasPermission(context, "MAINTAIN_QUOTE")) shortcutInfoList.add(newQuoteShortcut);
                                    if (AppUser.hasPermission(context, "MAINTAIN_INVOICE")) shortcutInfoList.add(newInvoiceShortcut);

                                    // setDynamicShortcuts replaces the whole published set, so a
                                    // shortcut for a permission the user has lost disappears on
                                    // this call.
                                    shortcutManager.setDynamicShortcuts(shortcutInfoList);
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                }
            }

            isLoggedIn = true;
        }

        // The first matching permission wins. For example, a user with only VIEW_CUSTOMER and
        // VIEW_UNIT lands on customers.
        if (AppUser.hasAnyPermission(this, "MAINTAIN_INVOICE", "VIEW_INVOICE"))
        {
            displaySelection(R.id.left_menu_invoices);
        }
        else if (AppUser.hasAnyPermission(this, "MAINTAIN_QUOTE", "VIEW_QUOTE"))
        {
            displaySelection(R.id.left_menu_quotes);
        }
        else if (AppUser.hasAnyPermission(this, "MAINTAIN_CUSTOMER", "VIEW_CUSTOMER"))
        {
            displaySelection(R.id.left_menu_customers);
        }
        else if (AppUser.hasAnyPermission(this, "MAINTAIN_ITEM", "VIEW_ITEM"))
        {
            displaySelection(R.id.left_menu_items);
        }
        else if (AppUser.hasAnyPermission(this, "MAINTAIN_UNIT", "VIEW_UNIT"))
        {
            displaySelection(R.id.left_menu_units);
        }
        else if (AppUser.hasAnyPermission(this, "MAINTAIN_GSTRATE", "VIEW_GSTRATE"))
        {
            displaySelection(R.id.left_menu_gstrates);
        }
        else
        {
            if (!isFinishing())
            {
                DialogHelperOld.displayMessage(this, getString(R.string.message_user_has_no_access_to_any_functions),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("resetData", true);

                        displaySelection(R.id.left_menu_login, bundle);
                    }
                });
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("resetData", true);

                displaySelection(R.id.left_menu_login, bundle);
            }

            isLoggedIn = false;
        }

        // OpenMenuOnStart is used up here: the drawer opens once, then the flag is cleared so
        // later starts keep it closed.
        if (isLoggedIn && drawer != null)
        {
            if (PreferenceHelper.instance().getOpenMenuOnStart(this))
            {
                drawer.openDrawer(Gravity.LEFT);
                PreferenceHelper.instance().setOpenMenuOnStart(this, false);
            }
        }
    }

    /**
     * Back first closes an open drawer; the default back handling runs only when the drawer is
     * closed.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    protected void displaySelection(final int id)
    {
        displaySelection(id, null);
    }

    /**
     * Maps a drawer id to a fragment or an activity. Fragments already in fragmentMap are reused
     * first. Ids that launch an activity leave fragment null, so no transaction runs and the cache
     * is untouched, but the drawer still closes. An unknown id only closes the drawer.
     */
    protected void displaySelection(final int id, final Bundle bundle)
    {
        WelriZaFragment fragment = null;

        if (fragmentMap.containsKey(id))
        {
            fragment = fragmentMap.get(id);
        }
        else if (id == R.id.left_menu_quotes)
        {
            fragment = new WorkWithQuotesFragment();
        }
        else if (id == R.id.left_menu_invoices)
        {
            fragment = new WorkWithInvoicesFragment();
        }
        else if (id == R.id.left_menu_customers)
        {
            fragment = new WorkWithCustomersFragment();
        }
        else if (id == R.id.left_menu_items)
        {
            fragment = new WorkWithItemsFragment();
        }
        else if (id == R.id.left_menu_units)
        {
            fragment = new WorkWithUnitsFragment();
        }
        else if (id == R.id.left_menu_reports_sales)
        {
            fragment = new SalesReportFragment();
        }
        else if (id == R.id.left_menu_reports_payment)
        {
            fragment = new PaymentReportFragment();
        }
        else if (id == R.id.left_menu_reports_customer)
        {
            fragment = new CustomerReportFragment();
        }
        else if (id == R.id.left_menu_reports_item)
        {
            fragment = new ItemReportFragment();
        }
        else if (id == R.id.left_menu_reports_item_type)
        {
            fragment = new ItemTypeReportFragment();
        }
        else if (id == R.id.left_menu_reports_item_profit)
        {
            fragment = new ItemProfitReportFragment();
        }
        else if (id == R.id.left_menu_reports_vat)
        {
            fragment = new VatReportFragment();
        }
        else if (id == R.id.left_menu_login)
        {
            fragment = new LoginFragment();
        }
        else if (id == R.id.left_menu_reset_content)
        {
            fragment = new ResetContentFragment();
        }
        else if (id == R.id.left_menu_company_info)
        {
            fragment = new CompanyInfoDisplayFragment();
        }
        else if (id == R.id.left_menu_company_einvoice)
        {
            startActivity(EinvoiceRegisterActivity.class);
        }
        else if (id == R.id.left_menu_system_settings)
        {
            fragment = new WorkWithSystemSettingsFragment();
        }
        else if (id == R.id.left_menu_company_logo)
        {
            startActivity(CompanyLogoActivity.class);
        }
        else if (id == R.id.left_menu_document_background)
        {
            startActivity(DocumentBackgroundActivity.class);
        }
        else if (id == R.id.left_menu_company_bank_info)
        {
            fragment = new BankInfoDisplayFragment();
        }
        else if (id == R.id.left_menu_company_signature)
        {
            startActivity(CompanySignatureEditActivity.class);
        }
        else if (id == R.id.left_menu_gstrates)
        {
            fragment = new WorkWithGSTRatesFragment();
        }
        else if (id == R.id.left_menu_purchase_submenu)
        {
            startActivity(PurchaseProductActivity.class);
        }
        else if (id == R.id.left_menu_list_users)
        {
            fragment = new WorkWithUsersFragment();
        }
        else if (id == R.id.left_menu_reset_user_password)
        {
            startActivity(ResetPasswordActivity.class);
        }
        else if (id == R.id.left_menu_edit_my_user)
        {
            startActivity(MyUserEditActivity.class);
        }
        else if (id == R.id.left_menu_app_settings)
        {
            fragment = new AppSettingsFragment();
        }
        else if (id == R.id.left_menu_purchase_mainmenu)
        {
            startActivity(PurchaseProductActivity.class);
        }
        else if (id == R.id.left_menu_help)
        {
            fragment = new HelpFragment();
        }
        else if (id == R.id.left_menu_sync_errors)
        {
            fragment = new WorkWithSyncErrorsFragment();
        }
        else if (id == R.id.left_menu_incoming_invoices)
        {
            // The incoming-invoice list opens only for a tenant registered for e-invoice and not
            // flagged send-only. Otherwise an information screen opens, but only when e-invoicing
            // is enabled globally.
            if (!Tenant.getTenant(getApplicationContext()).registredForEinvoice()
                    || Tenant.getTenant(getApplicationContext()).getEinvoiceSendOnly())
            {
                if (useEInvoice()) startActivity(EinvoiceInfoActivity.class);
            }
            else
            {
                fragment = new WorkWithIncomingInvoiceFragment();
            }
        }

        // Arguments are set only when a bundle is given, so a reused fragment keeps the arguments
        // it received earlier.
        if (fragment != null)
        {
            if (bundle != null)
            {
                fragment.setArguments(bundle);
            }

            // Insert the fragment by replacing any existing fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, fragment);

            // commit throws IllegalStateException once the activity has saved its state. The
            // fallback commits anyway and accepts that the change may be lost on restore; any
            // further error is ignored.
            try
            {
                transaction.commit();
            }
            catch (IllegalStateException e)
            {
                try
                {
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception ex)
                {
                }
            }

            // The fragment is cached under its id after the commit, and the action bar takes its
            // theme and title from it.
            fragmentMap.put(id, fragment);

            updateActionBar(fragment);
        }

        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Both values come from the fragment, so each screen sets its own action bar look when it is
     * shown.
     */
    protected void updateActionBar(WelriZaFragment fragment)
    {
        ActionBarHelper.setActionBarBackground(this, fragment.getActionBarBackgroundTheme());
        ActionBarHelper.setActionBarTitle(this, fragment.getActionBarTitleResource());
    }

    @Override
    public void onClick(View v)
    {
        // Every view that registered this activity ends up here; its id is treated as a menu key.
        int id = v.getId();

        displaySelection(id);
    }

    /**
     * At the root of the task, Back asks before quitting instead of closing the app directly. It
     * returns true and consumes the key even when no dialog appears because the activity is
     * already finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot())
        {
            if (!isFinishing())
            {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.warning_small)
                        .setTitle(R.string.title_quit_application)
                        .setMessage(R.string.message_quit_application)
                        .setPositiveButton(R.string.action_yes_quit, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.action_no_thanks, null)
                        .show();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the group to collapsed with a down arrow. If the saved flag says open, it then
     * toggles the form open and shows the up arrow; starting from collapsed keeps the toggle from
     * closing a form that was already open.
     */
    protected void adjustReportsView()
    {
        reportsForm.setVisibility(View.GONE);
        reportsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon, 0, R.drawable.arrow_down_white, 0);

        if (PreferenceHelper.instance().getReportsMenuOpen(this))
        {
            AnimationHelper.toggleSlideUpDown(reportsForm, 300);
            reportsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_icon, 0, R.drawable.arrow_up_white, 0);
        }
    }

    /**
     * Same pattern as adjustReportsView, applied to the settings group and its flag.
     */
    protected void adjustSettingsView()
    {
        settingsForm.setVisibility(View.GONE);
        settingsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_icon, 0, R.drawable.arrow_down_white, 0);

        if (PreferenceHelper.instance().getSettingsMenuOpen(this))
        {
            AnimationHelper.toggleSlideUpDown(settingsForm, 300);
            settingsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_icon, 0, R.drawable.arrow_up_white, 0);
        }
    }

    /**
     * Same pattern for the more-settings group, whose header has only an arrow and no leading
     * icon.
     */
    protected void adjustMoreSettingsView()
    {
        moreSettingsForm.setVisibility(View.GONE);
        moreSettingsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_white, 0);

        if (PreferenceHelper.instance().getMoreSettingsMenuOpen(this))
        {
            AnimationHelper.toggleSlideUpDown(moreSettingsForm, 300);
            moreSettingsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_white, 0);
        }
    }

    /**
     * Same pattern for the help group.
     */
    protected void adjustHelpView()
    {
        helpForm.setVisibility(View.GONE);
        helpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_white_help, 0, R.drawable.arrow_down_white, 0);

        if (PreferenceHelper.instance().getHelpMenuOpen(this))
        {
            AnimationHelper.toggleSlideUpDown(helpForm, 300);
            helpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_white_help, 0, R.drawable.arrow_up_white, 0);
        }
    }

    /**
     * Counts sync errors on the executor, since this reads stored data, and posts the count;
     * onSyncErrorSetup then shows or hides the entry on the main thread. Nothing happens when no
     * application instance is available.
     */
    protected void setupSyncErrorOption()
    {
        if (WelriZaApplication.getInstance() != null)
        {
            WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        long count = SyncError.getCount(MainActivity.this);
                        EventHelper.post(new SyncErrorSetupEvent(count));
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    /**
     * Asks the billing helper for its client in the background, at most once per twelve hours in
     * the process. For example, a resume 11 hours after setup is skipped, and one 13 hours after
     * runs it again. The message itself is shown by onBillingClientReady when a
     * BillingClientReadyEvent arrives.
     */
    protected void setupInAppMessaging()
    {
        // Set up at most once every 12 hours
        if (inAppMessagingSetupTime != 0
                && inAppMessagingSetupTime >= System.currentTimeMillis() - 43200000L)
        {
            return;
        }

        // The time is stored before the work runs, so a failed background call still counts as an
        // attempt for the next twelve hours.
        inAppMessagingSetupTime = System.currentTimeMillis();

        try
        {
            if (WelriZaApplication.getInstance() != null)
            {
                WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            BillingHelper.getInstance().getBillingClient();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Asks Google Play Billing to show transactional in-app messages over this activity, but only
     * if the activity is not finishing and both the event's client and the helper report ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingClientReady(BillingClientReadyEvent billingClientReadyEvent)
    {
        if (isFinishing()) return;

        try
        {
            if (billingClientReadyEvent.getBillingClient() != null && BillingHelper.getInstance().isReady())
            {
                InAppMessageParams requestParams = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(
                        InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build();

                billingClientReadyEvent.getBillingClient().showInAppMessages(this, requestParams, new InAppMessageResponseListener()
                {
                    @Override
                    public void onInAppMessageResponse(InAppMessageResult inAppMessageResult)
                    {
                        // NO_ACTION_NEEDED is ignored. SUBSCRIPTION_STATUS_UPDATED means the
                        // status changed, so purchases are checked again using the application
                        // context, which outlives this activity.
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)
                        {
                        }
                        else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED)
                        {
                            // Check for any new purchases
                            if (WelriZaApplication.getAppContextCanBeNull() != null)
                            {
                                CheckPurchasedProducts checkPurchasedProducts = new CheckPurchasedProducts(WelriZaApplication.getAppContextCanBeNull());
                                checkPurchasedProducts.check();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Errors are logged and otherwise ignored; the user sees no message.
            Log.e("InAppMesssages", "Error", e);
            return;
        }
    }

    /**
     * Runs on the main thread with the count from setupSyncErrorOption. A zero count hides the
     * entry and removes its listener; any other count shows it and sends taps through onClick to
     * the sync errors list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncErrorSetup(SyncErrorSetupEvent syncErrorSetupEvent)
    {
        if (isFinishing()) return;

        long syncErrorCount = syncErrorSetupEvent.getSyncErrorCount();
        if (syncErrorCount == 0)
        {
            syncErrorView.setVisibility(View.GONE);
            syncErrorView.setOnClickListener(null);
        }
        else
        {
            syncErrorView.setVisibility(View.VISIBLE);
            syncErrorView.setOnClickListener(this);
        }
    }

    /**
     * Builds the menu in two phases. This phase runs on the main thread: it fills the header from
     * the tenant and hides every permission-gated entry. The background phase then loads settings
     * and, for a logged-in user, permissions before posting CurrentUserRetrievedEvent, so the
     * permission checks in continueLoadAfterUserRetrieved see fresh data.
     */
    protected void load()
    {
        Tenant tenant = Tenant.getTenant(this);
        if (tenant != null)
        {
            String companyName = tenant.getCompanyName();

            // The header is hidden when the tenant has no company name, and shown with the name
            // otherwise.
            boolean hasContext = !SSUtil.empty(companyName);
            if (!hasContext)
            {
                navigationDrawerHeader.setVisibility(View.GONE);
            }
            else
            {
                navigationDrawerHeader.setVisibility(View.VISIBLE);

                boolean hasCompanyName = !SSUtil.empty(companyName);
                if (hasCompanyName)
                {
                    companyNameView.setVisibility(View.VISIBLE);
                    companyNameView.setText(tenant.getCompanyName());
                }
                else
                {
                    companyNameView.setVisibility(View.GONE);
                }
            }
        }

        // The hidden entries are shown again selectively by continueLoadAfterUserRetrieved. If
        // that event never arrives, or arrives with no user, they stay hidden.
        purchaseViewMainMenu.setVisibility(View.GONE);
        purchaseViewSubMenu.setVisibility(View.GONE);
        quoteView.setVisibility(View.GONE);
        invoiceView.setVisibility(View.GONE);
        customerView.setVisibility(View.GONE);
        itemView.setVisibility(View.GONE);
        unitView.setVisibility(View.GONE);
        incomingInvoiceView.setVisibility(View.GONE);
        einvoiceRegisterView.setVisibility(View.GONE);
        createCompanyView.setVisibility(View.GONE);
        finishSetupView.setVisibility(View.GONE);
        syncOptionView.setVisibility(View.GONE);
        resetUserPasswordView.setVisibility(View.GONE);
        editMyUserView.setVisibility(View.GONE);
        gstRateView.setVisibility(View.GONE);
        companyInfoView.setVisibility(View.GONE);
        companySettingsView.setVisibility(View.GONE);
        companyLogoEditView.setVisibility(View.GONE);
        documentBackgroundView.setVisibility(View.GONE);
        companyBankInfoView.setVisibility(View.GONE);
        companySignatureView.setVisibility(View.GONE);
        listUsersView.setVisibility(View.GONE);
        salesReportView.setVisibility(View.GONE);
        paymentReportView.setVisibility(View.GONE);
        customerReportView.setVisibility(View.GONE);
        itemReportView.setVisibility(View.GONE);
        itemTypeReportView.setVisibility(View.GONE);
        itemProfitReportView.setVisibility(View.GONE);
        vatReportView.setVisibility(View.GONE);

        if (WelriZaApplication.getInstance() != null)
        {
            // Load in background
            WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
            {
                public void run()
                {
                    // The tenant posted here is the one read at the start of load. It is posted
                    // with the user, which is null when nobody is logged in.
                    SystemSetting.loadSettings(getApplicationContext());
                    AppUser currentUser = AppUser.getCurrentUser(getApplicationContext());
                    if (currentUser != null) AppUser.loadCurrentUserPermissions(getApplicationContext());

                    EventHelper.post(new CurrentUserRetrievedEvent(tenant, currentUser));
                }
            });
        }
    }

    /**
     * Second phase of load. With no tenant or user it stops, and every gated entry stays hidden.
     * Sync and reset content are offered to any user, but a disabled user gets a message and
     * nothing else. Each remaining entry appears only when its permission allows it, and for VAT
     * and GST rates only when the GST setting is also on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void continueLoadAfterUserRetrieved(CurrentUserRetrievedEvent currentUserRetrievedEvent)
    {
        if (isFinishing()) return;

        Tenant tenant = currentUserRetrievedEvent.getTenant();
        AppUser currentUser = currentUserRetrievedEvent.getCurrentUser();

        if (tenant == null || currentUser == null)
        {
            return;
        }

        syncOptionView.setVisibility(View.VISIBLE);
        resetContentView.setVisibility(View.VISIBLE);

        if (currentUser.getDisabled())
        {
            DialogHelperOld.displayMessage(this, getString(R.string.message_user_is_disabled));
            return;
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_QUOTE", "VIEW_QUOTE"))
        {
            quoteView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_INVOICE", "VIEW_INVOICE"))
        {
            invoiceView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_CUSTOMER", "VIEW_CUSTOMER"))
        {
            customerView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_ITEM", "VIEW_ITEM"))
        {
            itemView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_UNIT", "VIEW_UNIT"))
        {
            unitView.setVisibility(View.VISIBLE);
        }

        // One permission covers the reports: UPDATE_MYTENANT_INFO shows all six general reports,
        // and also the VAT report when GST is in use.
        if (AppUser.hasPermission(this, "UPDATE_MYTENANT_INFO"))
        {
            salesReportView.setVisibility(View.VISIBLE);
            paymentReportView.setVisibility(View.VISIBLE);
            customerReportView.setVisibility(View.VISIBLE);
            itemReportView.setVisibility(View.VISIBLE);
            itemTypeReportView.setVisibility(View.VISIBLE);
            itemProfitReportView.setVisibility(View.VISIBLE);

            // Only available when gst is used
            if (SettingsHelper.instance().getUseGst())
            {
                vatReportView.setVisibility(View.VISIBLE);
            }
        }

        if (AppUser.hasPermission(this, "MAINTAIN_APPUSER"))
        {
            resetUserPasswordView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasPermission(this, "UPDATE_MYINFO"))
        {
            editMyUserView.setVisibility(View.VISIBLE);
        }

        // Only available when gst is used
        if (SettingsHelper.instance().getUseGst() && AppUser.hasAnyPermission(this, "MAINTAIN_GSTRATE", "VIEW_GSTRATE"))
        {
            gstRateView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_SYSTEMSETTING", "VIEW_SYSTEMSETTING"))
        {
            companySettingsView.setVisibility(View.VISIBLE);
        }

        // canSendOrReceiveInvoices comes from the country's default platform, before any stored
        // platform replaces it. So it controls the incoming-invoices entry separately from the
        // platform named on the register entry.
        boolean useEInvoice = useEInvoice();
        boolean canSendOrReceiveInvoices = false;

        Tenant storedTenant = Tenant.getTenant(this);
        EinvoicePlatform tenantPlatform = EinvoicePlatform.getDefaultForCountry(storedTenant.getCountryIsoCode());
        if (tenantPlatform != null && tenantPlatform.canSendAndReceiveInvoice()) canSendOrReceiveInvoices = true;

        // With e-invoicing on, the register entry uses the tenant's stored platform if there is
        // one, and the country default otherwise. It stays visible only when that platform has a
        // non-empty label and the user may edit tenant info. Its title comes from
        // getStringResourceOrDefault with the platform's key, with the generic registration title
        // passed as the fallback.
        if (useEInvoice)
        {
            if (storedTenant != null && storedTenant.getEinvoicePlatform() != null)
            {
                tenantPlatform = storedTenant.getEinvoicePlatform();
            }

            String useEinvoicePlatformOld = tenantPlatform != null ? tenantPlatform.label : null;

            einvoiceRegisterView.setVisibility(View.VISIBLE);
            if (!SSUtil.empty(useEinvoicePlatformOld) && AppUser.hasPermission(this, "UPDATE_MYTENANT_INFO"))
            {
                String title = tenantPlatform != null
                        ? SSUtil.getStringResourceOrDefault(this, tenantPlatform.titlePlatformRegistrationKey(), R.string.title_platform_registration)
                        : getString(R.string.title_platform_registration);
                einvoiceRegisterView.setText(title);
                einvoiceRegisterView.setOnClickListener(this);
            }
            else
            {
                einvoiceRegisterView.setVisibility(View.GONE);
            }
        }

        // Incoming invoices need MAINTAIN_APPUSER, a default platform that can send and receive,
        // and the hide-menu preference not set.
        if (AppUser.hasAnyPermission(this, "MAINTAIN_APPUSER")
                && !PreferenceHelper.instance().getHideMenuEinvoice(getApplicationContext()) && canSendOrReceiveInvoices)
        {
            incomingInvoiceView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasPermission(this, "UPDATE_MYTENANT_INFO"))
        {
            companyInfoView.setVisibility(View.VISIBLE);
            companyLogoEditView.setVisibility(View.VISIBLE);
            documentBackgroundView.setVisibility(View.VISIBLE);
            companyBankInfoView.setVisibility(View.VISIBLE);
            companySignatureView.setVisibility(View.VISIBLE);
        }

        if (AppUser.hasAnyPermission(this, "MAINTAIN_APPUSER", "VIEW_APPUSER"))
        {
            listUsersView.setVisibility(View.VISIBLE);
        }

        // Both purchase entries are hidden again. For users with SUBSCRIPTION, the best
        // subscription is looked up in the background and setupPurchaseSubscriptionMenuOption
        // decides which entry to show.
        purchaseViewMainMenu.setVisibility(View.GONE);
        purchaseViewSubMenu.setVisibility(View.GONE);
        if (AppUser.hasPermission(this, "SUBSCRIPTION"))
        {
            final Tenant fTenant = Tenant.getTenant(this);
            if (fTenant != null)
            {
                if (WelriZaApplication.getInstance() != null)
                {
                    // Load in background
                    WelriZaApplication.getInstance().getExecutorService().execute(new Runnable()
                    {
                        public void run()
                        {
                            TenantProduct bestSubscription = fTenant.getBestSubscription();
                            EventHelper.post(new BestSubscriptionRetrievedEvent(fTenant, bestSubscription));
                        }
                    });
                }
            }
        }

        // Demo companies get the create-company entry, and tenants whose setup is incomplete get
        // the finish-setup entry. Note that isSetupCompleted may itself mark setup as done and
        // start a sync.
        if (tenant != null)
        {
            if (createCompanyView != null && tenant.getIsDemoCompany())
            {
                createCompanyView.setVisibility(View.VISIBLE);
            }

            if (AppUser.hasPermission(this, "UPDATE_MYTENANT_INFO") && !isSetupCompleted(tenant))
            {
                finishSetupView.setVisibility(View.VISIBLE);
            }
        }

        // Group forms are restored after the entries change, and then the e-invoice reminder may
        // be scheduled.
        adjustSettingsView();
        adjustMoreSettingsView();
        adjustReportsView();
        adjustHelpView();

        maybeDisplayEinvoiceReminder();
    }

    /**
     * Chooses the purchase entry from the best subscription. A trial not yet extended offers
     * purchase inside the group; an extended trial moves purchase to the top level. An active paid
     * plan shows the subscription entry inside the group, and the remaining case, an expired paid
     * plan, shows purchase at the top level. With no tenant or no subscription, both stay hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setupPurchaseSubscriptionMenuOption(BestSubscriptionRetrievedEvent bestSubscriptionRetrievedEvent)
    {
        if (isFinishing()) return;

        purchaseViewMainMenu.setVisibility(View.GONE);
        purchaseViewSubMenu.setVisibility(View.GONE);

        Tenant tenant = bestSubscriptionRetrievedEvent.getTenant();
        if (tenant == null) return;

        TenantProduct bestSubscription = bestSubscriptionRetrievedEvent.getBestSubscription();
        if (bestSubscription == null) return;

        if (bestSubscription.getIsTrial() && !tenant.getTrialExtended())
        {
            purchaseViewMainMenu.setVisibility(View.GONE);
            purchaseViewSubMenu.setVisibility(View.VISIBLE);
            purchaseViewSubMenu.setText(getText(R.string.menu_action_purchase));
        }
        else if (bestSubscription.getIsTrial() && tenant.getTrialExtended())
        {
            purchaseViewMainMenu.setVisibility(View.VISIBLE);
            purchaseViewMainMenu.setText(getText(R.string.menu_action_purchase));
            purchaseViewSubMenu.setVisibility(View.GONE);
        }
        else if (!bestSubscription.getIsExpired() && !bestSubscription.getIsTrial())
        {
            purchaseViewMainMenu.setVisibility(View.GONE);
            purchaseViewSubMenu.setVisibility(View.VISIBLE);
            purchaseViewSubMenu.setText(getText(R.string.menu_action_subscription));
        }
        else
        {
            purchaseViewMainMenu.setVisibility(View.VISIBLE);
            purchaseViewMainMenu.setText(getText(R.string.menu_action_purchase));
            purchaseViewSubMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true at once when the tenant is flagged complete. Otherwise, 14 days after the first
     * check it reports complete without saving the flag. Before then, setup counts as done when
     * both information settings exist, the tenant version is above 4 and at least one setting
     * version is above 1; the flag is then saved to the tenant, stored, and performSync is called.
     * For example, tenant version 5 with setting versions 2 and 1 completes, while tenant version
     * 4 never does by this rule.
     */
    protected boolean isSetupCompleted(Tenant tenant)
    {
        boolean setupCompleted = false;

        if (tenant.getSetupCompleted()) return true;

        // Record when we first checked
        long firstChecked = PreferenceHelper.instance().getSetupCompletedFirstChecked(this);
        // The first call only records the time, then still runs the checks below.
        if (firstChecked <= 0)
        {
            PreferenceHelper.instance().setSetupCompletedFirstChecked(this, System.currentTimeMillis());
        }
        else if (System.currentTimeMillis() - firstChecked > 1209600000L)
        {
            // If after 14 days, just complete it
            return true;
        }

        SystemSetting quoteInformationSystemSetting = SystemSetting.getSystemSettingForName("quoteInformation");
        SystemSetting invoiceInformationSystemSetting = SystemSetting.getSystemSettingForName("invoicePaymentInformation");

        if (quoteInformationSystemSetting != null
                && invoiceInformationSystemSetting != null)
        {
            if (tenant.getVersion() > 4
                    && (quoteInformationSystemSetting.getVersion() > 1
                    || invoiceInformationSystemSetting.getVersion() > 1))
            {
                setupCompleted = true;
            }

            if (setupCompleted)
            {
                tenant.setSetupCompleted(true);

                Tenant.updateOrAdd(this, tenant);

                performSync();
            }
        }

        return setupCompleted;
    }

    /**
     * A tap while a sync is running does nothing. Otherwise the flag and spinner are set before
     * performSync, so a second tap is blocked straight away.
     */
    protected void synchronise()
    {
        if (isSynchronising)
        {
            return;
        }

        isSynchronising = true;
        updateSynchroniseAnimation();

        performSync();
    }

    /**
     * Shows the progress bar in place of the sync icon while isSynchronising is true, and the icon
     * again afterwards. The null check covers calls made before onCreate has looked up the views.
     */
    protected void updateSynchroniseAnimation()
    {
        synchronized (this)
        {
            if (syncOptionView != null)
            {
                if (isSynchronising)
                {
                    syncImageView.setVisibility(View.GONE);

                    syncImageProgressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    syncImageView.setVisibility(View.VISIBLE);

                    syncImageProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks before building the support email; only the yes button goes on to sendSupportEmail.
     */
    protected void confirmSendSupportEmail()
    {
        if (!isFinishing())
        {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_confirm_send_support_email))
                    .setMessage(getString(R.string.message_confirm_send_support_email))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendSupportEmail();
                        }
                    })
                    .setNegativeButton(R.string.action_no, null)
                    .show();
        }
    }

    /**
     * A null intent from EmailHelper means nothing is sent. If no app can handle the email, a
     * dialog offers an email app's store page, tried first through the store's own scheme and then
     * through its web address if no store app can open that.
     */
    protected void sendSupportEmail()
    {
        Intent androidEmailIntent = EmailHelper.getEmailSupportIntent(this);
        if (androidEmailIntent == null) return;

        try
        {
            startActivity(androidEmailIntent);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            if (!isFinishing())
            {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.message_no_email_application_found))
                        .setMessage(getString(R.string.message_download_email_app_from_android_market))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.action_yes_please, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.gm")));
                                }
                                catch (android.content.ActivityNotFoundException ex1)
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gm")));
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_thanks, null)
                        .show();
            }
        }
    }

    /**
     * Both dialogs only inform the user; their text includes the server saved in preferences.
     */
    protected void showNumberSeriesDialog()
    {
        DialogHelperOld.displayMessage(this, getString(R.string.title_number_series), getString(R.string.message_number_series,
                PreferenceHelper.instance().getServer(this)));
    }

    /**
     * Same as showNumberSeriesDialog, with the import and export text.
     */
    protected void showImportExportDialog()
    {
        DialogHelperOld.displayMessage(this, getString(R.string.title_import_export), getString(R.string.message_import_export,
                PreferenceHelper.instance().getServer(this)));
    }

    /**
     * Gives the view a pulsing scale: it grows to 110 percent around its centre over 1.5 seconds,
     * shrinks back the same way, and repeats endlessly at constant speed.
     */
    public void animate(View view)
    {
        Animation animation1 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        animation1.setDuration(1500);
        animation1.setRepeatCount(Animation.INFINITE);
        animation1.setRepeatMode(Animation.REVERSE);
        animation1.setInterpolator(new LinearInterpolator());

        view.setAnimation(animation1);
    }

    /**
     * Needs a stored tenant; its code and email are passed as extras to the finish-setup wizard.
     */
    protected void startFinishSetupWizard()
    {
        Tenant tenant = Tenant.getTenant(this);
        if (tenant == null) return;

        Intent intent = new Intent();
        intent.setClass(this, FinishSetupWizardActivity.class);
        intent.putExtra("code", tenant.getCode());
        intent.putExtra("email", tenant.getEmail());
        startActivity(intent);
    }

    /**
     * Set in onCreate and used by startSetupWizard; launching before registration is not possible.
     */
    ActivityResultLauncher<Intent> startCompanySetupActivityResultLauncher;

    /**
     * Opens the login screen in company setup mode through the result launcher, so a cancel can
     * roll back a temporary locale.
     */
    protected void startSetupWizard()
    {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.putExtra("START_COMPANY_SETUP", true);
        startCompanySetupActivityResultLauncher.launch(intent);
    }

    protected void startActivity(Class activityToStart)
    {
        startActivity(activityToStart, null);
    }

    /**
     * setFlags replaces any flags on a passed intent with REORDER_TO_FRONT, so an already running
     * instance of the target activity is brought forward instead of a second copy being stacked.
     */
    protected void startActivity(Class activityToStart, Intent intent)
    {
        if (intent == null) intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this, activityToStart);
        this.startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled. Confirming clears the temporary locale, resets the currency
     * and language caches so they reload in the new language, and relaunches the app in a fresh
     * task.
     */
    protected void confirmLanguageChanged()
    {
        AlertDialog alertDialog;
        DialogInterface.OnClickListener restartListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    WelriZaLocaleHelper.instance().setTempLocale(null);
                    // Update the currencies
                    CurrencyHelper.reset();
                    Language.reset();
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
        };

        if (!isFinishing())
        {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(getString(R.string.title_language_changed));
            alertDialog.setMessage(getString(R.string.message_language_changed_restart_app));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), restartListener);
            alertDialog.show();
        }
    }

    protected Locale getLocale()
    {
        return WelriZaLocaleHelper.instance().getLocale(this);
    }

    /**
     * Maps the two Chinese tags to the script forms zh-hans and zh-hant, ignoring case. Every
     * other tag passes through unchanged; for example, de-DE stays de-DE.
     */
    protected static String adjustLanguageCode(String localeCode)
    {
        if (localeCode.equalsIgnoreCase("zh-CN"))
        {
            return "zh-hans";
        }
        else if (localeCode.equalsIgnoreCase("zh-TW"))
        {
            return "zh-hant";
        }

        return localeCode;
    }

    /**
     * E-invoicing counts as off when the global setting is missing.
     */
    protected boolean useEInvoice()
    {
        GlobalSetting globalSetting = GlobalSetting.getSettingForName(getApplicationContext(), "USE_EINVOICE");
        if (globalSetting != null) return globalSetting.getBooleanValue();

        return false;
    }

    /**
     * Runs on every drawer open, but does nothing once the register tip is recorded as shown or
     * when the user cannot edit tenant info. With e-invoicing off it returns without recording
     * anything, so the check repeats next time. A tenant that does not want the reminder has the
     * tip marked shown at once, so later opens exit early. Otherwise the tips are built after 50
     * ms on the main thread.
     */
    protected void maybeDisplayBalloonTips()
    {
        try
        {
            if (AppUser.hasPermission(this, "UPDATE_MYTENANT_INFO")
                    && !BalloonTips.isTipDisplayed(getApplicationContext(), "einvoice_register"))
            {
                Tenant tenant = Tenant.getTenant(this);
                if (!useEInvoice()) return;

                if (!tenant.showEinvoiceReminder())
                {
                    BalloonTips.setTipDisplayed(getApplicationContext(), "einvoice_register");
                    return;
                }

                EinvoicePlatform tenantPlatform = EinvoicePlatform.getDefaultForCountry(tenant.getCountryIsoCode());
                final boolean canSendOrReceiveInvoices = tenantPlatform != null && tenantPlatform.canSendAndReceiveInvoice();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable()
                                     {
                                         public void run()
                                         {
                                             try
                                             {
                                                 if (isFinishing()) return;

                                                 BalloonTips balloonTips = new BalloonTips(getApplicationContext());

                                                 // The tip state is checked again inside the delayed
                                                 // task, since it may have changed during the delay.
                                                 if (!BalloonTips.isTipDisplayed(getApplicationContext(), "einvoice_register"))
                                                 {
                                                     BalloonTips.BalloonProperties balloonProperties = new BalloonTips.BalloonProperties(
                                                             "einvoice_register", companyView);
                                                     balloonProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.TOP);
                                                     balloonProperties.setArrowOrientation(ArrowOrientation.BOTTOM);
                                                     balloonProperties.setText(getText(R.string.balloon_tip_register_einvoice));
                                                     balloonTips.addBallonProperties(balloonProperties);
                                                 }

                                                 // The incoming-invoice tip is added only when the
                                                 // country's default platform can both send and
                                                 // receive.
                                                 if (canSendOrReceiveInvoices
                                                         && !BalloonTips.isTipDisplayed(getApplicationContext(), "einvoice_incoming"))
                                                 {
                                                     BalloonTips.BalloonProperties balloonProperties = new BalloonTips.BalloonProperties(
                                                             "einvoice_incoming", incomingInvoiceView);
                                                     balloonProperties.setAlignment(BalloonTips.BalloonProperties.BalloonAlignment.BOTTOM);
                                                     balloonProperties.setArrowOrientation(ArrowOrientation.TOP);
                                                     balloonProperties.setText(getText(R.string.balloon_tip_incoming_einvoice));
                                                     balloonTips.addBallonProperties(balloonProperties);
                                                 }

                                                 balloonTips.show();
                                             }
                                             catch (Exception ex)
                                             {
                                             }
                                         }
                                     }, 50
                );
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Schedules the registration reminder when all of these hold: the user may edit tenant info,
     * e-invoicing is on, the tenant wants reminders, the user has not stopped them, and the
     * remind-after time has passed. The label comes from the tenant's stored platform, or the
     * country default if none is stored; an empty label means no reminder. The dialog is posted
     * 500 ms later and skipped if the activity is finishing by then.
     */
    protected void maybeDisplayEinvoiceReminder()
    {
        try
        {
            if (AppUser.hasPermission(this, "UPDATE_MYTENANT_INFO") && useEInvoice())
            {
                Tenant tenant = Tenant.getTenant(this);
                if (tenant != null && tenant.showEinvoiceReminder()
                        && !PreferenceHelper.instance().getEinvoiceReminderStopped(getApplicationContext())
                        && System.currentTimeMillis() >= PreferenceHelper.instance().getEinvoiceRemindAfter(getApplicationContext()))
                {
                    EinvoicePlatform tenantPlatform = EinvoicePlatform.getDefaultForCountry(tenant.getCountryIsoCode());
                    if (tenant.getEinvoicePlatform() != null) tenantPlatform = tenant.getEinvoicePlatform();

                    String useEinvoicePlatformOld = tenantPlatform != null ? tenantPlatform.label : null;
                    if (!SSUtil.empty(useEinvoicePlatformOld))
                    {
                        final String platformLabel = useEinvoicePlatformOld;

                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable()
                                             {
                                                 public void run()
                                                 {
                                                     try
                                                     {
                                                         if (!isFinishing())
                                                         {
                                                             showEinvoiceRegistrationReminder(platformLabel);
                                                         }
                                                     }
                                                     catch (Exception ex)
                                                     {
                                                     }
                                                 }
                                             }, 500
                        );
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Remind-later sets the next reminder
     * 86400000 ms, one day, ahead. Stop sets the permanent flag that maybeDisplayEinvoiceReminder
     * checks. Any failure while inflating or showing the dialog is ignored.
     */
    protected void showEinvoiceRegistrationReminder(String platformLabel)
    {
        try
        {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_einvoice_reminder, null);

            TextView reminderLabel = view.findViewById(R.id.einvoice_reminder_link);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.einvoice_registration_reminder_title, platformLabel))
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_remind_me_later, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Remind me tomorrow
                            PreferenceHelper.instance().setEinvoiceRemindAfter(getApplicationContext(),
                                    System.currentTimeMillis() + 86400000L);
                        }
                    })
                    .setNegativeButton(R.string.action_stop_reminding_me, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Stop remind me
                            PreferenceHelper.instance().setEinvoiceReminderStopped(getApplicationContext(), true);
                        }
                    })
                    .create();

            // The dialog is created before this listener is attached so the listener can dismiss
            // it. The link also puts the reminder off by one day, then opens e-invoice
            // registration.
            reminderLabel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Remind me tomorrow
                    PreferenceHelper.instance().setEinvoiceRemindAfter(getApplicationContext(),
                            System.currentTimeMillis() + 86400000L);

                    alertDialog.dismiss();

                    startActivity(EinvoiceRegisterActivity.class);
                }
            });

            alertDialog.show();
        }
        catch (Exception ex)
        {
        }
    }
}

/*
 * Shows the app's settings screen: the app version and last-update time, the signed-in company,
 * user and server, local record counts, the last sync time, and buttons that reset stored
 * preference flags. onCreateView inflates the layout and fills the version labels once. It then
 * wires the buttons and checkbox, looks up the other views and calls load, which fills them from
 * preferences and model counts. While resumed, the fragment is registered for sync-completed
 * events, and each such event runs load again so the counts and sync time follow the latest sync.
 */
package au.com.welriza.android.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * App Settings:
 */
public class AppSettingsFragment extends WelriZaFragment
{
    /**
     * Each view field is null until onCreateView looks it up; load writes to all the text views
     * and the checkbox, so it can only run after onCreateView has assigned them.
     */
    protected Button restoreViewTipsView = null;
    protected Button restoreRemindersView = null;
    protected Button restoreHiddenMessagesView = null;
    protected Button showHiddenMenu = null;
    protected CheckBox muteAllSoundsView = null;
    protected TextView companyCodeView = null;
    protected TextView usernameView = null;
    protected TextView quoteCountLabelView = null;
    protected TextView quoteCountView = null;
    protected TextView invoiceCountLabelView = null;
    protected TextView invoiceCountView = null;
    protected TextView attachmentCountView = null;
    protected TextView customerCountView = null;
    protected TextView itemCountView = null;
    protected TextView unitCountView = null;
    protected TextView syncTimeView = null;
    protected TextView serverView = null;

    //region *** lifecycle ***

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncComplete(SyncCompletedEvent ev)
    {
        // load passes getActivity to every preference and count lookup, so a sync event that
        // arrives after the activity has gone or started finishing is dropped.
        if ((getActivity() == null) || getActivity().isFinishing())
        {
            return;
        }
        load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.app_settings, container, false);

        // get version info:
        TextView appVersionView = (TextView) view.findViewById(R.id.app_version);
        TextView appLastUpdatedView = (TextView) view.findViewById(R.id.app_last_updated);

        // Each value starts as the "unknown" label so the screen still shows text if the package
        // lookup or the date formatting throws; the catch below keeps whatever had been assigned
        // before the failure.
        String versionCode = getString(R.string.lbl_unknown);
        String versionName = getString(R.string.lbl_unknown);
        String appLastUpdated = getString(R.string.lbl_unknown);

        try
        {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            // versionCode is an int widened to long and printed in decimal, so 42 becomes "42";
            // lastUpdateTime is in milliseconds since the epoch, which is why it can be wrapped
            // straight into a Date.
            final long versionCodeLong = pInfo.versionCode;
            versionName = pInfo.versionName;
            long appLastUpdatedLong = pInfo.lastUpdateTime;
            versionCode = Long.toString(versionCodeLong);
            Date dt = new Date(appLastUpdatedLong);
            appLastUpdated = SSUtil.formatDateTime(getActivity(), dt);

        }
        catch (Exception e)
        {
            // something went wrong ...
        }

        appLastUpdatedView.setText(getString(R.string.lbl_app_last_updated_colon) + " " + appLastUpdated);

        // Code and name share one line, with two spaces between the parts: code 42 and name 1.3
        // read as the code label, 42, then the name label, 1.3.
        String versionLabel = getString(R.string.lbl_app_version_code_colon) + " " +
                versionCode + "  " +
                getString(R.string.lbl_app_version_name_colon) + " " +
                versionName;

        appVersionView.setText(versionLabel);

        // other controls:
        restoreViewTipsView = (Button) view.findViewById(R.id.restore_view_tips_button);
        restoreViewTipsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                restoreViewTips();
            }
        });

        restoreRemindersView = (Button) view.findViewById(R.id.restore_reminders_button);
        restoreRemindersView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                restoreReminders();
            }
        });

        restoreHiddenMessagesView = (Button) view.findViewById(R.id.restore_hidden_messages_button);
        restoreHiddenMessagesView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                restoreHiddenMessages();
            }
        });

        // A click listener is used rather than a checked-change listener, so the setChecked call
        // in load does not write back to preferences; only a user tap stores the new state.
        muteAllSoundsView = view.findViewById(R.id.mute_all_sounds);
        muteAllSoundsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getContext is null once the fragment is detached, and the preference write needs
                // a context, so a tap in that state is ignored.
                if (getContext() == null) return;

                if(muteAllSoundsView.isChecked())
                {
                    PreferenceHelper.instance().setMuteAllSounds(getContext(), true);
                }
                else
                {
                    PreferenceHelper.instance().setMuteAllSounds(getContext(), false);
                }
            }
        });

        showHiddenMenu = (Button) view.findViewById(R.id.show_einvoice_menu);
        showHiddenMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                restoreHiddenMenu();
            }
        });

        companyCodeView = (TextView) view.findViewById(R.id.company_code);
        usernameView = (TextView) view.findViewById(R.id.user_name);
        quoteCountLabelView = (TextView) view.findViewById(R.id.quote_count_lbl);
        quoteCountView = (TextView) view.findViewById(R.id.quote_count);
        invoiceCountLabelView = (TextView) view.findViewById(R.id.invoice_count_lbl);
        invoiceCountView = (TextView) view.findViewById(R.id.invoice_count);
        attachmentCountView = (TextView) view.findViewById(R.id.attachment_count);
        customerCountView = (TextView) view.findViewById(R.id.customer_count);
        itemCountView = (TextView) view.findViewById(R.id.item_count);
        unitCountView = (TextView) view.findViewById(R.id.unit_count);
        syncTimeView = (TextView) view.findViewById(R.id.sync_time);
        serverView = (TextView) view.findViewById(R.id.server);

        // Called last, because load uses every view field assigned above.
        load();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sync events are handled only between onResume and onPause, and onResume does not call
        // load, so a sync that finishes while paused shows only after the view is next created or
        // another sync completes.
        EventHelper.register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        EventHelper.unregister(this);
    }

    /**
     * Overwrites every data view from current preferences and model counts, so calling it at view
     * creation and again after each sync leaves no stale text.
     */
    protected void load()
    {
        // company code and username:
        companyCodeView.setText(PreferenceHelper.instance().getCompany(getActivity()));
        usernameView.setText(PreferenceHelper.instance().getUsername(getActivity()));

        // mute all sounds checkbox:
        muteAllSoundsView.setChecked(PreferenceHelper.instance().getMuteAllSounds(getActivity()));

        // quote, invoice and attachment count:
        quoteCountLabelView.setText(getText(R.string.lbl_quotes) + "/ " + getText(R.string.lbl_items));
        // Counts are formatted with %d in the app's chosen locale, so their digits follow that
        // locale; each row pairs header and detail counts, e.g. 12 quotes with 40 detail lines
        // read "12 / 40".
        String quoteCount = String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", Quote.getCount(getActivity()));
        String quoteDetailCount = String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", QuoteDetail.getCount(getActivity()));
        quoteCountView.setText(quoteCount + " / " + quoteDetailCount);

        invoiceCountLabelView.setText(getText(R.string.lbl_invoices) + "/ " + getText(R.string.lbl_items));
        String invoiceCount = String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", Invoice.getCount(getActivity()));
        String invoiceDetailCount = String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", InvoiceDetail.getCount(getActivity()));
        invoiceCountView.setText(invoiceCount + " / " + invoiceDetailCount);

        attachmentCountView.setText(String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", Image.getCount(getActivity())));

        // customer, item and unit count:
        customerCountView.setText(String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", Customer.getCount(getActivity())));
        itemCountView.setText(String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", Item.getCount(getActivity())));
        unitCountView.setText(String.format(WelriZaLocaleHelper.instance().getLocale(getActivity()), "%d", Unit.getCount(getActivity())));

        // sync date, server:
        Long lastSyncTimestamp = PreferenceHelper.instance().getLastSyncTimestamp(getActivity());
        // A null or non-positive stored timestamp leaves the field blank instead of formatting a
        // date at the epoch.
        if (null != lastSyncTimestamp && lastSyncTimestamp > 0l)
        {
            Date dt = new Date(lastSyncTimestamp);
            String lastSyncDate = SSUtil.formatDateTime(getActivity(), dt);
            syncTimeView.setText(lastSyncDate);
        }
        else
        {
            syncTimeView.setText("");
        }
        serverView.setText(PreferenceHelper.instance().getServer(getActivity()));
    }

    protected void restoreViewHelp()
    {
        PreferenceHelper.instance().resetViewHelp(getActivity());
        DialogHelper.displayMessage(this, getString(R.string.message_view_help_restored));
    }

    /**
     * Each restore action resets stored preferences and then shows a confirmation message; none of
     * them reloads the screen's views.
     */
    protected void restoreViewTips()
    {
        BalloonTips.resetTips(getContext());
        DialogHelper.displayMessage(this, getString(R.string.message_pop_up_tips_restored));
    }

    protected void restoreReminders()
    {
        PreferenceHelper.instance().resetEinvoiceReminder(getContext());
        DialogHelper.displayMessage(this, getString(R.string.message_reminders_restored));
    }

    protected void restoreHiddenMessages()
    {
        // Switches every warning and info prompt listed here back on; any prompt not listed keeps
        // its hidden state.
        PreferenceHelper.instance().setShowShareDocumentWarning(getActivity(), true);
        PreferenceHelper.instance().setShowShareAttachmentsWarning(getActivity(), true);
        PreferenceHelper.instance().setShowGraphSelectionsDisabledWarning(getActivity(), true);
        PreferenceHelper.instance().setShowSomeGraphsUnavailableWarning(getActivity(), true);
        PreferenceHelper.instance().setShowPDFViewerWarningAtStartup(getActivity(), true);
        PreferenceHelper.instance().setShowPDFViewerWarningAtReports(getActivity(), true);
        PreferenceHelper.instance().setShowEinvoiceSendInfo(getActivity(), true);
        PreferenceHelper.instance().setShowEinvoiceQueryInfo(getActivity(), true);

        DialogHelper.displayMessage(this, getString(R.string.message_hidden_messages_restored));
    }

    protected void restoreHiddenMenu()
    {
        // Clears the stored hide flag and, only when the host is MainActivity, shows its
        // incoming-invoice view at once; in any other host only the stored flag changes.
        PreferenceHelper.instance().setHideMenuEinvoice(getContext(), false);

        if(getActivity() instanceof MainActivity)
        {
            ((MainActivity) getActivity()).incomingInvoiceView.setVisibility(View.VISIBLE);
        }

        DialogHelper.displayMessage(this, getString(R.string.message_hidden_menu_items_restored));
    }

    @Override
    public int getActionBarTitleResource()
    {
        return R.string.title_activity_app_settings;
    }
    //endregion
}

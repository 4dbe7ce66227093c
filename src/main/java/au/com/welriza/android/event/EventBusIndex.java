/*
 * Gives EventBus a prebuilt table of which classes receive which events, so it can find subscriber
 * methods on register without scanning each class by reflection. A static initialiser fills one
 * map keyed by subscriber class, and getSubscriberInfo answers lookups from it. Each entry names a
 * handler method, the event type it takes and the thread it runs on; all but two run on the main
 * thread. Handler names are plain strings, so renaming a handler or changing its parameter type in
 * a subscriber class means changing the matching entry here too.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.activity.AppSettingsFragment;
import au.com.welriza.android.activity.ChangePasswordActivity;
import au.com.welriza.android.activity.CompanyInfoEditActivity;
import au.com.welriza.android.activity.CompanyLogoFragment;
import au.com.welriza.android.activity.CompanySignatureEditActivity;
import au.com.welriza.android.activity.CustomerDisplayActivity;
import au.com.welriza.android.activity.DocumentBackgroundFragment;
import au.com.welriza.android.activity.DocumentBackgroundImageViewerFragment;
import au.com.welriza.android.activity.DocumentPreviewFragment;
import au.com.welriza.android.activity.EntityDisplayFragment;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.ForgotCompanyCodeActivity;
import au.com.welriza.android.activity.ForgotPasswordActivity;
import au.com.welriza.android.activity.ForgotUsernameActivity;
import au.com.welriza.android.activity.IncomingInvoiceDisplayActivity;
import au.com.welriza.android.activity.LoginFragment;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.PurchaseProductActivity;
import au.com.welriza.android.activity.ResetContentFragment;
import au.com.welriza.android.activity.ResetPasswordFragment;
import au.com.welriza.android.activity.WelriZaListFragment;
import au.com.welriza.android.activity.document.DocumentCustomerEditFragment;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.DocumentImageViewerFragment;
import au.com.welriza.android.activity.document.EmailDocumentActivity;
import au.com.welriza.android.activity.einvoice.EInvoiceFragment;
import au.com.welriza.android.activity.einvoice.EivoiceRegisterFragment;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyCreateFragment;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyFragment;
import au.com.welriza.android.activity.report.ReportFragment;
import au.com.welriza.android.activity.task.ResetContentTask;
import au.com.welriza.android.setup.wizard.SetupActivity;
import au.com.welriza.android.setup.wizard.SetupWizardActivity;
import au.com.welriza.android.util.CheckSubscription;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus consults an index only when one is added to it while the bus is being built; lookups
 * then go through getSubscriberInfo below.
 */
public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, so a nested class such as a PageFragment has its own
     * entry, separate from its enclosing fragment's. Written only from the static block.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Filled once, during class initialisation, through putIndex; nothing in this class writes
        // to it afterwards.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // In every entry, true asks EventBus to also check the subscriber's superclasses for
        // handlers. The three-argument SubscriberMethodInfo leaves priority at 0 and sticky off.
        putIndex(new SimpleSubscriberInfo(ForgotUsernameActivity.ForgotUsernameFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSendUsernameCompleted", SendUsernameCompletedEvent.class, ThreadMode.MAIN),
        }));

        // Several of these event types are also listed for LoginFragment, PurchaseListFragment and
        // CheckSubscription; each registered subscriber of a type receives every post of that
        // type.
        putIndex(new SimpleSubscriberInfo(ResetContentFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPurchasedProdutsChecked", PurchasedProductsCheckedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onResetContentCompleted", ResetContentCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onReachabilityChecked", ReachabilityCheckCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTenantValidated", TenantValidatedEvent.class, ThreadMode.MAIN),
        }));

        // EntityChangedEvent recurs in many entries below; one post of it reaches each registered
        // class listed for it, on the main thread.
        putIndex(new SimpleSubscriberInfo(DocumentImageViewerFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncCompleted", SyncCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onImageEditRequest", ImageEditRequestEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CompanyLogoFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(EntityDisplayFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ForgotPasswordActivity.ForgotPasswordFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSendPasswordCompleted", SendPasswordCompletedEvent.class, ThreadMode.MAIN),
        }));

        // CustomSyncCompletedEvent reaches this class as onEmailSyncCompleted and other classes
        // under other names (onImageSelectedSyncCompleted, onSyncCompleted,
        // onPreviewSyncCompleted, onSubscriptionSyncCompleted), since dispatch goes by event type,
        // not by method name.
        putIndex(new SimpleSubscriberInfo(DocumentDisplayFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncCompleted", SyncCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDocumentPicturesChanged", DocumentPicturesChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAddImageError", AddingPictureErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDocumentDownloaded", DocumentDownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDocumentImageDownloaded", DocumentImageDownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEmailSyncCompleted", CustomSyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        // ChangesAppliedEvent is nested in DocumentCustomerEditFragment, so it is named through
        // that class.
        putIndex(new SimpleSubscriberInfo(DocumentCustomerEditFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCustomerUpdated", DocumentCustomerUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onChangesApplied", DocumentCustomerEditFragment.ChangesAppliedEvent.class, ThreadMode.MAIN),
        }));

        // LoginFragment shares ReachabilityCheckCompletedEvent and ResetContentCompletedEvent with
        // ResetContentFragment; if both are registered, both handle the same post.
        putIndex(new SimpleSubscriberInfo(LoginFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReachabilityChecked", ReachabilityCheckCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onResetContentCompleted", ResetContentCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLoginCompleted", LoginCompletedEvent.class, ThreadMode.MAIN),
        }));

        // The PageFragment nested in DocumentBackgroundImageViewerFragment needs an entry of its
        // own; the outer fragment's entry further down lists only SyncCompletedEvent.
        putIndex(new SimpleSubscriberInfo(DocumentBackgroundImageViewerFragment.PageFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onImageSelectedSyncCompleted", CustomSyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(EInvoiceFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGatewayActionCompleted", GatewayActionCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncComplete", SyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CustomerDisplayActivity.CustomerDisplayFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCustomerStatementDownloaded", CustomerStatementDownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCustomerStatementImageDownloaded", CustomerStatementImageDownloadedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(EntityEditFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAddressRetrieved", AddressRetrievedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEntitySaved", EntitySavedEvent.class, ThreadMode.MAIN),
        }));

        // onPurchaseCompleted is the only sticky handler in the index: its extra arguments give
        // priority 0 and sticky true, so on register it also receives the last
        // PurchaseCompletedEvent posted as sticky, if the bus holds one.
        // ResetContentCompletedEvent arrives here as onResetContentAfterPurchase.
        putIndex(new SimpleSubscriberInfo(PurchaseProductActivity.PurchaseListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPurchasedProdutsChecked", PurchasedProductsCheckedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPurchaseCompleted", PurchaseCompletedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onSyncCompleted", CustomSyncCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onResetContentAfterPurchase", ResetContentCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onReachabilityChecked", ReachabilityCheckCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTenantValidated", TenantValidatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onQueryProductsCompleted", QueryProductsCompletedEvent.class, ThreadMode.MAIN),
        }));

        // Two handlers here, continueLoadAfterUserRetrieved and
        // setupPurchaseSubscriptionMenuOption, lack the on prefix; that does not matter to the
        // index, which needs only the exact method name.
        putIndex(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncStarted", SyncStartedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTenantInvalid", TenantInvalidEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncCompleted", SyncCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBillingClientReady", BillingClientReadyEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncErrorSetup", SyncErrorSetupEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("continueLoadAfterUserRetrieved", CurrentUserRetrievedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("setupPurchaseSubscriptionMenuOption", BestSubscriptionRetrievedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ResetPasswordFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onResetPasswordCompleted", PasswordResetCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(DocumentBackgroundImageViewerFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncCompleted", SyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CompanyInfoEditActivity.CompanyInfoEditFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTenantEmailValidatedCompleted", TenantEmailValidatedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ChangePasswordActivity.ChangePasswordFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPasswordChangeCompleted", ChangePasswordCompletedEvent.class, ThreadMode.MAIN),
        }));

        // No ThreadMode is given, so the library default, POSTING, applies: onProgressUpdate runs
        // on whichever thread posts ResetContentUpdateProgressEvent, which need not be the main
        // thread.
        putIndex(new SimpleSubscriberInfo(ResetContentTask.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onProgressUpdate", ResetContentUpdateProgressEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ForgotCompanyCodeActivity.ForgotCompanyCodeFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSendCompanyCodeCompleted", SendCompanyCodeCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(SetupWizardActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoadSetupDataCompleted", LoadSetupDataCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSetupNewCompanyCompleted", SetupNewCompanyCompletedEvent.class, ThreadMode.MAIN),
        }));

        // onSubscriptionSyncCompleted also has no ThreadMode and so runs on the posting thread,
        // while onPurchasedProdutsChecked in the same class runs on the main thread.
        putIndex(new SimpleSubscriberInfo(CheckSubscription.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPurchasedProdutsChecked", PurchasedProductsCheckedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSubscriptionSyncCompleted", CustomSyncCompletedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(IncomingInvoiceDisplayActivity.IncomingInvoiceDisplayFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDocumentDownloaded", DocumentDownloadedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ReportFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReportDownloaded", ReportDownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCompareWithPreviusYearChanged", ReportCompareWithPreviousYearChangedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CompanySignatureEditActivity.CompanySignatureEditFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onImageUploaded", ImageUploadedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(WelriZaListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHighPerformingDeviceDetermined", HighPerformanceDeviceDeterminedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(AppSettingsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSyncComplete", SyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        // This entry and the two participant-verify entries below repeat EInvoiceFragment's pair
        // of handlers; each class still needs its own entry, because the map is looked up by exact
        // class.
        putIndex(new SimpleSubscriberInfo(EivoiceRegisterFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGatewayActionCompleted", GatewayActionCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncComplete", SyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(DocumentPreviewFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDocumentDownloaded", DocumentDownloadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPreviewSyncCompleted", CustomSyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ParticipantVerifyFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGatewayActionCompleted", GatewayActionCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncComplete", SyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ParticipantVerifyCreateFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGatewayActionCompleted", GatewayActionCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncComplete", SyncCompletedEvent.class, ThreadMode.MAIN),
        }));

        // Separate from the DocumentImageViewerFragment entry above, which also handles
        // EntityChangedEvent; with both registered, each gets the post.
        putIndex(new SimpleSubscriberInfo(DocumentImageViewerFragment.PageFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(EmailDocumentActivity.EmailDocumentFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEmailDocumentCompleted", EmailDocumentCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(SetupActivity.SetupFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSetupOnServerCompleted", SetupUpdateOnServerCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDownloadSetupDataCompleted", SetupDownloadSetupDataCompletedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(DocumentBackgroundFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
        }));

        // Seven handlers. The two empty-text events carry the same fields and are told apart only
        // by their class, which selects onListEmptyTextRetrieved or
        // onListEmptyTextOnLoadRetrieved.
        putIndex(new SimpleSubscriberInfo(EntityListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEntityChanged", EntityChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncStarted", SyncStartedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSyncCompleted", SyncCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onListLoadProgress", ListLoadProgressEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPositionList", PositionListEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onListEmptyTextRetrieved", ListEmptyTextRetrievedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onListEmptyTextOnLoadRetrieved", ListEmptyTextOnLoadRetrievedEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * HashMap.put replaces any earlier entry for the same class, so listing a class twice would
     * keep only the later entry's handlers.
     */
    private static void putIndex(SubscriberInfo info) {
        // The key is the class given as the first SimpleSubscriberInfo constructor argument.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Called by EventBus for a class being registered and, because entries enable the superclass
     * check, also for its superclasses in turn; returns the matching entry or null.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class that is not listed, including a subclass of a listed one, yields null; EventBus
        // then finds that class's handlers by reflection instead.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}

/*
 * Application entry point that sets up app-wide services on create: Firebase, the indexed default
 * EventBus, the billing helper, lifecycle callbacks and network monitoring. It keeps a static
 * locale-adjusted context and a list of weakly held activities that the LifeCycleDelegate
 * callbacks update. On coming to the foreground it revalidates the tenant, reloads permissions and
 * settings, clears old cache files and runs a data sync that ends in a subscription check against
 * the store; on going to the background it closes the billing connection. Most of that work runs
 * on a shared fixed thread pool, and exceptions there are swallowed.
 */
package au.com.welriza.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import au.com.welriza.android.activity.util.LifeCycleDelegate;
import au.com.welriza.android.activity.util.SSAppLifeCycleHandler;
import au.com.welriza.android.event.EventBusIndex;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.TenantInvalidEvent;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.CheckPurchasedProducts;
import au.com.welriza.android.util.NetworkMonitoringUtil;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.WelriZaLocaleHelper;
import au.com.welriza.android.util.StorageHelper;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("ALL")
public class WelriZaApplication extends Application implements LifeCycleDelegate {

	public static final String APP_TAG = "WelriZa";

    public static final String DOCUMENT_CLASS_NAME = "au.com.welriza.android.documentClassName";
    public static final String DOCUMENT_ID = "au.com.welriza.android.documentId";
    public static final String DOCUMENT_TYPE = "au.com.welriza.android.documentType";
    public static final String CUSTOMER_ID = "au.com.welriza.android.customerId";
    public static final String ITEM_ID = "au.com.welriza.android.itemId";
    public static final String ENTITY_ID = "au.com.welriza.android.entityId";
    public static final String VIEW_ID = "au.com.welriza.android.viewId";
    public static final String VIEW_HELP_HTML_FILE = "au.com.welriza.android.viewHelpHtmlFile";

    /**
     * Weak references keep the tracking list from holding finished activities in memory; an
     * entry's get() returns null once its activity is collected.
     */
    private static List<WeakReference<Activity>> currentActivitiesReference = new ArrayList<>();

    /**
     * @return the current activity.
     */
    public Activity getCurrentActivity() {
        // With zero or several tracked activities this returns null, and it can also return null
        // when the single reference has been cleared.
        if(currentActivitiesReference.size() == 1) { // only one activity available
            return currentActivitiesReference.get(0).get();
        }
        return null;
    }

    protected void addCurrentActivity(Activity activity) {
        currentActivitiesReference.add(new WeakReference<>(activity));
    }

    protected void removeCurrentActivity(Activity activity) {

        if(currentActivitiesReference.size() != 0) {
            Iterator<WeakReference<Activity>> i = currentActivitiesReference.iterator();
            while(i.hasNext()) {
                Activity loopedActivity = i.next().get();
                if(loopedActivity != null) {
                    // Matching by local class name, ignoring case, removes every tracked instance
                    // of that activity class, not only the given object; entries whose activity
                    // was already collected are kept.
                    if(loopedActivity.getLocalClassName().equalsIgnoreCase(activity.getLocalClassName()))
                        i.remove();
                }
            }

        }
    }

    private boolean servicesStarted = false;

    private static WelriZaApplication instance;

	public static WelriZaApplication getInstance() {
		return instance;
	}

	private NetworkMonitoringUtil networkMonitoringUtil;

    /**
     * Public and replaceable: getExecutorService swaps in a new 8-thread pool if this one is null
     * or shut down, so callers should go through the getter.
     */
    public ExecutorService  executorService                     = Executors.newFixedThreadPool(6);

    public ExecutorService getExecutorService() {

        if(executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(8);
        }
        return executorService;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance() works for everything started later in onCreate.
		instance = this;

        FirebaseApp.initializeApp(this);

        try {
            // EventBus throws if a default bus has already been installed; catching it lets
            // startup continue with the existing bus.
            EventBus.builder()
                    .addIndex(new EventBusIndex())
                    .installDefaultEventBus();
        } catch(Exception e) {}


        // Forces BillingHelper's static setup; the static context is assigned only a few lines
        // below, so a first load here finds no context and the billing client is created later on
        // demand.
        BillingHelper.getInstance();

        SSAppLifeCycleHandler appLifecycleHandler = new SSAppLifeCycleHandler(this);
        // Stored statically for getAppContextCanBeNull and for background tasks that have no
        // activity to draw a context from.
        context = getApplicationContext();
		registerActivityLifecycleCallbacks(appLifecycleHandler);
        registerComponentCallbacks(appLifecycleHandler);

        listenForNetworkChanges();

    }



    protected void listenForNetworkChanges(){

        // Unregistering the previous monitor first keeps repeated calls from leaving several
        // network callbacks registered.
        if(this.networkMonitoringUtil != null)
            this.networkMonitoringUtil.unregisterNetworkCallbackEvents();

        this.networkMonitoringUtil = new NetworkMonitoringUtil(this);

        this.networkMonitoringUtil.registerNetworkCallbackEvents();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale has to be applied to the base context before the framework attaches it.
        base = WelriZaLocaleHelper.instance().setLocale(base);
        super.attachBaseContext(base);
    }

    static private Context context;

    /**
     * Each call wraps the stored context with the current locale again and keeps the result; it
     * returns null until onCreate has run.
     */
    public static Context getAppContextCanBeNull() {
        if(context != null) {
            context = WelriZaLocaleHelper.instance().setLocale(context);
        }
        return context;
    }

    @Override
    public void onActivityActivated(final Activity activity) {
        addCurrentActivity(activity);
    }

    @Override
    public void onActivityDeactivated(final Activity activity) {
        removeCurrentActivity(activity);
    }

    @Override
    public void onAppBackgrounded() {
        // getBillingClient(false) never creates a client, but because the client is ready it also
        // posts a BillingClientReadyEvent just before the connection is ended.
        if(BillingHelper.getInstance().isReady()) {
            BillingClient billingClient = BillingHelper.getInstance().getBillingClient(false);
            if(billingClient != null) {
                billingClient.endConnection();
            }
        }
    }

    @Override
    public void onAppForegrounded() {

        // Clears the tenant-invalid flag, then asks the server to validate the tenant; a reply
        // carrying message code 29 or 56 sets the flag again and posts a TenantInvalidEvent with
        // the tenant's code and id.
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {

                try {

                    if(context != null) {
                        PreferenceHelper.instance().setTenantInvalid(context, false);
                        Tenant tenant = Tenant.getTenant(context);
                        if(tenant != null) {

                            NetworkResult networkResult = NetworkUtilitiesSpring.instance().validateTenantId(context, tenant);
                            if(networkResult != null && (networkResult.getMessageCode() == 29 || networkResult.getMessageCode() == 56)) {
                                PreferenceHelper.instance().setTenantInvalid(context, true);
                                EventHelper.post(new TenantInvalidEvent(tenant.getCode(), tenant.getId()));
                            }

                        }

                    }
                }
                catch(Exception e) {

                }

            }
        });

        // These three loads are queued separately, so they run in parallel with each other and
        // with the tenant check, in no fixed order.
        getInstance().getExecutorService().execute(new Runnable() {
            public void run() {
                AppUser.loadCurrentUserPermissions(null);
            }
        });
        getInstance().getExecutorService().execute(new Runnable() {
            public void run() {
                GlobalSetting.loadSettings(null);
            }
        });
        getInstance().getExecutorService().execute(new Runnable() {
            public void run() {
                SystemSetting.loadSettings(null);
            }
        });

        StorageHelper.clearCacheDir(this, 600000);

        try {
            // synchronise only queues its work on the pool, so it returns quickly; the catch also
            // covers the orientation step below.
            synchronise();

            Activity activity = getCurrentActivity();
            if (activity != null) {
                // When system auto-rotate is on (value 1) the activity is allowed to follow the
                // user's rotation; the default 0 leaves the orientation unchanged if the setting
                // is missing.
                if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) { // on
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

            }
        }
        catch(Exception e) {

        }

    }


    protected void synchronise() {

        // Falls back to getApplicationContext when the static context is unset, and gives up
        // quietly if that is null too.
        if(context == null) {
            context = getApplicationContext();
            if (context == null)
                return;
        }

        // update local data
        getInstance().getExecutorService().execute(new Runnable() {
            public void run() {
                if(context != null) {
                    Tenant tenant = Tenant.getTenant(context);
                    // Skips the sync while the tenant is flagged invalid and stops again if
                    // validation returns message code 29 or 56. Otherwise it syncs and then checks
                    // the subscription on the same worker thread, so the check starts only after
                    // runSync returns.
                    if (tenant != null && !PreferenceHelper.instance().getTenantInvalid(context)) {
                        NetworkResult networkResult = NetworkUtilitiesSpring.instance().validateTenantId(context, tenant);
                        if(networkResult != null && (networkResult.getMessageCode() == 29 || networkResult.getMessageCode() == 56))
                            return;
                        DatabaseSynchHelper.instance().runSync(context, true);
                        checkForSubscription();
                    }
                }
            }
        });

    }

    protected void checkForSubscription() {
        if(context == null) {
            context = getApplicationContext();
            if (context == null)
                return;
        }
        Tenant tenant = Tenant.getTenant(context);
        if(tenant != null) {


            TenantProduct subscription = tenant.getBestSubscription();
            // The store is consulted only when the best subscription is expired or cancelled.
            if(subscription != null && (subscription.getIsExpired() || subscription.getCancelled())) {

                // This call may build a new billing client and start its connection, or post a
                // ready event if one is already connected.
                BillingClient billingClient = BillingHelper.getInstance().getBillingClient();
                if(billingClient != null) {

                    // wait for billing service to respond
                    int tries = 0;
                    // Polls at most 20 times at 250 ms, about 5 seconds, then runs the product
                    // check even if the client is still not ready; when reached from synchronise,
                    // the waiting happens on a pool thread.
                    while (!billingClient.isReady() && tries < 20) {
                        try {
                            Thread.sleep(250);
                        } catch (Exception e) {
                        }
                        tries++;
                    }

                    CheckPurchasedProducts checkProducts = new CheckPurchasedProducts(context);
                    checkProducts.check();
                }
            }

        }

    }

}

/*
 * Checks the dialogs CheckSubscription shows when the company's Android subscription has expired,
 * as the main screen's customers list triggers the check. Each test logs in and opens
 * MainActivity. It waits for the first sync and any running check to end, then stores an expired
 * subscription as if from the server. It then clears the last-check timestamp and opens the
 * customers list so a fresh check runs. The trial case checks the button that offers to extend the
 * trial. The paid case checks the remaining grace days and that its button opens
 * PurchaseProductActivity.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Product;
import au.com.welriza.android.model.ProductProvider;
import au.com.welriza.android.model.ProductType;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.CheckSubscription;
import au.com.welriza.android.util.PreferenceHelper;

import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** util/CheckSubscription as the main screen's lists run it when they start. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionCheckTest {

    /**
     * The Robolectric application, used by the storage helpers and the preference calls alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        LoginScreens.freshInstall(context);
    }

    @After
    public void quiet() throws Exception {
        LoginScreens.quiet();
    }

    /** Stores an entity as a sync from the server stores it: not marked as changed on this device. */
    @SuppressWarnings("unchecked")
    private void storeAsSynced(DomainDBEntity entity) throws Exception {
        // Goes straight to the DAO for the entity's own class rather than through the app's save
        // path; the unchecked warning comes from passing the raw class to getEntityDao.
        DatabaseHelper.getHelper(context).getEntityDao(entity.getClass()).createOrUpdate(entity);
    }

    /** Gives the logged-in company, as if from the server, a subscription that expired the given days ago. */
    private void expiredSubscription(String productId, int daysAgo, String purchaseToken) throws Exception {
        // Type, product and tenant product are chained and stored in that order, so each reference
        // points at a row already stored.
        ProductType type = new ProductType(UUID.randomUUID().toString());
        type.setName("subscription-" + productId);
        type.setProductProvider(ProductProvider.ANDROID);
        type.setIsSubscription(true);
        storeAsSynced(type);
        Product product = new Product(UUID.randomUUID().toString());
        product.setProductId(productId);
        product.setProductType(type);
        product.setProductTitle(productId);
        // Thirty-one days in milliseconds: 31 × 24 × 60 × 60 × 1000 = 2,678,400,000, which exceeds
        // int's range, hence the long first factor.
        product.setGracePeriod(31L * 24 * 60 * 60 * 1000);
        storeAsSynced(product);
        TenantProduct subscription = new TenantProduct(UUID.randomUUID().toString());
        subscription.setTenant(Tenant.getTenant(context));
        subscription.setProduct(product);
        // daysAgo * 24L promotes to long before the other factors; 20 days gives 1,728,000,000 ms
        // before now.
        subscription.setExpiryDate(new Date(System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000));
        // Null in the trial case and a token in the paid one; the tests pair these with the trial
        // and paid product ids.
        subscription.setPurchaseToken(purchaseToken);
        storeAsSynced(subscription);
    }

    /** Reads CheckSubscription's flag of a check in progress. */
    private abstract static class CheckState extends CheckSubscription {
        /**
         * Never runs: the class is abstract, has no subclass here and is used only through its
         * static running().
         */
        private CheckState() {
            super(null);
        }

        static boolean running() {
            // checkRunning is reached as a static field inherited from CheckSubscription.
            return checkRunning;
        }
    }

    private MainActivity main;

    /**
     * Opens the main screen; once its first sync and subscription check are over, the company gets a
     * subscription as from the server, and the customers list, whose start runs the check again, is
     * opened.
     */
    private AlertDialog dialogOnTheMainScreen(String productId, int daysAgo, String purchaseToken, int title) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View customers = main.findViewById(R.id.left_menu_customers);
        // Waits for the entry to show and for both sync and check to be idle, so the check that
        // follows is the one the list starts.
        TestServer.waitFor(() -> customers.getVisibility() == View.VISIBLE && !DatabaseSynchHelper.isSyncRunning() && !CheckState.running());
        expiredSubscription(productId, daysAgo, purchaseToken);
        // as a content reset leaves it: the next list to start checks
        PreferenceHelper.instance().setLastSubscritionCheckTimestamp(context, 0);
        customers.performClick();
        String text = context.getString(title);
        // Polls until the latest dialog carries the expected title; dialogs with other titles
        // shown earlier are passed over.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void expiredTrialIsReportedWhenTheMainScreenStarts() throws Exception {
        TestCompany.loggedIn(context);
        // A trial product id, 20 days past expiry and no purchase token.
        AlertDialog dialog = dialogOnTheMainScreen("welriza_monthly_trial", 20, null, R.string.title_trial_subscription_expired);
        assertEquals(context.getString(R.string.action_extend_my_trial), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void expiredPaidSubscriptionOffersToBuyOne() throws Exception {
        TestCompany.loggedIn(context);
        // A paid product id, 20 days past expiry and with a purchase token.
        AlertDialog dialog = dialogOnTheMainScreen("welriza_monthly", 20, "token-1", R.string.title_subscription_expired);
        // 31 days of grace less the 20 since expiry
        assertEquals(context.getString(R.string.message_subscription_expired_grace_period, 11, PreferenceHelper.instance().getServer(context)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The positive button may start other activities first, so the queue is drained until
        // PurchaseProductActivity appears; intents without a component are skipped, and if none
        // matches, next ends null and the assertion below throws.
        while (next != null && !PurchaseProductActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(PurchaseProductActivity.class.getName(), next.getComponent().getClassName());
    }
}

/*
 * Robolectric tests for buying a subscription through the purchase screen. Each test clears
 * BillingClient's test data and logs a company in. A test may preload product details or a
 * purchase with BillingClient's test setters, then opens PurchaseProductActivity or runs
 * CheckPurchasedProducts. In every case the check is that no TenantProduct row is stored and the
 * tenant has no best subscription. A purchase check signals that it is done through an EventBus
 * event, which CheckedListener captures.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.event.PurchasedProductsCheckedEvent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.util.CheckPurchasedProducts;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Buying a subscription on the billing stand-in: nothing can be paid, so the purchase screen
 * offers only what the store answers, its purchase flow fails, and even a purchase the store
 * reports (set up by the test) gives no licence because the server's purchase-token check refuses
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * Set in logIn for every test.
     */
    private Context context;
    /**
     * Kept so that the test purchase can embed this company's code.
     */
    private TestCompany company;

    @Before
    public void logIn() throws Exception {
        CompanyScreenSupport.newTest();
        // Cleared before login so that products or purchases from an earlier test cannot reach
        // this company's screens.
        BillingClient.clearTestData();
        context = RuntimeEnvironment.getApplication();
        company = TestCompany.loggedIn(context);
    }

    @After
    public void nothingBought() throws Exception {
        // Cleared again after each test so that the next test starts with no products or
        // purchases.
        BillingClient.clearTestData();
        CompanyScreenSupport.endTest();
    }

    /**
     * Opens the purchase screen and waits until loading has settled: either the list or its empty
     * view is showing. This way one helper serves tests with and without products.
     */
    private FragmentActivity open() {
        FragmentActivity purchase = Robolectric.buildActivity(PurchaseProductActivity.class,
                new Intent(context, PurchaseProductActivity.class)).setup().get();
        TestServer.waitFor(() -> {
            ListView list = purchase.findViewById(android.R.id.list);
            return list != null && (list.isShown() || list.getEmptyView() != null && list.getEmptyView().isShown());
        });
        return purchase;
    }

    /**
     * Builds product details from a JSON string, the same way the test purchase is built below.
     */
    private static ProductDetails monthly() throws Exception {
        return new ProductDetails("{\"productId\":\"subscription_1_user_monthly\",\"type\":\"subs\",\"subscriptionOfferDetails\":"
                + "[{\"offerToken\":\"offer1\",\"pricingPhases\":[{\"formattedPrice\":\"$9.99\"}]}]}");
    }

    @Test
    public void withoutAnswersFromTheStoreNoProductIsOffered() {
        FragmentActivity purchase = open();
        ListView list = purchase.findViewById(android.R.id.list);
        // Header rows are subtracted so that only product rows are counted.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals(context.getString(R.string.lbl_no_products_available_for_purchase),
                ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void anOfferedSubscriptionGoesToTheStoreWhichCompletesNoPurchase() throws Exception {
        BillingClient.setTestProductDetails(Collections.singletonList(monthly()));
        FragmentActivity purchase = open();
        ListView list = purchase.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The row shows a readable title, not the raw product id it was built from.
        assertEquals("1 user, monthly", ((TextView) row.findViewById(R.id.product_title)).getText().toString());
        assertEquals("$9.99", ((TextView) row.findViewById(R.id.product_price)).getText().toString());

        row.findViewById(R.id.purchase_button).performClick();
        // The failure is reported in an alert dialog that appears later, so the test polls for one
        // whose message contains "not available".
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("not available"));
        assertTrue(TenantProduct.getAll(TenantProduct.class).isEmpty());
        assertNull(Tenant.getTenant(context).getBestSubscription(false));
    }

    @Test
    public void aPurchaseTheStoreReportsGivesNoLicenceWhenTheServerRefusesItsToken() throws Exception {
        // The token includes the company code, so each run's purchase token differs from every
        // other run's.
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"subscription_1_user_monthly\",\"purchaseToken\":\"token-"
                + company.code + "\",\"orderId\":\"GPA.1\",\"purchaseState\":1,\"acknowledged\":true,\"obfuscatedAccountId\":\""
                + company.code + "\"}", "signature"));
        // Registered before the check starts so that the done event cannot be posted before anyone
        // listens.
        CheckedListener listener = new CheckedListener();
        EventBus.getDefault().register(listener);

        new CheckPurchasedProducts(context).check();
        // The check runs in the background, so the test waits for its event before reading what
        // was stored.
        TestServer.waitFor(() -> listener.checked.get() != null);
        // Unregistered so the listener does not stay on the default EventBus for later tests.
        EventBus.getDefault().unregister(listener);
        assertTrue(TenantProduct.getAll(TenantProduct.class).isEmpty());
        assertNull(Tenant.getTenant(context).getBestSubscription(false));
    }

    public static class CheckedListener {
        final AtomicReference<PurchasedProductsCheckedEvent> checked = new AtomicReference<>();

        @Subscribe
        public void on(PurchasedProductsCheckedEvent event) {
            checked.set(event);
        }
    }
}

/*
 * Takes a logged-in company from the main screen's finish-setup entry through every page of
 * FinishSetupWizardActivity, then checks that the entered values reached the Tenant and the system
 * settings. The intent MainActivity starts is captured and used to build a new wizard, and each
 * page is filled by finding its fragment through the "key" argument. After each click on next the
 * main looper is idled, so the pager has moved before the loop reads its current item again.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.setup.wizard.FinishSetupWizardActivity;
import au.com.welriza.android.setup.wizard.model.Page;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FinishSetupWizardActivity: after a quick setup the main screen offers to finish the company's details. */
@RunWith(RobolectricTestRunner.class)
public class FinishSetupWizardTest {

    /**
     * Taken once when the test instance is built; Robolectric provides the application before each
     * test method runs.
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

    /**
     * Finds the view of a wizard page by matching the fragment's "key" argument against the page
     * key. Fragments without arguments are skipped. If no fragment matches, the test fails with
     * the key in the message instead of hitting a later NullPointerException.
     */
    private static View pageView(FinishSetupWizardActivity wizard, String key) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && key.equals(f.getArguments().getString("key"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no fragment for page " + key);
    }

    @Test
    public void finishingTheSetupStoresTheCompanyDetailsAndSettings() throws Exception {
        TestCompany company = TestCompany.loggedIn(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View finishSetup = main.findViewById(R.id.left_menu_finish_setup);
        // The test polls until the finish-setup entry is visible, and only then clicks it.
        TestServer.waitFor(() -> finishSetup.getVisibility() == View.VISIBLE);
        finishSetup.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FinishSetupWizardActivity.class.getName(), intent.getComponent().getClassName());
        // The wizard is told which company to complete through the "code" extra.
        assertEquals(company.code, intent.getStringExtra("code"));

        FinishSetupWizardActivity wizard = Robolectric.buildActivity(FinishSetupWizardActivity.class, intent).setup().get();
        ViewPager pager = wizard.findViewById(R.id.pager);
        // The page sequence is read once. The loop below assumes it does not change while pages
        // are filled.
        List<Page> pages = wizard.onGetModel().getCurrentPageSequence();
        // The loop ends when the pager index reaches pages.size(). With four pages, for example,
        // it stops at item 4, one past the last page, which is the step the final click completes.
        while (pager.getCurrentItem() < pages.size()) {
            Page page = pages.get(pager.getCurrentItem());
            View view = pageView(wizard, page.getKey());
            // Only the companyInfo and invoiceInfo pages are filled in; every other page is passed
            // with what it already holds.
            if (page.getId().equals("companyInfo")) {
                ((EditText) view.findViewById(R.id.company_name)).setText("Finish Pty Ltd");
                ((EditText) view.findViewById(R.id.city)).setText("Hobart");
            } else if (page.getId().equals("invoiceInfo")) {
                ((EditText) view.findViewById(R.id.number_value)).setText("21");
                ((EditText) view.findViewById(R.id.text_value)).setText("Pay within 21 days.");
            }
            wizard.findViewById(R.id.next_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more next click on the item after the pages finishes the wizard with RESULT_OK.
        wizard.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        Tenant tenant = Tenant.getTenant(context);
        assertEquals("Finish Pty Ltd", tenant.getCompanyName());
        assertEquals("Hobart", tenant.getCity());
        assertTrue(tenant.getSetupCompleted());
        // The invoice page's number and text are stored as the invoiceDueDays and
        // invoicePaymentInformation settings, not on the Tenant.
        assertEquals(Integer.valueOf(21), SystemSetting.getSystemSettingForName("invoiceDueDays").getIntegerValue());
        assertEquals("Pay within 21 days.", SystemSetting.getSystemSettingForName("invoicePaymentInformation").getStringValue());
    }
}

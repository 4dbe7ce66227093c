/*
 * Drives the e-invoice info screen under Robolectric for a logged-in test company, checking its
 * texts, its register button and its hide button. Each test builds a new activity through open()
 * after setup has logged the company in, so anything saved beforehand, such as the tenant's
 * send-only flag, is already stored when the screen is created. Teardown goes through
 * CompanyScreenSupport.endTest, which pairs with the newTest call that starts setup.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.activity.einvoice.EinvoiceRegisterActivity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The e-invoice info popup the incoming invoices entry shows to a company that cannot receive
 * e-invoices yet: it leads to the platform's registration or hides the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class EinvoiceInfoScreenTest {

    /**
     * Application context, fetched in setup only after CompanyScreenSupport.newTest has run.
     */
    private Context context;

    @Before
    public void logIn() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    /**
     * setup() takes the activity through create, start and resume, so its layout is inflated and
     * findViewById works on the returned activity.
     */
    private Activity open() {
        return Robolectric.buildActivity(EinvoiceInfoActivity.class, new Intent(context, EinvoiceInfoActivity.class)).setup().get();
    }

    @Test
    public void itNamesTheCountrysPlatformAndOpensItsRegistration() {
        Activity info = open();
        Button register = info.findViewById(R.id.btn_register);
        assertEquals(context.getString(R.string.title_platform_registration_peppol), register.getText().toString());
        assertEquals(context.getString(R.string.einvoice_info_text), ((TextView) info.findViewById(R.id.info_heading)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.info_text)).getText().length() > 0);

        register.performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(EinvoiceRegisterActivity.class.getName(), started.getComponent().getClassName());
        // The register intent must carry FLAG_ACTIVITY_REORDER_TO_FRONT; masking with & tests that
        // one bit and allows other flags to be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void aSendOnlyCompanyIsToldItReceivesNothing() {
        // The send-only flag is saved through Tenant.updateOrAdd before open(), so the newly built
        // screen can read it; the headings differ from those the first test sees.
        Tenant tenant = Tenant.getTenant(context);
        tenant.setEinvoiceSendOnly(true);
        Tenant.updateOrAdd(context, tenant);
        Activity info = open();
        assertEquals(context.getString(R.string.incoming_invoice_send_only_info_title), ((TextView) info.findViewById(R.id.info_heading)).getText().toString());
        assertEquals(context.getString(R.string.incoming_invoice_send_only_info_text), ((TextView) info.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void hidingRemembersTheChoiceAndCloses() {
        Activity info = open();
        info.findViewById(R.id.btn_hide).performClick();
        // One click on hide must have two effects: the activity finishes, and the choice is stored
        // in PreferenceHelper as the hide-menu flag.
        assertTrue(info.isFinishing());
        assertTrue(PreferenceHelper.instance().getHideMenuEinvoice(context));
    }
}

/*
 * Tests the bank info display and its edit activity. Setup logs in a fresh company, opens
 * MainActivity and shows the display from the drawer, keeping the controller and fragment for the
 * tests. Edits are made in BankInfoEditActivity and saved on the server in the background. They
 * are then checked both on the display and by reloading the company from the server.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.settings.SystemSettingEditActivity;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Bank and payment info: shown from the drawer, edited in its popup and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BankInfoScreensTest {

    private Context context;
    /**
     * Kept so a test can pause and resume the main activity after an edit.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Fragment display;

    @Before
    public void openFromTheDrawer() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.left_menu_company_bank_info).performClick();
        // Idling commits the fragment change that the drawer click started, so content_main holds
        // the display when it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        display = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    private Activity edit() {
        // The edit item belongs to the main activity's options menu while the display is shown;
        // the started intent is checked before the screen is built from it.
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BankInfoEditActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BankInfoEditActivity.class, intent).setup().get();
    }

    @Test
    public void editedBankDetailsAreShownAndReachTheServer() throws Exception {
        Activity edit = edit();
        ((TextView) edit.findViewById(R.id.bank_account_name)).setText("Ann's Plumbing");
        ((TextView) edit.findViewById(R.id.bank_account_number)).setText("123456789");
        ((TextView) edit.findViewById(R.id.bank_branch_identifier)).setText("062-000");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // Saving goes to the server in the background, so the test polls until the screen finishes
        // itself.
        TestServer.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Pausing and resuming makes the display read the company again, which is how the new
        // account number reaches it.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("123456789", ((TextView) display.getView().findViewById(R.id.bank_account_number)).getText().toString());

        // Reloading replaces local data with the server's, so these values prove the save reached
        // the server and not just the database.
        CompanyScreenSupport.reloadFromServer(context);
        Tenant tenant = Tenant.getTenant(context);
        assertEquals("Ann's Plumbing", tenant.getBankAccountName());
        assertEquals("123456789", tenant.getBankAccountNumber());
        assertEquals("062-000", tenant.getBankBranchIdentifier());
    }

    @Test
    public void thePaymentInformationIsEditedAsItsSystemSetting() {
        Activity edit = edit();
        SystemSetting setting = SystemSetting.getSystemSettingForName(context, "invoicePaymentInformation");
        // The field starts from the stored setting invoicePaymentInformation.
        assertEquals(setting.getStringValue(), ((TextView) edit.findViewById(R.id.invoice_payment_info)).getText().toString());

        // The text input's end icon opens the setting's own editor, which is passed the setting's
        // id as the entity id extra.
        edit.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(SystemSettingEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(setting.getId(), intent.getStringExtra("au.com.welriza.android.entityId"));
    }
}

/*
 * Drives the system-settings screens under Robolectric as the logged-in test company: the drawer's
 * settings list, the display screen and the edit screen for each kind of value. Saved values are
 * checked in the local database and, after a reload, as the server holds them. The helpers build
 * on one another: setting looks a row up by name, editor opens the edit screen on that row's id,
 * done taps Done and waits for the save's sync, and onServer reloads before reading them.
 */
package au.com.welriza.android.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.CompanyScreenSupport;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.SelectGSTRateActivity;
import au.com.welriza.android.model.DocumentCustomerAddressPosition;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.SystemSetting;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * System settings: listed by category from the drawer, shown, and edited by type (text, whole
 * number, number, yes/no, the default GST rate picked from its list, the address position).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsScreensTest {

    /**
     * Set in logIn before each test; the helpers use it for the database, intents and string
     * resources.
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
     * Reads the local row afresh on each call, so it shows the latest save; the name must exist,
     * as editor calls getId on the result.
     */
    private SystemSetting setting(String name) {
        return SystemSetting.getSystemSettingForName(context, name);
    }

    private Activity edit(String name) {
        return editor(name).get();
    }

    /**
     * setup takes the screen through create, start and resume; the controller is returned so a
     * test can later recreate the same screen, while edit needs only the activity.
     */
    private ActivityController<SystemSettingEditActivity> editor(String name) {
        Intent intent = new Intent(context, SystemSettingEditActivity.class)
                .putExtra("au.com.welriza.android.entityId", setting(name).getId());
        return Robolectric.buildActivity(SystemSettingEditActivity.class, intent).setup();
    }

    /**
     * Idling the main looper lets the save run, so a field error or the finish is in place before
     * the test checks it.
     */
    private void done(Activity edit) {
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        shadowOf(Looper.getMainLooper()).idle();
        // the save's sync ends before the next save, which would otherwise wait on the database it holds
        CompanyScreenSupport.waitForBackgroundWork();
    }

    private SystemSetting onServer(String name) throws Exception {
        // Reloading first means the value read is the server's, so it proves the save was synced
        // and not only stored locally.
        CompanyScreenSupport.reloadFromServer(context);
        return setting(name);
    }

    @Test
    public void drawerListsSettingsUnderTheirCategoriesAndARowOpensItsDisplayAndEdit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.left_menu_system_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(android.R.id.list);
        // The list fills in the background, so the test waits until it has rows before reading
        // them.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // The adapter's item is its shared Cursor; moving it walks every row, where a null _id
        // marks a category header and any other row is a setting under the last header seen.
        Cursor rows = (Cursor) list.getAdapter().getItem(0);
        int invoiceDueDays = -1;
        String previousCategory = null;
        int categories = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.moveToPosition(i);
            String id = rows.getString(rows.getColumnIndexOrThrow("_id"));
            if (id == null) {
                categories++;
                previousCategory = rows.getString(rows.getColumnIndexOrThrow("categoryName"));
            } else if (id.equals(setting("invoiceDueDays").getId())) {
                invoiceDueDays = i;
                assertEquals("Invoices", previousCategory);
            }
        }
        // More than five headers shows the settings are grouped by category and not kept as one
        // flat list.
        assertTrue(categories > 5);

        // Robolectric records the started intent instead of launching it, so the test builds the
        // display screen from that intent itself.
        list.performItemClick(list.getAdapter().getView(invoiceDueDays, null, list), invoiceDueDays, list.getAdapter().getItemId(invoiceDueDays));
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemSettingDisplayActivity.class.getName(), display.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(SystemSettingDisplayActivity.class, display).setup().get();
        // 14 is the invoice due days the test company starts with; the whole-number test below
        // relies on it too.
        assertEquals("14", ((TextView) shown.findViewById(R.id.value)).getText().toString());

        shadowOf(shown).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(shown).getNextStartedActivity();
        assertEquals(SystemSettingEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(setting("invoiceDueDays").getId(), edit.getStringExtra("au.com.welriza.android.entityId"));
    }

    @Test
    public void textWholeNumberAndYesNoSettingsAreSavedAndReachTheServer() throws Exception {
        Activity text = edit("quoteInformation");
        ((EditText) text.findViewById(R.id.string_value)).setText("Valid for 30 days.");
        done(text);
        assertTrue(text.isFinishing());

        Activity days = edit("invoiceDueDays");
        ((EditText) days.findViewById(R.id.integer_value)).setText("30");
        done(days);

        Activity blankLines = edit("documentPrintBlankLineBetweenItemsOnQuote");
        ((CheckBox) blankLines.findViewById(R.id.boolean_value)).setChecked(true);
        done(blankLines);

        // Only this read reloads from the server; the next two read what that reload left, so all
        // three saves reached the server.
        assertEquals("Valid for 30 days.", onServer("quoteInformation").getStringValue());
        assertEquals(Integer.valueOf(30), setting("invoiceDueDays").getIntegerValue());
        assertTrue(setting("documentPrintBlankLineBetweenItemsOnQuote").getBooleanValue());
    }

    @Test
    public void aWholeNumberSettingRefusesTextAndCannotBeLeftEmpty() {
        Activity days = edit("invoiceDueDays");
        EditText value = days.findViewById(R.id.integer_value);
        value.setText("fourteen");
        done(days);
        assertEquals(context.getString(R.string.error_invalid_number), String.valueOf(value.getError()));

        value.setText("");
        done(days);
        // Emptied, the field shows the required-field error in place of the number error.
        assertEquals(context.getString(R.string.error_field_required), String.valueOf(value.getError()));
        assertFalse(days.isFinishing());
        // Neither attempt was saved: the value is still the company's 14.
        assertEquals(Integer.valueOf(14), setting("invoiceDueDays").getIntegerValue());
    }

    @Test
    public void aNumberSettingIsReadInTheLocalesFormatAndRefusesText() {
        // Adds a number setting locally with type 2, which the edit screen shows in its number
        // field, as the isShown check confirms.
        SystemSetting number = new SystemSetting();
        number.setName("latePaymentInterest");
        number.setType(2);
        number.setNumberValue(new BigDecimal("1.5"));
        number.setMandatory(false);
        SystemSetting.updateOrAdd(context, number);

        Activity edit = edit("latePaymentInterest");
        EditText value = edit.findViewById(R.id.number_value);
        assertTrue(value.isShown());
        value.setText("two");
        done(edit);
        assertEquals(context.getString(R.string.error_invalid_number), String.valueOf(value.getError()));

        value.setText("2.75");
        done(edit);
        assertTrue(edit.isFinishing());
        assertEquals(0, new BigDecimal("2.75").compareTo(setting("latePaymentInterest").getNumberValue()));
    }

    @Test
    public void theDefaultGstRateIsPickedFromTheRatesAndTheAddressPositionFromItsList() throws Exception {
        ActivityController<SystemSettingEditActivity> rateEditor = editor("defaultTaxRate");
        Activity rate = rateEditor.get();
        // Tapping the rate form starts the rate picker; as above, the test builds it from the
        // recorded intent.
        rate.findViewById(R.id.default_gstrate_form).performClick();
        Intent pick = shadowOf(rate).getNextStartedActivity();
        assertEquals(SelectGSTRateActivity.class.getName(), pick.getComponent().getClassName());
        GSTRate free = GSTRate.getByDescription(context, "GST free 0%");
        Activity rates = Robolectric.buildActivity(SelectGSTRateActivity.class, pick).setup().get();
        ListView list = rates.findViewById(android.R.id.list);
        // The test company has two rates; waiting for both means the search below sees the whole
        // list.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        int row = 0;
        // Walks rows until the cursor's _id is the id of GST free 0%; there is no bound, so that
        // rate must be listed.
        while (!free.getId().equals(((Cursor) list.getAdapter().getItem(row)).getString(((Cursor) list.getAdapter().getItem(row)).getColumnIndexOrThrow("_id")))) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        assertTrue(rates.isFinishing());
        // Passes the picker's result code and intent back to the edit screen as Android does on
        // return, then idles so the chosen rate is shown.
        shadowOf(rate).receiveResult(pick, shadowOf(rates).getResultCode(), shadowOf(rates).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(free.toString(), ((TextView) rate.findViewById(R.id.default_gstrate)).getText().toString());
        // a rotation before the save keeps the pick
        rate = rateEditor.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(free.toString(), ((TextView) rate.findViewById(R.id.default_gstrate)).getText().toString());
        // The recreated screen is the one saved, so the saved rate is the pick that survived the
        // rotation.
        done(rate);
        assertTrue(rate.isFinishing());

        Activity position = edit("documentCustomerAddressPosition");
        Spinner positions = position.findViewById(R.id.customer_address_position_spinner);
        // Picks RIGHT by its index in getAll, which the test takes to be the spinner's item order.
        positions.setSelection(DocumentCustomerAddressPosition.getAll().indexOf(DocumentCustomerAddressPosition.RIGHT));
        done(position);

        // The rate setting keeps the picked rate's id as its entity id, while the address position
        // keeps the value's name as text.
        assertEquals(free.getId(), onServer("defaultTaxRate").getEntityId());
        assertEquals("RIGHT", setting("documentCustomerAddressPosition").getStringValue());
    }
}

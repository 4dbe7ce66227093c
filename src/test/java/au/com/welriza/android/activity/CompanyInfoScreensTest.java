/*
 * Tests the company info display and CompanyInfoEditActivity with a freshly logged-in company.
 * edit reaches the edit screen the way a user does and done submits it. onServer reloads the local
 * database from the server, so saved values can be checked as the server stores them. The tests
 * cover field edits, local e-mail validation, the server's e-mail check, the country picker that
 * leads into a time zone picker, and a language change that needs a confirmed restart.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.CurrencyHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Company info: the drawer's display, and the edit screen with its pickers and the server's e-mail
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyInfoScreensTest {

    private Context context;
    private TestCompany company;

    @Before
    public void logIn() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        company = TestCompany.loggedIn(context);
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    /** The edit screen as the company info display's edit menu opens it. */
    private Activity edit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.left_menu_company_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls until time zones and currencies are stored locally, so the edit screen's pickers
        // have data when it opens.
        TestServer.waitFor(() -> !Country.hasNoTimeZones(context) && !CurrencyHelper.hasNoCurrencies(context));
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CompanyInfoEditActivity.class, intent).setup().get();
    }

    private void done(Activity edit) {
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // One idle runs work posted on the main thread; server work needs TestServer.waitFor
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The company as the server has it: the local database loaded again from the server. */
    private Tenant onServer() throws Exception {
        CompanyScreenSupport.reloadFromServer(context);
        return Tenant.getTenant(context);
    }

    @Test
    public void drawerShowsTheCompanyAndItsEditMenuOpensTheEditScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.left_menu_company_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment display = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // A new company's e-mail is its code at example.com, as TestCompany.create sets it.
        assertEquals(company.code, ((TextView) display.getView().findViewById(R.id.code)).getText().toString());
        assertEquals(company.code + "@example.com", ((TextView) display.getView().findViewById(R.id.email)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyInfoEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen learns which company to edit from the tenant's id in the entity id
        // extra.
        assertEquals(Tenant.getTenant(context).getId(), edit.getStringExtra("au.com.welriza.android.entityId"));
    }

    @Test
    public void editedDetailsAreSavedAndReachTheServer() throws Exception {
        Activity edit = edit();
        ((TextView) edit.findViewById(R.id.company_name)).setText("Ann's Plumbing Pty Ltd");
        ((TextView) edit.findViewById(R.id.phone1)).setText("02 9999 1234");
        ((TextView) edit.findViewById(R.id.business_number)).setText("51 824 753 556");
        done(edit);
        TestServer.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        Tenant tenant = onServer();
        assertEquals("Ann's Plumbing Pty Ltd", tenant.getCompanyName());
        assertEquals("02 9999 1234", tenant.getPhone1());
        assertEquals("51 824 753 556", tenant.getBusinessNumber());
    }

    @Test
    public void anInvalidEmailIsRefusedOnTheScreen() {
        Activity edit = edit();
        TextView email = edit.findViewById(R.id.email);
        email.setText("not-an-address");
        done(edit);
        // A malformed address is caught on the screen, so done's single idle is enough and the
        // screen stays open.
        assertEquals(context.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aChangedEmailIsCheckedWithTheServerBeforeItIsSaved() throws Exception {
        // The other company already uses its own code at example.com, so giving that address to
        // this company must be refused.
        TestCompany other = TestCompany.create(context);
        Activity edit = edit();
        TextView email = edit.findViewById(R.id.email);
        email.setText(other.code + "@example.com");
        done(edit);
        // The server check is asynchronous, so the test waits for the error to appear on the
        // field.
        TestServer.waitFor(() -> email.getError() != null);
        // The field error starts with the app's own message and includes the server's reason.
        assertTrue(String.valueOf(email.getError()), String.valueOf(email.getError()).startsWith(context.getString(R.string.message_unable_to_verify_email)));
        assertTrue(String.valueOf(email.getError()), String.valueOf(email.getError()).contains("already used by another company"));
        assertFalse(edit.isFinishing());

        // An unused address passes the check and reaches the server.
        email.setText("new-" + company.code + "@example.com");
        done(edit);
        TestServer.waitFor(edit::isFinishing);
        assertEquals("new-" + company.code + "@example.com", onServer().getEmail());
    }

    @Test
    public void aNewCountryWithSeveralTimeZonesAsksForTheTimeZoneAndBothAreSaved() throws Exception {
        Activity edit = edit();
        edit.findViewById(R.id.country_form).performClick();
        Intent countries = CompanyScreenSupport.startedBy(edit);
        // The default passed to getBooleanExtra is true, so this passes only if the extra is
        // present and false.
        assertFalse(countries.getBooleanExtra("countryAllowEmpty", true));
        CompanyScreenSupport.pick(edit, countries, "New Zealand");
        // Picking a country fills the field and, for a country with several time zones, starts a
        // time zone picker right away.
        assertEquals("New Zealand", ((TextView) edit.findViewById(R.id.country)).getText().toString());

        Intent timeZones = CompanyScreenSupport.startedBy(edit);
        assertEquals("NZ", timeZones.getStringExtra("countryIsoCode"));
        // The time zone field is cleared when the country changes and stays empty until one is
        // picked.
        assertEquals("", ((TextView) edit.findViewById(R.id.timezone)).getText().toString());
        // The name comes from Country as the picker lists it, so the pick matches the text the app
        // shows.
        String chatham = Country.getTimeZone(context, "NZ", "Pacific/Chatham").getName(context);
        CompanyScreenSupport.pick(edit, timeZones, chatham);
        assertTrue(((TextView) edit.findViewById(R.id.timezone)).getText().toString().contains("Chatham"));

        done(edit);
        TestServer.waitFor(edit::isFinishing);
        Tenant tenant = onServer();
        assertEquals("NZ", tenant.getCountryIsoCode());
        assertEquals("Pacific/Chatham", tenant.getTimeZoneID());
    }

    @Test
    public void aNewLanguageIsSavedOnlyAfterTheRestartIsConfirmed() throws Exception {
        Activity edit = edit();
        edit.findViewById(R.id.language_form).performClick();
        Intent languages = CompanyScreenSupport.startedBy(edit);
        // The default is false, so the language list must be asked explicitly to show names in
        // their own language, which is why "Deutsch" is picked.
        assertTrue(languages.getBooleanExtra("useNativeLanguageForDisplay", false));
        CompanyScreenSupport.pick(edit, languages, "Deutsch");
        assertEquals("Deutsch", ((TextView) edit.findViewById(R.id.language)).getText().toString());

        done(edit);
        // The save starts background work, and the confirmation dialog is there only after that
        // work and an idle.
        CompanyScreenSupport.waitForBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        CompanyInfoEditActivity.CompanyInfoEditFragment.LanguageChangedDialog confirm = (CompanyInfoEditActivity.CompanyInfoEditFragment.LanguageChangedDialog)
                ((androidx.fragment.app.FragmentActivity) edit).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CompanyInfoEditActivity.CompanyInfoEditFragment.LanguageChangedDialog).findFirst().get();
        assertFalse(edit.isFinishing());

        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        // Confirming finishes the screen and starts StartActivity again, and the new language is
        // then on the server.
        Intent restart = shadowOf(edit).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("de", onServer().getLanguage().getLanguageIsoCode());
    }
}

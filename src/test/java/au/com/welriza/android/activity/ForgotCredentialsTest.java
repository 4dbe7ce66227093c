/*
 * Runs the forgotten-password, forgotten-username and forgotten-company-code screens against the
 * test server. Each test creates a company, opens a screen with an optional company code, submits
 * it, and reads back the mail the server sent through LoginScreens.mailsTo. A successful submit
 * finishes the screen with RESULT_OK, so tests wait for isFinishing before looking for mail. A
 * failed submit keeps the screen open and shows either the server's SSInfoDialogFragment or a
 * field error. The password test goes further and logs in through NetworkUtilitiesSpring with the
 * password from the mail.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ForgotPasswordActivity, ForgotUsernameActivity and ForgotCompanyCodeActivity: each has the server mail the user. */
@RunWith(RobolectricTestRunner.class)
public class ForgotCredentialsTest {

    /**
     * Taken once per test instance from the Robolectric application.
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
     * Builds and resumes the given screen. A non-null company goes in as the "COMPANY" extra,
     * which the password screen shows in its company field. Passing null leaves the extra out, as
     * the company-code screen needs.
     */
    private static <T extends Activity> T open(Class<T> type, String company) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (company != null) {
            intent.putExtra("COMPANY", company);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void forgottenPasswordIsReplacedByAMailedOneThatLogsIn() throws Exception {
        TestCompany company = TestCompany.create(context);
        ForgotPasswordActivity activity = open(ForgotPasswordActivity.class, company.code);
        assertEquals(company.code, ((EditText) activity.findViewById(R.id.company)).getText().toString());
        ((EditText) activity.findViewById(R.id.username)).setText(TestCompany.USER);
        activity.findViewById(R.id.submit_button).performClick();
        // The server answers asynchronously, so the test polls until the screen finishes instead
        // of asserting right after the click.
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The test company's mail address is its code plus "@example.com". Exactly one mail must
        // have arrived there.
        List<JsonObject> mails = LoginScreens.mailsTo(company.code + "@example.com");
        assertEquals(1, mails.size());
        // Takes the new password from the mail text: \S+ matches the run of non-space characters
        // after "password is: ". For example, "password is: Ab3x9 thanks" yields "Ab3x9".
        Matcher m = Pattern.compile("password is: (\\S+)").matcher(mails.get(0).get("text").getAsString());
        assertTrue(m.find());
        NetworkUtilitiesSpring net = NetworkUtilitiesSpring.instance();
        // The mailed password must now log in and the original TestCompany.PASSWORD must fail,
        // which shows the password was replaced and not only sent out again.
        assertFalse(net.validateCredentials(context, TestCompany.USER, m.group(1), company.code).hasErrorMessage());
        assertTrue(net.validateCredentials(context, TestCompany.USER, TestCompany.PASSWORD, company.code).hasErrorMessage());
    }

    @Test
    public void unknownUserGetsTheServersMessageAndNoMail() throws Exception {
        TestCompany company = TestCompany.create(context);
        ForgotPasswordActivity activity = open(ForgotPasswordActivity.class, company.code);
        ((EditText) activity.findViewById(R.id.username)).setText("nobody");
        activity.findViewById(R.id.submit_button).performClick();
        // An unknown user leaves the screen open, so the wait is for the server's info dialog
        // rather than for finishing.
        TestServer.waitFor(() -> LoginScreens.shown(activity, SSInfoDialogFragment.class) != null);
        assertFalse(activity.isFinishing());
        assertNotNull(LoginScreens.shown(activity, SSInfoDialogFragment.class).getMessage());
        // Nothing may be mailed to the company's address when the user name is unknown.
        assertTrue(LoginScreens.mailsTo(company.code + "@example.com").isEmpty());
    }

    @Test
    public void forgottenUserNameIsMailed() throws Exception {
        TestCompany company = TestCompany.create(context);
        ForgotUsernameActivity activity = open(ForgotUsernameActivity.class, company.code);
        ((EditText) activity.findViewById(R.id.email)).setText(company.code + "@example.com");
        activity.findViewById(R.id.submit_button).performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<JsonObject> mails = LoginScreens.mailsTo(company.code + "@example.com");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).get("text").getAsString().contains(TestCompany.USER));
    }

    @Test
    public void invalidEmailIsRefusedBeforeAskingTheServer() throws Exception {
        TestCompany company = TestCompany.create(context);
        ForgotUsernameActivity activity = open(ForgotUsernameActivity.class, company.code);
        EditText email = activity.findViewById(R.id.email);
        email.setText("not-an-address");
        activity.findViewById(R.id.submit_button).performClick();
        // Only the main looper is idled, with no wait on the server: the bad address must already
        // be refused with error_invalid_email while the screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgottenCompanyCodeIsMailed() throws Exception {
        TestCompany company = TestCompany.create(context);
        // No company code is passed, since that code is what the user has forgotten.
        ForgotCompanyCodeActivity activity = open(ForgotCompanyCodeActivity.class, null);
        ((EditText) activity.findViewById(R.id.email)).setText(company.code + "@example.com");
        activity.findViewById(R.id.submit_button).performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<JsonObject> mails = LoginScreens.mailsTo(company.code + "@example.com");
        assertEquals(1, mails.size());
        // The mail must contain the company code itself.
        assertTrue(mails.get(0).get("text").getAsString().contains(company.code));
    }

    @Test
    public void forgotPasswordScreenLeadsOnToTheCompanyCodeScreen() {
        ForgotPasswordActivity activity = open(ForgotPasswordActivity.class, null);
        // The menu item on the password screen must start ForgotCompanyCodeActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_forgot_company);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotCompanyCodeActivity.class.getName(), next.getComponent().getClassName());
    }
}

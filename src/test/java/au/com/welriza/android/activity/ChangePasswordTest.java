package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** ChangePasswordActivity, as opened from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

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
     * Returns right after the click while the server call may still be running, so callers wait
     * for its effect.
     */
    private static ChangePasswordActivity change(String oldPassword, String new1, String new2) {
        // The screen is built on its own, not from a started intent.
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.new_password1)).setText(new1);
        ((EditText) activity.findViewById(R.id.new_password2)).setText(new2);
        activity.findViewById(R.id.submit_button).performClick();
        return activity;
    }

    @Test
    public void changedPasswordThenLogsInFromTheLoginScreen() throws Exception {
        TestCompany company = TestCompany.loggedIn(context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_change_password);
        // The request is kept only to deliver the result back to the login screen later.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ChangePasswordActivity.class.getName(), request.intent.getComponent().getClassName());

        ChangePasswordActivity activity = change(TestCompany.PASSWORD, "newpass2", "newpass2");
        // Finishing is the sign that the server accepted the change.
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("newpass2", PreferenceHelper.instance().getPassword(context));

        // Handing back the result fills the login screen's password field with the new password.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals("newpass2", ((EditText) login.findViewById(R.id.password)).getText().toString());
        login.findViewById(R.id.logon_button).performClick();
        // The success dialog shows that the new password logs in, and the server must now refuse
        // the old one.
        TestServer.waitFor(() -> LoginScreens.shown(login, LoginFragment.LoginSuccessfulDialog.class) != null);
        assertTrue(NetworkUtilitiesSpring.instance().validateCredentials(context, TestCompany.USER, TestCompany.PASSWORD, company.code)
                .hasErrorMessage());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() throws Exception {
        TestCompany company = TestCompany.loggedIn(context);
        ChangePasswordActivity activity = change("wrong", "newpass2", "newpass2");
        // The server's refusal appears as an info dialog; the screen stays open and nothing
        // changes, locally or on the server.
        TestServer.waitFor(() -> LoginScreens.shown(activity, SSInfoDialogFragment.class) != null);
        assertFalse(activity.isFinishing());
        assertEquals(TestCompany.PASSWORD, PreferenceHelper.instance().getPassword(context));
        assertFalse(NetworkUtilitiesSpring.instance().validateCredentials(context, TestCompany.USER, TestCompany.PASSWORD, company.code)
                .hasErrorMessage());
    }

    @Test
    public void differingNewPasswordsAreRefusedOnTheScreen() throws Exception {
        TestCompany.loggedIn(context);
        ChangePasswordActivity activity = change(TestCompany.PASSWORD, "newpass2", "newpass3");
        // A single idle is enough because the mismatch is caught on the screen, before any server
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        EditText repeat = activity.findViewById(R.id.new_password2);
        // The error is set on the repeat field, not on the first new password.
        assertEquals(activity.getString(R.string.error_passwords_do_not_match), repeat.getError().toString());
        assertFalse(activity.isFinishing());
    }
}

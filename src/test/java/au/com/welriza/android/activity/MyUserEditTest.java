/*
 * Robolectric tests for the screen where the logged-in user edits their own name and e-mail. Each
 * test logs a test company in, builds MyUserEditActivity, works its fields and menu, and then
 * checks the activity's result, the errors set on its fields, the local AppUser row or the
 * activity it starts next. LoginScreens resets the install before each test and calls quiet after
 * it.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyUserEditActivity / MyUserEditFragment: the logged-in user's own name and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MyUserEditTest {

    /**
     * The Robolectric application context, shared by setup, teardown and every test in the class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        // Runs before every test so that no test sees a login, user or sync left behind by an
        // earlier one.
        LoginScreens.freshInstall(context);
    }

    @After
    public void quiet() throws Exception {
        LoginScreens.quiet();
    }

    @Test
    public void changedNameAndEmailAreSavedAndReachTheServer() throws Exception {
        TestCompany company = TestCompany.loggedIn(context);
        MyUserEditActivity activity = Robolectric.buildActivity(MyUserEditActivity.class).setup().get();
        // The username is shown as a read-only label, and it must match the user TestCompany
        // logged in.
        assertEquals(TestCompany.USER, ((TextView) activity.findViewById(R.id.username)).getText().toString());
        ((EditText) activity.findViewById(R.id.name)).setText("Olive Owner");
        ((EditText) activity.findViewById(R.id.email)).setText(company.code + ".olive@example.com");
        // Tapping done both checks the fields and starts the save.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // The save does not finish at once, so the test polls until the activity closes before
        // reading its result.
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // the save starts a sync, which is skipped while another runs: then the next sync sends the
        // change, and the server finds the user by the new address
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning()
                && DatabaseSynchHelper.instance().runSync(context).getResultCode() == 0
                && !NetworkUtilitiesSpring.instance()
                        .forgotCredentials(context, "USER", null, company.code + ".olive@example.com", company.code).hasErrorMessage());
        // The local row is read back by username, because the test expects the username to stay
        // the same while name and e-mail change.
        AppUser user = AppUser.getByUsername(context, TestCompany.USER);
        assertEquals("Olive Owner", user.getName());
        assertEquals(company.code + ".olive@example.com", user.getEmail());
    }

    @Test
    public void invalidOrTakenEmailIsRefused() throws Exception {
        TestCompany.loggedIn(context);
        MyUserEditActivity activity = Robolectric.buildActivity(MyUserEditActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.email);
        email.setText("owner-at-example");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // Runs the posted main-thread work so that the validation's error is set on the field
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        // A refused save must leave the screen open with its input.
        assertFalse(activity.isFinishing());

        AppUser other = new AppUser();
        other.setUsername("other");
        other.setName("Other");
        other.setEmail("other@example.com");
        other.setPassword("pass99");
        other.setDisabled(false);
        // Stores a second user whose address is already taken. It is only a local row and needs no
        // server round trip.
        AppUser.updateOrAdd(context, other);
        // a space left by the keyboard does not make another user's address a new one
        email.setText("other@example.com ");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_user_email_already_used), email.getError().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changePasswordButtonOpensTheChangePasswordScreen() throws Exception {
        TestCompany.loggedIn(context);
        MyUserEditActivity activity = Robolectric.buildActivity(MyUserEditActivity.class).setup().get();
        // The button only opens another screen, so the next started intent is all that is checked.
        activity.findViewById(R.id.change_password_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
    }
}

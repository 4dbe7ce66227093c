/*
 * Tests the screen where an administrator sets a user's password, using Robolectric and the test
 * server. One test saves matching passwords for the logged-in user and checks that both the stored
 * login and the server accept the new one. The other saves differing passwords and checks that the
 * screen refuses them and leaves the stored password alone. Each test starts from a fresh install,
 * logs in through TestCompany, then calls reset.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ResetPasswordActivity / ResetPasswordFragment: an administrator sets a user's password. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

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
     * Builds and fully sets up the activity, types both fields and presses save. It returns the
     * activity so the caller can inspect errors, dialogs and the result, since the save may finish
     * later.
     */
    private static ResetPasswordActivity reset(String new1, String new2) {
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.new_password1)).setText(new1);
        ((EditText) activity.findViewById(R.id.new_password2)).setText(new2);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        return activity;
    }

    @Test
    public void resettingTheOwnPasswordAlsoUpdatesTheStoredLogin() throws Exception {
        TestCompany company = TestCompany.loggedIn(context);
        ResetPasswordActivity activity = reset("reset22", "reset22");
        Spinner users = activity.findViewById(R.id.user_spinner);
        // The user spinner starts on the current user, so this reset changes the logged-in user's
        // own password.
        assertEquals(AppUser.getCurrentUser(context).getId(), ((AppUser) users.getSelectedItem()).getId());
        // Success shows as the fragment's dialog once the server call returns, so the test polls
        // for it.
        TestServer.waitFor(() -> LoginScreens.shown(activity, ResetPasswordFragment.SuccessDialog.class) != null);
        assertEquals("reset22", PreferenceHelper.instance().getPassword(context));
        // Asking the server directly shows the new password was applied there, not only in local
        // preferences.
        assertFalse(NetworkUtilitiesSpring.instance().validateCredentials(context, TestCompany.USER, "reset22", company.code)
                .hasErrorMessage());

        AlertDialog dialog = (AlertDialog) LoginScreens.shown(activity, ResetPasswordFragment.SuccessDialog.class).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click, so the activity result is set
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void differingPasswordsAreRefusedOnTheScreen() throws Exception {
        TestCompany.loggedIn(context);
        ResetPasswordActivity activity = reset("reset22", "reset23");
        // Lets any queued validation run before the field's error is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText first = activity.findViewById(R.id.new_password1);
        assertEquals(activity.getString(R.string.error_passwords_do_not_match), first.getError().toString());
        // The stored password is still the one TestCompany logged in with, so the refused save
        // changed nothing.
        assertEquals(TestCompany.PASSWORD, PreferenceHelper.instance().getPassword(context));
    }
}

/*
 * Drives StartActivity under Robolectric through each way it can route: to the login popup on
 * first use, straight to MainActivity for a logged-in user, to a no-user dialog when a login
 * returns without a user, and to closing when the login is cancelled. Each test builds the
 * activity and lets the main looper run for a simulated second. It then reads the next started
 * intent from the activity's shadow. Results from the popup are handed back to StartActivity by
 * hand with receiveResult.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.WelriZaApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start: StartActivity, the login popup it opens, and the main screen after a login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before every test, so each one starts from the state LoginScreens.freshInstall leaves.
     */
    @Before
    public void freshInstall() throws Exception {
        LoginScreens.freshInstall(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs after every test, including one that fails.
     */
    @After
    public void quiet() throws Exception {
        LoginScreens.quiet();
    }

    @Test
    public void firstUseRoutesToTheLoginPopup() {
        // Fails early if Robolectric did not create the app's own WelriZaApplication, so a routing
        // failure below is not blamed on the wrong application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WelriZaApplication);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // One second of simulated time on the main looper lets work that StartActivity posted,
        // delayed callbacks included, run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivityPopup.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginThroughThePopupOpensTheMainScreenWithItsDrawer() throws Exception {
        // The company made here supplies the code typed into the form; the user and password are
        // TestCompany's constants.
        TestCompany company = TestCompany.create(RuntimeEnvironment.getApplication());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent loginIntent = shadowOf(start).getNextStartedActivity();

        // The popup is built from the intent StartActivity actually started, so it sees the same
        // extras.
        LoginActivityPopup popup = Robolectric.buildActivity(LoginActivityPopup.class, loginIntent).setup().get();
        popup.findViewById(R.id.display_login_button).performClick();
        LoginScreens.typeLogin(popup, company.code, TestCompany.USER, TestCompany.PASSWORD);
        popup.findViewById(R.id.logon_button).performClick();
        // The login completes asynchronously; waitFor polls until the popup finishes, after which
        // its result code can be read.
        TestServer.waitFor(popup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // The popup's OK is fed back to StartActivity, which must then start MainActivity and
        // finish itself.
        shadowOf(start).receiveResult(loginIntent, Activity.RESULT_OK, null);
        Intent mainIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Drains the main-thread work left by MainActivity's setup before the drawer is opened.
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so isDrawerOpen is true at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        View customers = main.findViewById(R.id.left_menu_customers);
        // The customers entry becomes visible only after asynchronous work, so the click waits for
        // it.
        TestServer.waitFor(() -> customers.getVisibility() == View.VISIBLE);
        customers.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the entry must place WorkWithCustomersFragment in content_main.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof WorkWithCustomersFragment);
    }

    @Test
    public void loggedInUserGoesStraightToTheMainScreen() throws Exception {
        // With a user already logged in, StartActivity skips the popup entirely.
        TestCompany.loggedIn(RuntimeEnvironment.getApplication());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void loginReturningWithoutAUserShowsTheNoUserDialogAndTheLoginAgain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent loginIntent = shadowOf(start).getNextStartedActivity();

        // No login was performed in this test, so this OK result has no user behind it and
        // StartActivity must stay open and show the no-user dialog.
        shadowOf(start).receiveResult(loginIntent, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.message_no_user_found), shadowOf(dialog).getMessage().toString());
        assertFalse(start.isFinishing());
        // The neutral button dismisses the dialog; after the looper idles, the login popup has
        // been started again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivityPopup.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledLoginClosesTheApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent loginIntent = shadowOf(start).getNextStartedActivity();
        // A cancelled login finishes StartActivity and starts nothing else.
        shadowOf(start).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}

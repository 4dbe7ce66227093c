/*
 * Robolectric tests that drive the company logo screen against the test server and check what the
 * server stored. Each test starts with CompanyScreenSupport.newTest, a logged-in company and the
 * read-images permission, then uses uploadFromGallery to run the picker, the confirm dialog and
 * the upload. Assertions read the tenant through onServer, which reloads it from the server first.
 * CompanyScreenSupport.endTest runs after every test, so background work and shared statics do not
 * carry into the next test.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.dialog.ConfirmUseCompanyLogoDialog;
import au.com.welriza.android.model.Tenant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The company logo popup: a picture picked in the gallery becomes the logo on the server, shows in
 * the preview, has its transparency saved and can be removed.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyLogoScreensTest {

    private Context context;
    private FragmentActivity logo;

    /**
     * newTest has to run before the screen is built, because it clears and reinstalls the default
     * event bus that the screen will use.
     */
    @Before
    public void open() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        logo = Robolectric.buildActivity(CompanyLogoActivity.class).setup().get();
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    /**
     * Waits for the app's work to finish, reloads the company's content from the server, then
     * reads the tenant again, so the values come from the server and not from what the screen
     * holds.
     */
    private Tenant onServer() throws Exception {
        CompanyScreenSupport.reloadFromServer(context);
        return Tenant.getTenant(context);
    }

    /**
     * Tapping upload starts a chooser that wraps an ACTION_PICK intent. The gallery's answer is
     * fed back as a result, the use-logo dialog is confirmed, and the method returns only once the
     * logo image form is shown.
     */
    private void uploadFromGallery() throws Exception {
        logo.findViewById(R.id.upload_logo_button).performClick();
        // Runs the click's posted main-thread work, so the chooser has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(logo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A 1400 by 600 PNG, wider than it is tall, passed back by file URI as a gallery app would
        // pass it.
        Uri picture = CompanyScreenSupport.galleryPicture(context, 1400, 600);
        shadowOf(logo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();
        CompanyScreenSupport.confirm(logo, ConfirmUseCompanyLogoDialog.class);
        CompanyScreenSupport.waitForBackgroundWork();
        // Polls until the image form is shown, which is the only sign this method uses that the
        // upload has finished.
        TestServer.waitFor(() -> logo.findViewById(R.id.company_logo_image_form).isShown());
    }

    @Test
    public void aGalleryPictureBecomesTheLogoOnTheServerAndInThePreview() throws Exception {
        uploadFromGallery();

        logo.findViewById(R.id.preview_button).performClick();
        Intent view = CompanyScreenSupport.startedBy(logo);
        assertEquals("application/pdf", view.getType());
        // Counts only the image objects on the preview's first page; exactly one is expected, the
        // uploaded logo.
        assertEquals(1, CompanyScreenSupport.pdfImages(context, view));

        assertNotNull(onServer().getCompanyLogoContent());
    }

    @Test
    public void theTransparencyChoiceIsSavedAndTheLogoCanBeRemoved() throws Exception {
        uploadFromGallery();
        ((CheckBox) logo.findViewById(R.id.adjust_logo_transparency)).setChecked(true);
        // Saving through the menu finishes the screen, so a new screen is built before the remove
        // step.
        shadowOf(logo).clickMenuItem(R.id.menu_save);
        assertTrue(logo.isFinishing());
        assertTrue(onServer().getCompanyLogoAdjustTransparency());

        logo = Robolectric.buildActivity(CompanyLogoActivity.class).setup().get();
        logo.findViewById(R.id.remove_logo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the logo only happens after its confirm dialog is accepted.
        CompanyScreenSupport.confirm(logo, CompanyLogoFragment.ConfirmRemoveCompanyLogoDialog.class);
        TestServer.waitFor(() -> logo.findViewById(R.id.company_logo_not_found_text).isShown());
        assertNull(onServer().getCompanyLogoContent());
    }
}

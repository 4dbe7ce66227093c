/*
 * Robolectric tests for the company signature editor. They run in native graphics mode, so drawing
 * and image handling go through real graphics code. Each test builds the editor after newTest with
 * a logged-in company, acts on it, and saves through the menu. It then checks the tenant after
 * onServer has reloaded it from the server. endTest drains background work and clears shared
 * statics after each test.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.Tenant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The company signature popup: a signature drawn with the finger or a picture from the gallery is
 * saved with the signatory and where it is printed, and can be removed again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanySignatureScreensTest {

    private Context context;
    private FragmentActivity signature;

    @Before
    public void open() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        signature = Robolectric.buildActivity(CompanySignatureEditActivity.class).setup().get();
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    private Tenant onServer() throws Exception {
        CompanyScreenSupport.reloadFromServer(context);
        return Tenant.getTenant(context);
    }

    /**
     * Takes an even count of at least two values, read as x, y pairs. The first pair is the finger
     * down, each later pair is a move at down plus i times 10 ms, and the last pair is the finger
     * up. With ten values the moves come at +20 to +80 ms and the up at (260, 120) at +100 ms.
     */
    private void stroke(View pad, float... xy) {
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    @Test
    public void aDrawnSignatureIsSaved() throws Exception {
        // The drawing pad is the first child of the signature form, not a view with its own id.
        View pad = ((LinearLayout) signature.findViewById(R.id.company_signature_form)).getChildAt(0);
        assertTrue(pad.isShown());
        stroke(pad, 20, 100, 60, 40, 120, 150, 200, 60, 260, 120);

        shadowOf(signature).clickMenuItem(R.id.menu_save);
        assertTrue(signature.isFinishing());
        // A save that stored something returns RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());

        Tenant tenant = onServer();
        assertNotNull(tenant.getCompanySignatureContent());
        // A drawn signature is sent as PNG.
        assertEquals("image/png", tenant.getCompanySignatureContentType());
    }

    @Test
    public void nothingDrawnAndNothingChangedSavesNothing() throws Exception {
        // With nothing drawn and nothing changed, the screen still finishes, but the server gets
        // no signature.
        shadowOf(signature).clickMenuItem(R.id.menu_save);
        assertTrue(signature.isFinishing());
        assertNull(onServer().getCompanySignatureContent());
    }

    @Test
    public void onlyTheSignatoryChangedSavesNoBlankSignature() throws Exception {
        ((TextView) signature.findViewById(R.id.signatory_name)).setText("Ann Smith");
        shadowOf(signature).clickMenuItem(R.id.menu_save);
        assertTrue(signature.isFinishing());
        Tenant tenant = onServer();
        assertEquals("Ann Smith", tenant.getCompanySignatoryName());
        assertNull(tenant.getCompanySignatureContent());
    }

    @Test
    public void aGalleryPictureIsSavedWithItsSignatoryAndPrintChoicesAndCanBeRemoved() throws Exception {
        signature.findViewById(R.id.upload_signature_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(signature).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Unlike the logo, the picked picture is used without a confirm dialog. It is loaded in
        // the background, so the wait and idle come before checking the views.
        shadowOf(signature).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(CompanyScreenSupport.galleryPicture(context, 600, 200)));
        CompanyScreenSupport.waitForBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        // Once a picture is chosen, the image view takes the place of the drawing form.
        assertTrue(signature.findViewById(R.id.company_signature_image).isShown());
        assertFalse(signature.findViewById(R.id.company_signature_form).isShown());

        ((TextView) signature.findViewById(R.id.signatory_name)).setText("Ann Smith");
        ((CompoundButton) signature.findViewById(R.id.quote_print_selection)).setChecked(false);
        shadowOf(signature).clickMenuItem(R.id.menu_save);
        Tenant tenant = onServer();
        assertNotNull(tenant.getCompanySignatureContent());
        assertEquals("Ann Smith", tenant.getCompanySignatoryName());
        assertFalse(tenant.getCompanySignaturePrintOnQuote());
        assertTrue(tenant.getCompanySignaturePrintOnInvoice());

        // A new editor is built to remove the signature, because the save finished the last one.
        // Accepting the remove dialog finishes this one too.
        signature = Robolectric.buildActivity(CompanySignatureEditActivity.class).setup().get();
        signature.findViewById(R.id.remove_signature_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CompanyScreenSupport.confirm(signature, CompanySignatureEditActivity.CompanySignatureEditFragment.ConfirmRemoveCompanySignatureDialog.class);
        assertTrue(signature.isFinishing());
        assertNull(onServer().getCompanySignatureContent());
    }
}

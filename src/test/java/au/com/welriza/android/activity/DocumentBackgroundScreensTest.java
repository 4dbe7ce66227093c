/*
 * Drives the document background screens of a logged-in company under Robolectric with native
 * graphics. imagesOf walks from the background screen through the category popup to the images
 * popup, starting each activity from the intent the one before produced, and choose confirms the
 * image on the pager's current page. After each change the tests reload the tenant from the server
 * and check its stored background id, name, content and transparency. CompanyScreenSupport's
 * newTest and endTest bracket each test.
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
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.dialog.ConfirmUseDocumentBackgroundDialog;
import au.com.welriza.android.model.DocumentBackgroundImage;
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
 * Document background: a predefined one chosen by category, or the company's own picture, with
 * its transparency, previewed and removed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentBackgroundScreensTest {

    private Context context;
    /**
     * Reassigned by the second test, which reopens the screen after each change so it shows the
     * stored state.
     */
    private FragmentActivity background;

    @Before
    public void open() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
        // Granted in advance, so the upload flow can go to the gallery without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Built without an intent; setup runs the whole create, start and resume cycle.
        background = Robolectric.buildActivity(DocumentBackgroundActivity.class).setup().get();
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    private Tenant onServer() throws Exception {
        // Replaces the local tenant with the server's copy, so the assertions check what the
        // server stored.
        CompanyScreenSupport.reloadFromServer(context);
        return Tenant.getTenant(context);
    }

    /** The category popup, then the images popup of the category tapped in it. */
    private FragmentActivity imagesOf(String category) throws Exception {
        background.findViewById(R.id.select_document_background_button).performClick();
        // Robolectric does not start activities by itself, so the intent recorded here is replayed
        // into a new activity.
        Intent categories = shadowOf(background).getNextStartedActivity();
        FragmentActivity categoryPopup = Robolectric.buildActivity(SelectDocumentBackgroundCategoryActivity.class, categories).setup().get();
        android.widget.ListView list = categoryPopup.findViewById(android.R.id.list);
        // The categories load in the background; the adapter is set only once they arrive.
        TestServer.waitFor(() -> list.getAdapter() != null);
        // The test server offers exactly two categories, so if the wanted one is not in row 0 it
        // is in row 1.
        assertEquals(2, list.getCount());
        // The equality of two booleans picks the row: with "Corners" in row 0 and "Borders"
        // wanted, false == true gives row 1; with "Borders" in row 0 and "Borders" wanted, true ==
        // true gives row 0.
        int row = "Borders".equals(String.valueOf(list.getItemAtPosition(0))) == "Borders".equals(category) ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, row);
        Intent images = shadowOf(categoryPopup).getNextStartedActivity();
        // The images popup is told which category it shows through the categoryName extra.
        assertEquals(category, images.getStringExtra("categoryName"));
        return Robolectric.buildActivity(DocumentBackgroundImagesDisplayActivity.class, images).setup().get();
    }

    /** Taps the image the images popup shows and confirms its use; returns its id. */
    private static String choose(FragmentActivity images) {
        ViewPager pager = images.findViewById(R.id.pager);
        // ViewPager also keeps neighbouring pages, so the page wanted is the resumed PageFragment
        // whose "position" argument equals the current item.
        DocumentBackgroundImageViewerFragment.PageFragment page = (DocumentBackgroundImageViewerFragment.PageFragment) images
                .getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DocumentBackgroundImageViewerFragment.PageFragment && f.isResumed()
                        && ((DocumentBackgroundImageViewerFragment.PageFragment) f).getArguments().getInt("position") == pager.getCurrentItem())
                .findFirst().get();
        // Read before the tap, because the popup finishes after the confirmation.
        String chosen = page.getImageId();
        page.getView().findViewById(R.id.image).performClick();
        // The tap's confirmation dialog is shown through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        CompanyScreenSupport.confirm(images, DocumentBackgroundImageViewerFragment.ConfirmUsePredefinedDocumentBackgroundDialog.class);
        // The popup finishes once the choice is saved.
        TestServer.waitFor(images::isFinishing);
        return chosen;
    }

    @Test
    public void aPredefinedBackgroundIsPreviewedAndChosenFromItsCategory() throws Exception {
        FragmentActivity images = imagesOf("Borders");
        ViewPager pager = images.findViewById(R.id.pager);
        // The Borders category holds two images on the test server.
        assertEquals(2, pager.getAdapter().getCount());

        images.findViewById(R.id.preview_button).performClick();
        Intent view = CompanyScreenSupport.startedBy(images);
        // The preview starts a viewer intent, for which CompanyScreenSupport.pdfImages must report
        // 1.
        assertEquals(1, CompanyScreenSupport.pdfImages(context, view));

        String chosen = choose(images);
        assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());

        Tenant tenant = onServer();
        assertEquals(chosen, tenant.getSelectedDocumentBackgroundId());
        // The stored name must be the chosen image's name as kept in the local database.
        assertEquals(((DocumentBackgroundImage) DocumentBackgroundImage.getEntityForId(context, DocumentBackgroundImage.class, chosen)).getName(),
                tenant.getDocumentBackgroundName());
        assertNotNull(tenant.getDocumentBackgroundContent());
    }

    @Test
    public void ownPictureIsUploadedItsTransparencySavedAndRemovedAgain() throws Exception {
        // first a predefined background whose transparency may not be changed: no slider
        choose(imagesOf("Corners"));
        // Waits for the save and its sync before reopening, so the new screen reads the chosen
        // background.
        CompanyScreenSupport.waitForBackgroundWork();
        background = Robolectric.buildActivity(DocumentBackgroundActivity.class).setup().get();
        assertTrue(background.findViewById(R.id.document_background_image_form).isShown());
        // With the predefined Corners background the transparency slider stays hidden.
        assertFalse(background.findViewById(R.id.transparency_bar).isShown());

        background.findViewById(R.id.upload_document_background_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The upload asks for confirmation first and only then starts the chooser.
        CompanyScreenSupport.confirm(background, DocumentBackgroundFragment.ConfirmUploadDocumentBackgroundDialog.class);
        Intent chooser = shadowOf(background).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result is a picture of 800 by 1120 pixels that CompanyScreenSupport places
        // in the gallery.
        shadowOf(background).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(CompanyScreenSupport.galleryPicture(context, 800, 1120)));
        shadowOf(Looper.getMainLooper()).idle();
        // A second confirmation accepts the picture as the background.
        CompanyScreenSupport.confirm(background, ConfirmUseDocumentBackgroundDialog.class);
        TestServer.waitFor(() -> background.findViewById(R.id.document_background_image_form).isShown());
        // the upload's sync refreshes the screen from the stored tenant; the user drags after it
        CompanyScreenSupport.waitForBackgroundWork();
        // Delivers what the background work posted before the slider is moved.
        shadowOf(Looper.getMainLooper()).idle();

        // the own picture's transparency can be set again
        assertTrue(background.findViewById(R.id.transparency_bar).isShown());
        ((SeekBar) background.findViewById(R.id.transparency_bar)).setProgress(70);
        // Saving writes the transparency and closes the screen.
        shadowOf(background).clickMenuItem(R.id.menu_save);
        assertTrue(background.isFinishing());
        Tenant tenant = onServer();
        assertNotNull(tenant.getDocumentBackgroundContent());
        // An own picture clears the id of any predefined background.
        assertNull(tenant.getSelectedDocumentBackgroundId());
        assertEquals(Integer.valueOf(70), tenant.getDocumentBackgroundTransparency());

        // Reopened so that the removal starts from the stored state.
        background = Robolectric.buildActivity(DocumentBackgroundActivity.class).setup().get();
        background.findViewById(R.id.remove_document_background_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CompanyScreenSupport.confirm(background, DocumentBackgroundFragment.ConfirmRemoveDocumentBackgroundDialog.class);
        // The "not found" text shows once the removal has gone through.
        TestServer.waitFor(() -> background.findViewById(R.id.document_background_not_found_text).isShown());
        assertNull(onServer().getDocumentBackgroundContent());
    }
}

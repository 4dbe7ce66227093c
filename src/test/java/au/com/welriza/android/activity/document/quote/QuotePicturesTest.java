/*
 * Drives a saved quote's picture flow end to end on Robolectric, the way a user would. A gallery
 * pick or a camera shot is chosen from the add-picture chooser and given a comment. The picture
 * screen then edits, views and deletes it. Each test starts from the same saved one-line quote
 * open on its display screen. Saving runs in the background, so every check re-reads the quote
 * from storage through images() and polls with TestServer.waitFor until the stored state catches
 * up, rather than asserting straight after a click.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentImageViewerFragment;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Outputs;
import au.com.welriza.android.activity.document.Pictures;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Quote;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pictures of a quote: added from the gallery or the camera, then edited, viewed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class QuotePicturesTest extends DocumentTestBase {

    /**
     * Set once per test by savedQuote; only its id is used afterwards, because its in-memory
     * images never change.
     */
    private Quote quote;
    private QuoteDisplayActivity display;

    /**
     * Runs before each test: a customer and a priced item are created, the quote is saved with one
     * line of quantity "1", and its display screen is started.
     */
    @Before
    public void savedQuote() {
        String customer = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null).getId();
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        quote = DocumentSteps.newSaved(main, customer, tap.getId(), "1", Quote.class);
        display = Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quote.getId()));
    }

    /**
     * Reads the quote again from storage on every call, so a lambda passed to waitFor sees images
     * written by background saves after the call that started them.
     */
    private List<Image> images() {
        return DocumentSteps.reload(Quote.class, quote.getId()).getImages();
    }

    @Test
    public void galleryPictureIsAttachedAndShown() throws Exception {
        Intent chooser = Pictures.openChooser(display, R.id.menu_add_picture);
        // The add-picture menu wraps a pick intent in a chooser; the camera option is reached
        // through the same chooser in the next test.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Pictures.pickFromGallery(display, chooser, Pictures.galleryPicture(display, "tap.jpg"), "Old tap");
        // Polled, not asserted, because attaching the picture finishes after pickFromGallery
        // returns.
        TestServer.waitFor(() -> images().size() == 1);

        Image image = images().get(0);
        assertEquals("Old tap", image.getComment());
        assertEquals("tap.jpg", image.getFilename());
        // The name is the filename without its extension: "tap.jpg" gives "tap".
        assertEquals("tap", image.getName());
        assertTrue(image.getContent().length > 0);
        // The images row on the display becomes visible only once a picture is attached; the next
        // test clicks this row, so it waits for it first.
        TestServer.waitFor(() -> display.findViewById(R.id.images_form).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cameraPictureIsAttached() throws Exception {
        Intent chooser = Pictures.openChooser(display, R.id.menu_add_picture);

        Pictures.takeWithCamera(display, chooser, "New tap");
        TestServer.waitFor(() -> images().size() == 1);

        assertEquals("New tap", images().get(0).getComment());
    }

    @Test
    public void pictureIsEditedViewedAndDeletedInThePictureScreen() throws Exception {
        Intent chooser = Pictures.openChooser(display, R.id.menu_add_picture);
        Pictures.pickFromGallery(display, chooser, Pictures.galleryPicture(display, "tap.jpg"), "Old tap");
        TestServer.waitFor(() -> images().size() == 1);
        TestServer.waitFor(() -> display.findViewById(R.id.images_form).getVisibility() == View.VISIBLE);

        display.findViewById(R.id.images_form).performClick();
        // The activity the click started is taken from the shadow's started intents and then
        // launched by hand.
        FragmentActivity pictures = Screens.start(Screens.nextStarted(display));
        assertEquals(QuoteImagesDisplayActivity.class, pictures.getClass());

        shadowOf(pictures).clickMenuItem(R.id.menu_edit);
        FragmentActivity edit = Screens.start(Screens.nextStarted(pictures));
        assertEquals(QuoteImageEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.comment)).setText("Tap before the job");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // The stored comment is read only once the edit screen is finishing, which the test treats
        // as the point at which the new comment has been saved.
        TestServer.waitFor(edit::isFinishing);
        assertEquals("Tap before the job", images().get(0).getComment());

        // Returns to the picture screen so that the next menu click goes to it, not to the screen
        // it just opened.
        Screens.back(pictures);
        shadowOf(pictures).clickMenuItem(R.id.menu_view);
        Intent view = Screens.nextStarted(pictures);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data URI must point at readable content, not just carry the right
        // action.
        assertNotNull(Outputs.read(app, view.getData()));

        Screens.back(pictures);
        shadowOf(pictures).clickMenuItem(R.id.menu_delete);
        // Deletion waits for the confirmation dialog; only its positive button deletes, and the
        // picture screen then finishes itself.
        Screens.click(Screens.dialog(pictures, DocumentImageViewerFragment.ConfirmDeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(pictures::isFinishing);
        assertEquals(0, images().size());
    }
}

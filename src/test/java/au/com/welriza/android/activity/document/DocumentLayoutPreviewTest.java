/*
 * Opens the document background screen, taps its preview button and checks that the intent it
 * starts asks to view a PDF whose content really is a PDF.
 */
package au.com.welriza.android.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.DocumentBackgroundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sample document (DocumentPreviewFragment, PreviewDocumentTask) shown while choosing a layout. */
@RunWith(RobolectricTestRunner.class)
public class DocumentLayoutPreviewTest extends DocumentTestBase {

    @Test
    public void previewOpensTheSampleDocumentPdf() {
        FragmentActivity background = Screens.start(new Intent(app, DocumentBackgroundActivity.class));

        background.findViewById(R.id.preview_button).performClick();
        // The preview is not rendered in the test; it is captured as the next activity the screen
        // asked to start.
        Intent view = Screens.nextStarted(background);

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The bytes are read back through the intent's URI, which depends on the FileProvider
        // paths the base class renews for each test.
        assertTrue(Outputs.isPdf(Outputs.read(app, view.getData())));
    }
}

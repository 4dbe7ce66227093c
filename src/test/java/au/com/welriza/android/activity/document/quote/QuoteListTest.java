/*
 * Works the quote list in the main screen. It covers new quotes made through the add flow and
 * saved with one line, a new quote left by back and discarded, and the search box and list
 * filters. Each test seeds its own customers and item and opens the quotes list from the left
 * menu. It then counts and reads the list's rows through DocumentSteps after getting back to the
 * list, either with Screens.back or with a result passed by hand.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Quote;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The quote list: a new quote from the floating add button, search, filter, and a discarded draft. */
@RunWith(RobolectricTestRunner.class)
public class QuoteListTest extends DocumentTestBase {

    @Test
    public void newQuoteIsSavedNumberedAndListed() {
        Customer ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", "0299999999", null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);

        Quote quote = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "2", Quote.class);

        // getNumber gives a Long, so the expected value is boxed as Long; an int boxed to Integer
        // would never equal it. The first quote saved in the test's store is numbered 1.
        assertEquals(Long.valueOf(1), quote.getNumber());
        assertEquals(ann.getId(), quote.getCustomerId());
        assertEquals("ann@example.com", quote.getAddress().getEmail());
        assertEquals(1, quote.getDetails().size());
        // One line of 2 x 110 with no customer discount gives 220.00.
        assertEquals(0, new BigDecimal("220.00").compareTo(quote.getTotalAmount()));
        // Back on the list, exactly one row must appear.
        Screens.back(main);
        DocumentSteps.waitForRows(main, 1);
    }

    @Test
    public void discardedNewQuoteIsDeleted() {
        Customer ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        Intent displayIntent = DocumentSteps.add(main, ann.getId());
        QuoteDisplayActivity display = Screens.start(displayIntent);
        DocumentSteps.addLine(display, tap.getId(), "1", null);
        String id = displayIntent.getStringExtra(DocumentSteps.DOCUMENT_ID);
        // The quote is already in the store from the add step, before any save by the user.
        assertNotNull(DocumentSteps.reload(Quote.class, id));

        // Back on the new quote opens a discard question; the positive button chooses to discard.
        display.onBackPressed();
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The display's result is passed to main so the list can refresh after the discard.
        Screens.returnResult(main, displayIntent, display);

        // The deletion is awaited rather than asserted at once, as it finishes after the dialog
        // closes.
        TestServer.waitFor(() -> DocumentSteps.reload(Quote.class, id) == null);
        DocumentSteps.waitForRows(main, 0);
    }

    @Test
    public void searchAndFilterNarrowTheList() {
        Customer ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        Customer zed = DocumentFixtures.customer(app, "Zed Roofing", "zed@example.com", null, null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        Quote annsQuote = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "1", Quote.class);
        Quote zedsQuote = DocumentSteps.newSaved(main, zed.getId(), tap.getId(), "1", Quote.class);
        // Zed's quote ran out last month
        zedsQuote.setValidUntil(new Date(System.currentTimeMillis() - 30 * 86400000L));
        DomainDBEntity.updateOrAdd(app, zedsQuote);
        Screens.back(main);
        DocumentSteps.waitForRows(main, 2);

        // "Zed" matches only Zed Roofing's quote, and the empty search after it brings both rows
        // back.
        DocumentSteps.search(main, "Zed");
        DocumentSteps.waitForRows(main, 1);
        assertEquals(zedsQuote.getId(), DocumentSteps.rowId(main, 0));
        DocumentSteps.search(main, "");
        DocumentSteps.waitForRows(main, 2);

        DocumentSteps.filter(main, QuoteListFilterItem.EXPIRED.getTranslatedName());
        DocumentSteps.waitForRows(main, 1);
        assertEquals(zedsQuote.getId(), DocumentSteps.rowId(main, 0));
        // EXPIRED is tapped a second time before NOT_EXPIRED, and the list then shows only Ann's
        // quote, whose validity was left untouched.
        DocumentSteps.filter(main, QuoteListFilterItem.EXPIRED.getTranslatedName());
        DocumentSteps.filter(main, QuoteListFilterItem.NOT_EXPIRED.getTranslatedName());
        DocumentSteps.waitForRows(main, 1);
        assertEquals(annsQuote.getId(), DocumentSteps.rowId(main, 0));
    }
}

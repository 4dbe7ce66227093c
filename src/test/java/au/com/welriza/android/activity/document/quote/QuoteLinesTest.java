/*
 * Covers a quote's lines from both ends: the line screen, where a line is created and edited, and
 * the list on the quote display, where lines are tapped, long-pressed and removed. Setup makes a
 * quote for Ann with no lines and a Tap item priced 110. Tests add a line either through
 * newLineScreen or through DocumentSteps.addLine, then change it and read the quote back from the
 * store. The asserted figures follow one chain: price times quantity gives the amount, the
 * discount percent comes off it, and GST is the tax part already inside the result. The lines
 * helper waits for the list's adapter, so every list test calls it before touching rows.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.dialog.ConfirmDeleteDocumentDetailDialog;
import au.com.welriza.android.activity.document.DocumentDetailEditFragment;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding, editing and deleting a quote's lines (QuoteDetailEditActivity, the line list). */
@RunWith(RobolectricTestRunner.class)
public class QuoteLinesTest extends DocumentTestBase {

    /**
     * Item shared by all tests; one test changes its stored price after a line has already copied
     * it.
     */
    private Item tap;
    private QuoteDisplayActivity display;
    private String quoteId;

    @Before
    public void newQuote() {
        Customer ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        Intent intent = DocumentSteps.add(main, ann.getId());
        display = Screens.start(intent);
        // Id of the quote the display edits, taken from the intent that opened it; quote() reloads
        // by it.
        quoteId = intent.getStringExtra(DocumentSteps.DOCUMENT_ID);
    }

    /**
     * Reloads from the store on every call, so a test that calls it twice sees the state at each
     * point rather than one cached copy.
     */
    private Quote quote() {
        return DocumentSteps.reload(Quote.class, quoteId);
    }

    /**
     * The list's adapter is set only after the display loads its lines, so this waits until one
     * exists; reading rows earlier would find an empty list.
     */
    private ListView lines() {
        ListView list = display.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Opens the detail screen for a new line with the item picked. */
    private Activity newLineScreen() {
        // The add menu starts the line screen, and that screen starts an item picker; answering
        // the picker with the Tap's id fills the line from the item.
        shadowOf(display).clickMenuItem(R.id.menu_add_detail);
        Activity detail = Screens.start(Screens.nextStarted(display));
        Screens.pick(detail, Screens.nextStarted(detail), tap.getId());
        return detail;
    }

    @Test
    public void newLineTakesItemPriceAndShowsItsAmounts() {
        Activity detail = newLineScreen();
        // The price field shows the item's 110 as entered, with no scale added.
        assertEquals("110", ((EditText) detail.findViewById(R.id.price)).getText().toString());
        ((EditText) detail.findViewById(R.id.quantity)).setText("2");
        ((EditText) detail.findViewById(R.id.discount)).setText("10");
        // 110 x 2 = 220.00.
        assertEquals("A$220.00", ((TextView) detail.findViewById(R.id.amount)).getText().toString());
        // 10 percent of 220 is 22.00, shown as a negative amount.
        assertEquals("-A$22.00", ((TextView) detail.findViewById(R.id.discount_amount)).getText().toString());
        // 220.00 - 22.00 = 198.00.
        assertEquals("A$198.00", ((TextView) detail.findViewById(R.id.total_amount)).getText().toString());
        // The same inclusive split as the price: 198 - 198 / 1.1 = 198 - 180 = 18.00.
        assertEquals("A$18.00", ((TextView) detail.findViewById(R.id.gst_amount)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(detail::isFinishing);

        QuoteDetail line = quote().getDetails().get(0);
        assertEquals(tap.getId(), line.getItemId());
        assertEquals(0, new BigDecimal("2").compareTo(line.getQuantity()));
        assertEquals(0, new BigDecimal("110").compareTo(line.getPrice()));
        // The quote total carries the line after its discount, 198.00, not the 220 amount.
        assertEquals(0, new BigDecimal("198.00").compareTo(quote().getTotalAmount()));
    }

    @Test
    public void surchargeRaisesThePrice() {
        Activity detail = newLineScreen();
        ((EditText) detail.findViewById(R.id.surcharge)).setText("10");
        shadowOf(detail).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(detail::isFinishing);

        // A surcharge of 10 percent on 110 gives 110 x 1.1 = 121, stored as the line's price.
        assertEquals(0, new BigDecimal("121").compareTo(quote().getDetails().get(0).getPrice()));
    }

    @Test
    public void wrongQuantityOrDiscountIsRefused() {
        Activity detail = newLineScreen();
        EditText quantity = detail.findViewById(R.id.quantity);
        EditText discount = detail.findViewById(R.id.discount);
        // the item's unit "Each" takes whole numbers only
        quantity.setText("1.5");
        shadowOf(detail).clickMenuItem(R.id.menu_done);
        // Lets the done click run through before the error text is read.
        Screens.idle();
        assertEquals(detail.getString(R.string.error_decimals_not_allowed_for_unit), String.valueOf(quantity.getError()));

        quantity.setText("2");
        // The quantity is valid now, so the error that follows comes only from the 150 percent
        // discount.
        discount.setText("150");
        shadowOf(detail).clickMenuItem(R.id.menu_done);
        Screens.idle();
        assertEquals(detail.getString(R.string.error_invalid_discount), String.valueOf(discount.getError()));
        assertFalse(detail.isFinishing());
        // Neither refused attempt saved a line.
        assertEquals(0, quote().getDetails().size());
    }

    @Test
    public void tappedLineIsEditedAndDeletedInItsScreen() {
        DocumentSteps.addLine(display, tap.getId(), "2", null);
        ListView list = lines();
        // Rows are laid out after the adapter has data, so the test waits for the single child
        // before tapping it.
        TestServer.waitFor(() -> list.getChildCount() == 1);
        // Tapping the row starts the line's edit screen, filled with the line's current quantity
        // of 2.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent editIntent = Screens.nextStarted(display);
        Activity edit = Screens.start(editIntent);
        assertEquals("2", ((EditText) edit.findViewById(R.id.quantity)).getText().toString());
        ((EditText) edit.findViewById(R.id.quantity)).setText("3");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(edit::isFinishing);
        // The edit screen's result is passed back to the display by hand before the quote is read,
        // as the display would get it on return.
        Screens.returnResult(display, editIntent, edit);
        assertEquals(0, new BigDecimal("3").compareTo(quote().getDetails().get(0).getQuantity()));

        // Tapping the same row again opens the screen once more, this time to delete the line
        // through its own menu and confirm dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        FragmentActivity again = Screens.start(Screens.nextStarted(display));
        shadowOf(again).clickMenuItem(R.id.menu_delete);
        Screens.click(Screens.dialog(again, DocumentDetailEditFragment.ConfirmDeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(again::isFinishing);

        assertEquals(0, quote().getDetails().size());
    }

    @Test
    public void aLineKeepsItsOwnPriceWhenItsQuotesFixedPriceIsEditedFromIt() {
        DocumentSteps.addLine(display, tap.getId(), "2", null);
        // the item's price changes after the line took it; the quote has a fixed price
        tap.setPrice(new BigDecimal("50"));
        DomainDBEntity.updateOrAdd(app, tap);
        Quote fixed = quote();
        fixed.setFixedPrice(new BigDecimal("500"));
        DomainDBEntity.updateOrAdd(app, fixed);

        ListView list = lines();
        TestServer.waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent editIntent = Screens.nextStarted(display);
        FragmentActivity edit = Screens.start(editIntent);
        // From the line screen, the fixed price form opens the quote's header; pressing done there
        // and returning its result leads the line screen into its own save with the fixed price in
        // place.
        edit.findViewById(R.id.fixed_price_info_form).performClick();
        Intent headerIntent = Screens.nextStarted(edit);
        FragmentActivity header = Screens.start(headerIntent);
        shadowOf(header).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(header::isFinishing);
        Screens.returnResult(edit, headerIntent, header);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(edit::isFinishing);

        // The line still holds the 110 it took when added, not the item's new 50.
        assertEquals(0, new BigDecimal("110").compareTo(quote().getDetails().get(0).getPrice()));
    }

    @Test
    public void longPressedLineIsDeletedOnlyWhenConfirmed() {
        DocumentSteps.addLine(display, tap.getId(), "2", null);
        // The line's id is kept so the store can be checked directly, apart from what the list
        // shows.
        String lineId = quote().getDetails().get(0).getId();
        ListView list = lines();
        TestServer.waitFor(() -> list.getChildCount() == 1);

        // The long-press listener is called directly on row 0 rather than through a simulated
        // touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ConfirmDeleteDocumentDetailDialog confirm = Screens.dialog(display, ConfirmDeleteDocumentDetailDialog.class);
        // While the confirm dialog is open the row is already gone from the adapter, though not
        // yet from the store.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 0);
        // Declining brings the row back, and the line is still in the store.
        Screens.click(confirm, DialogInterface.BUTTON_NEGATIVE);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        assertNotNull(DomainDBEntity.getEntityForId(app, QuoteDetail.class, lineId));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Screens.click(Screens.dialog(display, ConfirmDeleteDocumentDetailDialog.class), DialogInterface.BUTTON_POSITIVE);
        // Only the positive answer removes the line from the store, and the list then empties.
        TestServer.waitFor(() -> DomainDBEntity.getEntityForId(app, QuoteDetail.class, lineId) == null);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void lineOfClosedQuoteIsKept() {
        DocumentSteps.addLine(display, tap.getId(), "2", null);
        Quote quote = quote();
        // The closed flag is written straight to the store before the list is read.
        quote.setIsClosed(true);
        DomainDBEntity.updateOrAdd(app, quote);
        ListView list = lines();
        TestServer.waitFor(() -> list.getChildCount() == 1);

        // On a closed quote the long press shows an info message in place of the confirm dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);

        SSInfoDialogFragment message = Screens.dialog(display, SSInfoDialogFragment.class);
        assertEquals(display.getString(R.string.message_quote_is_closed), Screens.message(message));
        assertEquals(1, quote().getDetails().size());
        // No confirm dialog was attached to the display.
        assertNull(findConfirm());
    }

    /**
     * Scans the display's fragment manager and returns the first ConfirmDeleteDocumentDetailDialog
     * it finds, or null when none is attached.
     */
    private Object findConfirm() {
        for (androidx.fragment.app.Fragment f : display.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDeleteDocumentDetailDialog) {
                return f;
            }
        }
        return null;
    }
}

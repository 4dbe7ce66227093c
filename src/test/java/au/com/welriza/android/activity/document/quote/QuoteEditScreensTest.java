/*
 * Drives the quote's edit screens the way a user would. Setup leaves a display holding one new
 * quote for Ann with a single Tap line of quantity 2. Each test taps a part of the display, brings
 * up the screen that tap started, changes its fields and presses done. The quote is then read back
 * from the store and its saved values are checked. The open and done helpers hold the two halves
 * of that round trip, and both rely on display and quoteId from setup.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteStatus;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quote's edit screens, opened from the quote display as the user taps its parts. */
@RunWith(RobolectricTestRunner.class)
public class QuoteEditScreensTest extends DocumentTestBase {

    private Customer ann;
    private QuoteDisplayActivity display;
    private String quoteId;

    @Before
    public void newQuoteWithALine() {
        ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", "0299999999", null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        Intent intent = DocumentSteps.add(main, ann.getId());
        display = Screens.start(intent);
        DocumentSteps.addLine(display, tap.getId(), "2", null);
        // The id comes from the same intent the display was started with, so it names the quote
        // the display is editing; done reloads by it.
        quoteId = intent.getStringExtra(DocumentSteps.DOCUMENT_ID);
    }

    /**
     * Clicks the form with the given view id on the display, then takes the intent that click
     * started and brings up its screen, so the caller can fill that screen's fields directly.
     */
    private FragmentActivity open(int formId) {
        display.findViewById(formId).performClick();
        return Screens.start(Screens.nextStarted(display));
    }

    /**
     * Presses done and waits until the screen is finishing, so its save has run, and only then
     * reloads the quote; reading earlier could return the values from before the edit.
     */
    private Quote done(FragmentActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(screen::isFinishing);
        return DocumentSteps.reload(Quote.class, quoteId);
    }

    @Test
    public void fixedPriceReplacesTheLineTotals() {
        FragmentActivity header = open(R.id.document_amounts_form);
        ((EditText) header.findViewById(R.id.fixed_price)).setText("500");
        // GST is the part of the inclusive price: 500 - 500 / 1.1
        assertEquals("A$45.45", ((TextView) header.findViewById(R.id.gst_amount)).getText().toString());

        Quote quote = done(header);

        // compareTo is used rather than equals because BigDecimal.equals also compares scale and
        // would treat 500 and 500.00 as different.
        assertEquals(0, new BigDecimal("500").compareTo(quote.getFixedPrice()));
        // The total becomes the fixed price itself, 500.00, not the line total of 2 x 110 = 220.
        assertEquals(0, new BigDecimal("500.00").compareTo(quote.getTotalAmount()));
        // 500 / 1.1 = 454.545..., and 500 - 454.55 = 45.45, the same figure the header screen
        // showed before done.
        assertEquals(0, new BigDecimal("45.45").compareTo(quote.getGSTAmount()));
    }

    @Test
    public void anotherCustomerBringsAddressAndOfferedDiscount() {
        Customer bob = DocumentFixtures.customer(app, "Bob's Bakery", "bob@example.com", "0288888888", new BigDecimal("5"));
        // The customer screen is reached in two steps: the display opens it, and its own customer
        // form opens a picker that is answered with Bob's id.
        display.findViewById(R.id.customer_form).performClick();
        Intent customerIntent = Screens.nextStarted(display);
        FragmentActivity customer = Screens.start(customerIntent);
        customer.findViewById(R.id.customer_form).performClick();
        Screens.pick(customer, Screens.nextStarted(customer), bob.getId());
        // Picking Bob fills his e-mail into the screen before done, and that is the address later
        // found on the quote.
        assertEquals("bob@example.com", ((EditText) customer.findViewById(R.id.email)).getText().toString());
        shadowOf(customer).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(customer::isFinishing);
        // The customer screen's result is handed back to the display by hand, and the display then
        // asks whether to apply Bob's discount.
        Screens.returnResult(display, customerIntent, customer);

        // Accepting this dialog is the step the line's 5 percent discount check below depends on.
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ConfirmNewDiscountDialog.class), DialogInterface.BUTTON_POSITIVE);

        Quote quote = DocumentSteps.reload(Quote.class, quoteId);
        assertEquals(bob.getId(), quote.getCustomerId());
        assertEquals("bob@example.com", quote.getAddress().getEmail());
        assertEquals(0, new BigDecimal("5").compareTo(quote.getDetails().get(0).getDiscount()));
        // 2 x 110 = 220, less 5 percent: 220 - 11 = 209.00.
        assertEquals(0, new BigDecimal("209.00").compareTo(quote.getTotalAmount()));
    }

    @Test
    public void newQuoteDateMovesValidUntil() {
        FragmentActivity dates = open(R.id.document_info_form);
        dates.findViewById(R.id.quote_date).performClick();
        // The date is set straight on the picker dialog, as if the user chose day 1 of March in
        // the year passed.
        Screens.pickDate(Screens.dialog(dates, QuoteDateEditActivity.QuoteDateEditFragment.PickQuoteDateDialog.class), 2024, Calendar.MARCH, 1);

        Quote quote = done(dates);

        Calendar date = Calendar.getInstance();
        date.setTime(quote.getQuoteDate());
        assertEquals(1, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        // the company's quotes are valid for 30 days
        date.setTime(quote.getValidUntil());
        // Day 1 plus the 30 days gives day 31 of the same month.
        assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        // A validity end already behind the clock the test runs under is expected to mark the
        // quote EXPIRED.
        assertEquals(QuoteStatus.EXPIRED, quote.getStatus());
    }

    @Test
    public void referenceAndTextAreSavedAndShown() {
        FragmentActivity text = open(R.id.text_form);
        ((EditText) text.findViewById(R.id.reference)).setText("Kitchen");
        ((EditText) text.findViewById(R.id.text)).setText("Two new taps");

        Quote quote = done(text);
        // The display is brought back to the front so the check reads its text view, not the edit
        // screen's fields.
        Screens.back(display);

        assertEquals("Kitchen", quote.getReference());
        assertEquals("Two new taps", quote.getText());
        String shown = ((TextView) display.findViewById(R.id.text)).getText().toString();
        // Both values only need to appear somewhere in the shown text; their order and layout are
        // left open.
        assertEquals(true, shown.contains("Kitchen") && shown.contains("Two new taps"));
    }
}

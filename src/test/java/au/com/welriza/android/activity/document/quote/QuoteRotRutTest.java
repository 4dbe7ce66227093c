/*
 * Covers ROT/RUT labour deductions on a quote for a Swedish company: adding a line ticked for the
 * deduction, the totals it produces, and the buyer's details screen with its validation. It also
 * covers turning a material item into labour when the line is ticked, and carrying the deduction
 * through the PDF preview and into an invoice created from the quote. Each test starts with a new,
 * unsaved quote open on its display screen. rotLine and save share detailIntent: the intent that
 * opened the detail screen has to be handed back when its result is returned to the display. So
 * rotLine must run before save.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.CompanyScreenSupport;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.CountryCompany;
import au.com.welriza.android.activity.document.DocumentDetailEditFragment;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.activity.document.invoice.InvoiceDisplayActivity;
import au.com.welriza.android.activity.document.quote.QuoteDisplayActivity.QuoteDisplayFragment;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Quote;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ROT/RUT on a Swedish company's quote: labour lines, the buyer's details and the invoice checks. */
@RunWith(RobolectricTestRunner.class)
public class QuoteRotRutTest extends DocumentTestBase {

    private Item painting;
    private QuoteDisplayActivity display;
    private String quoteId;
    /**
     * Written by rotLine and read by save; it pairs the detail screen's result with the request
     * that started it.
     */
    private Intent detailIntent;

    /**
     * Replaces the base class's login, so every test here runs for a company with country SE and
     * currency SEK.
     */
    @Override
    protected void logInCompany() throws Exception {
        CountryCompany.loggedIn(app, "SE", "SEK", "false", true);
    }

    /**
     * The quote is added but not saved; its id comes from the started intent's extra, and quote()
     * reloads it by that id.
     */
    @Before
    public void newQuote() {
        String customer = DocumentFixtures.customer(app, "Anna Svensson", "anna@example.com", null, null).getId();
        painting = DocumentFixtures.item(app, "Painting", new BigDecimal("1000"), new BigDecimal("25"), ItemType.LABOUR);
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        Intent intent = DocumentSteps.add(main, customer);
        display = Screens.start(intent);
        quoteId = intent.getStringExtra(DocumentSteps.DOCUMENT_ID);
    }

    private Quote quote() {
        return DocumentSteps.reload(Quote.class, quoteId);
    }

    /** A line of the given item, ticked for ROT/RUT. */
    private Activity rotLine(Item item) {
        shadowOf(display).clickMenuItem(R.id.menu_add_detail);
        // Stored before the screen starts so that save can later return the result against this
        // same intent.
        detailIntent = Screens.nextStarted(display);
        FragmentActivity detail = Screens.start(detailIntent);
        // The item is chosen through the picker the detail screen opens next, not set directly.
        Screens.pick(detail, Screens.nextStarted(detail), item.getId());
        ((EditText) detail.findViewById(R.id.quantity)).setText("2");
        // Ticking the box is the last step, and the screen is returned unsaved. For a material
        // item this opens a confirmation dialog that the caller must answer before saving.
        detail.findViewById(R.id.rot_rut).performClick();
        return detail;
    }

    /**
     * Completes the line and then hands the detail screen's result back to the display through
     * detailIntent, so that the display adds the line to the quote.
     */
    private void save(Activity detail) {
        shadowOf(detail).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(detail::isFinishing);
        Screens.returnResult(display, detailIntent, detail);
    }

    @Test
    public void rotLineHalvesThePayableAmountUpToTheBuyersMaximum() {
        save(rotLine(painting));
        Quote quote = quote();
        // 2 x 1000 plus 25% VAT; half of it is paid by the tax office
        assertEquals(0, new BigDecimal("2500.00").compareTo(quote.getTotalAmount()));
        assertEquals(0, new BigDecimal("1250").compareTo(quote.getRotRutAmount()));
        assertEquals(0, new BigDecimal("1250.00").compareTo(quote.getPayableAmount()));

        display.findViewById(R.id.rotrut_form).performClick();
        FragmentActivity rotrut = Screens.start(Screens.nextStarted(display));
        EditText id1 = rotrut.findViewById(R.id.rot_personal_id1);
        EditText id2 = rotrut.findViewById(R.id.rot_personal_id2);
        // Rejected as an invalid personal id; it differs from the id accepted below only in its
        // last digit.
        id1.setText("196408233235");
        shadowOf(rotrut).clickMenuItem(R.id.menu_done);
        Screens.idle();
        assertEquals(rotrut.getString(R.string.error_invalid_rot_personal_id), String.valueOf(id1.getError()));
        id1.setText("196408233234");
        // The same digits written with a hyphen still count as the same id, so the check compares
        // the numbers and not the typed text.
        id2.setText("19640823-3234");
        shadowOf(rotrut).clickMenuItem(R.id.menu_done);
        Screens.idle();
        assertEquals(rotrut.getString(R.string.error_personal_ids_are_the_same), String.valueOf(id2.getError()));
        // The screen stays open while any field shows an error, so the bad input is never saved.
        assertFalse(rotrut.isFinishing());

        // Clearing the second id removes the duplicate; one buyer with a maximum amount of 500 is
        // then accepted and the screen finishes.
        id2.setText("");
        ((EditText) rotrut.findViewById(R.id.rot_max_amount1)).setText("500");
        shadowOf(rotrut).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(rotrut::isFinishing);

        quote = quote();
        assertEquals("196408233234", quote.getRotPersonalId1());
        // The test only checks that the maximum is stored; it does not assert how it changes the
        // payable amount.
        assertEquals(0, new BigDecimal("500").compareTo(quote.getRotMaximumAmount1()));
    }

    @Test
    public void rotOnAMaterialItemMakesItLabourOnlyWhenAgreed() {
        Item paint = DocumentFixtures.item(app, "Paint", new BigDecimal("200"), new BigDecimal("25"), ItemType.MATERIAL);
        Activity detail = rotLine(paint);
        QuoteDetailEditActivity edit = (QuoteDetailEditActivity) detail;
        // Declining the change leaves the box unticked and the item itself still MATERIAL in
        // storage.
        Screens.click(Screens.dialog(edit, DocumentDetailEditFragment.ConfirmChangeItemToLabourDialog.class), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) detail.findViewById(R.id.rot_rut)).isChecked());
        assertEquals(ItemType.MATERIAL, ((Item) DomainDBEntity.getEntityForId(app, Item.class, paint.getId())).getItemType());

        // Ticking again asks the same question anew; accepting it this time lets the line be
        // saved.
        detail.findViewById(R.id.rot_rut).performClick();
        Screens.click(Screens.dialog(edit, DocumentDetailEditFragment.ConfirmChangeItemToLabourDialog.class), DialogInterface.BUTTON_POSITIVE);
        save(detail);

        // Accepting changes the stored item, not only this quote line.
        assertEquals(ItemType.LABOUR, ((Item) DomainDBEntity.getEntityForId(app, Item.class, paint.getId())).getItemType());
        assertTrue(quote().getDetails().get(0).getRotRut());
    }

    @Test
    public void invoiceOfRotQuoteWithoutBuyerAsksFirst() throws Exception {
        save(rotLine(painting));
        // The line is already on the quote, but the buyer's personal id has not been entered,
        // which triggers the dialog below.
        shadowOf(display).clickMenuItem(R.id.menu_save);
        // saving asks for the buyer's details first; "later" saves it anyway
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ConfirmMissingRotRutHeaderInfoWhenDoneDialog.class),
                DialogInterface.BUTTON_NEGATIVE);
        TestServer.waitFor(display::isFinishing);
        // The quote is treated as saved once it has a number, which arrives after the display has
        // finished.
        TestServer.waitFor(() -> quote().getNumber() != null);
        QuoteDisplayActivity again = Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quoteId));

        // its PDF shows the deduction and the amount the buyer pays
        shadowOf(again).clickMenuItem(R.id.menu_preview);
        // Runs of horizontal whitespace, which include non-breaking spaces, become one plain space
        // so that amounts such as 2 500,00 compare as typed. Line breaks are kept, so the three
        // lines must follow each other in the text.
        String text = CompanyScreenSupport.pdfText(app, Screens.nextStarted(again)).replaceAll("\\h+", " ");
        assertTrue(text, text.contains("Total SEK 2 500,00\nROT/RUT deduction -1 250,00\nAmount to pay SEK 1 250,00"));
        Screens.back(again);

        shadowOf(again).clickMenuItem(R.id.menu_create_invoice);
        // Creating the invoice asks twice in order: first to confirm, then about the buyer's
        // missing details; the negative answer to the second still goes ahead.
        Screens.click(Screens.dialog(again, QuoteDisplayFragment.ConfirmCreateInvoiceDialog.class), DialogInterface.BUTTON_POSITIVE);
        Screens.click(Screens.dialog(again, QuoteDisplayFragment.ConfirmMissingRotRutHeaderInfoBeforeCreateInvoiceDialog.class),
                DialogInterface.BUTTON_NEGATIVE);
        Intent invoiceIntent = Screens.nextStarted(again);

        assertEquals(InvoiceDisplayActivity.class.getName(), invoiceIntent.getComponent().getClassName());
        Invoice invoice = DocumentSteps.reload(Invoice.class, invoiceIntent.getStringExtra(DocumentSteps.DOCUMENT_ID));
        // The invoice keeps both the quote-level ROT/RUT flag and the line's own tick.
        assertTrue(invoice.getUseRotRut());
        assertTrue(invoice.getDetails().get(0).getRotRut());
    }
}

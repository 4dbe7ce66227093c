/*
 * Builds an invoice for a company set up with country SE and currency SEK, adds a labour line
 * marked for ROT/RUT, and checks that no deduction applies until the buyer's personal id and
 * maximum are filled in. The invoice is created from the list, a detail is added through the
 * detail edit screen and handed back with Screens.returnResult, then the ROT/RUT form is filled
 * and saved. Totals are reloaded from storage after each step to see the stored amounts.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.CountryCompany;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ROT/RUT on a Swedish company's invoice: no deduction until the buyer is named. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceRotRutTest extends DocumentTestBase {

    @Override
    protected void logInCompany() throws Exception {
        // Unlike the French company, this one passes true as the last argument, and the rot_rut
        // control below is used with it.
        CountryCompany.loggedIn(app, "SE", "SEK", "false", true);
    }

    @Test
    public void deductionNeedsTheBuyerAndStaysWithinTheMaximum() {
        String customer = DocumentFixtures.customer(app, "Anna Svensson", "anna@example.com", null, null).getId();
        // A labour item at 1000 with 25 as its second amount; ItemType.LABOUR is the kind of line
        // that is marked for ROT/RUT here.
        Item painting = DocumentFixtures.item(app, "Painting", new BigDecimal("1000"), new BigDecimal("25"), ItemType.LABOUR);
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        // Creates the invoice from the list and returns the display intent, whose extra gives the
        // new invoice's id.
        Intent intent = DocumentSteps.add(main, customer);
        InvoiceDisplayActivity display = Screens.start(intent);
        String id = intent.getStringExtra(DocumentSteps.DOCUMENT_ID);
        shadowOf(display).clickMenuItem(R.id.menu_add_detail);
        Intent detailIntent = Screens.nextStarted(display);
        Activity detail = Screens.start(detailIntent);
        // The detail screen opens an item picker, and picking the item fills in the line.
        Screens.pick(detail, Screens.nextStarted(detail), painting.getId());
        ((EditText) detail.findViewById(R.id.quantity)).setText("2");
        // Marks this line for ROT/RUT before it is saved.
        detail.findViewById(R.id.rot_rut).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(detail::isFinishing);
        // The finished detail screen's result goes back to the display, which then stores the
        // line.
        Screens.returnResult(display, detailIntent, detail);

        Invoice invoice = DocumentSteps.reload(Invoice.class, id);
        // Two at 1000 is 2000; the expected total of 2500.00 is 25 percent above that.
        assertEquals(0, new BigDecimal("2500.00").compareTo(invoice.getTotalAmount()));
        // With no buyer named yet, the deduction stays zero even though the line is marked.
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getRotRutAmount()));

        // Tapping the ROT/RUT form on the display opens the edit screen checked on the next line.
        display.findViewById(R.id.rotrut_form).performClick();
        FragmentActivity rotrut = Screens.start(Screens.nextStarted(display));
        assertEquals(InvoiceRotRutEditActivity.class, rotrut.getClass());
        ((EditText) rotrut.findViewById(R.id.rot_personal_id1)).setText("196408233234");
        ((EditText) rotrut.findViewById(R.id.rot_max_amount1)).setText("1000");
        shadowOf(rotrut).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(rotrut::isFinishing);

        invoice = DocumentSteps.reload(Invoice.class, id);
        // The deduction is capped by the maximum of 1000 entered for the buyer.
        assertEquals(0, new BigDecimal("1000").compareTo(invoice.getRotRutAmount()));
        // 2500.00 − 1000 = 1500.00 is left to pay, and with no payments the same is still owed.
        assertEquals(0, new BigDecimal("1500.00").compareTo(invoice.getPayableAmount()));
        assertEquals(0, new BigDecimal("1500.00").compareTo(invoice.getRemainingAmount()));
    }
}

/*
 * Drives a saved invoice of a company set up with country FR and currency EUR through the display
 * screen's preview and e-mail menus, ticking the Factur-X choice each time. Each test then checks
 * that the resulting PDF names an embedded factur-x.xml. The @Before method makes a customer, an
 * item and a saved invoice from the invoice list, then starts the display activity that both tests
 * share through the display field.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.CountryCompany;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.EmailDocumentActivity;
import au.com.welriza.android.activity.document.Outputs;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A French company's invoice as Factur-X: a PDF that carries the invoice as factur-x.xml. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceFacturXTest extends DocumentTestBase {

    /**
     * Display activity started fresh for each test by savedInvoice; the menu clicks and dialogs of
     * both tests hang off it.
     */
    private InvoiceDisplayActivity display;

    @Override
    protected void logInCompany() throws Exception {
        // Replaces the base class's company with a French one, which is what makes the Factur-X
        // choice visible in the dialogs below.
        CountryCompany.loggedIn(app, "FR", "EUR", "false", false);
    }

    @Before
    public void savedInvoice() {
        String customer = DocumentFixtures.customer(app, "Anne Martin", "anne.fx@example.com", null, null).getId();
        Item tap = DocumentFixtures.item(app, "Robinet", new BigDecimal("100"), new BigDecimal("20"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        // Two of the item on one line; the invoice comes back already saved, so it has an id the
        // display intent can carry.
        Invoice invoice = DocumentSteps.newSaved(main, customer, tap.getId(), "2", Invoice.class);
        display = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));
    }

    /**
     * A Factur-X file must be a PDF and must also mention factur-x.xml somewhere in its bytes.
     */
    private static boolean carriesFacturX(byte[] pdf) {
        // ISO-8859-1 maps every byte to exactly one char, so binary PDF data turns into a
        // searchable string without any decoding failure.
        return Outputs.isPdf(pdf) && new String(pdf, StandardCharsets.ISO_8859_1).contains("factur-x.xml");
    }

    @Test
    public void facturXPreviewCarriesTheInvoiceXml() {
        shadowOf(display).clickMenuItem(R.id.menu_preview);
        ConfirmPreviewInvoiceDialog choice = Screens.dialog(display, ConfirmPreviewInvoiceDialog.class);
        View facturX = choice.getDialog().findViewById(R.id.radio_facturx);
        // The French company sees the Factur-X choice; the output test expects the same radio
        // button to be GONE for its company.
        assertEquals(View.VISIBLE, facturX.getVisibility());
        // The choice must be ticked before the positive button, otherwise the dialog confirms
        // whatever default it holds.
        facturX.performClick();
        Screens.click(choice, DialogInterface.BUTTON_POSITIVE);
        // Confirming starts a viewer intent whose data URI points at the generated file, which
        // Outputs.read loads back as bytes.
        Intent view = Screens.nextStarted(display);

        assertTrue(carriesFacturX(Outputs.read(app, view.getData())));
    }

    @Test
    public void facturXEmailCarriesTheInvoiceXml() throws Exception {
        shadowOf(display).clickMenuItem(R.id.menu_email);
        ConfirmEmailInvoiceDialog choice = Screens.dialog(display, ConfirmEmailInvoiceDialog.class);
        // Same Factur-X tick as the preview, here in the e-mail confirmation dialog.
        choice.getDialog().findViewById(R.id.radio_facturx).performClick();
        Screens.click(choice, DialogInterface.BUTTON_POSITIVE);
        Intent emailIntent = Screens.nextStarted(display);
        // With Factur-X ticked, the e-mail intent's document type extra is 5; a plain invoice
        // e-mail in the output test carries 2.
        assertEquals(5, emailIntent.getIntExtra("au.com.welriza.android.documentType", 0));
        FragmentActivity email = Screens.start(emailIntent);
        email.findViewById(R.id.submit_button).performClick();
        // The mail is only looked for after the sent dialog is accepted, so the send has completed
        // by then.
        Screens.click(Screens.dialog(email, EmailDocumentActivity.EmailDocumentFragment.ConfirmEmailSentDialog.class), DialogInterface.BUTTON_POSITIVE);

        // Mail is found by recipient, so the customer's e-mail address from the setup must match
        // here.
        JsonObject mail = Outputs.mailTo("anne.fx@example.com");
        assertNotNull(mail);
        // The attachment, not the body, has to be the Factur-X PDF.
        assertTrue(carriesFacturX(Outputs.attachment(mail)));
    }
}

/*
 * Robolectric tests of the customer display screen. They cover the contact details shown, which
 * menu actions appear, the intents handed to the dialler, mail, maps and the app's own screens,
 * and drafts and deletes reaching the local store and the server. setUp logs a company in, reports
 * the device as having telephony, and stores a customer with two phone numbers, an email and a
 * Brisbane address, which open shows. Screens, dialogs, clicks and waits go through
 * CustomerTestSupport's static helpers, and tearDown closes the screens it started.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.activity.document.invoice.InvoiceDisplayActivity;
import au.com.welriza.android.activity.document.quote.QuoteDisplayActivity;
import au.com.welriza.android.activity.task.ResetContent;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DeletedEntity;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.service.DatabaseSynchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    private Application app;
    private Customer customer;

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * freshDevice runs first, before the application is fetched and the company logged in.
     */
    @Before
    public void setUp() throws Exception {
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The arguments are name, city, first phone, second phone and email, as the assertions
        // below show.
        customer = customer(app, "Acme Plumbing", "Brisbane", "07 3000 1111", "0411 222 333", "office@acme.example");
    }

    /**
     * Starts the display for the stored customer, passing its id as the entity extra.
     */
    private CustomerDisplayActivity open() {
        return start(CustomerDisplayActivity.class, entity(customer.getId()));
    }

    /**
     * Only works for views that are TextViews.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCustomerAndItsContactDetails() {
        CustomerDisplayActivity activity = open();
        // Name and address are checked with contains, because the shown text can hold more than
        // the stored field.
        assertTrue(text(activity, R.id.customer).contains("Acme Plumbing"));
        assertEquals("07 3000 1111", text(activity, R.id.phone1));
        assertEquals("0411 222 333", text(activity, R.id.phone2));
        assertEquals("office@acme.example", text(activity, R.id.email));
        assertTrue(text(activity, R.id.address).contains("Brisbane"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_call_customer).isVisible());
        assertTrue(menu.findItem(R.id.menu_email).isVisible());
        assertTrue(menu.findItem(R.id.menu_show_on_map).isVisible());
        assertTrue(menu.findItem(R.id.menu_edit).isVisible());

        // The edit intent carries the customer id under ENTITY_ID, so the edit screen opens this
        // customer.
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(customer.getId(), edit.getStringExtra(ENTITY_ID));
    }

    @Test
    public void callingWithTwoNumbersAsksWhichOneAndDialsIt() {
        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_call_customer);
        settle();
        AlertDialog select = dialog();
        // With two numbers a list is shown. Row 1 is the second number, so the dial intent is
        // expected to carry 0411 222 333.
        shadowOf(select).clickOnItem(1);
        click(AlertDialog.BUTTON_POSITIVE);

        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialler; no call is placed. The number keeps its spaces in
        // the tel URI.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0411 222 333", dial.getData().toString());
    }

    @Test
    public void callingWithOneNumberConfirmsItAndTappingANumberDoesTheSame() {
        // The second number is cleared and stored before the screen opens, so the screen reads the
        // address without it and hides that row.
        customer.getAddress().setPhone2(null);
        DomainDBEntity.updateOrAdd(app, customer.getAddress());
        CustomerDisplayActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.phone2_click_form).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_call_customer);
        settle();
        // With one number there is no list, only a confirm dialog whose positive button dials the
        // first number.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:07 3000 1111", shadowOf(activity).getNextStartedActivity().getData().toString());

        // Tapping the number row goes through the same confirm dialog and dial intent as the menu
        // item.
        activity.findViewById(R.id.phone1_click_form).performClick();
        settle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:07 3000 1111", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void emailAndMapHandOverToOtherApps() {
        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_email);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:office@acme.example", mail.getData().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_show_on_map);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The first argument is the failure message, so a wrong URI shows up in the test output.
        // The address is sent as the geo query after 0,0.
        assertTrue(map.getData().toString(), map.getData().toString().startsWith("geo:0,0?q="));
        assertTrue(map.getData().toString().contains("Brisbane"));
    }

    @Test
    public void aCustomerWithoutContactDetailsOffersNoCallEmailOrMap() {
        // A customer with only a name gets no call, email or map actions, and the phone and email
        // sections are hidden.
        Customer bare = customer(app, "Bare Pty", null, null, null, null);
        CustomerDisplayActivity activity = start(CustomerDisplayActivity.class, entity(bare.getId()));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.menu_call_customer).isVisible());
        assertFalse(menu.findItem(R.id.menu_email).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_on_map).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.phone_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email_form).getVisibility());
    }

    @Test
    public void notesAndTheCustomersDocumentListsOpenForThisCustomer() {
        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_notes);
        Intent notes = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteListActivity.class.getName(), notes.getComponent().getClassName());
        // The notes list is told its parent's type and id, so it shows this customer's notes.
        assertEquals("CUSTOMER", notes.getStringExtra(NoteListActivity.NoteListFragment.NOTE_PARENT_TYPE));
        assertEquals(customer.getId(), notes.getStringExtra(NoteListActivity.NoteListFragment.NOTE_PARENT_ID));

        // The two arrays pair up by index, so button i must open screen i with the customer id
        // under the literal extra key.
        int[] buttons = {R.id.show_quotes_button, R.id.show_invoices_button, R.id.show_payments_button};
        Class<?>[] screens = {CustomerQuoteListActivity.class, CustomerInvoiceListActivity.class, CustomerPaymentsListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent list = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), list.getComponent().getClassName());
            assertEquals(customer.getId(), list.getStringExtra("au.com.welriza.android.activity.customerId"));
        }
    }

    @Test
    public void createInvoiceStoresADraftForTheCustomerAndOpensIt() {
        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_create_invoice);
        // The draft is stored before the invoice screen starts, and not always at once, so the
        // test polls until an intent has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvoiceDisplayActivity.class.getName(), display.getComponent().getClassName());
        String id = display.getStringExtra("au.com.welriza.android.documentId");
        Invoice invoice = (Invoice) DomainDBEntity.getEntityForId(app, Invoice.class, id);
        assertEquals(customer.getId(), invoice.getCustomer().getId());
        // The draft takes the customer's address, so its city is Brisbane.
        assertEquals("Brisbane", invoice.getAddress().getCity());

        // leaving the new invoice unsaved removes the draft and closes the customer screen
        shadowOf(activity).receiveResult(display, Activity.RESULT_CANCELED,
                new Intent().putExtra("au.com.welriza.android.documentId", id));
        // The draft is deleted in the background, so the test polls until the id no longer loads.
        waitFor(() -> DomainDBEntity.getEntityForId(app, Invoice.class, id) == null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createQuoteStoresADraftForTheCustomerAndOpensIt() {
        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_create_quote);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuoteDisplayActivity.class.getName(), display.getComponent().getClassName());
        Quote quote = (Quote) DomainDBEntity.getEntityForId(app, Quote.class, display.getStringExtra("au.com.welriza.android.documentId"));
        assertEquals(customer.getId(), quote.getCustomer().getId());

        // a saved quote stays
        shadowOf(activity).receiveResult(display, Activity.RESULT_OK, null);
        settle();
        assertNotNull(DomainDBEntity.getEntityForId(app, Quote.class, quote.getId()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletedCustomerIsGoneLocallyAndOnTheServer() throws Exception {
        // A first sync has to succeed so the customer is on the server before it is deleted;
        // otherwise the final reload could not show the delete reached it.
        assertEquals(DatabaseSynchHelper.SyncResult.OK, DatabaseSynchHelper.instance().runSync(app, false).getResultCode());
        CustomerDisplayActivity activity = open();
        CustomerDisplayActivity.CustomerDisplayFragment fragment = content(activity);
        // confirmDelete is called on the fragment directly, and the title of the dialog it opens
        // is checked before confirming.
        fragment.confirmDelete(0);
        settle();
        assertEquals(app.getString(R.string.message_confirm_delete), shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertNull(DomainDBEntity.getEntityForId(app, Customer.class, customer.getId()));
        // the delete's sync reaches the server: a full load no longer brings the customer back
        // (the record of the deletion is dropped once the server has taken it)
        waitFor(() -> DomainDBEntity.<DeletedEntity>getAll(DeletedEntity.class).stream()
                .noneMatch(d -> customer.getId().equals(d.getEntityId())));
        // A full reload from the server runs once the deletion record is gone, so a customer still
        // on the server would come back here.
        new ResetContent().resetContent(app);
        assertNull(DomainDBEntity.getEntityForId(app, Customer.class, customer.getId()));
    }
}

/*
 * Exercises the report screens reached from the main activity's drawer, under Robolectric and
 * against the test server. Each test opens a report fragment by clicking its drawer entry and
 * fills its child selection fragments: dates, common options, graphs, pickers and top/bottom. It
 * then runs the report, which ends in a started ACTION_VIEW intent; the test reads that intent's
 * content URI back and turns it into text with PDFBox. Assertions check that text, an error set on
 * an input view, or that no activity started. Helpers idle the main looper after each click so
 * fragments and dialogs settle, and they poll with TestServer.waitFor wherever the run finishes
 * later.
 */
package au.com.welriza.android.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.CompanyScreenSupport;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.SelectCustomersActivity;
import au.com.welriza.android.activity.SelectGSTRatesActivity;
import au.com.welriza.android.activity.SelectItemTypesActivity;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The report screens as the drawer shows them: selections made on screen, run, and the server's PDF
 * handed to a viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    private Context context;
    /**
     * Built before each test and rebuilt once inside the test of restored selections; every helper
     * acts on whichever activity is current.
     */
    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
        // A main activity taken fully through setup, whose drawer entries the tests click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    private Fragment open(int drawerEntry) {
        // The click swaps the fragment in content_main. The idle lets that transaction run before
        // the lookup, so the new report fragment is returned.
        activity.findViewById(drawerEntry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Picks a date in the date picker dialog that a click on the date view opens. */
    private void pickDate(Fragment report, int selector, int dateView, int year, int month, int day) {
        // The selector is a child fragment of the report. Clicking its date view opens a date
        // dialog, which is the latest dialog once the looper has been idled.
        Fragment dates = report.getChildFragmentManager().findFragmentById(selector);
        dates.getView().findViewById(dateView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is the DatePicker. Months are zero-based, like Calendar's constants,
        // so Calendar.MARCH with day 2 picks the 2nd of March.
        DatePicker picker = (DatePicker) shadowOf(dialog).getView();
        picker.updateDate(year, month, day);
        // The positive button hands the date to the selector, and the second idle lets it reach
        // the view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickThisYear(Fragment report) {
        // Picks the whole current calendar year, from 1 January to 31 December.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        pickDate(report, R.id.date_selection_fragment, R.id.from_date, year, Calendar.JANUARY, 1);
        pickDate(report, R.id.date_selection_fragment, R.id.to_date, year, Calendar.DECEMBER, 31);
    }

    private View view(Fragment report, int selector, int id) {
        return report.getChildFragmentManager().findFragmentById(selector).getView().findViewById(id);
    }

    /** Clicks run and waits for the viewer intent; returns the text of the PDF it shows. */
    private String runAndReadPdf(Fragment report) throws Exception {
        // The run finishes later, so the viewer intent is polled for instead of read at once. That
        // intent must be a view of type application/pdf.
        report.getView().findViewById(R.id.run_button).performClick();
        Intent view = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        return pdfText(view);
    }

    private Intent waitForStartedActivity() {
        // peek leaves the intent queued, so polling does not consume it. get then removes it, so
        // the next wait sees only later starts.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private String pdfText(Intent view) throws Exception {
        // The URI is opened through the content resolver, read fully into memory and parsed by
        // PDFBox. Both the stream and the document close on exit.
        try (InputStream in = context.getContentResolver().openInputStream(view.getData());
                PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    private Customer customer(String name) {
        // Makes a named customer with an empty address; the address is saved first.
        Customer customer = new Customer();
        Address address = new Address();
        customer.setAddress(address);
        Address.updateOrAdd(context, address);
        customer.setName(name);
        Customer.updateOrAdd(context, customer);
        return customer;
    }

    @Test
    public void everyReportOfTheDrawerOpensTheServersPdfAndDeletesItWhenTheViewerCloses() throws Exception {
        // Drawer entries and the title each PDF must contain are matched by index.
        int[] entries = {R.id.left_menu_reports_sales, R.id.left_menu_reports_customer, R.id.left_menu_reports_item,
                R.id.left_menu_reports_item_type, R.id.left_menu_reports_item_profit, R.id.left_menu_reports_vat,
                R.id.left_menu_reports_payment};
        String[] titles = {"Sales report", "Customer report", "Item report", "Item type report", "Item profit report",
                "Vat report", "Payment report"};
        for (int i = 0; i < entries.length; i++) {
            Fragment report = open(entries[i]);
            // Every entry except the last, the payment report, gets this year's dates; the payment
            // report is run as it opens.
            if (i < entries.length - 1) {
                pickThisYear(report);
            }
            report.getView().findViewById(R.id.run_button).performClick();
            Intent view = waitForStartedActivity();
            assertTrue(titles[i], pdfText(view).contains(titles[i]));

            // Returning RESULT_OK for the view intent acts as the viewer closing. After the idle,
            // the file behind the URI must be gone: opening it has to throw FileNotFoundException,
            // and any successful open fails the test.
            shadowOf(activity).receiveResult(view, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            try (InputStream gone = context.getContentResolver().openInputStream(view.getData())) {
                throw new AssertionError("the viewed report was not deleted: " + view.getData());
            } catch (java.io.FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void theRunMenuSendsIncludeVatWithTheDates() throws Exception {
        Fragment report = open(R.id.left_menu_reports_sales);
        pickThisYear(report);
        ((CheckBox) view(report, R.id.common_selection_fragment, R.id.include_vat)).setChecked(true);

        // This run goes through the options menu item instead of the run button. The checked
        // include_vat option must appear in the PDF along with the current year.
        shadowOf(activity).clickMenuItem(R.id.menu_run_report);
        String text = pdfText(waitForStartedActivity());
        assertTrue(text, text.contains("(amounts including GST/VAT)"));
        assertTrue(text, text.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void aFromDateAfterTheToDateIsRefused() {
        Fragment report = open(R.id.left_menu_reports_sales);
        TextView from = (TextView) view(report, R.id.date_selection_fragment, R.id.from_date);

        // From the 2nd of March to the 1st is refused. The error appears both on the from view and
        // as a toast, and no activity starts.
        pickDate(report, R.id.date_selection_fragment, R.id.from_date, 2024, Calendar.MARCH, 2);
        pickDate(report, R.id.date_selection_fragment, R.id.to_date, 2024, Calendar.MARCH, 1);
        report.getView().findViewById(R.id.run_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_fromdate_later_than_todate), String.valueOf(from.getError()));
        assertEquals(context.getString(R.string.error_fromdate_later_than_todate), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paymentReportRefusesAFromInvoiceNumberAboveTheTo() {
        Fragment report = open(R.id.left_menu_reports_payment);
        EditText from = report.getView().findViewById(R.id.from_invoice_number);
        // A from number of 20 above a to number of 10 is refused, with the error on the from field
        // and nothing started.
        from.setText("20");
        ((EditText) report.getView().findViewById(R.id.to_invoice_number)).setText("10");

        report.getView().findViewById(R.id.run_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_frominvoice_greater_than_toinvoice), String.valueOf(from.getError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void comparingMonthlyWithThePreviousYearHidesSomeGraphsAndAsksBeforeRunning() throws Exception {
        Fragment report = open(R.id.left_menu_reports_sales);
        pickThisYear(report);
        ((CheckBox) view(report, R.id.common_selection_fragment, R.id.compare_with_previous_year)).setChecked(true);
        // After the idle, the previous-year comparison has hidden the pie chart option and shown
        // the graphs-unavailable warning dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(report, R.id.graph_selection_fragment, R.id.checkbox_pie_chart).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof au.com.welriza.android.activity.dialog.SomeGraphsUnavailableWarningDialog).findFirst().orElse(null));

        // With the comparison on, run asks for confirmation instead of starting the report. Only
        // the positive button lets the PDF be made, and that PDF contains "Previous year".
        report.getView().findViewById(R.id.run_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReportFragment.ConfirmCreateReportDialog confirm = (ReportFragment.ConfirmCreateReportDialog) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof ReportFragment.ConfirmCreateReportDialog).findFirst().get();
        String message = shadowOf((android.app.AlertDialog) confirm.getDialog()).getMessage().toString();
        assertTrue(message, message.contains(context.getString(R.string.report_warning_comparing_monthly_report_with_previous_year)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((android.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String text = pdfText(waitForStartedActivity());
        assertTrue(text, text.contains("Previous year"));
    }

    @Test
    public void customersPickedInThePickerLimitTheCustomerReport() throws Exception {
        // Both customers have no invoices, and include_customers_without_sales lets both reach the
        // report. So the absence of Bob's Bakery comes from picking Ann's Plumbing alone.
        Customer ann = customer("Ann's Plumbing");
        customer("Bob's Bakery");
        Fragment report = open(R.id.left_menu_reports_customer);
        pickThisYear(report);
        ((CheckBox) report.getView().findViewById(R.id.include_customers_without_sales)).setChecked(true);

        pick(report, SelectCustomersActivity.class, ann.getId());
        assertEquals("Ann's Plumbing", ((TextView) view(report, R.id.object_selection_fragment, R.id.selection)).getText().toString());

        String text = runAndReadPdf(report);
        assertTrue(text, text.contains("Ann's Plumbing"));
        assertFalse(text, text.contains("Bob's Bakery"));
    }

    /** Opens the report's picker, which must be of the given screen, and picks the given id in it. */
    private void pick(Fragment report, Class<?> picker, String id) {
        // The selection form starts the picker activity, which must be of the expected class. The
        // picker's answer comes back as RESULT_OK with the picked ids under selectedItemCodes,
        // here an array of one. The idle then lets the selection view show the pick.
        view(report, R.id.object_selection_fragment, R.id.selection_form).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(picker.getName(), pick.getComponent().getClassName());
        Intent picked = new Intent().putExtra("au.com.welriza.android.activity.selectedItemCodes", new String[] {id});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An invoice of today with one line of the item. */
    private void invoice(Customer customer, Item item) {
        // Dated today. The customer is set before updateAddress, the address is saved before the
        // invoice, and the line copies the item's price at quantity one.
        Invoice invoice = new Invoice();
        invoice.setCustomer(customer);
        invoice.updateAddress();
        invoice.initializeTax(null);
        invoice.setInvoiceDate(new java.util.Date());
        DomainDBEntity.updateOrAdd(context, invoice.getAddress());
        DomainDBEntity.updateOrAdd(context, invoice);
        InvoiceDetail line = new InvoiceDetail();
        line.setInvoice(invoice);
        line.setItem(item);
        line.setQuantity(BigDecimal.ONE);
        line.setPrice(item.getPrice());
        DomainDBEntity.updateOrAdd(context, line);
    }

    @Test
    public void anItemTypeOrAGstRatePickedLimitsItsReport() throws Exception {
        Customer ann = customer("Ann's Plumbing");
        // A labour item and a material item sit on separate invoices. The picked item type keeps
        // the material item out of its report, and the picked GST rate keeps the other rate out of
        // the VAT report.
        invoice(ann, DocumentFixtures.item(context, "Fitting", new BigDecimal("100"), new BigDecimal("10"), ItemType.LABOUR));
        invoice(ann, DocumentFixtures.item(context, "Pipe", new BigDecimal("50"), BigDecimal.ZERO, ItemType.MATERIAL));

        Fragment report = open(R.id.left_menu_reports_item_type);
        pickThisYear(report);
        // Item types are picked by enum name and GST rates by the id "GST 10%".
        pick(report, SelectItemTypesActivity.class, ItemType.LABOUR.name());
        String text = runAndReadPdf(report);
        assertTrue(text, text.contains("Labour"));
        assertFalse(text, text.contains("Material"));

        report = open(R.id.left_menu_reports_vat);
        pickThisYear(report);
        pick(report, SelectGSTRatesActivity.class, "GST 10%");
        text = runAndReadPdf(report);
        assertTrue(text, text.contains("GST/VAT 10%"));
        assertFalse(text, text.contains("GST/VAT 0%"));
    }

    @Test
    public void topFiveLimitsTheCustomerReportToFiveCustomers() throws Exception {
        // Six customers, all eligible because customers without sales are included, so TOP_5 must
        // drop one of them.
        for (int i = 1; i <= 6; i++) {
            customer("Customer number " + i);
        }
        Fragment report = open(R.id.left_menu_reports_customer);
        pickThisYear(report);
        ((CheckBox) report.getView().findViewById(R.id.include_customers_without_sales)).setChecked(true);
        android.widget.Spinner topBottom = (android.widget.Spinner) view(report, R.id.top_bottom_selection_fragment, R.id.top_bottom_spinner);
        // The spinner position is the index of TOP_5 in ReportTopBottom.getAll(), so it follows
        // that list's order.
        topBottom.setSelection(au.com.welriza.android.report.ReportTopBottom.getAll().indexOf(au.com.welriza.android.report.ReportTopBottom.TOP_5));

        String text = runAndReadPdf(report);
        // The count of "Customer number " is the number of split pieces minus one. The -1 limit
        // keeps trailing empty pieces, so a match at the very end still counts: a text holding it
        // twice splits into three pieces, giving 2.
        assertEquals(text, 5, text.split("Customer number ", -1).length - 1);
    }

    @Test
    public void theLastSelectionsComeBackWhenTheReportIsOpenedAgain() throws Exception {
        Fragment report = open(R.id.left_menu_reports_sales);
        pickThisYear(report);
        ((android.widget.RadioButton) view(report, R.id.date_selection_fragment, R.id.radio_yearly)).setChecked(true);
        ((android.widget.RadioButton) view(report, R.id.graph_selection_fragment, R.id.radio_landscape)).setChecked(true);
        // The report is run once before reopening; its PDF text is not checked here.
        runAndReadPdf(report);

        // A new main activity reopens the sales report. It must come back with yearly, landscape
        // and a to date of 31 December.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        report = open(R.id.left_menu_reports_sales);
        assertTrue(((android.widget.RadioButton) view(report, R.id.date_selection_fragment, R.id.radio_yearly)).isChecked());
        assertTrue(((android.widget.RadioButton) view(report, R.id.graph_selection_fragment, R.id.radio_landscape)).isChecked());
        Calendar to = Calendar.getInstance();
        // getToDate returns a Date; Calendar reads its month and day, which must be DECEMBER and
        // 31 as pickThisYear set them.
        to.setTime(((ReportDateSelectionFragment) report.getChildFragmentManager().findFragmentById(R.id.date_selection_fragment)).getToDate());
        assertEquals(Calendar.DECEMBER, to.get(Calendar.MONTH));
        assertEquals(31, to.get(Calendar.DAY_OF_MONTH));
    }
}

/*
 * Builds fixtures for the e-invoice tests through the same network, model and sync calls the app
 * uses. createCompany registers a new company on the test server and returns its code. logIn
 * points the stored preferences at that company's host and loads its content, which lets a test
 * move between companies. The model helpers save customers, invoices and business numbers locally,
 * and sync then pushes them to the server. Every sync first waits for a running one to end, and a
 * server or sync failure surfaces as an assertion error.
 */
package au.com.welriza.android.activity.einvoice;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.task.ResetContent;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Companies, business numbers and invoices for the e-invoice tests, made the way the app makes
 * them, and the switch between two companies' logins on one device.
 */
public final class EinvoiceTestSupport {

    /**
     * Holds static helpers only; no instance is ever made.
     */
    private EinvoiceTestSupport() {
    }

    /** A company of the given country on the stand-in, created as the setup wizard creates it. */
    public static String createCompany(Context context, String country, String currency, String timeZone) {
        // The test server must be running before the first network call below.
        TestServer.start();
        // The code is "ei" plus the last six decimal digits of nanoTime, so the number part lies
        // from 0 to 999999. A nanoTime of 98765432123 gives "ei432123", and the email is built
        // from that code.
        String code = "ei" + System.nanoTime() % 1000000;
        String email = code + "@example.com";
        NetworkUtilitiesSpring net = NetworkUtilitiesSpring.instance();
        // A temporary tenant under the code comes first. The country's host data then tells
        // createCompany where the company must be sent.
        check(net.createTemporaryTenant(context, code, email));
        NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) net.getHostDataForCountry(context, country).getResult();
        Map<String, String> values = new HashMap<>();
        values.put("code", code);
        values.put("email", email);
        values.put("countryIsoCode", country);
        values.put("timeZoneID", timeZone);
        values.put("currencyCode", currency);
        values.put("name", "Owner");
        // The owner's credentials are TestCompany's, so logIn can sign in with them to any company
        // made here.
        values.put("username", TestCompany.USER);
        values.put("password", TestCompany.PASSWORD);
        values.put("userEmail", email);
        values.put("gstInclusive", "false");
        values.put("quickSetup", "true");
        check(net.createCompany(context, host, values));
        return code;
    }

    /** Logs in to the company as LoginFragment does and loads its content (ResetContent). */
    public static void logIn(Context context, String code) throws Exception {
        // Host, port and domain come from the server's host data for the code. They are stored
        // with the credentials and the company code before ResetContent runs, and ResetContent
        // must then report no error.
        NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) NetworkUtilitiesSpring.instance().getHostData(context, code).getResult();
        PreferenceHelper prefs = PreferenceHelper.instance();
        prefs.setServer(context, host.server);
        prefs.setPort(context, host.port);
        prefs.setDomain(context, host.domain);
        prefs.setUsername(context, TestCompany.USER);
        prefs.setPassword(context, TestCompany.PASSWORD);
        prefs.setCompany(context, code);
        prefs.setFirstUse(context, false);
        assertFalse(new ResetContent().resetContent(context).hasError());
    }

    /** Saves the business number on the company, as the company edit screen does, and syncs it. */
    public static void businessNumber(Context context, String number) {
        // The steps run in this order: save the tenant, call Tenant.reset, then sync. Callers
        // afterwards read the number back through Tenant.getTenant.
        Tenant tenant = Tenant.getTenant(context);
        tenant.setBusinessNumber(number);
        Tenant.updateOrAdd(context, tenant);
        Tenant.reset();
        sync(context);
    }

    public static void sync(Context context) {
        // Waits until no sync is running, then runs one and fails the test if it reports an error.
        // This method never starts a sync while another is running.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        assertFalse(DatabaseSynchHelper.instance().runSync(context, false).hasError());
    }

    public static Customer customer(Context context, String name, String peppolId) {
        Customer customer = new Customer();
        Address address = new Address();
        address.setStreetAddress("1 George St");
        address.setCity("Sydney");
        customer.setAddress(address);
        // The address is saved before the customer that refers to it. The 14-day payment terms
        // give the due date of invoices made for this customer.
        Address.updateOrAdd(context, address);
        customer.setName(name);
        customer.setPaymentTerms(14);
        customer.setChargeGST(true);
        customer.setPeppolId(peppolId);
        Customer.updateOrAdd(context, customer);
        return customer;
    }

    /**
     * An invoice of one line for the customer, set up as the invoice list's add sets up a new one
     * and synced, so the server has numbered it.
     */
    public static Invoice invoice(Context context, Customer customer, String text, BigDecimal price) {
        return invoice(context, customer, text, price, new java.util.Date());
    }

    /** As invoice(), dated on the given day; the due date follows from the customer's terms. */
    public static Invoice invoice(Context context, Customer customer, String text, BigDecimal price, java.util.Date date) {
        // The customer is set before updateAddress, and the e-invoice and tax setup follow it. The
        // invoice's address is saved before the invoice itself.
        Invoice invoice = new Invoice();
        invoice.setInvoiceDate(date);
        invoice.setCustomer(customer);
        invoice.updateAddress();
        invoice.initializeEinvoice();
        invoice.initializeTax(null);
        DomainDBEntity.updateOrAdd(context, invoice.getAddress());
        DomainDBEntity.updateOrAdd(context, invoice);
        Item item = new Item();
        item.setDescription(text);
        item.setPrice(price);
        item.setItemType(ItemType.LABOUR);
        item.setActive(true);
        // The item takes the first GST rate and the "Hour" unit, so the list of rates must not be
        // empty.
        item.setGstRate(GSTRate.getAll().get(0));
        item.setUnit(Unit.getByDescription(context, "Hour"));
        DomainDBEntity.updateOrAdd(context, item);
        InvoiceDetail line = new InvoiceDetail();
        line.setInvoice(invoice);
        line.setItem(item);
        // One unit at the given price: a price of 100 gives a single line of quantity 1 at 100.
        line.setQuantity(BigDecimal.ONE);
        line.setPrice(price);
        DomainDBEntity.updateOrAdd(context, line);
        // After the sync, a fresh copy is reloaded from the database and polled until the server's
        // number has arrived. That reloaded copy is returned, not the local object.
        sync(context);
        TestServer.waitFor(() -> reload(context, invoice.getId()).getNumber() != null);
        return reload(context, invoice.getId());
    }

    public static Invoice reload(Context context, String id) {
        // Reads the entity for the id from the local database and casts it to Invoice.
        return (Invoice) DomainDBEntity.getEntityForId(context, Invoice.class, id);
    }

    private static void check(NetworkResult result) {
        // A null result also counts as a refusal, and its message then reads "server refused:
        // null".
        if (result == null || result.hasErrorMessage()) {
            throw new AssertionError("server refused: " + (result == null ? null : result.getMessageText()));
        }
    }
}

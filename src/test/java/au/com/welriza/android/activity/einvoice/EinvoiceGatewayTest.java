/*
 * Calls the e-invoice gateway directly through NetworkUtilitiesGateway, without any screen: a
 * company registers, queries and cancels its registration, a participant id can be taken only
 * once, and an invoice sent between two registered companies arrives and is then cancelled.
 * Results are checked through hasErrorMessage and the message code each refusal returns. State the
 * server changes reaches the device only after EinvoiceTestSupport.sync, and logging in as another
 * TestCompany switches which company's data getAll returns.
 */
package au.com.welriza.android.activity.einvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.CompanyScreenSupport;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.PlatformStatus;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesGateway;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gateway calls of e-invoicing as the app makes them (NetworkUtilitiesGateway), for the steps
 * the screens keep from a company without a paid subscription: registration, its query and
 * cancellation, and an invoice sent to another registered company.
 */
@RunWith(RobolectricTestRunner.class)
public class EinvoiceGatewayTest {

    private Context context;
    /**
     * The shared gateway instance; every call takes the context and the tenant id it acts for.
     */
    private NetworkUtilitiesGateway gateway;

    @Before
    public void setUp() throws Exception {
        CompanyScreenSupport.newTest();
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        gateway = NetworkUtilitiesGateway.instance();
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    private String tenantId() {
        return Tenant.getTenant(context).getId();
    }

    @Test
    public void aCompanyRegistersQueriesAndCancelsItsRegistration() throws Exception {
        TestCompany.loggedIn(context);
        NetworkResult refused = gateway.platFormRegister(context, tenantId());
        assertTrue(refused.hasErrorMessage());
        // Before a business number is set, registration is refused with code 31.
        assertEquals(31, refused.getMessageCode());

        // The number is written with spaces; registration then succeeds.
        EinvoiceTestSupport.businessNumber(context, "51 824 753 556");
        NetworkResult registered = gateway.platFormRegister(context, tenantId());
        assertFalse(registered.getMessageText(), registered.hasErrorMessage());
        // The registration status and platform are read from the tenant only after a sync.
        EinvoiceTestSupport.sync(context);
        assertEquals(PlatformStatus.REGISTERED, Tenant.getTenant(context).getEinvoiceRegistrationStatus());
        assertEquals(EinvoicePlatform.PEPPOL, Tenant.getTenant(context).getEinvoicePlatform());

        NetworkResult query = gateway.query(context, tenantId());
        assertFalse(query.hasErrorMessage());

        assertFalse(gateway.cancel(context, tenantId()).hasErrorMessage());
        EinvoiceTestSupport.sync(context);
        assertEquals(PlatformStatus.REGISTRATION_CANCELLED, Tenant.getTenant(context).getEinvoiceRegistrationStatus());
        NetworkResult again = gateway.cancel(context, tenantId());
        assertTrue(again.hasErrorMessage());
        // Cancelling an already cancelled registration is refused with code 33.
        assertEquals(33, again.getMessageCode());
    }

    @Test
    public void aParticipantIdIsRegisteredOnlyOnceAndAnotherCompanysIdIsRefused() throws Exception {
        TestCompany.loggedIn(context);
        EinvoiceTestSupport.businessNumber(context, "11 222 333 444");
        assertFalse(gateway.platFormRegister(context, tenantId()).hasErrorMessage());

        TestCompany.loggedIn(context);
        // The same digits without spaces count as the taken participant, so the second company is
        // refused with code 32.
        EinvoiceTestSupport.businessNumber(context, "11222333444");
        NetworkResult taken = gateway.platFormRegister(context, tenantId());
        assertTrue(taken.hasErrorMessage());
        assertEquals(32, taken.getMessageCode());
        // A tenant id other than the logged-in company's is refused as well.
        assertTrue(gateway.platFormRegister(context, "another-company").hasErrorMessage());
    }

    @Test
    public void anInvoiceSentToARegisteredCompanyArrivesThereUntilItIsCancelled() throws Exception {
        // The receiver is kept so the test can log back in as it later.
        TestCompany receiver = TestCompany.loggedIn(context);
        EinvoiceTestSupport.businessNumber(context, "22 333 444 555");
        assertFalse(gateway.platFormRegister(context, tenantId()).hasErrorMessage());

        TestCompany sender = TestCompany.loggedIn(context);
        EinvoiceTestSupport.businessNumber(context, "33 444 555 666");
        assertFalse(gateway.platFormRegister(context, tenantId()).hasErrorMessage());
        EinvoiceTestSupport.sync(context);
        // The participant id ends with the receiver's business number digits, which is how the
        // invoice is routed to it.
        Customer customer = EinvoiceTestSupport.customer(context, "Receiver Pty Ltd", "0151:22333444555");
        Invoice invoice = EinvoiceTestSupport.invoice(context, customer, "Plumbing", new BigDecimal("100.00"));

        NetworkResult sent = gateway.sendInvoice(context, tenantId(), invoice.getId());
        assertFalse(sent.getMessageText(), sent.hasErrorMessage());
        // Sending the same invoice a second time is refused.
        assertTrue(gateway.sendInvoice(context, tenantId(), invoice.getId()).hasErrorMessage());
        assertFalse(gateway.queryInvoice(context, tenantId(), invoice.getId()).hasErrorMessage());
        EinvoiceTestSupport.sync(context);
        // The stored status is compared by enum name.
        assertEquals("SENT", EinvoiceTestSupport.reload(context, invoice.getId()).getEinvoiceStatus().name());

        // Logging in as the receiver loads its data, where exactly one incoming invoice with the
        // sender's invoice number is expected.
        receiver.logIn(context);
        List<IncomingInvoice> incoming = DomainDBEntity.getAll(IncomingInvoice.class);
        assertEquals(1, incoming.size());
        assertEquals(invoice.getNumber().toString(), String.valueOf(incoming.get(0).getInvoiceNumber()));

        sender.logIn(context);
        assertFalse(gateway.cancelInvoice(context, tenantId(), invoice.getId()).hasErrorMessage());
        receiver.logIn(context);
        // After the sender cancels, the receiver's incoming invoice is gone.
        assertTrue(DomainDBEntity.getAll(IncomingInvoice.class).isEmpty());
    }

    @Test
    public void anInvoiceToACustomerWithoutAParticipantIdIsNotSent() throws Exception {
        TestCompany.loggedIn(context);
        EinvoiceTestSupport.businessNumber(context, "44 555 666 777");
        assertFalse(gateway.platFormRegister(context, tenantId()).hasErrorMessage());
        EinvoiceTestSupport.sync(context);
        Invoice invoice = EinvoiceTestSupport.invoice(context, EinvoiceTestSupport.customer(context, "Walk-in", null),
                "Repair", new BigDecimal("50.00"));

        NetworkResult refused = gateway.sendInvoice(context, tenantId(), invoice.getId());
        // A customer without a participant id gets code 40, and after a sync the invoice is stored
        // as NOT_SENT with an e-invoice error.
        assertEquals(40, refused.getMessageCode());
        EinvoiceTestSupport.sync(context);
        Invoice after = EinvoiceTestSupport.reload(context, invoice.getId());
        assertEquals("NOT_SENT", after.getEinvoiceStatus().name());
        assertTrue(after.hasEinvoiceError());
    }
}

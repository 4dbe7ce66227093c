/*
 * Follows a customer through a sync round trip with the test server: saved locally without a
 * number, uploaded and numbered by the server, then deleted locally and the deletion synced, which
 * a full reload from the server confirms.
 */
package au.com.welriza.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSynchHelperTest {

    @Test
    public void customerSavedLocallyComesBackNumberedAndItsDeletionReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);

        Customer customer = new Customer();
        Address address = new Address();
        address.setCity("Perth");
        customer.setAddress(address);
        Address.updateOrAdd(context, address);
        customer.setName("Bob's Bakery");
        Customer.updateOrAdd(context, customer);
        // The number is unset before syncing, so a positive number afterwards came from the
        // server.
        assertTrue(customer.getNumber() == null || customer.getNumber() == 0);

        // runSync returns its result when done, so the checks after it see the finished sync.
        DatabaseSynchHelper.SyncResult result = DatabaseSynchHelper.instance().runSync(context, false);
        assertEquals(DatabaseSynchHelper.SyncResult.OK, result.getResultCode());
        Customer synced = (Customer) DomainDBEntity.getEntityForId(context, Customer.class, customer.getId());
        assertTrue(synced.getNumber() > 0);
        assertNull("the server's copy replaced the local change", synced.getLastModifiedLocally());

        // The deletion is only local until the next sync sends it.
        DomainDBEntity.delete(context, synced);
        assertEquals(DatabaseSynchHelper.SyncResult.OK, DatabaseSynchHelper.instance().runSync(context, false).getResultCode());

        // a full download from the server no longer holds the customer
        new au.com.welriza.android.activity.task.ResetContent().resetContent(context);
        List<Customer> all = DomainDBEntity.getAll(Customer.class);
        for (Customer c : all) {
            assertTrue(!c.getId().equals(customer.getId()));
        }
    }
}

/*
 * Checks under Robolectric that a customer and its address, saved through the models' updateOrAdd
 * calls in the order the customer edit screen uses, read back by id with every field as set.
 */
package au.com.welriza.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void customerSavedAsTheEditScreenSavesItReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Getting the Customer DAO shows the helper opens the database with that entity's table.
        assertNotNull(DatabaseHelper.getHelper(context).getEntityDao(Customer.class));

        // as CustomerEditFragment.applyChanges: the address first, then the customer
        Customer customer = new Customer();
        Address address = new Address();
        address.setCity("Sydney");
        address.setEmail("ann@example.com");
        customer.setAddress(address);
        Address.updateOrAdd(context, address);
        customer.setName("Ann's Plumbing");
        customer.setDiscount(new BigDecimal("5"));
        customer.setPaymentTerms(14);
        customer.setChargeGST(true);
        Customer.updateOrAdd(context, customer);

        Customer read = (Customer) DomainDBEntity.getEntityForId(context, Customer.class, customer.getId());
        assertEquals("Ann's Plumbing", read.getName());
        // compareTo ignores scale, so a 5 read back as 5.00 still matches.
        assertEquals(0, new BigDecimal("5").compareTo(read.getDiscount()));
        assertEquals(Integer.valueOf(14), read.getPaymentTerms());
        assertTrue(read.getChargeGST());
        assertEquals("Sydney", read.getAddress().getCity());
        // An unsynced customer is at version 0 and carries a local-change time; the sync test
        // shows that time cleared once the server's copy replaces it.
        assertEquals(Integer.valueOf(0), read.getVersion());
        assertNotNull(read.getLastModifiedLocally());
    }
}

/*
 * Checks the multi-select pickers the report screens open. An intent carries the codes to tick at
 * start. The test waits for the list adapter, then reads which rows are ticked and what the OK
 * button returns. open builds the intent and activity, while ticked and position read the ListView
 * through each row item's string form. customer saves a customer with its address so the customer
 * picker has rows. The GST test relies on the rate labels of the logged-in test company.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pickers the report screens open for their object selections: the codes passed in come ticked,
 * and OK hands back what is ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectObjectsPopupsTest {

    /**
     * Extra key the pickers read for the codes to tick and write the ticked codes back under on
     * OK; it must match the activities' key exactly.
     */
    private static final String CODES = "au.com.welriza.android.activity.selectedItemCodes";

    private Context context;

    @Before
    public void logIn() throws Exception {
        // Support state is reset before the context is taken and the test company logs in.
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    private Customer customer(String name) {
        Customer customer = new Customer();
        Address address = new Address();
        customer.setAddress(address);
        // The address is stored before the customer is saved, so the customer refers to a stored
        // address.
        Address.updateOrAdd(context, address);
        customer.setName(name);
        Customer.updateOrAdd(context, customer);
        return customer;
    }

    private ListView open(Activity[] opened, Class<? extends Activity> picker, String... codes) {
        Intent intent = new Intent(context, picker).putExtra(CODES, codes)
                .putExtra("au.com.welriza.android.activity.selectionRequired", false);
        // The one-slot array hands the activity back to the caller, because the method already
        // returns the list.
        opened[0] = Robolectric.buildActivity(picker, intent).setup().get();
        ListView list = opened[0].findViewById(android.R.id.list);
        // Rows are loaded after setup, so the list is read only once an adapter is attached.
        TestServer.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private List<String> ticked(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) {
                // Rows are compared by String.valueOf of the item, so this relies on each row
                // item's toString giving its displayed name.
                names.add(String.valueOf(list.getItemAtPosition(i)));
            }
        }
        return names;
    }

    private int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        // A missing name fails the test with that name in the message instead of returning a bad
        // position.
        throw new AssertionError(name + " is not in the list");
    }

    @Test
    public void customersPickerTicksThePassedCustomersAndReturnsTheTickedOnes() {
        Customer ann = customer("Ann's Plumbing");
        Customer bob = customer("Bob's Bakery");
        Activity[] picker = new Activity[1];
        ListView list = open(picker, SelectCustomersActivity.class, bob.getId());
        // Only Bob's id is passed in, so Bob's row is the only one ticked at start.
        assertEquals(Arrays.asList("Bob's Bakery"), ticked(list));

        // Clicking Ann's row ticks it, so two rows are ticked when OK is pressed.
        list.performItemClick(list, position(list, "Ann's Plumbing"), 0);
        picker[0].findViewById(au.com.welriza.android.R.id.ok_button).performClick();

        assertTrue(picker[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker[0]).getResultCode());
        // The exact order is checked: Bob's id comes before Ann's.
        assertArrayEquals(new String[] {bob.getId(), ann.getId()}, shadowOf(picker[0]).getResultIntent().getStringArrayExtra(CODES));
    }

    @Test
    public void gstRatesPickerListsTheCompanysRateLabels() {
        Activity[] picker = new Activity[1];
        ListView list = open(picker, SelectGSTRatesActivity.class, "GST 10%");
        assertEquals(Arrays.asList("GST 10%"), ticked(list));
        // Shows that a second rate label is listed besides the ticked one; position throws if it
        // is missing.
        assertEquals("GST free 0%", String.valueOf(list.getItemAtPosition(position(list, "GST free 0%"))));
    }
}

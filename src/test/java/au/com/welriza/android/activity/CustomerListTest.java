/*
 * Drives the main screen's customer list under Robolectric for a logged-in test company. Customers
 * are saved locally through CustomerTestSupport, MainActivity is switched to its customers entry,
 * and each row's text is read back by asking the list's adapter for that row's view. One test
 * checks the sort order, search by name or city, opening a row and the add button. The other saves
 * a customer that has no number yet, starts a pull-to-refresh and waits for the server's number to
 * reach the database and then the row. setUp resets the shared static state before login, and
 * tearDown closes the started screens and waits out any syncs.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customer list of the main screen: rows, search, the add button, opening a row and pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    /**
     * The Robolectric application, used to save customers and to reload them from the database.
     */
    private Application app;

    @After
    public void tearDown() {
        // The sync flag and the event bus are static, so screens and syncs left over from this
        // test would otherwise answer or block the next one.
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // Must run before login: it empties FileProvider's folder cache and waits for any sync
        // still running.
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
    }

    /**
     * Builds every row from the adapter instead of reading the ListView's children, so rows that
     * are not laid out still count; the order is the adapter's, e.g. ["Acme Plumbing", "Bravo
     * Builders", "Zeta Electrical"] in the first test.
     */
    private static List<String> names(EntityListFragment list) {
        List<String> names = new ArrayList<>();
        ListView view = list.getListView();
        for (int i = 0; i < view.getCount(); i++) {
            // A null convertView makes the adapter build a new row, so no recycled view's text is
            // read.
            View row = list.getAdapter().getView(i, null, view);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsSearchesOpensAndAddsCustomers() {
        // Saved out of alphabetical order, so the assertion below shows the list sorts by name and
        // not by insertion order.
        customer(app, "Zeta Electrical", "Perth", null, null, null);
        Customer acme = customer(app, "Acme Plumbing", "Brisbane", null, null, null);
        // Its city contains "acme", so the search below matches this customer by city, not by
        // name.
        customer(app, "Bravo Builders", "Acmeville", null, null, null);

        MainActivity main = start(MainActivity.class, new Intent());
        main.displaySelection(R.id.left_menu_customers);
        // Lets the fragment switch and its loads post back before the fragment is looked up by id.
        settle();
        WorkWithCustomersFragment screen = (WorkWithCustomersFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        EntityListFragment list = screen.getCurrentListFragment();
        // The list loads off the main thread, so the view can still be null or empty here; polling
        // waits for all three rows.
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == 3);
        assertEquals(List.of("Acme Plumbing", "Bravo Builders", "Zeta Electrical"), names(list));

        // the search box matches names and cities
        list.searchView.setQuery("acme", false);
        // "acme" matches Acme Plumbing by name and Bravo Builders by its city Acmeville, and drops
        // Zeta Electrical, so 2 rows remain.
        waitFor(() -> list.getListView().getCount() == 2);
        assertEquals(List.of("Acme Plumbing", "Bravo Builders"), names(list));

        // a row opens the customer
        int row = names(list).indexOf("Acme Plumbing");
        // Position and id are both the row index; the click must start CustomerDisplayActivity
        // with this customer's id in ENTITY_ID.
        list.getListView().performItemClick(list.getListView().getChildAt(row), row, row);
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(acme.getId(), display.getStringExtra(ENTITY_ID));

        // the add button opens an empty customer form
        list.setPreventInput(false);
        main.findViewById(R.id.floatingAddButton).performClick();
        // getNextStartedActivity removes each intent as it returns it, so the display intent is
        // already gone and this is the add button's intent.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerEditActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra(ENTITY_ID));
    }

    @Test
    public void pullToRefreshSyncsAndShowsTheServersNumbers() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.displaySelection(R.id.left_menu_customers);
        settle();
        // Waits for the sync the customers screen starts by itself, so the refresh below runs a
        // sync of its own instead of finding the static flag still set.
        syncsDone();
        EntityListFragment list = ((WorkWithCustomersFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_main)).getCurrentListFragment();
        // a customer saved on this device shows at once, without a number yet
        Customer local = customer(app, "Fresh Customer", "Perth", null, null, null);
        // The list reloads by itself once the local save is done, and shows the one customer of
        // this test.
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == 1);
        // The number column stays empty until the server has assigned a number.
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.number)).getText().toString());

        // Calls the list's refresh callback directly, which starts a sync.
        list.onRefresh();
        // Moves the main looper's clock on by 250 ms for what the refresh posts with a delay, then
        // settles.
        later(250);
        // Polls the database, not the screen: the sync first stores the server's number on the
        // customer record.
        waitFor(() -> {
            Customer c = (Customer) DomainDBEntity.getEntityForId(app, Customer.class, local.getId());
            return c.getNumber() != null && c.getNumber() > 0;
        });
        // Read once, so the wait below compares the row with a fixed value.
        long number = ((Customer) DomainDBEntity.getEntityForId(app, Customer.class, local.getId())).getNumber();
        // the list reloads when the sync reports changed customers
        waitFor(() -> String.valueOf(number).equals(((TextView) list.getAdapter().getView(0, null, list.getListView())
                .findViewById(R.id.number)).getText().toString()));
    }
}

/*
 * Starts each single-select and multi-select popup with CustomerTestSupport's start, taps rows and
 * reads the result extras. Single pickers must finish with RESULT_OK and return an id or code.
 * Multi pickers must return the ticked codes when OK is pressed. list waits for a populated
 * ListView. pick finds a row by its item, while pickRow taps by position, for lists backed by
 * database cursors whose items can't be matched this way. Each test begins on a fresh device
 * logged in to the test company, and tearDown calls closeAll.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.activity.document.quote.QuoteListFilterItem;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.PreferenceHelper;

import java.math.BigDecimal;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection popups: each lists its choices and hands the chosen one back in its result extras. */
@RunWith(RobolectricTestRunner.class)
public class SelectionScreensTest {

    /**
     * Extra keys shared by the pickers: CODE carries one chosen code in and out, and CODES an
     * array of ticked codes.
     */
    private static final String CODE = "au.com.welriza.android.activity.selectedItemCode";
    private static final String CODES = "au.com.welriza.android.activity.selectedItemCodes";

    private Application app;

    @After
    public void tearDown() {
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
    }

    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // Needs at least one row as well as an adapter, because the callers tap row 0 or search
        // the rows.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    /** Taps the first row whose item matches and returns the popup's result. */
    private static Intent pick(Activity activity, Predicate<Object> row) {
        ListView list = list(activity);
        for (int i = 0; i < list.getCount(); i++) {
            if (row.test(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                // settle lets the work queued by the click run, so the finish and the result are
                // in place before the asserts.
                settle();
                assertTrue(activity.isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
                return shadowOf(activity).getResultIntent();
            }
        }
        // Reached only when no row item matches the predicate.
        throw new AssertionError("no such row");
    }

    /** Taps the row at the position, for lists whose rows are database cursors. */
    private static Intent pickRow(Activity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void customerItemUnitAndRatePickersReturnTheChosenId() {
        // The only customer and the only item are made here, so row 0 of their pickers must be
        // them.
        Customer customer = customer(app, "Only Customer", "Perth", null, null, null);
        Item item = new Item();
        item.setDescription("Only item");
        item.setPrice(BigDecimal.TEN);
        Item.updateOrAdd(app, item);

        assertEquals(customer.getId(), pickRow(start(SelectCustomerActivity.class, new Intent()), 0)
                .getStringExtra(SelectCustomerActivity.SELECTED_CUSTOMER_ID));
        assertEquals(item.getId(), pickRow(start(SelectItemActivity.class, new Intent()), 0)
                .getStringExtra(SelectItemActivity.SELECTED_ITEM_ID));
        // Units and GST rates come from the company's downloaded data, so the test only checks
        // that the returned id exists in the database.
        String unit = pickRow(start(SelectUnitActivity.class, new Intent()), 0).getStringExtra(SelectUnitActivity.SELECTED_UNIT_ID);
        assertNotNull(DomainDBEntity.getEntityForId(app, Unit.class, unit));
        String rate = pickRow(start(SelectGSTRateActivity.class, new Intent()), 0).getStringExtra(SelectGSTRateActivity.SELECTED_GSTRATE_ID);
        assertNotNull(DomainDBEntity.getEntityForId(app, GSTRate.class, rate));
    }

    @Test
    public void referenceDataPickersReturnTheChosenCode() {
        // AU is passed in as the current code. Picking New Zealand must return NZ, which shows the
        // result is the tapped row and not the one passed in.
        Intent current = new Intent().putExtra(CODE, "AU");
        assertEquals("NZ", pick(start(SelectCountryActivity.class, current), c -> "New Zealand".equals(c.toString())).getStringExtra(CODE));
        // the country picker offers "no country" first
        assertEquals("", pickRow(start(SelectCountryActivity.class, current), 0).getStringExtra(CODE));

        // The currency row is matched by its code in the text or by its name, so the test doesn't
        // depend on one display format.
        assertEquals("NZD", pick(start(SelectCurrencyActivity.class, new Intent().putExtra(CODE, "AUD")),
                c -> c.toString().contains("NZD") || c.toString().startsWith("New Zealand")).getStringExtra(CODE));

        // The country extra limits the zones; fewer than 30 rows is taken as proof the list was
        // filtered to Australia.
        Activity zones = start(SelectTimeZoneActivity.class, new Intent().putExtra(SelectTimeZoneActivity.COUNTRY_ISO_CODE, "AU"));
        ListView zoneList = list(zones);
        assertTrue("only Australian zones", zoneList.getCount() < 30);
        // Time zone rows are SSTimeZone objects, matched by their id.
        assertEquals("Australia/Perth", pick(zones, z -> ((au.com.welriza.android.util.SSTimeZone) z).getId().equals("Australia/Perth")).getStringExtra(CODE));

        // The first stored language is picked by id, and its id must come back as the code.
        Language language = DomainDBEntity.<Language>getAll(Language.class).get(0);
        assertEquals(language.getId(), pick(start(SelectLanguageActivity.class, new Intent().putExtra("useNativeLanguageForDisplay", false)),
                l -> ((Language) l).getId().equals(language.getId())).getStringExtra(CODE));
    }

    @Test
    public void itemAndItemTypePickersReturnTheTickedCodes() {
        // Two items give the list one ticked and one unticked row; Alpha is expected at position 0
        // and Beta at position 1.
        Item a = new Item();
        a.setDescription("Alpha");
        Item.updateOrAdd(app, a);
        Item b = new Item();
        b.setDescription("Beta");
        Item.updateOrAdd(app, b);

        Activity items = start(SelectItemsActivity.class, new Intent().putExtra(CODES, new String[] {a.getId()}));
        ListView list = list(items);
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        // Ticking Beta's row adds it to Alpha, which was already ticked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        items.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(items).getResultCode());
        assertArrayEquals(new String[] {a.getId(), b.getId()}, shadowOf(items).getResultIntent().getStringArrayExtra(CODES));

        // The first item type starts ticked; tapping row 0 unticks it.
        Activity types = start(SelectItemTypesActivity.class, new Intent().putExtra(CODES, new String[] {ItemType.getAll().get(0).name()}));
        list = list(types);
        list.performItemClick(list.getChildAt(0), 0, 0);
        types.findViewById(R.id.ok_button).performClick();
        // With nothing ticked, OK still returns an array, an empty one, not a missing extra; a
        // null would fail this assert.
        assertArrayEquals(new String[0], shadowOf(types).getResultIntent().getStringArrayExtra(CODES));
    }

    @Test
    public void listFilterKeepsTheTicksAndReturnsThem() {
        // The prefix forms preference keys of prefix plus item name, for example
        // CustomersTestList_EXPIRED. SAVE_FILTER true makes the screen write the ticks back under
        // those keys.
        Intent intent = new Intent()
                .putExtra(FilterListActivity.FilterListFragment.FILTER_ITEMS, QuoteListFilterItem.getAll())
                .putExtra(FilterListActivity.FilterListFragment.FILTER_ITEMS_PREFIX, "CustomersTestList_")
                .putExtra(FilterListActivity.FilterListFragment.FILTER_TITLE, "Show quotes")
                .putExtra(FilterListActivity.FilterListFragment.SAVE_FILTER, true);
        // Storing EXPIRED as true beforehand shows the screen takes its first ticks from these
        // preferences.
        PreferenceHelper.instance().set(app, "CustomersTestList_EXPIRED", true);
        Activity filter = start(FilterListActivity.class, intent);
        ListView list = list(filter);
        assertEquals("Show quotes", ((android.widget.TextView) filter.findViewById(R.id.title)).getText().toString());
        // Rows follow the enum's order, so an item's ordinal is its row position.
        assertTrue(list.isItemChecked(QuoteListFilterItem.EXPIRED.ordinal()));

        int invoiced = QuoteListFilterItem.INVOICED.ordinal();
        list.performItemClick(list.getChildAt(invoiced), invoiced, invoiced);
        filter.findViewById(R.id.ok_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The result lists EXPIRED then INVOICED, and the ticks are saved: INVOICED is now true
        // and NOT_EXPIRED, never ticked, stays false.
        assertArrayEquals(new String[] {"EXPIRED", "INVOICED"}, shadowOf(filter).getResultIntent().getStringArrayExtra(CODES));
        assertTrue(PreferenceHelper.instance().getBoolean(app, "CustomersTestList_INVOICED"));
        assertFalse(PreferenceHelper.instance().getBoolean(app, "CustomersTestList_NOT_EXPIRED"));
    }
}

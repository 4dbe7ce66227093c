/*
 * Drives the item screens under Robolectric against a company that TestCompany logs in before each
 * test: the items list in MainActivity, ItemDisplayActivity and ItemEditActivity. Each test stores
 * its items directly through Item.updateOrAdd. It starts a screen with the static helpers of
 * CustomerTestSupport (start, entity, settle, waitFor, dialog, click, content) and acts on the
 * screen's views or menu. It then checks the local database, the intents the screen started, or
 * the errors shown on its fields. The unit and the two GST rates that setUp picks are shared by
 * every test, and tearDown runs closeAll after each one.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.SettingsHelper;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Items: the list, the item screen, adding and editing one with its unit and GST rate. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    /**
     * The application that setUp fetches; it is passed to the model's static lookups and to
     * getString for the expected messages.
     */
    private Application app;
    /**
     * These three are picked in setUp: the first unit of the new company, the first rate above
     * zero and the first rate of exactly zero.
     */
    private Unit hours;
    private GSTRate gst;
    private GSTRate free;

    @After
    public void tearDown() {
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // freshDevice runs first, so the company is logged in on an empty store and the checks
        // below see only what that login brought.
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
        List<Unit> units = DomainDBEntity.getAll(Unit.class);
        List<GSTRate> rates = DomainDBEntity.getAll(GSTRate.class);
        // The picks need at least one unit and two rates. The filters below still need one
        // positive rate and one zero rate, or findFirst().get() throws NoSuchElementException.
        assertTrue("the new company comes with units and GST rates", units.size() >= 1 && rates.size() >= 2);
        hours = units.get(0);
        // signum is 1 for a rate above zero (e.g. 10) and 0 for a zero rate, so gst and free are
        // the first of each kind in the order getAll returned them.
        gst = rates.stream().filter(r -> r.getRate().signum() > 0).findFirst().get();
        free = rates.stream().filter(r -> r.getRate().signum() == 0).findFirst().get();
    }

    /**
     * Stores an item with the given fields and always the positive rate gst. BigDecimal parses the
     * price, so "12.50" keeps two decimals. The unit may be null for an item without one. The
     * tests read the id from the returned object.
     */
    private Item item(String description, String price, Unit unit, boolean active) {
        Item item = new Item();
        item.setDescription(description);
        item.setPrice(new BigDecimal(price));
        item.setUnit(unit);
        item.setGstRate(gst);
        item.setActive(active);
        Item.updateOrAdd(app, item);
        return item;
    }

    /**
     * Reads the current text of a view by id. A view that is not a TextView fails with
     * ClassCastException, and an id missing from the layout fails with NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsItemsAndOpensThem() {
        // There are two items and only the first has a unit, so the list must show exactly two
        // rows.
        Item labour = item("Labour", "95", hours, true);
        item("Gutter guard", "12.50", null, true);
        MainActivity main = start(MainActivity.class, new Intent());
        main.displaySelection(R.id.left_menu_items);
        settle();
        // The items list lives in the WorkWithEntityFragment that fills content_main, and its
        // current list fragment holds the rows.
        EntityListFragment list = ((WorkWithEntityFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main)).getCurrentListFragment();
        // The rows load after the screen appears, so the test waits until both are counted instead
        // of checking at once.
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == 2);
        ListView rows = list.getListView();
        // getView builds row 1 afresh from the adapter. The assertions expect Labour there, after
        // Gutter guard, with its unit's description in the unit field.
        View row = list.getAdapter().getView(1, null, rows);
        assertEquals("Labour", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals(hours.getDescription(), ((TextView) row.findViewById(R.id.unit)).getText().toString());

        // Clicking row 1 must start ItemDisplayActivity with Labour's id in the ENTITY_ID extra.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(labour.getId(), display.getStringExtra(ENTITY_ID));

        // The list's prevent-input flag is cleared before the floating add button is clicked,
        // since the row click came first on this screen.
        list.setPreventInput(false);
        main.findViewById(R.id.floatingAddButton).performClick();
        assertEquals(ItemEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itemScreenShowsTheItemAndOffersEdit() {
        // The item is inactive, so the screen must show the inactive_form view.
        Item item = item("Old stock", "40", hours, false);
        ItemDisplayActivity activity = start(ItemDisplayActivity.class, entity(item.getId()));
        assertEquals("Old stock", text(activity, R.id.description));
        // The price is only checked for containing 40, which leaves its formatting (currency,
        // decimals) open.
        assertTrue(text(activity, R.id.price).contains("40"));
        assertEquals(hours.toString(), text(activity, R.id.unit));
        assertEquals(gst.toString(), text(activity, R.id.gstrate));
        assertEquals("an inactive item says so", View.VISIBLE, activity.findViewById(R.id.inactive_form).getVisibility());

        // The edit menu entry must pass the same id on to ItemEditActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(item.getId(), edit.getStringExtra(ENTITY_ID));
    }

    @Test
    public void addedItemTakesTheChosenUnitAndRateAndReachesTheServer() {
        // The intent has no extra, so the screen edits a new item.
        ItemEditActivity activity = start(ItemEditActivity.class, new Intent());
        // A new item's rate field starts with SettingsHelper's default rate.
        assertEquals("a new item starts with the default rate", SettingsHelper.instance().getDefaultGstRate().toString(), text(activity, R.id.gstrate));
        ((TextView) activity.findViewById(R.id.description)).setText("Call-out fee");
        ((TextView) activity.findViewById(R.id.price)).setText("120");

        // Tapping the unit row opens SelectUnitActivity. The test answers it directly with
        // receiveResult, as if hours had been picked, and settle lets the screen apply the result
        // before the unit field is read.
        activity.findViewById(R.id.unit_form).performClick();
        Intent selectUnit = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectUnitActivity.class.getName(), selectUnit.getComponent().getClassName());
        shadowOf(activity).receiveResult(selectUnit, Activity.RESULT_OK,
                new Intent().putExtra(SelectUnitActivity.SELECTED_UNIT_ID, hours.getId()));
        settle();
        assertEquals(hours.toString(), text(activity, R.id.unit));

        // The rate row works the same way: SelectGSTRateActivity is answered with the zero rate
        // free.
        activity.findViewById(R.id.gstrate_form).performClick();
        Intent selectRate = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectGSTRateActivity.class.getName(), selectRate.getComponent().getClassName());
        shadowOf(activity).receiveResult(selectRate, Activity.RESULT_OK,
                new Intent().putExtra(SelectGSTRateActivity.SELECTED_GSTRATE_ID, free.getId()));
        settle();
        assertEquals(free.toString(), text(activity, R.id.gstrate));

        // Done saves and finishes the screen. The result intent carries the saved item's id, which
        // is used to read the item back.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
        Item saved = (Item) DomainDBEntity.getEntityForId(app, Item.class, shadowOf(activity).getResultIntent().getStringExtra(ENTITY_ID));
        assertEquals("Call-out fee", saved.getDescription());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 120.00 would not equal 120.
        assertEquals(0, new BigDecimal("120").compareTo(saved.getPrice()));
        assertEquals(hours.getId(), saved.getUnitId());
        assertEquals(free.getId(), saved.getGstRateId());
        // The test waits until getLastModifiedLocally reads null, which it takes as the item
        // having reached the server.
        waitFor(() -> ((Item) DomainDBEntity.getEntityForId(app, Item.class, saved.getId())).getLastModifiedLocally() == null);
    }

    @Test
    public void aRatePickedBeforeTheScreenIsRebuiltIsStillSaved() {
        Item item = item("Concrete", "300", hours, true);
        // The screen is built with an ActivityController, so the same screen can be recreated
        // below. The finally block pauses, stops and destroys it whether the test passes or fails.
        ActivityController<ItemEditActivity> screen = Robolectric.buildActivity(ItemEditActivity.class, entity(item.getId())).setup();
        try {
            settle();
            ItemEditActivity activity = screen.get();
            activity.findViewById(R.id.gstrate_form).performClick();
            // The next started activity is the rate picker that the click above opened, and its
            // result is answered with free.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra(SelectGSTRateActivity.SELECTED_GSTRATE_ID, free.getId()));
            settle();

            // a rotation before the save keeps the pick
            activity = screen.recreate().get();
            // After recreate, a new activity instance holds the screen; settle lets it restore its
            // state before the rate field is read.
            settle();
            assertEquals(free.toString(), text(activity, R.id.gstrate));
            shadowOf(activity).clickMenuItem(R.id.menu_done);
            waitFor(activity::isFinishing);
            // The stored item, read again by id, must now carry free's id.
            assertEquals(free.getId(), ((Item) DomainDBEntity.getEntityForId(app, Item.class, item.getId())).getGstRateId());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void changingTheUnitOfAnItemAsksFirstAndCanClearIt() {
        Item item = item("Concrete", "300", hours, true);
        // The item already has a unit, so touching the unit row must first show the confirm-change
        // dialog.
        ItemEditActivity activity = start(ItemEditActivity.class, entity(item.getId()));
        activity.findViewById(R.id.unit_form).performClick();
        settle();
        assertEquals(app.getString(R.string.title_confirm_change_unit), shadowOf(dialog()).getTitle().toString());
        // The negative button of that dialog empties the unit field, and the save must then store
        // a null unit id.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", text(activity, R.id.unit));

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
        assertNull(((Item) DomainDBEntity.getEntityForId(app, Item.class, item.getId())).getUnitId());
    }

    @Test
    public void invalidItemsAreRefused() {
        item("Labour", "95", hours, true);
        // A new item with no description and the price 12x: each field must get its own error, the
        // required one and the invalid-price one.
        ItemEditActivity activity = start(ItemEditActivity.class, new Intent());
        ((TextView) activity.findViewById(R.id.price)).setText("12x");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        settle();
        assertEquals(app.getString(R.string.error_field_required), String.valueOf(((TextView) activity.findViewById(R.id.description)).getError()));
        assertEquals(app.getString(R.string.error_invalid_price), String.valueOf(((TextView) activity.findViewById(R.id.price)).getError()));

        // the same description with the same unit is taken; with another unit it is not
        ((TextView) activity.findViewById(R.id.description)).setText("Labour");
        ((TextView) activity.findViewById(R.id.price)).setText("95");
        // The unit is set directly on the edit fragment, skipping the picker, so the new item
        // matches Labour in both description and unit.
        ItemEditActivity.ItemEditFragment form = content(activity);
        form.setUnitId(hours.getId());
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        settle();
        assertEquals(app.getString(R.string.error_item_description_and_unit_already_used),
                String.valueOf(((TextView) activity.findViewById(R.id.description)).getError()));
        // The clash must keep the screen open.
        assertFalse(activity.isFinishing());

        // Without a unit the same description no longer clashes with Labour, which has hours, so
        // the save goes through and the screen finishes.
        form.setUnitId(null);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
    }
}

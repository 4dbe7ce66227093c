/*
 * Exercises the Unit screens on a fresh device with a logged-in TestCompany: MainActivity's units
 * list, UnitDisplayActivity, and UnitEditActivity for both a new and an existing unit. Units are
 * stored directly with Unit.updateOrAdd. CustomerTestSupport's static helpers start the screens
 * and wait on them. Each result is checked by reading the stored Unit back by its id. The last
 * test covers the editor's refusals, first of a blank description and then of one another unit
 * already uses.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Unit;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Units: the list, the unit screen, adding and editing one. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    /**
     * Set in setUp and used for storage and string lookups.
     */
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

    /**
     * Stores the unit at once and returns it; the tests look it up later by the returned object's
     * id.
     */
    private Unit unit(String description, boolean decimals) {
        Unit unit = new Unit();
        unit.setDescription(description);
        unit.setAllowDecimals(decimals);
        Unit.updateOrAdd(app, unit);
        return unit;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsUnitsAndOpensThem() {
        // System.nanoTime keeps the description unique among units already stored, so indexOf
        // finds exactly this row.
        Unit metres = unit("Metres " + System.nanoTime(), true);
        // The count includes every stored unit, and the list must show all of them before rows are
        // read.
        int count = DomainDBEntity.getAll(Unit.class).size();
        MainActivity main = start(MainActivity.class, new Intent());
        main.displaySelection(R.id.left_menu_units);
        settle();
        EntityListFragment list = ((WorkWithEntityFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main)).getCurrentListFragment();
        // The ListView may not exist yet and loads asynchronously, so both conditions are polled.
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == count);
        ListView rows = list.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row is built from the adapter with no convert view, so rows outside the visible
            // area are read too.
            shown.add(((TextView) list.getAdapter().getView(i, null, rows).findViewById(R.id.description)).getText().toString());
        }
        int row = shown.indexOf(metres.getDescription());
        assertTrue(shown.toString(), row >= 0);

        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(UnitDisplayActivity.class.getName(), display.getComponent().getClassName());
        // The display intent carries the unit's id under ENTITY_ID.
        assertEquals(metres.getId(), display.getStringExtra(ENTITY_ID));

        // Cleared before the add button is pressed, so the earlier item click does not leave
        // further input blocked.
        list.setPreventInput(false);
        main.findViewById(R.id.floatingAddButton).performClick();
        assertEquals(UnitEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unitScreenShowsTheUnitAndEditChangesIt() {
        Unit unit = unit("Pallets", false);
        UnitDisplayActivity display = start(UnitDisplayActivity.class, entity(unit.getId()));
        assertEquals("Pallets", text(display, R.id.description));
        // allowDecimals false appears as the not-allowed-in-fractions label.
        assertEquals(app.getString(R.string.lbl_sale_not_allowed_in_fractions), text(display, R.id.allow_decimals));
        shadowOf(display).clickMenuItem(R.id.menu_edit);
        Intent editIntent = shadowOf(display).getNextStartedActivity();
        assertEquals(UnitEditActivity.class.getName(), editIntent.getComponent().getClassName());

        // Built from the intent the display started, so the editor loads the same unit.
        UnitEditActivity edit = start(UnitEditActivity.class, editIntent);
        assertEquals("Pallets", text(edit, R.id.description));
        ((TextView) edit.findViewById(R.id.description)).setText("Half pallets");
        ((CompoundButton) edit.findViewById(R.id.allow_decimals)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // The save completes asynchronously; the stored unit is read only after the editor has
        // finished.
        waitFor(edit::isFinishing);
        Unit saved = (Unit) DomainDBEntity.getEntityForId(app, Unit.class, unit.getId());
        assertEquals("Half pallets", saved.getDescription());
        assertTrue(saved.getAllowDecimals());
    }

    @Test
    public void addedUnitIsSavedAndReachesTheServer() {
        UnitEditActivity activity = start(UnitEditActivity.class, new Intent());
        ((TextView) activity.findViewById(R.id.description)).setText("Tonnes");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
        // The new unit's id comes back in the editor's result intent under ENTITY_ID.
        String id = shadowOf(activity).getResultIntent().getStringExtra(ENTITY_ID);
        assertEquals("Tonnes", ((Unit) DomainDBEntity.getEntityForId(app, Unit.class, id)).getDescription());
        // lastModifiedLocally becomes null once the unit has been sent, which is how its arrival
        // at the server is observed.
        waitFor(() -> ((Unit) DomainDBEntity.getEntityForId(app, Unit.class, id)).getLastModifiedLocally() == null);
    }

    @Test
    public void aUnitNeedsADescriptionOfItsOwn() {
        unit("Boxes", false);
        UnitEditActivity activity = start(UnitEditActivity.class, new Intent());
        // A blank description gives the required-field error first.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        settle();
        assertEquals(app.getString(R.string.error_field_required), String.valueOf(((TextView) activity.findViewById(R.id.description)).getError()));

        ((TextView) activity.findViewById(R.id.description)).setText("Boxes");
        // "Boxes" is already used by the unit stored above, so a different error shows and the
        // editor stays open.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        settle();
        assertEquals(app.getString(R.string.error_unit_description_already_used), String.valueOf(((TextView) activity.findViewById(R.id.description)).getError()));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Covers GST rates for a logged-in company: the list reached from the main menu, the display
 * screen, and the edit screen for new and existing rates. Rates are seeded straight into the local
 * database with rate(). The screens are started and awaited with the CustomerTestSupport helpers,
 * and their effects are read back through DomainDBEntity. The edit screen's checks are tested too:
 * a rate of 100 and a description already in use are both refused.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GST rates: the list, the rate screen, adding and editing one. */
@RunWith(RobolectricTestRunner.class)
public class GstRatesTest {

    /**
     * Application context, set in setup after freshDevice() has run.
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
     * Saves a rate with the given description and percentage straight to local storage and returns
     * it, so tests can put its id into intents. The rate is parsed from a string by BigDecimal, so
     * "7.5" is stored exactly.
     */
    private GSTRate rate(String description, String rate) {
        GSTRate gstRate = new GSTRate();
        gstRate.setDescription(description);
        gstRate.setRate(new BigDecimal(rate));
        GSTRate.updateOrAdd(app, gstRate);
        return gstRate;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsRatesAndOpensThem() {
        GSTRate luxury = rate("Luxury", "33");
        // The company may already hold other rates, so the expected row count comes from the
        // database rather than being fixed.
        int count = DomainDBEntity.getAll(GSTRate.class).size();
        MainActivity main = start(MainActivity.class, new Intent());
        main.displaySelection(R.id.left_menu_gstrates);
        settle();
        EntityListFragment list = ((WorkWithEntityFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main)).getCurrentListFragment();
        // Waits until the list view exists and shows every stored rate.
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == count);
        ListView rows = list.getListView();
        List<String> shown = new ArrayList<>();
        // Each row's view is built through the adapter instead of taken from the ListView's
        // children, so rows not laid out on screen still give their description.
        for (int i = 0; i < count; i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, rows).findViewById(R.id.description)).getText().toString());
        }
        // The seeded row is found by its description, because the test does not assume any order
        // in the list.
        int row = shown.indexOf("Luxury");
        // The list shows the rate with a percent sign, so "33" is shown as "33%".
        assertEquals("33%", ((TextView) list.getAdapter().getView(row, null, rows).findViewById(R.id.rate)).getText().toString());

        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(GSTRateDisplayActivity.class.getName(), display.getComponent().getClassName());
        // The display screen receives the rate's id under ENTITY_ID.
        assertEquals(luxury.getId(), display.getStringExtra(ENTITY_ID));

        list.setPreventInput(false);
        main.findViewById(R.id.floatingAddButton).performClick();
        assertEquals(GSTRateEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateScreenShowsTheRateAndEditChangesIt() {
        GSTRate rate = rate("Reduced", "5");
        GSTRateDisplayActivity display = start(GSTRateDisplayActivity.class, entity(rate.getId()));
        assertEquals("Reduced", text(display, R.id.description));
        assertEquals("5%", text(display, R.id.rate));
        shadowOf(display).clickMenuItem(R.id.menu_edit);
        Intent editIntent = shadowOf(display).getNextStartedActivity();
        assertEquals(GSTRateEditActivity.class.getName(), editIntent.getComponent().getClassName());

        GSTRateEditActivity edit = start(GSTRateEditActivity.class, editIntent);
        ((TextView) edit.findViewById(R.id.rate)).setText("7.5");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        waitFor(edit::isFinishing);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale; 7.50
        // would not equal 7.5, but compareTo returns 0 for both.
        assertEquals(0, new BigDecimal("7.5").compareTo(((GSTRate) DomainDBEntity.getEntityForId(app, GSTRate.class, rate.getId())).getRate()));
    }

    @Test
    public void addedRateIsSavedAndReachesTheServer() {
        GSTRateEditActivity activity = start(GSTRateEditActivity.class, new Intent());
        ((TextView) activity.findViewById(R.id.description)).setText("Export");
        ((TextView) activity.findViewById(R.id.rate)).setText("0");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
        // A newly added rate reports its generated id in the result intent under ENTITY_ID.
        String id = shadowOf(activity).getResultIntent().getStringExtra(ENTITY_ID);
        GSTRate saved = (GSTRate) DomainDBEntity.getEntityForId(app, GSTRate.class, id);
        assertEquals("Export", saved.getDescription());
        // signum() of 0 confirms a zero rate whatever its scale, for example 0 or 0.00.
        assertEquals(0, saved.getRate().signum());
        // The test treats lastModifiedLocally becoming null as the sign that the new rate has been
        // accepted by the server.
        waitFor(() -> ((GSTRate) DomainDBEntity.getEntityForId(app, GSTRate.class, id)).getLastModifiedLocally() == null);
    }

    /**
     * Both errors must appear after one save: 100 is just above the allowed maximum, and the
     * description matches the seeded rate. Then 99.99, the largest accepted value, with a new
     * description lets the screen finish.
     */
    @Test
    public void rateMustBeFrom0To99_99AndTheDescriptionUnused() {
        rate("Standard plus", "12");
        GSTRateEditActivity activity = start(GSTRateEditActivity.class, new Intent());
        ((TextView) activity.findViewById(R.id.description)).setText("Standard plus");
        ((TextView) activity.findViewById(R.id.rate)).setText("100");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // settle() is used rather than waitFor, because a refused save leaves the screen open and
        // there is nothing to wait for.
        settle();
        assertEquals(app.getString(R.string.error_gstrate_description_already_used), String.valueOf(((TextView) activity.findViewById(R.id.description)).getError()));
        assertEquals(app.getString(R.string.error_invalid_rate), String.valueOf(((TextView) activity.findViewById(R.id.rate)).getError()));

        ((TextView) activity.findViewById(R.id.description)).setText("Top");
        ((TextView) activity.findViewById(R.id.rate)).setText("99.99");
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitFor(activity::isFinishing);
    }
}

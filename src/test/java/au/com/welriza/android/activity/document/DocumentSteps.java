/*
 * Drives the document screens as a user would under Robolectric. Each helper clicks a control and
 * takes the intent that screen started from Screens.nextStarted. It starts that activity itself,
 * acts on it, then hands the finished screen's result back to the caller with
 * Screens.returnResult. Asynchronous steps are awaited with TestServer.waitFor, either until a
 * screen is finishing or until the synced data shows up. newSaved chains add, addLine and save in
 * the order the app needs them.
 */
package au.com.welriza.android.activity.document;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;

import org.robolectric.Robolectric;

/** The user's steps on the document screens, as the app joins them. */
public final class DocumentSteps {

    /**
     * Extra under which display screens receive their document id; save reads it back and display
     * builds intents with it.
     */
    public static final String DOCUMENT_ID = "au.com.welriza.android.documentId";

    private DocumentSteps() {
    }

    /** Opens the main screen on the given drawer entry (left_menu_quotes / left_menu_invoices). */
    public static MainActivity openList(int drawerEntry) {
        // The drawer opens without animation so the click lands at once, and idling lets the
        // fragment swap finish before the caller looks at it.
        MainActivity main = Screens.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onClick(main.findViewById(drawerEntry));
        Screens.idle();
        return main;
    }

    public static Fragment listScreen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** The floating add button, the customer picked from the list: returns the display intent. */
    public static Intent add(MainActivity main, String customerId) {
        // The first started intent is the customer picker. Once it is answered with the id, the
        // second is the display screen. That intent is returned unstarted so the caller can start
        // it.
        listScreen(main).getView().findViewById(R.id.floatingAddButton).performClick();
        Screens.idle();
        Screens.pick(main, Screens.nextStarted(main), customerId);
        Intent display = Screens.nextStarted(main);
        return display;
    }

    /** Adds a line through the detail screen and the item list; returns the detail screen. */
    public static Activity addLine(FragmentActivity display, String itemId, String quantity, String discount) {
        // When discount is null the detail screen keeps whatever discount it filled in itself.
        shadowOf(display).clickMenuItem(R.id.menu_add_detail);
        Intent detailIntent = Screens.nextStarted(display);
        Activity detail = Screens.start(detailIntent);
        Screens.pick(detail, Screens.nextStarted(detail), itemId);
        ((EditText) detail.findViewById(R.id.quantity)).setText(quantity);
        if (discount != null) {
            ((EditText) detail.findViewById(R.id.discount)).setText(discount);
        }
        shadowOf(detail).clickMenuItem(R.id.menu_done);
        // Done may finish the screen only after background work, so the result is handed back only
        // once it is finishing.
        TestServer.waitFor(detail::isFinishing);
        Screens.returnResult(display, detailIntent, detail);
        return detail;
    }

    /** The display screen's save: waits until the document is synced and numbered. */
    public static <T extends Document> T save(FragmentActivity display, Class<T> cls) {
        // The id comes from the display intent, so this only works for screens started with
        // DOCUMENT_ID.
        String id = display.getIntent().getStringExtra(DOCUMENT_ID);
        shadowOf(display).clickMenuItem(R.id.menu_save);
        TestServer.waitFor(display::isFinishing);
        // Each poll reloads from the database, because the number only appears once the sync has
        // stored it; the final reload returns that fresh copy.
        TestServer.waitFor(() -> reload(cls, id).getNumber() != null);
        return reload(cls, id);
    }

    /** A new document from the list with one line, saved; the list screen gets the result back. */
    public static <T extends Document> T newSaved(MainActivity main, String customerId, String itemId, String quantity, Class<T> cls) {
        Intent intent = add(main, customerId);
        FragmentActivity display = Screens.start(intent);
        addLine(display, itemId, quantity, null);
        T document = save(display, cls);
        // The display's result goes back to the list screen after the save, just as it would when
        // the display closes.
        Screens.returnResult(main, intent, display);
        return document;
    }

    /** The list fragment of the quote or invoice list screen. */
    public static au.com.welriza.android.activity.EntityListFragment list(MainActivity main) {
        // The list is a child fragment of the screen in content_main, so it changes whenever the
        // drawer entry changes.
        return (au.com.welriza.android.activity.EntityListFragment) listScreen(main).getChildFragmentManager()
                .findFragmentById(R.id.listFragmentContainer);
    }

    /** The list's rows once it holds the given number. */
    public static void waitForRows(MainActivity main, int rows) {
        au.com.welriza.android.activity.EntityListFragment list = list(main);
        // The adapter is null until the first load, and the wait is for the exact count, not at
        // least that many.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    /**
     * Registers a payment on the invoice display through its payments list and the payment screen;
     * the amount may be null to keep the one the screen offers. Returns the payments list screen.
     */
    public static FragmentActivity pay(FragmentActivity invoiceDisplay, String amount) {
        // Three screens are chained: invoice display, payments list, payment. The payment's result
        // goes to the payments list, which is returned, not to the invoice display.
        shadowOf(invoiceDisplay).clickMenuItem(R.id.menu_payments);
        FragmentActivity payments = Screens.start(Screens.nextStarted(invoiceDisplay));
        payments.findViewById(R.id.floatingAddButton).performClick();
        Intent paymentIntent = Screens.nextStarted(payments);
        FragmentActivity payment = Screens.start(paymentIntent);
        if (amount != null) {
            ((EditText) payment.findViewById(R.id.amount)).setText(amount);
        }
        shadowOf(payment).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(payment::isFinishing);
        Screens.returnResult(payments, paymentIntent, payment);
        return payments;
    }

    /** The id of the list's row at the given position. */
    public static String rowId(MainActivity main, int position) {
        // The adapter's items are cursor rows, read by their "_id" column; the position is not
        // checked against the count.
        android.database.Cursor c = (android.database.Cursor) list(main).getAdapter().getItem(position);
        return c.getString(c.getColumnIndex("_id"));
    }

    /** Types into the list's search field in the action bar. */
    public static void search(MainActivity main, String text) {
        // Finds the first action view that is a SearchView. Passing false to setQuery sets the
        // text without submitting it.
        android.view.Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof androidx.appcompat.widget.SearchView) {
                ((androidx.appcompat.widget.SearchView) menu.getItem(i).getActionView()).setQuery(text, false);
                return;
            }
        }
        throw new AssertionError("no search field");
    }

    /** Taps the list's filter line, ticks the named filter item and confirms. */
    public static void filter(MainActivity main, String itemName) {
        // The filter list is matched by each item's String.valueOf text. The loop does not stop,
        // so the last matching item is clicked. It waits for child views because performItemClick
        // is given the row's view.
        list(main).getView().findViewById(R.id.filter_form).performClick();
        Intent filterIntent = Screens.nextStarted(main);
        FragmentActivity filter = Screens.start(filterIntent);
        android.widget.ListView items = filter.findViewById(android.R.id.list);
        TestServer.waitFor(() -> items.getAdapter() != null && items.getChildCount() > 0);
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).equals(itemName)) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("no filter " + itemName);
        }
        items.performItemClick(items.getChildAt(position), position, position);
        filter.findViewById(R.id.ok_button).performClick();
        Screens.returnResult(main, filterIntent, filter);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Document> T reload(Class<T> cls, String id) {
        // The cast is unchecked; the entity is fetched by class and id, so a wrong class only
        // fails where T is used.
        return (T) DomainDBEntity.getEntityForId(cls, id);
    }

    /**
     * The intent carries nothing but the document id, like one the app builds to open a saved
     * document.
     */
    public static Intent display(Class<?> activity, String documentId) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity)
                .putExtra(DOCUMENT_ID, documentId);
    }
}

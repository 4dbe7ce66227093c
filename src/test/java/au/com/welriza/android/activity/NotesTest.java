/*
 * Robolectric tests for a customer's notes. Each test logs a company in and creates one customer,
 * then drives NoteListActivity and NoteEditActivity through intents built from that customer's id.
 * The tests check what the list shows, how the edit screen validates, saves, syncs and deletes,
 * and the calendar-insert intent it sends out. Notes are stored straight through Note.updateOrAdd
 * and read back by id or by parent entity.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Note;
import au.com.welriza.android.model.NoteParent;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A customer's notes: the list, adding one, handing it to the calendar and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Set again in setUp for every test.
     */
    private Application app;
    /**
     * The customer who owns the notes, made new for each test in setUp.
     */
    private Customer customer;

    @After
    public void tearDown() {
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // Must run before login so that each test starts from an empty device.
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
        customer = customer(app, "Noted Pty", "Adelaide", null, null, null);
    }

    /**
     * Names the note parent by its type name and its id; the list and edit screens read these two
     * extras to pick whose notes to show. The theme name is passed as well.
     */
    private Intent forCustomer() {
        return new Intent()
                .putExtra(NoteListActivity.NoteListFragment.NOTE_PARENT_TYPE, NoteParent.CUSTOMER.name())
                .putExtra(NoteListActivity.NoteListFragment.NOTE_PARENT_ID, customer.getId())
                .putExtra("themeName", "customer");
    }

    /**
     * Saves a note dated now for the test customer and returns the same object, so tests can use
     * its id once it is stored.
     */
    private Note note(String title, String text) {
        Note note = new Note();
        note.setParentType(NoteParent.CUSTOMER);
        note.setParentId(customer.getId());
        note.setNoteDate(new Date());
        note.setTitle(title);
        note.setText(text);
        Note.updateOrAdd(app, note);
        return note;
    }

    /**
     * Reads the notes back from storage by their parent entity, so it sees saves made by the
     * screens and not only by the test.
     */
    private static List<Note> notesOf(Customer customer) {
        return Note.getNotesForEntity(customer);
    }

    @Test
    public void listShowsTheCustomersNotesAndAddsOne() {
        note("Call back", "Wants a quote for the roof");
        Customer other = customer(app, "Other", null, null, null, null);
        Note elsewhere = new Note();
        elsewhere.setParentType(NoteParent.CUSTOMER);
        elsewhere.setParentId(other.getId());
        elsewhere.setText("not this one");
        // A note under a different customer, which the list must leave out.
        Note.updateOrAdd(app, elsewhere);

        NoteListActivity activity = start(NoteListActivity.class, forCustomer());
        EntityListFragment list = content(activity);
        // The list loads in the background, so the test polls. A count of exactly 1 shows that the
        // other customer's note was filtered out.
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == 1);
        ListView rows = list.getListView();
        // The row's text view shows the note's text, not its title "Call back".
        assertEquals("Wants a quote for the roof", ((TextView) list.getAdapter().getView(0, null, rows).findViewById(R.id.text)).getText().toString());

        activity.findViewById(R.id.floatingAddButton).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), add.getComponent().getClassName());
        // The add intent passes the parent id on, so the new note lands under the same customer.
        assertEquals(customer.getId(), add.getStringExtra(NoteListActivity.NoteListFragment.NOTE_PARENT_ID));

        NoteEditActivity edit = start(NoteEditActivity.class, add);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // Lets the posted validation run before the field's error is read.
        settle();
        assertEquals("a note needs its text", app.getString(R.string.error_field_required),
                String.valueOf(((TextView) edit.findViewById(R.id.text)).getError()));
        assertFalse(edit.isFinishing());

        ((TextView) edit.findViewById(R.id.title)).setText("Site visit");
        ((TextView) edit.findViewById(R.id.text)).setText("Measure the gutters");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        waitFor(edit::isFinishing);
        // 2 notes means the "Call back" note from the start of the test plus the one just saved.
        assertEquals(2, notesOf(customer).size());
        Note added = notesOf(customer).stream().filter(n -> "Site visit".equals(n.getTitle())).findFirst().get();
        assertEquals("Measure the gutters", added.getText());
        // the save's sync takes the note to the server
        waitFor(() -> ((Note) DomainDBEntity.getEntityForId(app, Note.class, added.getId())).getLastModifiedLocally() == null);
        // The list refreshes to show the new note without being reopened.
        waitFor(() -> list.getListView().getCount() == 2);
    }

    @Test
    public void aNoteGoesToTheCalendarWithTheCustomersName() {
        // The title is left empty on purpose so that the event falls back to the text.
        Note note = note("", "Invoice is overdue, ring Friday");
        // entity(id) opens the edit screen on an existing note; the theme extra matches the list's
        // intent.
        NoteEditActivity activity = start(NoteEditActivity.class, entity(note.getId()).putExtra("themeName", "customer"));
        assertEquals("Invoice is overdue, ring Friday", ((TextView) activity.findViewById(R.id.text)).getText().toString());

        activity.findViewById(R.id.add_to_calendar_button).performClick();
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        // without a title the text names the event
        assertEquals("Invoice is overdue, ring Friday", event.getStringExtra(CalendarContract.Events.TITLE));
        // The description joins the app name, the customer's name and the note's text with
        // newlines, so the event still names the customer.
        assertEquals(app.getString(R.string.app_name) + "\nNoted Pty\nInvoice is overdue, ring Friday",
                event.getStringExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheNote() {
        Note note = note("Old", "Out of date");
        NoteEditActivity activity = start(NoteEditActivity.class, entity(note.getId()));
        // Deleting goes through a confirm dialog, whose title is checked below.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        settle();
        assertEquals(app.getString(R.string.message_confirm_delete_note), shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling must leave the note stored.
        assertNotNull(DomainDBEntity.getEntityForId(app, Note.class, note.getId()));

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        settle();
        // Confirming deletes the note and closes the screen, so the test waits for the close
        // before checking that the note is gone.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        assertNull(DomainDBEntity.getEntityForId(app, Note.class, note.getId()));
    }
}

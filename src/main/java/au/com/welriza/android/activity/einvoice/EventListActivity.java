/*
 * Shows the notes that belong to one parent record in a popup window anchored to the bottom centre
 * of the screen, newest first. The activity creates one EventListFragment and passes it the
 * launching intent's extras, plus a flag that turns off swipe-to-refresh. The fragment reads the
 * parent id and an optional note type from those arguments to build its SQL query. That query
 * returns only note ids, aliased as _id, so EventAdapter loads each Note by id when it binds a row
 * and fills in the date, user, title and text. Adding and editing both open NoteEditActivity, and
 * the fragment registers interest only in the "SyncNotesChanged" sync event.
 */
package au.com.welriza.android.activity.einvoice;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListAdapter;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.EntityListNonIndexingAdapter;
import au.com.welriza.android.activity.NoteEditActivity;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Note;
import au.com.welriza.android.util.SSUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EventListActivity extends PopupActivity {

    public static class EventListFragment extends EntityListFragment {

        /**
         * Keys for the fragment's arguments; buildQuery reads the parent id and the note type
         * through them.
         */
        public final static String NOTE_NOTE_TYPE = "au.com.welriza.android.activity.noteType";
        public final static String NOTE_PARENT_ID = "au.com.welriza.android.activity.noteParentId";
        public final static String NOTE_PARENT_TYPE = "au.com.welriza.android.activity.noteParentType";

        @Override
        protected int getListLayoutRes() {
            return R.layout.event_list;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Finishing the host activity also plays the slide-down exit transition, because
            // finish is overridden below.
            if (item.getItemId() == R.id.menu_close) {
                getActivity().finish();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Create an adapter for the list view
         */
        @Override
        public EntityListAdapter createAdapter() {
            // The adapter is created with a null cursor and flags 0, and each row is laid out from
            // R.layout.event_row.
            return new EventListFragment.EventAdapter(getActivity().getBaseContext(), R.layout.event_row, null, 0);
        }


        @Override
        protected Set<String> getInterestingSyncEvents() {
            // Notes are the only entity this list shows, so note changes are the only sync event
            // it asks to hear about.
            Set<String> result = new HashSet<>();
            result.add("SyncNotesChanged");
            return result;
        }

        @Override
        protected String[] getSearchColumnNames() { return null; }

        @Override
        protected String buildQuery() {
            // These defaults stay empty when the fragment has no arguments, so the parent
            // condition then compares against an empty quoted value.
            String parentId = "";
            String noteType = "";

            if (getArguments() != null) {
                parentId = getArguments().getString(NOTE_PARENT_ID);
                noteType = getArguments().getString(NOTE_NOTE_TYPE);
            }

            // Example: with parent id abc and type call, the result is SELECT note.<id column> as
            // _id FROM note where note.<parent column> = "abc" and note.<type column> = "call"
            // order by note.<date column> DESC, using the column names from Note.COLUMNS.
            StringBuilder query = new StringBuilder();
            query.append("SELECT note.");
            query.append(Note.COLUMNS.ID.name);
            query.append(" as _id FROM note where note.");
            query.append(Note.COLUMNS.PARENT_ID.name);
            query.append(" = \"");
            query.append(escapeQuotes(parentId));
            query.append("\"");

            // The type filter is added only for a non-empty type; without one, every note of the
            // parent is listed.
            if (noteType != null && !noteType.isEmpty()) {
                query.append(" and note.");
                query.append(Note.COLUMNS.NOTE_TYPE.name);
                query.append(" = \"");
                query.append(escapeQuotes(noteType));
                query.append("\"");
            }

            // Descending date order puts the newest note at the top of the list.
            query.append(" order by note.");
            query.append(Note.COLUMNS.NOTE_DATE.name);
            query.append(" DESC");

            return query.toString();
        }

        // Doubles embedded double quotes so the value stays inside its quoted literal
        private static String escapeQuotes(String value) {
            // Example: a"b becomes a""b, so the quote can't end the literal early; a null value
            // passes through as null.
            return value == null ? null : value.replace("\"", "\"\"");
        }


        @Override
        protected Class getEntityClass() {
            return Note.class;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.note_list_menu;
        }

        @Override
        protected Class getAddActivityClass() {
            return NoteEditActivity.class;
        }

        @Override
        protected Class getEditActivityClass() {
            return NoteEditActivity.class;
        }

        @Override
        protected void display(String id) {
            // No display implementation
        }

        /**
         * Rows come from a query that holds only ids, so each bind loads the full Note entity for
         * its row.
         */
        public static class EventAdapter extends EntityListNonIndexingAdapter {

            public EventAdapter(Context c, int layout, Cursor cursor, int flags) {
                super(c, layout, cursor, flags);
            }

            /**
             * Caches a row's four text views so that bindView doesn't need to call findViewById
             * again when a row view is reused.
             */
            static class ViewHolder {
                TextView noteUser;
                TextView noteDate;
                TextView title;
                TextView text;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                ViewHolder holder = new ViewHolder();

                View v = super.newView(context, cursor, parent);
                holder.noteDate = (TextView)v.findViewById(R.id.note_date);
                holder.noteUser = (TextView)v.findViewById(R.id.note_user);
                holder.title = (TextView)v.findViewById(R.id.title);
                holder.text = (TextView)v.findViewById(R.id.text);
                // bindView reads this holder back from the tag, so every row view it binds must
                // have been created here.
                v.setTag(holder);
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // A closed cursor can't be read, so the row is left as it was.
                if (cursor.isClosed()) {
                    return;
                }
                int idIdx = cursor.getColumnIndex("_id");
                // One entity lookup per bound row; if no note has that id, nothing is set and the
                // row keeps whatever it showed before.
                Note note = (Note) DomainDBEntity.getEntityForId(Note.class, cursor.getString(idIdx));

                if (note != null) {
                    ViewHolder holder = (ViewHolder)view.getTag();
                    Date noteDate = note.getNoteDate();
                    String dateStr = "";
                    // A missing date still sets an empty string, so a reused row doesn't keep the
                    // previous note's date.
                    if (noteDate != null) {
                        dateStr = SSUtil.formatDateTime(getContext(), noteDate);
                    }
                    holder.noteDate.setText(dateStr);

                    // The user and title fields are set back to VISIBLE when they have a value,
                    // because a reused row may have been collapsed with GONE by an earlier note.
                    if (SSUtil.empty(note.getLastModifiedBy())) {
                        holder.noteUser.setVisibility(View.GONE);
                    }
                    else {
                        holder.noteUser.setVisibility(View.VISIBLE);
                        holder.noteUser.setText(note.getLastModifiedBy());
                    }

                    if (SSUtil.empty(note.getTitle())) {
                        holder.title.setVisibility(View.GONE);
                    }
                    else {
                        holder.title.setVisibility(View.VISIBLE);
                        holder.title.setText(note.getTitle());
                    }

                    // The body text is always set, even when it is empty.
                    holder.text.setText(note.getText());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment content = fm.findFragmentById(android.R.id.content);

        // The fragment is created only on first creation; after a configuration change the
        // restored fragment is already in android.R.id.content, and adding another would stack a
        // second list over it.
        if (content == null) {
            EventListFragment fragment = new EventListFragment();
            fragment.setPreventInput(true);

            Bundle args = getIntent().getExtras();
            // With no extras the fragment gets no arguments at all, so the swipe-to-refresh flag
            // isn't passed and buildQuery falls back to its empty defaults.
            if (args != null) {
                // Disable swipe-to-refresh for this popup list
                args.putBoolean("au.com.welriza.android.activity.disableSwipeToRefresh", true);
                fragment.setArguments(args);
            }

            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Update the size and position of the popup window
        int percentWidth = getResources().getInteger(R.integer.note_list_width);
        int percentHeight = getResources().getInteger(R.integer.note_list_height);

        // The popup size is the full window size scaled by the width and height percentages from
        // resources.
        int fullWidth = SSUtil.getWindowWidth(this);
        int fullHeight = SSUtil.getWindowHeight(this);
        int width = SSUtil.reduceByPercent(fullWidth, percentWidth);
        int height = SSUtil.reduceByPercent(fullHeight, percentHeight);

        View decorView = getWindow().getDecorView();
        ViewGroup.LayoutParams params = decorView.getLayoutParams();

        // Each LayoutParams type is handled separately because only WindowManager.LayoutParams has
        // x and y offsets; any exception from updateViewLayout is swallowed, so the window keeps
        // its current size and position.
        try {
            // Null params mean the decor view isn't attached to a layout yet, and no resizing is
            // done.
            if (params != null) {
                if (params instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams layout = (WindowManager.LayoutParams)params;
                    layout.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                    // Offsets of 10 pixels from the bottom-centre anchor, which keep the popup
                    // slightly off the screen edge.
                    layout.x = 10;
                    layout.y = 10;
                    layout.width = width;
                    layout.height = height;
                    getWindowManager().updateViewLayout(decorView, layout);
                }
                else if (params instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) params;
                    layout.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                    layout.width = width;
                    layout.height = height;
                    getWindowManager().updateViewLayout(decorView, layout);
                } else {
                    params.width = width;
                    params.height = height;
                    getWindowManager().updateViewLayout(decorView, params);
                }
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so the slide exit animation replaces the default transition
        // on every path that finishes this activity.
        overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
    }

    // Popup size as a percentage of the window
    @Override
    protected int getWidthPercentRes() {
        return R.integer.note_list_width;
    }
    @Override
    protected int getHeightPercentRes() {
        return R.integer.note_list_height;
    }

}

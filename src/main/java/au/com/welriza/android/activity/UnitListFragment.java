/*
 * Lists unit records from a local SQL query sorted by description, and shows each row's
 * description in bold with a hidden arrow, or in bold italic with the arrow when its id matches
 * the adapter's selected id. The base list fragment is driven through the overridden hooks:
 * buildQuery supplies the rows, createAdapter the row binding, getInterestingSyncEvents the sync
 * notifications that matter, and the add and edit hooks both name UnitEditActivity. display either
 * opens UnitDisplayActivity with the id as an extra, or, when a display fragment is available,
 * marks the row selected and reloads that fragment in place.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Unit;

import java.util.HashSet;
import java.util.Set;

public class UnitListFragment extends EntityListFragment {

    public static class UnitAdapter extends EntityListIndexingAdapter {

        public UnitAdapter(final Context context, final int view_res, final Cursor c, final String indexColumn, final int flags) {
            super(context, view_res, c, indexColumn, flags);
        }


        /**
         * Holds the row's child views, looked up once in newView and stored as the view tag;
         * bindView casts the tag back, so it relies on newView having run for that view.
         */
        static class ViewHolder {
            TextView description;
            ImageView selected_arrow;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            if (cursor.isClosed())
                return;

            final ViewHolder holder = (ViewHolder) view.getTag();

            // Every row is first reset to the unselected style because row views are reused;
            // without the reset a recycled row would keep the arrow and colour of a previously
            // selected entry.
            holder.selected_arrow.setVisibility(View.GONE);
            holder.description.setTypeface(null, Typeface.BOLD);
            holder.description.setTextColor(view.getResources().getColor(R.color.list_item_text_color));
            // A row counts as selected only when selectedId is non-blank and equals the row's
            // "_id" value; that column exists because buildQuery aliases the unit id column to
            // "_id".
            if (this.selectedId != null && this.selectedId.trim().length() > 0 && cursor.getString(cursor.getColumnIndex("_id")).equals(this.getSelectedId())) {
                holder.selected_arrow.setVisibility(View.VISIBLE);
                holder.description.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.description.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
            }
            holder.description.setText(cursor.getString(cursor.getColumnIndex(Unit.COLUMNS.DESCRIPTION.name)));
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final ViewHolder holder = new ViewHolder();
            final View view = super.newView(context, cursor, parent);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.selected_arrow = (ImageView) view.findViewById(R.id.selected_arrow);
            view.setTag(holder);
            return view;
        }
    }

    public UnitListFragment() {
        super();
    }

    @Override
    public EntityListAdapter createAdapter() {
        // No cursor is passed at construction, and the index column is the description, the same
        // column buildQuery sorts by.
        return new UnitAdapter(this.getActivity().getBaseContext(), R.layout.unit_row, null, Unit.COLUMNS.DESCRIPTION.name, 0);
    }

    @Override
    protected Set<String> getInterestingSyncEvents() {
        // A new set is built on each call and holds the single event name this list reacts to.
        Set<String> interestingEvents = new HashSet<>();
        interestingEvents.add("SyncUnitsChanged");
        return interestingEvents;
    }

    @Override
    protected String buildQuery() {
        // The id is aliased to "_id", the column name CursorAdapter requires, and COLLATE
        // LOCALIZED is Android SQLite's locale-aware collation for the description sort.
        return "SELECT " + Unit.COLUMNS.ID.name + " as _id, " + Unit.COLUMNS.DESCRIPTION.name + ", "
                + Unit.COLUMNS.LAST_MODIFIED_LOCALLY.name + " FROM unit order by " + Unit.COLUMNS.DESCRIPTION.name + " COLLATE LOCALIZED";
    }

    @Override
    protected String[] getSearchColumnNames() {
        return new String[]{Unit.COLUMNS.DESCRIPTION.name};
    }

    @Override
    protected Class getEntityClass() {
        return Unit.class;
    }

    @Override
    protected Class getAddActivityClass() {
        return UnitEditActivity.class;
    }

    @Override
    protected Class getEditActivityClass() {
        return UnitEditActivity.class;
    }

    @Override
    protected void display(final String id) {
        // A null id or a raised prevent-input flag makes this a no-op; setting the flag right
        // after means repeated taps are ignored while it stays set.
        if (id == null || getPreventInput())
            return;

        setPreventInput(true);
        final UnitDisplayActivity.UnitDisplayFragment display = (UnitDisplayActivity.UnitDisplayFragment) getDisplayFragment();
        // Without a display fragment the id goes to a new UnitDisplayActivity under the entityId
        // extra; otherwise the adapter's selected id is updated first so bindView highlights the
        // row, then the fragment gets the id and reloads.
        if (display == null) {
            final Intent intent = new Intent();
            intent.setClass(getActivity(), UnitDisplayActivity.class);
            intent.putExtra("au.com.welriza.android.entityId", id);
            startActivity(intent);
        } else {
            this.adapter.setSelectedId(id);
            display.setEntityId(id);
            display.load();
        }
    }

    @Override
    protected int getOptionsMenuRes() {
        return 0;
    }

    @Override
    protected int getListEmptyTextRes(final boolean filtered, final boolean searching) {
        // The same empty-list text is used whatever the filtered and searching flags are.
        return R.string.list_empty_text_unit;
    }

}

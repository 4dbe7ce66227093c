/*
 * Shows items in an indexed, cursor-backed list: buildQuery joins each item to its unit, and
 * ItemAdapter turns each result row into a description line, an optional long description, a price
 * and unit line, and an inactive marker. The column aliases "_id" and "unitDescription" in the
 * query are the names bindView reads, so the two must stay in step. Tapping an entry goes through
 * display(), which either opens a separate display activity or loads the item into a display
 * fragment already on screen and highlights its row.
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
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSUtil;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class ItemListFragment extends EntityListFragment {

    /**
     * Binds rows from the cursor built by buildQuery; newView looks up each row's child views once
     * and stores them in a ViewHolder tag, and bindView reads that tag back each time the row is
     * reused.
     */
    public static class ItemAdapter extends EntityListIndexingAdapter {
        /**
         * Child views of one row, found once in newView so bindView does no findViewById calls on
         * recycled rows.
         */
        static class ViewHolder {
            TextView description;
            View middleRow;
            TextView longDescription;
            View bottomRow;
            TextView price;
            TextView unit;
            TextView not_active;
            ImageView selected_arrow;
        }

        public ItemAdapter(Context context, int layout, Cursor c, String col_to_index, int flags) {
            super(context, layout, c, col_to_index, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A closed cursor cannot be read, so the row is left as it was.
            if (cursor.isClosed()) {
                return;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            // Selection styling is reset first because row views are reused; without this a row
            // once bound as selected would keep its arrow and colour.
            holder.selected_arrow.setVisibility(View.GONE);
            holder.description.setTypeface(null, Typeface.BOLD);
            holder.description.setTextColor(view.getResources().getColor(
                    R.color.list_item_text_color));
            // A null or whitespace-only selectedId highlights no row; otherwise the row whose
            // "_id" text equals getSelectedId() gets the arrow, bold italic and the selected
            // colour.
            if (selectedId != null && selectedId.trim().length() > 0
                    && cursor.getString(cursor.getColumnIndex("_id")).equals(getSelectedId())) {
                holder.selected_arrow.setVisibility(View.VISIBLE);
                holder.description.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.description.setTextColor(view.getResources().getColor(
                        R.color.list_item_selected_text_color));
            }

            holder.description.setText(cursor.getString(cursor
                    .getColumnIndex(Item.COLUMNS.DESCRIPTION.name)));

            final String longDescription = cursor.getString(cursor
                    .getColumnIndex(Item.COLUMNS.LONG_DESCRIPTION.name));
            final String expandedLongDescription = Item.expandLongDescription(
                    getContext(), longDescription, false);
            // The middle row is hidden when the expanded long description is empty, so rows
            // without one take less height.
            if (SSUtil.empty(expandedLongDescription)) {
                holder.middleRow.setVisibility(View.GONE);
            } else {
                holder.middleRow.setVisibility(View.VISIBLE);
                holder.longDescription.setText(expandedLongDescription.trim());
            }

            holder.description.setText(cursor.getString(cursor
                    .getColumnIndex(Item.COLUMNS.DESCRIPTION.name)));

            final String priceStr = cursor.getString(cursor.getColumnIndex(Item.COLUMNS.PRICE.name));
            // Price is read as text and parsed; an empty value becomes null, while non-numeric
            // text would throw NumberFormatException.
            final BigDecimal price = SSUtil.empty(priceStr) ? null
                    : new BigDecimal(priceStr);

            final String unitDescription = cursor.getString(cursor
                    .getColumnIndex("unitDescription"));

            // The bottom row is hidden only when there is neither a non-zero price nor a unit.
            // compareTo is used because BigDecimal.equals counts scale, so "0.00" would not equal
            // ZERO. Example: price "0.00" with unit "kg" shows the row with the price hidden and
            // "kg" shown.
            if ((price == null || price.compareTo(BigDecimal.ZERO) == 0)
                    && SSUtil.empty(unitDescription)) {
                holder.bottomRow.setVisibility(View.GONE);
            } else {
                holder.bottomRow.setVisibility(View.VISIBLE);

                if (price == null || price.compareTo(BigDecimal.ZERO) == 0) {
                    holder.price.setVisibility(View.GONE);
                } else {
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setText(FormattingHelper.instance().formatCurrency(price));
                }

                if (SSUtil.empty(unitDescription)) {
                    holder.unit.setText("");
                } else {
                    holder.unit.setText(unitDescription.trim());
                }
            }

            // Only an ACTIVE value of 0 shows the not-active label; any other value counts as
            // active.
            if (cursor.getInt(cursor.getColumnIndex(Item.COLUMNS.ACTIVE.name)) == 0) {
                holder.not_active.setVisibility(View.VISIBLE);
            } else {
                holder.not_active.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View view = super.newView(context, cursor, parent);

            holder.description = (TextView) view.findViewById(R.id.description);
            holder.middleRow = view.findViewById(R.id.middle_row);
            holder.longDescription = (TextView) view.findViewById(R.id.long_description);
            holder.bottomRow = view.findViewById(R.id.bottom_row);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.unit = (TextView) view.findViewById(R.id.unit);
            holder.not_active = (TextView) view.findViewById(R.id.not_active);
            holder.selected_arrow = (ImageView) view.findViewById(R.id.selected_arrow);

            view.setTag(holder);

            return view;
        }
    }

    @Override
    public EntityListAdapter createAdapter() {
        // The adapter starts with no cursor and indexes rows by item description, the same column
        // the query sorts on.
        return new ItemAdapter(getActivity().getBaseContext(), R.layout.item_row, null,
                Item.COLUMNS.DESCRIPTION.name, 0);
    }

    @Override
    protected Set<String> getInterestingSyncEvents() {
        // Names of the sync events this list is interested in, handed to the base class; a new set
        // is built on each call.
        Set<String> set = new HashSet<String>();
        set.add("SyncItemsChanged");
        set.add("SyncSettingsChanged");
        set.add("SyncUnitsChanged");
        return set;
    }

    @Override
    protected String buildQuery() {
        final StringBuilder sql = new StringBuilder();

        // Item columns are qualified with the table name where the unit table may hold a column of
        // the same name. The id is aliased to "_id" and the unit description to "unitDescription",
        // matching what bindView reads.
        sql.append("SELECT " + "item" + "." + Item.COLUMNS.ID.name + " as _id, "
                + "item" + "." + Item.COLUMNS.DESCRIPTION.name + ", "
                + Item.COLUMNS.LONG_DESCRIPTION.name + ", " + Item.COLUMNS.PRICE.name + ", "
                + Item.COLUMNS.ACTIVE.name + ", " + "item" + "."
                + Item.COLUMNS.LAST_MODIFIED_LOCALLY.name + ", " + "unit" + "."
                + Unit.COLUMNS.DESCRIPTION.name + " as unitDescription");
        // A left outer join keeps items with no unit or an unmatched unit id; for those,
        // unitDescription is null and the unit text is left blank.
        sql.append(" FROM " + "item" + " left outer join " + "unit" + " on("
                + "item" + "." + Item.COLUMNS.UNIT_ID.name + " = " + "unit"
                + "." + Unit.COLUMNS.ID.name + ")");
        // Filtering happens only when a subclass makes onlyActive() return true; here every item
        // is listed.
        if (onlyActive()) {
            sql.append(" where " + "item" + "." + Item.COLUMNS.ACTIVE.name + " = 1");
        }

        // The LOCALIZED collation sorts descriptions by the device locale rather than by raw
        // character codes.
        sql.append(" order by " + "item" + "." + Item.COLUMNS.DESCRIPTION.name
                + " COLLATE LOCALIZED");

        return sql.toString();
    }

    @Override
    protected String[] getSearchColumnNames() {
        return new String[] { Item.COLUMNS.DESCRIPTION.name, Item.COLUMNS.LONG_DESCRIPTION.name };
    }

    @Override
    protected Class getEntityClass() {
        return Item.class;
    }

    @Override
    protected Class getAddActivityClass() {
        return ItemEditActivity.class;
    }

    @Override
    protected Class getEditActivityClass() {
        return ItemEditActivity.class;
    }

    @Override
    protected void display(String entityId) {
        // A null id, or the prevent-input flag already being set, ignores the request. Setting the
        // flag right away makes later calls return here while it stays set, which stops repeated
        // taps.
        if (entityId == null || getPreventInput()) {
            return;
        }
        setPreventInput(true);

        ItemDisplayActivity.ItemDisplayFragment itemDisplayFragment = (ItemDisplayActivity.ItemDisplayFragment) getDisplayFragment();

        // With no display fragment on screen, the item id goes to ItemDisplayActivity as an intent
        // extra. Otherwise the row is marked selected, and the fragment gets the id before load()
        // is called.
        if (itemDisplayFragment == null) {
            Intent i = new Intent();
            i.setClass(getActivity(), ItemDisplayActivity.class);
            i.putExtra("au.com.welriza.android.entityId", entityId);
            startActivity(i);
        } else {
            this.adapter.setSelectedId(entityId);
            itemDisplayFragment.setEntityId(entityId);
            itemDisplayFragment.load();
        }
    }

    @Override
    protected int getListEmptyTextRes(boolean hasFilter, boolean hasSearch) {
        // A filtered or searched list that comes back empty gets its own message, separate from
        // the one for having no items at all.
        if (hasFilter || hasSearch) {
            return R.string.list_empty_text_item_search;
        } else {
            return R.string.list_empty_text_item;
        }
    }

    @Override
    protected int getOptionsMenuRes() {
        return 0;
    }

    /**
     * A hook that subclasses override to limit buildQuery to active items.
     */
    protected boolean onlyActive() {
        return false;
    }
}

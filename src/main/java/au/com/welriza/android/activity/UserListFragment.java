/*
 * Lists the app's user records from the local appuser table, sorted by name, and sends a chosen
 * row either to a separate display activity or to a display fragment shown beside the list. The
 * base list fragment drives the flow: it runs the query from buildQuery, searches the name and
 * email columns, refreshes on the SyncUsersChanged sync event, and calls display or add when the
 * user acts. Before the add screen opens, the current subscription is checked for expiry and for
 * its user limit. The nested adapter binds each cursor row to cached views and highlights the
 * selected row.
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
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.TenantProduct;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.util.HashSet;
import java.util.Set;

public class UserListFragment extends EntityListFragment {

    @Override
    public EntityListAdapter createAdapter() {
        // The adapter starts with a null cursor and indexes rows on the name column, the same
        // column the query sorts by.
        return new UserAdapter(getActivity().getBaseContext(),
                R.layout.user_row, null, AppUser.COLUMNS.NAME.name, 0);
    }

    @Override
    protected Set<String> getInterestingSyncEvents() {
        Set<String> interestingEvents = new HashSet<>();
        interestingEvents.add("SyncUsersChanged");
        return interestingEvents;
    }

    @Override
    protected String buildQuery() {
        // The id is aliased as _id because bindView reads the row id under that name. LOCALIZED is
        // Android's SQLite collation that sorts names by the device locale.
        return "SELECT " + AppUser.COLUMNS.ID.name + " as _id, "
                + AppUser.COLUMNS.EMAIL.name + ", "
                + AppUser.COLUMNS.NAME.name + ", "
                + AppUser.COLUMNS.DISABLED.name + ", "
                + AppUser.COLUMNS.LAST_MODIFIED_LOCALLY.name
                + " FROM appuser"
                + " order by " + AppUser.COLUMNS.NAME.name
                + " COLLATE LOCALIZED";
    }

    @Override
    protected String[] getSearchColumnNames() {
        return new String[]{
                AppUser.COLUMNS.NAME.name,
                AppUser.COLUMNS.EMAIL.name};
    }

    @Override
    protected Class getEntityClass() {
        return AppUser.class;
    }

    @Override
    protected Class getAddActivityClass() {
        return UserEditActivity.class;
    }

    @Override
    protected Class getEditActivityClass() {
        return UserEditActivity.class;
    }

    /**
     * Start the appropriate display activity, or load the entity into the
     * display fragment when one is present.
     */
    @Override
    protected void display(String id) {

        if (id == null) {
            return;
        }

        // Once a display has started, later selections are ignored while the flag is set, so rapid
        // taps cannot start two display activities.
        if (getPreventInput()) {
            return;
        }

        setPreventInput(true);

        UserDisplayActivity.UserDisplayFragment displayFragment = (UserDisplayActivity.UserDisplayFragment) getDisplayFragment();

        // With no display fragment on screen, a new activity is started with the id in an extra.
        // Otherwise the row is marked selected in the adapter and the existing fragment reloads in
        // place.
        if (displayFragment == null) {

            Intent i = new Intent();
            i.setClass(this.getActivity(), UserDisplayActivity.class);
            i.putExtra("au.com.welriza.android.entityId", id);
            startActivity(i);

        } else {

            adapter.setSelectedId(id);
            displayFragment.setEntityId(id);
            displayFragment.load();

        }
    }

    @Override
    protected int getListEmptyTextRes(boolean allowEmpty, boolean empty) {
        // The same empty-list message is returned whatever allowEmpty and empty are.
        return R.string.list_empty_text_user;
    }

    @Override
    protected int getOptionsMenuRes() {
        return 0;
    }

    @Override
    public void add() {
        // A refusal from validateUserCount has already shown the user a message, except when an
        // exception was caught, which refuses silently.
        if (validateUserCount()) {
            super.add();
        }
    }

    /**
     * Returns true when a new user may be added, judged by the tenant's best subscription. With
     * zero or fewer days left, an expiry message naming the configured server is shown and false
     * is returned. Otherwise the product's user limit is compared with the local user count. A
     * missing tenant or subscription, or a null or 0 limit, skips the count check.
     */
    protected boolean validateUserCount() {

        try {

            Tenant tenant = Tenant.getTenant(this.getActivity());
            Integer maxUsers = null;

            if (tenant != null) {

                TenantProduct tp = tenant.getBestSubscription();
                if (tp != null) {

                    if (tp.getTotalDaysRemaining() <= 0) {
                        //Subscription has expired.
                        Object[] args = {PreferenceHelper.instance().getServer(this.getActivity())};
                        DialogHelper.displayMessage(this, getString(R.string.message_subscription_expired, args));
                        return false;
                    }

                    //A limit of 0 means no limit.
                    maxUsers = tp.getProduct().getNumberOfUsers();
                }
            }

            if (maxUsers != null && maxUsers != 0) {
                // The test is >= because adding one more user once the count equals the limit
                // would exceed it. For example, a limit of 5 refuses with 5 users stored and
                // allows with 4.
                if (AppUser.getCount(this.getActivity()) >= maxUsers) {
                    DialogHelper.displayMessage(this, getString(R.string.message_max_users_reached));
                    return false;
                }
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Binds rows of the user query to user_row views, reusing the holder that newView stores in
     * each view's tag.
     */
    public static class UserAdapter extends EntityListIndexingAdapter {

        public UserAdapter(Context context, int layout, Cursor c, String indexColumnName, int flags) {
            super(context, layout, c, indexColumnName, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Reading from a closed cursor would throw, so the row is left as it is.
            if (cursor.isClosed())
                return;

            // Recycled views keep whatever look they last had, so the reset below must run for
            // every row before any highlight is applied.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Reset the row to its unselected appearance
            viewHolder.selected_arrow.setVisibility(View.GONE);
            viewHolder.name.setTextColor(view.getResources().getColor(R.color.list_item_text_color));
            viewHolder.name.setTypeface(null, Typeface.BOLD);

            // Highlighting applies only when a non-blank id is selected. The row's _id is compared
            // with it as a string, and a match shows the arrow and draws the name in bold italic
            // in the selected colour.
            if (selectedId != null && selectedId.trim().length() > 0) {
                String tid = cursor.getString(cursor.getColumnIndex("_id"));
                if (tid.equals(getSelectedId())) {
                    viewHolder.selected_arrow.setVisibility(View.VISIBLE);
                    viewHolder.name.setTypeface(null, Typeface.BOLD_ITALIC);
                    viewHolder.name.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
                }
            }

            viewHolder.name.setText(cursor.getString(cursor.getColumnIndex(AppUser.COLUMNS.NAME.name)));
            viewHolder.email.setText(cursor.getString(cursor.getColumnIndex(AppUser.COLUMNS.EMAIL.name)));
            // DISABLED is read as an integer: 0 hides the disabled label, and any other value
            // shows it.
            int disabled = cursor.getInt(cursor.getColumnIndex(AppUser.COLUMNS.DISABLED.name));

            if (disabled == 0) {
                viewHolder.disabled.setVisibility(View.GONE);
            } else {
                viewHolder.disabled.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Each row view is built once here and its four child views are cached in the tag, so
            // bindView avoids repeated findViewById lookups.
            ViewHolder viewHolder = new ViewHolder();
            final View view = super.newView(context, cursor, parent);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.email = (TextView) view.findViewById(R.id.email);
            viewHolder.disabled = (TextView) view.findViewById(R.id.disabled);
            viewHolder.selected_arrow = (ImageView) view.findViewById(R.id.selected_arrow);
            view.setTag(viewHolder);
            return view;

        }

        /**
         * The holder's fields are filled only in newView.
         */
        static class ViewHolder {
            TextView name;
            TextView email;
            TextView disabled;
            ImageView selected_arrow;
        }
    }


}

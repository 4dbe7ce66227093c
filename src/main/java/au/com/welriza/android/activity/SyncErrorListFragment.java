/*
 * Lists stored sync errors, newest first, with search over entity class and entity code. Selecting
 * a row shows it either in the display fragment on the same screen or in SyncErrorDisplayActivity.
 * A menu item clears the whole log after a confirmation dialog. The dialog reaches back to this
 * fragment through its target on a positive click. The dialog is shown again on recreation when
 * the saved state carries "showConfirmClearLogDialog". The list listens only for the
 * "SyncErrorsChanged" sync event. Its adapter caches each row's views in a ViewHolder tagged on
 * the row and highlights the selected row.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.model.SyncError;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

import java.util.HashSet;
import java.util.Set;

public class SyncErrorListFragment extends EntityListFragment {

	public SyncErrorListFragment() {
		super();
	}
	
	protected ConfirmClearLogDialog confirmClearLogDialog;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The dialog is reopened before the base class sets up the view.
			if (savedInstanceState.getBoolean("showConfirmClearLogDialog")) confirmClearLog();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_clear_log) {
			confirmClearLog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	protected void confirmClearLog() {
		// No dialog is shown without a live activity.
		if (this.getActivity() == null || this.getActivity().isFinishing()) return;
		confirmClearLogDialog = new ConfirmClearLogDialog();
		// The dialog calls back through this target, so it must be set before show.
		confirmClearLogDialog.setTarget(this);
		confirmClearLogDialog.setTitle(this.getString(R.string.message_confirm_clear_sync_errors));
		confirmClearLogDialog.show(this.getParentFragmentManager());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reattaches the target when a dialog field survives into a new creation.
		if (confirmClearLogDialog != null) confirmClearLogDialog.setTarget(this);
		super.onCreate(savedInstanceState);
	}

	public static class ConfirmClearLogDialog extends SSConfirmDialogFragment {
		@Override
		protected void onPositiveClick() {
			((SyncErrorListFragment)getTargetFragment()).clearLog();
			super.onPositiveClick();
		}
	}

	protected void clearLog() {
		SyncError.clearAllEntries(this.getActivity());
	}

	/**
	 * Built once per row view in newView and read back from the view tag in bindView, which avoids
	 * repeated findViewById calls.
	 */
	static class ViewHolder {
		TextView entityName;
		TextView entityCode;
		TextView syncTime;
		TextView message;
		ImageView selected_arrow;
	}
	
	public static class SyncErrorAdapter extends EntityListNonIndexingAdapter {
		public SyncErrorAdapter(Context context, int layout, Cursor c, int flags) {
			super(context, layout, c, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor data) {
			// A closed cursor is skipped instead of read.
			if (data.isClosed()) return;
			ViewHolder holder = (ViewHolder) view.getTag();

			// Row views are reused, so the normal style is restored on every bind; without this a
			// reused row would keep the selected look.
			holder.selected_arrow.setVisibility(View.GONE);
			holder.entityName.setTypeface(null, Typeface.BOLD);
			holder.entityName.setTextColor(view.getResources().getColor(R.color.list_item_text_color));
			// A row counts as selected only when selectedId is not blank and equals the row's _id.
			// For example, an id of "  " trims to length 0 and no row is highlighted.
			if (selectedId != null && selectedId.trim().length() > 0 &&
					data.getString(data.getColumnIndex("_id")).equals(getSelectedId())) {
				holder.selected_arrow.setVisibility(View.VISIBLE);
				holder.entityName.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.entityName.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
			}
			holder.entityName.setText(data.getString(data.getColumnIndex(SyncError.COLUMNS.ENTITY_CLASS.name)));
			holder.entityCode.setText(data.getString(data.getColumnIndex(SyncError.COLUMNS.ENTITY_CODE.name)));
			holder.syncTime.setText(SSUtil.formatDateTime(context, data.getString(data.getColumnIndex(SyncError.COLUMNS.SYNC_TIME.name))));
			holder.message.setText(data.getString(data.getColumnIndex(SyncError.COLUMNS.ERROR_MESSAGE.name)));
		}

		@Override
		public View newView(Context context, Cursor data, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = super.newView(context, data, parent);

			holder.entityName = view.findViewById(R.id.entity_name);
			holder.entityCode = view.findViewById(R.id.entity_code);
			holder.syncTime = view.findViewById(R.id.sync_time);
			holder.message = view.findViewById(R.id.error_message);
			holder.selected_arrow = view.findViewById(R.id.selected_arrow);
			view.setTag(holder);
			return view;
		}
	}

	@Override
	public EntityListAdapter createAdapter() {
		// The adapter starts with no cursor and a flags value of 0.
		return new SyncErrorAdapter(getActivity().getBaseContext(), R.layout.sync_error_row, null, 0);
	}
	
	@Override
	protected Set<String> getInterestingSyncEvents() {
		Set<String> interestingEvents = new HashSet<String>();
		// A new set is built per call, holding only the event that means the error table changed.
		interestingEvents.add("SyncErrorsChanged");
		return interestingEvents;
	}

	@Override
	protected int getOptionsMenuRes() {
		return R.menu.sync_error_list_menu;
	}

	protected int getThemeId() {
		return 0;
	}

	protected void initViewHelp() {
	}

	@Override
	protected String buildQuery() {
		// The id is aliased as _id because Android's CursorAdapter needs a column with that name.
		// Rows are ordered by sync time descending, so the latest error comes first.
		return "SELECT " + 
				SyncError.COLUMNS.ID.name + " as _id, " +
				SyncError.COLUMNS.ENTITY_CLASS.name + ", " +
				SyncError.COLUMNS.ENTITY_CODE.name + ", " +
				SyncError.COLUMNS.SYNC_TIME.name + ", " +
				SyncError.COLUMNS.ERROR_MESSAGE.name +
	    		" FROM syncerror order by " + SyncError.COLUMNS.SYNC_TIME.name + " desc";
	}

	@Override
	protected String[] getSearchColumnNames() {
		return new String[] { 
				SyncError.COLUMNS.ENTITY_CLASS.name, 
				SyncError.COLUMNS.ENTITY_CODE.name };
	}
	
	@Override
	protected Class getEntityClass() {
		return SyncError.class;
	}

	@Override
	protected void display(String id) {
		// A null id changes nothing.
		if (id == null) return;
		SyncErrorDisplayActivity.SyncErrorDisplayFragment displayFragment = 
				(SyncErrorDisplayActivity.SyncErrorDisplayFragment)getDisplayFragment();
		// With no display fragment on screen, the id is passed to a separate popup. Otherwise the
		// row is marked selected and the fragment is reloaded in place.
		if (displayFragment == null) {
			Intent i = new Intent();
			i.setClass(getActivity(), SyncErrorDisplayActivity.class);
			i.putExtra("au.com.welriza.android.entityId", id);
			startActivity(i);
			return;
		}
		else {
			this.adapter.setSelectedId(id);
			displayFragment.setEntityId(id);
			displayFragment.load();
		}
	}
	
	@Override
	protected Class getAddActivityClass() {
		// Sync errors cannot be added by hand.
		return null;
	}
	
}

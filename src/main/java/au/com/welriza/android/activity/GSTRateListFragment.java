/*
 * Lists GST rates from the gstrate table, sorted by description and searchable on that column, and
 * opens the chosen one for display. buildQuery() supplies the rows, and GSTRateAdapter draws each
 * one and highlights the selected id. getInterestingSyncEvents() names the one sync event the list
 * cares about. display() either starts GSTRateDisplayActivity or, when a display fragment is
 * present, marks the rate selected and loads it there. Adding and editing both go to
 * GSTRateEditActivity.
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
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.util.SSUtil;

import java.util.HashSet;
import java.util.Set;

public class GSTRateListFragment extends EntityListFragment{

	public static class GSTRateAdapter extends EntityListIndexingAdapter {

		public GSTRateAdapter(Context context, int layout, Cursor c, String sortColumnName, int flags) {

			super(context, layout, c, sortColumnName, flags);
		}

		/**
		 * Caches the row's child views so bindView does not look them up again on every rebind.
		 */
		static class ViewHolder {
			TextView description;
			TextView rate;
			ImageView selected_arrow;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor.isClosed()){
				//can't do anything with closed cursor
				//in some cases during shutdown, view will still be bound and closed cursor will still be associated with it
				//just make sure we dont crash
				return;
			}	
			
			final ViewHolder holder = (ViewHolder) view.getTag();
			
			// Rows are recycled, so the arrow, typeface and colour are reset to the unselected
			// look first; otherwise a row that once showed the selected rate would keep its
			// highlight.
			holder.selected_arrow.setVisibility(View.GONE);
			
			holder.description.setTypeface(null, Typeface.BOLD);
			holder.description.setTextColor(view.getResources().getColor(R.color.list_item_text_color));
			
			if (selectedId != null && selectedId.trim().length() > 0){
				// The id is read from the _id alias made in buildQuery() and compared as a string.
				String cursorId = cursor.getString(cursor.getColumnIndex("_id"));
				if (cursorId.equals(getSelectedId())){
					holder.selected_arrow.setVisibility(View.VISIBLE);
					
					holder.description.setTypeface(null, Typeface.BOLD_ITALIC);
					holder.description.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
				}
			}
			
			holder.description.setText(cursor.getString(cursor.getColumnIndex(GSTRate.COLUMNS.DESCRIPTION.name)));
			
			holder.rate.setText(SSUtil.formatPercent(context, cursor.getFloat(cursor.getColumnIndex(GSTRate.COLUMNS.RATE.name)), false, false));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ViewHolder holder = new ViewHolder();

			// The superclass inflates the row layout, and the holder is attached as the tag that
			// bindView casts back.
			View view = super.newView(context, cursor, parent);

			holder.description = (TextView) view.findViewById(R.id.description);
			holder.rate = (TextView) view.findViewById(R.id.rate);

			holder.selected_arrow = (ImageView)view.findViewById(R.id.selected_arrow);
			
			view.setTag(holder);

			return view;
		}
	}
	
	@Override
	public EntityListAdapter createAdapter(){
		// Created with a null cursor, and the description column is given as the adapter's sort
		// column.
		return new GSTRateAdapter(getActivity().getBaseContext(), R.layout.gstrate_row, null, GSTRate.COLUMNS.DESCRIPTION.name, 0);
	}
	
	@Override
	protected Set<String> getInterestingSyncEvents(){
		Set<String> interestingEvents = new HashSet<String>();
		
		interestingEvents.add("SyncGSTRatesChanged");
		
		return interestingEvents;
	}
	
	@Override
	protected String buildQuery() {
		String query = "";
		
		// The id is aliased to _id, which Android's CursorAdapter requires. COLLATE LOCALIZED
		// sorts descriptions by the device locale rather than by byte order.
		query = "SELECT " + GSTRate.COLUMNS.ID.name + " as _id, "
							     + GSTRate.COLUMNS.DESCRIPTION.name + ", "
							     + GSTRate.COLUMNS.RATE.name + ", "
							     + GSTRate.COLUMNS.LAST_MODIFIED_LOCALLY.name 
				 + " FROM gstrate"
				 + " order by " + GSTRate.COLUMNS.DESCRIPTION.name + " COLLATE LOCALIZED";
		
		return query;
	}
	
	@Override
	protected String[] getSearchColumnNames(){
		return new String[] { GSTRate.COLUMNS.DESCRIPTION.name };
	}
	
	@Override
	protected Class getEntityClass() {
		return GSTRate.class;
	}
	@Override
	protected Class getAddActivityClass() {
		return GSTRateEditActivity.class;
	}
	@Override
	protected Class getEditActivityClass() {
		return GSTRateEditActivity.class;
	}
	
	@Override
	protected void display(String entityId){
		if (entityId == null){
			return;
		}
		
		// preventInput is set before navigating, so further display calls are ignored while it
		// stays set.
		if (getPreventInput()){
			return;
		}else{
			setPreventInput(true);
		}
		
		GSTRateDisplayActivity.GSTRateDisplayFragment displayFragment = (GSTRateDisplayActivity.GSTRateDisplayFragment)getDisplayFragment();
		
		// With no display fragment on screen, the rate opens in its own activity; otherwise it is
		// marked selected in the list and loaded into the fragment in place.
		if (displayFragment == null){
			Intent intent = new Intent();
			
			intent.setClass(getActivity(), GSTRateDisplayActivity.class);
			
			intent.putExtra("au.com.welriza.android.entityId", entityId);
			
			startActivity(intent);
		}else{
			adapter.setSelectedId(entityId);
			
			displayFragment.setEntityId(entityId);
			displayFragment.load();
		}
	}

	@Override
	protected int getListEmptyTextRes(boolean isFiltered, boolean isLoading){
		return R.string.list_empty_text_gstrate;
	}
	
	@Override
	protected int getOptionsMenuRes() {
		return 0;
	}
	
	protected void initViewHelp() {
	}
}

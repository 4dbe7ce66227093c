/*
 * Lists system settings under category header rows, both taken from one SQL query built by
 * buildQuery and run through the fragment's loader. The first SELECT gives one row per setting,
 * joined to its category. The UNION adds header rows that have a null _id and a setting sequence
 * of 0. SystemSettingAdapter uses that null _id to draw a row as a header or as a setting. Tapping
 * a setting either starts SystemSettingDisplayActivity or reloads the display fragment beside the
 * list.
 */
package au.com.welriza.android.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListAdapter;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.EntityListNonIndexingAdapter;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.SettingCategory;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;

import java.util.HashSet;
import java.util.Set;

public class SystemSettingListFragment extends EntityListFragment {

	@Override
	protected void load() {
		// View is not attached to an Activity so nothing to do
		if (!isAdded()) {
			return;
		}
		// The first call creates the loader. Later calls restart it so buildQuery runs again, for
		// example after the GST setting changes, and the options menu is refreshed to match.
		if (loader == null) {
			loader = LoaderManager.getInstance(this).initLoader(0, null, this);
		} else {
			LoaderManager.getInstance(this).restartLoader(0, null, this);
			updateOptionsMenu();
		}
	}

	@Override
	public EntityListAdapter createAdapter() {
		return new SystemSettingAdapter(getActivity().getBaseContext(), R.layout.system_setting_row, null, 0);
	}

	@Override
	protected Set<String> getInterestingSyncEvents() {
		// A new set is built on each call, holding only the settings-changed sync event name.
		final Set<String> syncEvents = new HashSet<String>();
		syncEvents.add("SyncSettingsChanged");
		return syncEvents;
	}

	@Override
	protected String buildQuery() {
		// Query that combines system settings with setting category header rows into a single list.
		// Category header rows come from the UNION part and have a null _id.

		// Tax related settings are hidden when GST is not used
		Set<String> settingsNotToDisplay = new HashSet<String>();
		// These names go into a NOT IN clause, so the order of the HashSet does not matter.
		settingsNotToDisplay.add("defaultTaxRate");
		settingsNotToDisplay.add("gstInclusive");
		settingsNotToDisplay.add("documentPrintGstSummaryLines");
		settingsNotToDisplay.add("printVatForEachItem");
		settingsNotToDisplay.add("useTaxRegimeCode");
		settingsNotToDisplay.add("defaultTaxRegimeCode");
		settingsNotToDisplay.add("defaultTaxOperationCode");

		StringBuilder q = new StringBuilder();
		q.append("SELECT ");
		q.append("systemsetting." + SystemSetting.COLUMNS.ID.name + " as _id, ");
		q.append(SystemSetting.COLUMNS.DESCRIPTION.name + ", ");
		q.append(SettingCategory.COLUMNS.CATEGORY_SEQUENCE.name + ", ");
		q.append(SettingCategory.COLUMNS.SETTING_SEQUENCE.name + ", ");
		q.append(SettingCategory.COLUMNS.CATEGORY_NAME.name + ", ");
		// Setting rows always carry a null translation key, so only header rows can be translated
		// in bindView.
		q.append("null as " + SettingCategory.COLUMNS.CATEGORY_NAME_TRANSLATION_KEY.name + ", ");
		q.append("systemsetting." + SystemSetting.COLUMNS.LAST_MODIFIED_LOCALLY.name);
		q.append(" FROM systemsetting");
		// A left outer join keeps settings that have no category. Their sequences are null, and
		// SQLite sorts nulls first, so such settings appear ahead of every header.
		q.append(" left outer join settingcategory on(");
		q.append(SystemSetting.COLUMNS.NAME.name + " = " + SettingCategory.COLUMNS.SETTING_NAME.name + ") ");
		// The filter applies to the first SELECT only, so header rows for tax categories are still
		// produced. bindView hides a header whose category has no settings.
		if (!SettingsHelper.instance().getUseGst()) {
			q.append("WHERE name NOT IN (");
			q.append(SSUtil.formatStringSetToSeparated(settingsNotToDisplay, ",", true, "'"));
			q.append(") ");
		}
		// settingcategory holds one row per setting, so a category with three settings yields
		// three identical header rows. UNION, unlike UNION ALL, collapses them into one.
		q.append("UNION ");
		q.append("SELECT null,null" + ",");
		q.append(SettingCategory.COLUMNS.CATEGORY_SEQUENCE.name + ",");
		// A setting sequence of 0 puts each header ahead of any setting in the same category that
		// has a higher sequence, because the ORDER BY sorts on category sequence and then setting
		// sequence.
		q.append("0 as " + SettingCategory.COLUMNS.SETTING_SEQUENCE.name + ",");
		q.append(SettingCategory.COLUMNS.CATEGORY_NAME.name + ",");
		q.append(SettingCategory.COLUMNS.CATEGORY_NAME_TRANSLATION_KEY.name + ",");
		q.append("null" + " ");
		q.append("FROM settingcategory ");
		q.append("order by ");
		q.append(SettingCategory.COLUMNS.CATEGORY_SEQUENCE.name + ",");
		q.append(SettingCategory.COLUMNS.SETTING_SEQUENCE.name + ",");
		q.append(SystemSetting.COLUMNS.DESCRIPTION.name + " COLLATE LOCALIZED");

		return q.toString();
	}
	
	@Override
	protected String[] getSearchColumnNames() {
		return new String[] { SystemSetting.COLUMNS.DESCRIPTION.name };
	}

	@Override
	protected Class getEntityClass() {
		return SystemSetting.class;
	}
	
	@Override
	protected Class getAddActivityClass() {
		return SystemSettingEditActivity.class;
	}
	
	@Override
	protected Class getEditActivityClass() {
		return SystemSettingEditActivity.class;
	}

	
	@Override
	protected void display(String id) {
		// Header rows have a null _id, so selecting one does nothing.
		if (id == null) return;
		SystemSettingDisplayActivity.SystemSettingDisplayFragment displayFragment = (SystemSettingDisplayActivity.SystemSettingDisplayFragment) getDisplayFragment();
		if (displayFragment == null) {
			// No display fragment, so run the Entity Display activity
			Intent intent = new Intent();
			intent.setClass(getActivity(), SystemSettingDisplayActivity.class);
			intent.putExtra("au.com.welriza.android.entityId", id);
			startActivity(intent);
		} else {
			// Re-load the right hand fragment
			adapter.setSelectedId(id);
			// The id is set on the adapter before the reload so the list marks the same row that
			// the display fragment shows.
			displayFragment.setEntityId(id);
			displayFragment.load();			
		}		
	}
	
	@Override
	protected int getOptionsMenuRes() {
		return 0;
	}
	
	protected int getThemeId() {
		return 0;
	}

	protected void initViewHelp() {
		
	}

	public static class SystemSettingAdapter extends EntityListNonIndexingAdapter {

		/**
		 * Holds the row's view lookups. newView builds it once and stores it as the view's tag,
		 * and bindView reads it back instead of searching the layout again.
		 */
		static class ViewHolder {
			View row;
			TextView description;
			TextView category;
			ImageView selected_arrow;
		}

		public SystemSettingAdapter(Context context, int layout, Cursor c, int flags) {
			super(context, layout, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// This method is only called when the view is first built
			ViewHolder holder = new ViewHolder();
			View view = super.newView(context, cursor, parent);
			holder.row = (View) view.findViewById(R.id.row);
			holder.description = (TextView) view.findViewById(R.id.description);
			holder.category = (TextView) view.findViewById(R.id.category);
			holder.selected_arrow = (ImageView) view.findViewById(R.id.selected_arrow);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Return if the cursor has closed
			if (cursor.isClosed()) {
				return;
			}
			// This method is called each time a view is requested
			ViewHolder holder = (ViewHolder) view.getTag();
			// Clear fields
			holder.row.setVisibility(View.GONE);
			holder.description.setVisibility(View.GONE);
			holder.category.setVisibility(View.GONE);
			holder.selected_arrow.setVisibility(View.GONE);
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			if (SSUtil.empty(id)) {
				// Line represents a section row
				String category = cursor.getString(cursor.getColumnIndex(SettingCategory.COLUMNS.CATEGORY_NAME.name));
				// This runs a count per bound header row, so empty categories, including tax ones
				// filtered out by the query, show no header.
				long count = SettingCategory.countSettingsInCategory(getContext(), category);
				if (count != 0) {
					holder.row.setVisibility(View.VISIBLE);
					holder.category.setVisibility(View.VISIBLE);
					String categoryTranslationKey = cursor.getString(cursor.getColumnIndex(SettingCategory.COLUMNS.CATEGORY_NAME_TRANSLATION_KEY.name));
					if (!SSUtil.empty(categoryTranslationKey)) {
						int resIdentifier = context.getResources().getIdentifier(categoryTranslationKey, "string", context.getPackageName());
						// getIdentifier returns 0 when no string resource has that name, so the
						// raw category name is kept.
						if (resIdentifier > 0) {
							category = context.getString(resIdentifier);
						}
					}
					holder.selected_arrow.setVisibility(View.GONE);
					holder.description.setVisibility(View.GONE);
					holder.category.setVisibility(View.VISIBLE);
					holder.category.setText(category);
				}
			} else {
				// Line represents an entity
				SystemSetting entity = (SystemSetting) DomainDBEntity.getEntityForId(getContext(), SystemSetting.class, id);
				if (entity != null) {
					holder.row.setVisibility(View.VISIBLE);
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(entity.getDescription(getContext()));

					// This row handles the selection state of the row
					if (selectedId != null && selectedId.trim().length() > 0) {
						if (id != null && id.equals(getSelectedId())) {
							holder.selected_arrow.setVisibility(View.VISIBLE);
							holder.description.setTypeface(null, Typeface.BOLD_ITALIC);
							holder.description.setTextColor(view.getResources().getColor(R.color.list_item_selected_text_color));
						} else {
							holder.description.setTypeface(null, Typeface.NORMAL);
							holder.description.setTextColor(view.getResources().getColor(R.color.list_row_main_text_color));
						}
					}
				}
			}
		}
	}
}

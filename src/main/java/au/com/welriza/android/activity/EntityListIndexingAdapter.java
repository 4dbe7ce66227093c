package au.com.welriza.android.activity;

import android.content.Context;
import android.database.Cursor;

import au.com.welriza.android.activity.util.ResourceCursorIndexingAdapter;

/**
 * Base for list adapters whose rows are grouped under alphabetic section headers taken from one
 * cursor column, and which remember a single selected entity id.
 */
public abstract class EntityListIndexingAdapter extends ResourceCursorIndexingAdapter
	implements EntityListAdapter {
	
	protected String selectedId;

	/**
	 * Constructor
	 * 
	 * @param context The context where the ListView associated with this adapter is running 
	 * @param layout resource identifier of a layout file that defines the views for this list item
	 * @param c The database cursor.  Can be null if the cursor is not available yet.
	 * @param indexColumnName the column containing the alphabetic values to be used as the indexed section header
	 * @param flags Flags used to determine the behavior of the adapter, as per CursorAdapter(Context, Cursor, int).
	 */
	public EntityListIndexingAdapter(Context context, int layout, Cursor c, String indexColumnName, int flags) {
		super(context, layout, c, indexColumnName, flags);
	}

	@Override
	public String getSelectedId() {
		return selectedId;
	}
	
	@Override
	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
		
		// Rebinding is needed so rows can redraw their selected state; without it the highlight
		// stays on the old row until the cursor changes.
		notifyDataSetChanged();
	}
}

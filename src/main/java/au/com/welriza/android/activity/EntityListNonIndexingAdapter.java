package au.com.welriza.android.activity;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

/**
 * Same selected-id handling as the indexing adapter, for lists without section headers.
 */
public abstract class EntityListNonIndexingAdapter extends ResourceCursorAdapter
	implements EntityListAdapter {
	
	protected String selectedId;

	public EntityListNonIndexingAdapter(Context context, int layout, Cursor c, int flags) {
		super(context, layout, c, flags);
	}

	@Override
	public String getSelectedId() {
		return selectedId;
	}
	
	@Override
	public void setSelectedId(String selectedId) {
		// A null id clears the selection; notifyDataSetChanged then redraws the rows with no row
		// marked.
		this.selectedId = selectedId;

		notifyDataSetChanged();
	}
	
	public Context getContext() {
		return mContext;
	}
}

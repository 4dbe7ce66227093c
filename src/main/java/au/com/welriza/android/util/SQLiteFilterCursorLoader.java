package au.com.welriza.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.loader.content.AsyncTaskLoader;

import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ListLoadProgressEvent;

import java.util.Locale;

/**
 * Loads a list's rows with a raw SQL query in the background and narrows them down to the rows
 * that match the list's search text and, in subclasses, its filter. The query and its arguments
 * are the list's own; the search text is never put into SQL but matched against the rows.
 *
 * The search is split into words on spaces; a row is kept when every word is found, ignoring case,
 * in at least one of the search columns. Subclasses add a list filter through hasListFilter and
 * passesListFilter. Cursors are closed by the loader once they are replaced or no longer needed.
 */
public class SQLiteFilterCursorLoader extends AsyncTaskLoader<Cursor> {

	protected final SQLiteOpenHelper db;
	protected final String rawQuery;
	protected final String[] args;

	protected String searchString;
	protected String[] searchColumnNames;
	protected boolean reportProgress = false;

	// The cursor last delivered, closed when a new one replaces it or the loader is reset
	protected Cursor lastCursor;

	public SQLiteFilterCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context);
		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// GETTERS/SETTERS
	// -----------------------------------------------------------------------------------------------------------------------------

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String[] getSearchColumnNames() {
		return searchColumnNames;
	}

	/**
	 * Columns of the query's result that the search text is looked for in.
	 */
	public void setSearchColumnNames(String[] searchColumnNames) {
		this.searchColumnNames = searchColumnNames;
	}

	/**
	 * When set, a ListLoadProgressEvent reports how far the rows have been checked.
	 */
	public void setReportProgress(boolean reportProgress) {
		this.reportProgress = reportProgress;
	}

	/**
	 * True when the rows are narrowed down by a search text.
	 */
	public boolean hasListSearch() {
		return !SSUtil.empty(searchString) && searchString.trim().length() > 0
				&& searchColumnNames != null && searchColumnNames.length > 0;
	}

	/**
	 * True when the rows are narrowed down by a list filter; none here, subclasses add theirs.
	 */
	public boolean hasListFilter() {
		return false;
	}

	/**
	 * Whether the row the cursor stands on passes the list filter. Called off the main thread,
	 * only while hasListFilter is true and only for rows that passed the search.
	 */
	protected boolean passesListFilter(Cursor cursor) {
		return true;
	}

	/**
	 * The _id of the row the cursor stands on, for filters that look at the row's entity.
	 */
	protected String getRowId(Cursor cursor) {
		int idx = cursor.getColumnIndex("_id");
		return idx >= 0 ? cursor.getString(idx) : null;
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// LOADING
	// -----------------------------------------------------------------------------------------------------------------------------

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = db.getReadableDatabase().rawQuery(rawQuery, args);

		boolean search = hasListSearch();
		boolean filter = hasListFilter();
		if (!search && !filter) {
			// Runs the query here, in the background, rather than on first use
			cursor.getCount();
			return cursor;
		}

		try {
			return filterRows(cursor, search, filter);
		} catch (RuntimeException e) {
			cursor.close();
			throw e;
		}
	}

	protected Cursor filterRows(Cursor cursor, boolean search, boolean filter) {
		Locale locale = LocaleHelper.instance().getLocale(getContext());

		String[] words = new String[0];
		int[] columns = new int[0];
		if (search) {
			words = searchString.trim().toLowerCase(locale).split("\\s+");
			columns = new int[searchColumnNames.length];
			for (int c = 0; c < searchColumnNames.length; c++) {
				columns[c] = cursor.getColumnIndex(searchColumnNames[c]);
			}
		}

		int total = cursor.getCount();
		int[] rows = new int[total];
		int count = 0;
		int lastPercent = -1;

		for (int n = 0; n < total; n++) {
			if (isLoadInBackgroundCanceled()) {
				break;
			}
			cursor.moveToPosition(n);

			if ((!search || passesSearch(cursor, words, columns, locale)) && (!filter || passesListFilter(cursor))) {
				rows[count++] = n;
			}

			if (reportProgress) {
				int percent = SSUtil.progress(n + 1, total);
				if (percent != lastPercent) {
					lastPercent = percent;
					ListLoadProgressEvent event = new ListLoadProgressEvent();
					event.setProgressPercent(percent);
					EventHelper.post(event);
				}
			}
		}

		return new FilteredCursor(cursor, rows, count);
	}

	/**
	 * Every word must occur in one of the columns; blank column values never match.
	 */
	protected boolean passesSearch(Cursor cursor, String[] words, int[] columns, Locale locale) {
		for (String word : words) {
			boolean found = false;
			for (int column : columns) {
				if (column < 0) {
					continue;
				}
				String value = cursor.getString(column);
				if (value != null && value.toLowerCase(locale).contains(word)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// Nobody will use it any more
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		Cursor oldCursor = lastCursor;
		lastCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		// The adapter has swapped to the new cursor by now
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}

	/**
	 * Shows only the chosen rows of the wrapped cursor, in their order; positions are those of the
	 * chosen rows (0 to getCount() - 1) with -1 before the first and getCount() after the last.
	 */
	protected static class FilteredCursor extends CursorWrapper {
		private final int[] rows;
		private final int count;
		private int pos = -1;

		public FilteredCursor(Cursor cursor, int[] rows, int count) {
			super(cursor);
			this.rows = rows;
			this.count = count;
			super.moveToPosition(-1);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public int getPosition() {
			return pos;
		}

		@Override
		public boolean moveToPosition(int position) {
			if (position < 0) {
				pos = -1;
				super.moveToPosition(-1);
				return false;
			}
			if (position >= count) {
				pos = count;
				super.moveToPosition(super.getCount());
				return false;
			}
			boolean moved = super.moveToPosition(rows[position]);
			pos = position;
			return moved;
		}

		@Override
		public boolean move(int offset) {
			return moveToPosition(pos + offset);
		}

		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast() {
			return moveToPosition(count - 1);
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(pos + 1);
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(pos - 1);
		}

		@Override
		public boolean isFirst() {
			return count > 0 && pos == 0;
		}

		@Override
		public boolean isLast() {
			return count > 0 && pos == count - 1;
		}

		@Override
		public boolean isBeforeFirst() {
			return count == 0 || pos == -1;
		}

		@Override
		public boolean isAfterLast() {
			return count == 0 || pos == count;
		}
	}
}

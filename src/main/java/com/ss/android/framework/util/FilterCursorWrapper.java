package com.ss.android.framework.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import au.com.welriza.android.util.LocaleHelper;

/**
 * Cursor view that exposes only rows matching a lowercase filter, mapping filtered positions onto
 * the wrapped cursor through index; init() must be called before use or count stays 0.
 */
public class FilterCursorWrapper extends CursorWrapper {
	private String[] columnNames;
	private int[] index;
	private int count = 0;
	private int pos = 0;
	private String filter;
	private Context context;
	
	public FilterCursorWrapper(Cursor cursor, Context context, String filter,
			String... columnNames) {
		super(cursor);
		this.context = context;
		this.filter = filter;
		this.columnNames = columnNames;
	}
	/**
	 * Unknown column names give index -1, which getString would then be asked for.
	 */
	public FilterCursorWrapper init() {
		int[] lableColumnIndex = new int[columnNames.length];
		int i = 0;
		for (String columnName : columnNames) {
			lableColumnIndex[i++] = super.getColumnIndex(columnName);
		}
		
		// Lowercased with the same locale passesFilter uses, so matching is case-insensitive on
		// both sides.
		if (filter != null)
			filter = filter.toLowerCase(LocaleHelper.instance().getLocale(context));
		if (filter == null && !hasExtraFilter()) {
			count = super.getCount();
			index = new int[count];
			// No filtering is being performed, so just set all index values to the current position
			// key[index] = cursorPos
			for (int n = 0; n < count; n++) {
				index[n] = n;
			}
		} else {
			// Filtering is being performed
			// Instantiate array, but to be safe use max possible size (limited to size of unfiltered cursor)
			pos = 0;
			count = super.getCount();
			index = new int[count];
			
			// Every row is visited once; index keeps the matching row numbers in order, so
			// index[0..count-1] is ascending.
			for (int n = 0; n < count; n++) {
				// Set cursor to position to provide access to current record
				super.moveToPosition(n);

				boolean filtered = false;
				
				if (filter != null) {
					// Assume match of all filter words to column item
					filtered = true;
					
					// Support search for multiple components, separated by space
					for (String component : filter.split(" ")) {
						boolean componentFound = false;
                        for (int c = 0; c < lableColumnIndex.length; c++) {

                            String searchValue = getString(lableColumnIndex[c]);
                            if (passesFilter(searchValue, component)) {
                                componentFound = true;
                                break;
                            }

                        }

                        if (!componentFound) {
                        	filtered = false;
                            break;
                        }
					}
				} else {
					// Allow child classes to perform additional filtering options
					filtered = passesListFilter();
				}
				
				if (filtered)
					index[pos++] = n;
			}
			// Reset count to actual number of items now
			count = pos;
			pos = 0;
			super.moveToFirst();
		}
		pos = -1;
		return this;
	}
	
	/**
	 * Blank or null column values never match, even an empty filter word.
	 */
	protected boolean passesFilter(String searchValue, String filter) {
		if (searchValue == null || searchValue.trim().length() == 0)
			return false;
	    searchValue = searchValue.toLowerCase(LocaleHelper.instance().getLocale(context));
	    return searchValue.contains(filter);
	}
	
	protected boolean hasExtraFilter() {
		return false;
	}
	
	protected boolean passesListFilter() {
		return true;
	}

	public boolean moveToNext() {
		return moveToPosition(pos+1);
	}

	public boolean moveToPrevious() {
		return moveToPosition(pos-1);
	}

	public boolean moveToFirst() {
		return moveToPosition(0);
	}
	
	public boolean move(int offset) {
		return moveToPosition(pos + offset);
	}

	public boolean moveToLast() {
		return moveToPosition(count-1);
	}

	/**
	 * position is in filtered space; anything outside 0..count-1 fails without moving the
	 * underlying cursor, and pos changes only when the move succeeds.
	 */
	public boolean moveToPosition(int position) {
		if (position >= count || position < 0) { // invalid index
			return false;
		}
		
		boolean moved = super.moveToPosition(index[position]);
		if (moved)
			pos = position;
		return moved;
	}

	public int getCount() {
		return count;
	}

	public int getPosition() {
		return pos;
	}
}

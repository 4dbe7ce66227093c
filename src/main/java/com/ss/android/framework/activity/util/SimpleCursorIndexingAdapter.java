/*
 * Simple cursor adapter that maps columns to views and also reports alphabetical sections for fast
 * scrolling. It passes section queries to an AlphabetIndexer over the named column, with letters
 * from the alphabet string resource.
 */
package com.ss.android.framework.activity.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import com.ss.android.framework.R;

/**
 * The indexer is built from a non-null cursor in the constructor or swapCursor, so section queries
 * before a non-null cursor is supplied throw.
 */
public class SimpleCursorIndexingAdapter extends SimpleCursorAdapter implements SectionIndexer {

    private AlphabetIndexer indexer;

    private Context context;

    private String columnName;

    public SimpleCursorIndexingAdapter(Context context, int layout, Cursor c, String indexColName, String[] from,
            int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.columnName = indexColName;
        if (c != null) {
            // The index column is resolved again for each cursor, so every cursor passed in needs
            // a column with that name.
            indexer = new AlphabetIndexer(c, c.getColumnIndex(columnName), context.getString(R.string.alphabet));
        }
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Exceptions from the indexer reach the caller here.
        return indexer.getSectionForPosition(position);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null swap keeps the indexer built for the previous cursor.
        if (c != null) {
            indexer = new AlphabetIndexer(c, c.getColumnIndex(columnName), context.getString(R.string.alphabet));
        }
        return super.swapCursor(c);
    }

}

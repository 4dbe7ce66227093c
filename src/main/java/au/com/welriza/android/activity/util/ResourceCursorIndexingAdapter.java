/*
 * Adapts a cursor to list rows built from a layout resource and also exposes alphabetical sections
 * for fast scrolling. Every SectionIndexer call is passed to an AlphabetIndexer over one named
 * column. That indexer is rebuilt whenever a non-null cursor arrives, in the constructor or in
 * swapCursor, using the letters from the alphabet string resource.
 */
package au.com.welriza.android.activity.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;

import au.com.welriza.android.R;

public abstract class ResourceCursorIndexingAdapter extends ResourceCursorAdapter implements SectionIndexer {

    /**
     * Stays null until a non-null cursor has been supplied, so getSections and
     * getPositionForSection need one first.
     */
    private AlphabetIndexer indexer;

    private Context context;

    private String indexColumnName;

    public ResourceCursorIndexingAdapter(Context context, int layout, Cursor c, String indexColumnName, int flags) {
        super(context, layout, c, flags);
        this.context = context;
        this.indexColumnName = indexColumnName;
        if (c != null) {
            indexer = new AlphabetIndexer(c, c.getColumnIndex(indexColumnName), context.getString(R.string.alphabet));
        }
    }

    public AlphabetIndexer getIndexer() {
        return indexer;
    }

    public void setIndexer(AlphabetIndexer indexer) {
        this.indexer = indexer;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getIndexColumnName() {
        return indexColumnName;
    }

    public void setIndexColumnName(String indexColumnName) {
        this.indexColumnName = indexColumnName;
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
        // Any exception from the indexer maps the position to section 0 instead of reaching the
        // caller.
        try {
            return indexer.getSectionForPosition(position);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {

        // A null cursor leaves the previous indexer in place, so sections describe the old data
        // until another non-null cursor is swapped in.
        if (c != null) {
            indexer = new AlphabetIndexer(c, c.getColumnIndex(indexColumnName), context.getString(R.string.alphabet));
        }
        return super.swapCursor(c);
    }
}

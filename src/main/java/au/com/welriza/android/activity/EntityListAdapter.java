/*
 * List adapter that also tracks a selected entity id and swaps its Cursor.
 */
package au.com.welriza.android.activity;

import android.database.Cursor;
import android.widget.ListAdapter;

public interface EntityListAdapter extends ListAdapter {
    String getSelectedId();

    void setSelectedId(String id);

    Cursor swapCursor(Cursor cursor);
}

/*
 * Autocomplete field that shows suggestions before anything is typed. enoughToFilter always
 * returns true, so text of any length, including empty, starts filtering. Gaining focus runs
 * filtering on the current text and opens the dropdown at once.
 */
package com.ss.android.framework.activity.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class InstantAutoCompleteTextView extends AppCompatAutoCompleteTextView {
   
    public InstantAutoCompleteTextView(Context context) {
        super(context);
    }
    
    public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean enoughToFilter() {
      return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
      // When the window is gone, the focus change still passes to the superclass, but no dropdown
      // is opened.
      if (getWindowVisibility() == View.GONE) return;   // Skip while the window is gone
  
      if (focused) {
        performFiltering(getText(), 0);
        showDropDown();
      }
    }
}

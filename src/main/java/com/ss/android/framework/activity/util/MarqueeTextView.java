/*
 * Text view that scrolls its text as an endlessly repeating marquee with faded edges, set up the
 * same way by every constructor.
 */
package com.ss.android.framework.activity.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        marquee();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        marquee();
    }

    public MarqueeTextView(Context context) {
        super(context);
        init();
        marquee();
    }

    private void marquee() {
        // A marquee only runs while the view is selected, so the view is selected at construction.
        this.setSelected(true);
    }
    private void init() {
        // Skipped in a layout editor preview.
        if(!isInEditMode()) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setMarqueeRepeatLimit(-1);
            setHorizontalFadingEdgeEnabled(true);
        }
    }
}

/*
 * A ScrollView that tells one optional listener whenever its scroll position changes, without
 * passing the offsets.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MenuScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        public void onScrollChanged();
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public MenuScrollView(Context context) {
        super(context);
    }

    public MenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // This runs after the superclass has handled the change; when no listener is set, nothing
        // more happens.
        if (this.mOnScrollChangedListener != null)
            this.mOnScrollChangedListener.onScrollChanged();
    }

    /**
     * Setting a listener replaces the previous one, and null detaches it.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener l) {
        this.mOnScrollChangedListener = l;
    }
}

/*
 * Infers whether the soft keyboard is showing from large layout resizes and from the back key, and
 * tells an optional listener only when that inferred state changes. onMeasure compares the current
 * height with the newly proposed height. A back press seen before the input method counts as a
 * hide because back dismisses an open keyboard.
 */
package au.com.welriza.android.activity.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private SoftKeyboardVisibilityChangeListener listener;

    /**
     * Starts false, so the first large shrink reports a show.
     */
    private boolean isKeyboardShown;

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isKeyboardShown) {
                isKeyboardShown = false;
                if (listener != null) {
                    listener.onSoftKeyboardHide();
                }
            }
        }
        // Always passes the event on, so marking the keyboard hidden never consumes the back
        // press.
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int MAGIC_NUMBER = 200;

        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        // Only jumps of more than 200 pixels count. For example, a current height of 1800 with a
        // proposed 1000 differs by 800, and the shrink is taken as a shown keyboard; the reverse
        // change is taken as a hide.
        if (Math.abs(actualHeight - proposedheight) > MAGIC_NUMBER) {

            if (actualHeight > proposedheight) {
                if (!isKeyboardShown) {
                    isKeyboardShown = true;
                    if (listener != null) {
                        listener.onSoftKeyboardShow();
                    }
                }

            } else {
                if (isKeyboardShown) {
                    isKeyboardShown = false;
                    if (listener != null) {
                        listener.onSoftKeyboardHide();
                    }
                }
            }

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface SoftKeyboardVisibilityChangeListener {
        public abstract void onSoftKeyboardShow();

        public abstract void onSoftKeyboardHide();
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

}

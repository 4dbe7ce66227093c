/*
 * Draws one rectangle per wizard step in a single centred row and turns taps into step positions.
 * setPageCount and setCurrentPage store the state that onDraw, onMeasure and onTouchEvent all
 * read. Tab width and start position are worked out again from the view's current width on every
 * draw and every touch, so what is drawn and what is hit-tested always agree. A tap only reports a
 * position to the listener; the highlight moves only when the host calls setCurrentPage.
 */
package au.com.welriza.android.setup.wizard.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import au.com.welriza.android.R;

/**
 * Row of tabs, one per wizard step, drawn above the pager. Steps before the current one, the
 * current one and the ones after it each have their own colour; the last step (the review) uses
 * its own colour while it is current. Tapping a tab reports its position to the listener.
 */
public class StepPagerStrip extends View {

    /**
     * Told which tab was tapped; the host decides whether the pager may move there.
     */
    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    private int mPageCount;
    /**
     * Index of the highlighted tab: tabs below it take the previous colour and tabs above it the
     * next colour. It is not checked against mPageCount, so a value past the end colours every tab
     * as previous.
     */
    private int mCurrentPage;

    private OnPageSelectedListener mOnPageSelectedListener;

    private float mTabWidth;
    private float mTabHeight;
    private float mTabSpacing;

    private Paint mPrevTabPaint;
    private Paint mSelectedTabPaint;
    private Paint mSelectedLastTabPaint;
    private Paint mNextTabPaint;

    private RectF mTempRectF = new RectF();

    public StepPagerStrip(Context context) {
        this(context, null, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = getResources();
        mTabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
        mTabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
        mTabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);

        mPrevTabPaint = new Paint();
        mPrevTabPaint.setColor(res.getColor(R.color.step_pager_previous_tab_color, null));

        mSelectedTabPaint = new Paint();
        mSelectedTabPaint.setColor(res.getColor(R.color.step_pager_selected_tab_color, null));

        mSelectedLastTabPaint = new Paint();
        mSelectedLastTabPaint.setColor(res.getColor(R.color.step_pager_selected_last_tab_color, null));

        mNextTabPaint = new Paint();
        mNextTabPaint.setColor(res.getColor(R.color.step_pager_next_tab_color, null));
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    /**
     * Width of one tab: the configured width, narrowed so that all tabs fit between the paddings.
     */
    private float getTabWidth() {
        if (mPageCount <= 0) {
            return mTabWidth;
        }
        // Example: a 300 px view with no padding, 5 pages, 8 px spacing and a configured 100 px
        // width leaves 300 - 32 = 268 px, so each tab is 268 / 5 = 53.6 px. With 2 pages, 292 / 2
        // = 146 px exceeds 100, so the configured width is used.
        float available = getWidth() - getPaddingLeft() - getPaddingRight()
                - (mPageCount - 1) * mTabSpacing;
        return Math.max(0, Math.min(mTabWidth, available / mPageCount));
    }

    /**
     * The tabs are drawn as one block centred in the view.
     */
    private float getStartX(float tabWidth) {
        // Spacing sits only between tabs, so the trailing one is subtracted. Example: 2 tabs of
        // 100 px with 8 px spacing span 208 px, so in a 300 px content area they start (300 - 208)
        // / 2 = 46 px past the left padding.
        float totalWidth = mPageCount * (tabWidth + mTabSpacing) - mTabSpacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + Math.max(0, (contentWidth - totalWidth) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPageCount <= 0) {
            return;
        }

        float tabWidth = getTabWidth();
        mTempRectF.top = getPaddingTop();
        mTempRectF.bottom = mTempRectF.top + mTabHeight;
        mTempRectF.left = getStartX(tabWidth);

        for (int i = 0; i < mPageCount; i++) {
            mTempRectF.right = mTempRectF.left + tabWidth;
            Paint paint;
            // The comparisons run in this order so that the last tab gets its own colour only when
            // it is the current tab; as an earlier or later tab it uses the ordinary colours.
            if (i < mCurrentPage) {
                paint = mPrevTabPaint;
            } else if (i > mCurrentPage) {
                paint = mNextTabPaint;
            } else if (i == mPageCount - 1) {
                paint = mSelectedLastTabPaint;
            } else {
                paint = mSelectedTabPaint;
            }
            canvas.drawRect(mTempRectF, paint);
            mTempRectF.left = mTempRectF.right + mTabSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the full configured width of every tab plus padding; for example, 3 tabs of 100
        // px with 8 px spacing ask for 316 px. resolveSize then lets the parent's spec cap that
        // width, and getTabWidth narrows the tabs to fit whatever width is granted.
        int desiredWidth = (int) (mPageCount * (mTabWidth + mTabSpacing) - mTabSpacing)
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) mTabHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                View.resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                View.resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnPageSelectedListener != null && mPageCount > 0) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float tabWidth = getTabWidth();
                    float startX = getStartX(tabWidth);
                    // Half the spacing on each side of a tab counts as that tab, so every x
                    // within the strip maps to exactly one position.
                    int position = (int) ((event.getX() - startX + mTabSpacing / 2) / (tabWidth + mTabSpacing));
                    // A touch left of the first tab or right of the last is clamped to that tab.
                    position = Math.max(0, Math.min(mPageCount - 1, position));
                    mOnPageSelectedListener.onPageStripSelected(position);
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only redraws; the listener is not called, so moving the pager stays with the host.
     */
    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    public void setPageCount(int count) {
        mPageCount = count;
        // The desired width depends on the number of tabs.
        requestLayout();
        invalidate();
    }
}

/*
 * Extends ViewPager so that one optional listener is told each selected page index. Both
 * constructors run init(), which records the current item and registers an internal page-change
 * listener. That listener forwards onPageSelected and keeps previousPosition up to date as
 * scrolling settles.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class ImageViewPager extends ViewPager {

	public interface OnPageSelectedListener {
		public void onPageSelected(int position);
	}
	
	/**
	 * Only one listener is kept; a later setter call replaces the earlier one, and null stops
	 * forwarding.
	 */
	private OnPageSelectedListener onPageSelectedListener;
	private int previousPosition;
	
    public ImageViewPager(final Context context) {
        super(context);    
        init();
    }

    public ImageViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public void setOnPageSelectedListener(final OnPageSelectedListener onPageSelectedListener){
    	this.onPageSelectedListener = onPageSelectedListener;
    }

    private void init() {
    	previousPosition = getCurrentItem();
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
            	// The listener may be set after construction, so its absence is checked on every
            	// selection.
            	if (onPageSelectedListener != null){
                    onPageSelectedListener.onPageSelected(position);            		
            	}
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            	//remember the current page once scrolling settles on a different one
            	if (state == ViewPager.SCROLL_STATE_SETTLING){
            		if (previousPosition != getCurrentItem()){
            			previousPosition = getCurrentItem();
            		}
            	}
            }
        });
    }
}

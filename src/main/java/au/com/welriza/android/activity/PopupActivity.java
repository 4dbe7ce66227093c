package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.WindowManager;

import au.com.welriza.android.R;
import au.com.welriza.android.util.SSUtil;

/**
 * Base activity that is for a popup (dialog)
 */
public class PopupActivity extends WelriZaActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int width = getResources().getInteger(getWidthPercentRes());
		int height = getResources().getInteger(getHeightPercentRes());
		// Only when both dimensions are at least 100 percent does the window stay full screen,
		// with no dimming and no resizing.
		if (width >= 100 && height >= 100) {
			// we are effectively covering whole of device screen - so no need to make a popup
			return;
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		// Content behind the popup is dimmed by half, while the popup itself stays fully opaque.
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);        
		
		int metricWidth = SSUtil.getWindowWidth(this);
		int metricHeight = SSUtil.getWindowHeight(this);
		int popupWidth = SSUtil.reduceByPercent(metricWidth, width);
		int popupHeight = SSUtil.reduceByPercent(metricHeight, height);
		getWindow().setLayout(popupWidth, popupHeight);
	}
	
	/**
	 * This returns the height percentage from the resource, not a pixel size.
	 */
	public int getPopupHeight() {
		return getResources().getInteger(getHeightPercentRes());
	}
	
	public int getPopupWidth() {
		return getResources().getInteger(getWidthPercentRes());
	}

	protected int getWidthPercentRes() {
		return R.integer.popup_activity_width_percent;
	}
	
	protected int getHeightPercentRes() {
		return R.integer.popup_activity_height_percent;
	}
	
}

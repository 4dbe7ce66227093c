package au.com.welriza.android.activity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Handlers when the floating add button needs to be added to the fragment
 */
public interface FloatingAdd {
	/**
	 * Activate the floating add in this fragment.  If a floating action bar is not supported, then this should be a no-op
	 * @param floatingAdd the button that will add a list item
	 */
	void activateFloatingAdd(FloatingActionButton floatingAdd);
}

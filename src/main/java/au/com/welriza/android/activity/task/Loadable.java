/*
 * loadData runs off the UI thread, then loadView updates the view.
 */
package au.com.welriza.android.activity.task;

public interface Loadable
{
	public void loadData();
	public void loadView();
}

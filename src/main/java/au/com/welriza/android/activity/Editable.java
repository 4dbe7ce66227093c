package au.com.welriza.android.activity;

/**
 * Classes implementing Editable should implement the anyChanges() method.
 */
public interface Editable {
	/**
	 * Returns true when the object holds changes that have not been saved.
	 */
	public boolean anyChanges();
}

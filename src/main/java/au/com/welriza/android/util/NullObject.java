package au.com.welriza.android.util;

/**
 * Placeholder stored in a cache for "the value is null", so a cached null can be told apart from
 * a value that has not been cached yet.
 */
public class NullObject {

	public NullObject() {}

}

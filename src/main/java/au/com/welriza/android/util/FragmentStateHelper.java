/*
 * Stores and reads string values in a fragment's arguments Bundle. For a null fragment, or one
 * without arguments, the put does nothing and the get returns null.
 */
package au.com.welriza.android.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Keeps small pieces of a fragment's state in its arguments Bundle. Unlike the saved instance
 * state, the arguments stay with the fragment while it sits on the back stack and are restored
 * with it, so a value put here is found again in onResume. The fragment must have been given an
 * arguments Bundle before it was added; without one nothing is kept.
 */
public class FragmentStateHelper {

	public static void putFragmentState(Fragment fragment, String key, String value) {
		Bundle arguments = fragment != null ? fragment.getArguments() : null;
		if (arguments != null) {
			// Writes into the Bundle the fragment already holds, so no call to setArguments is
			// needed; setArguments fails once the fragment's state has been saved.
			arguments.putString(key, value);
		}
	}

	public static String getFragmentStateString(Fragment fragment, String key) {
		Bundle arguments = fragment != null ? fragment.getArguments() : null;
		if (arguments == null) {
			return null;
		}
		return arguments.getString(key);
	}
}

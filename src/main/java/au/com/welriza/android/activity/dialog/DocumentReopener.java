/*
 * Callback contract for reopening a document from an intent, id and extra string parameters, or
 * for cancelling with those same values.
 */
package au.com.welriza.android.activity.dialog;

import android.content.Intent;

public interface DocumentReopener {
	
	void reopen(Intent intent, String documentId, String... parameters);
	void reopenCancelled(Intent intent, String documentId, String... parameters);

}

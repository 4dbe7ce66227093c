/*
 * Callback contract for confirming or cancelling deletion of a document detail, identified by id
 * either way.
 */
package au.com.welriza.android.activity.dialog;

public interface DocumentDetailDeletable {
	
	void deleteDetail(String detailId);
	void deleteDetailCancelled(String detailId);

}

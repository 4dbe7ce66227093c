/*
 * Contract for placing a phone call to a given number, plus a shared integer constant.
 */
package au.com.welriza.android.activity.dialog;

public interface Phonable {
	
	public static final int PERMISSIONS_REQUEST_CALL_PHONE = 1427;
	
	void callPhoneIfAllowed(String phoneNumber);

}

/*
 * Declares the calls every network client offers: a reachability check, validation of tenant and
 * credentials, credential recovery, and a database sync from a given sync id. Each call returns a
 * NetworkResult.
 */
package au.com.welriza.android.net;

import android.content.Context;

public interface NetworkUtilities {

	/**
	 * Checked by the gateway calls before any request is built.
	 */
	boolean isReachable (Context context);
	
	NetworkResult validateTenant (Context context, String tenantCode);
	NetworkResult validateCredentials (Context context, String username, String password, String tenantCode);
	NetworkResult forgotCredentials(Context context, String username, String tenantCode, String email, String code);
	NetworkResult databaseSync(Context context, Long lastSyncId);
	
}

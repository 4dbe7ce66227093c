package com.ss.android.framework.net;

import android.content.Context;

public interface NetworkUtilities {
        
    /**
     * Check if the remote service is reachable. It is recommended this method to be invoked in an asynchronous way.
     * 
     * @param ctx	The current context.
     * @return	True if a connection to the remote service can be established, false otherwise.
     */
    public boolean isReachable(Context ctx);
        
    /**
     * Synchronizes with the remote service; the timestamp is passed through as given.
     */
    public NetworkResult databaseSync(Context ctx, Long timestamp);
    
    /**
     * Validate credentials against remote service.
     * 
     * @param context	Current context.
     * @param username	The user.
     * @param password	The password.
     * @param tenant	The tenant.
     * @return	A network result.
     */
    public NetworkResult validateCredentials(Context context, String username, String password, String tenant);
                   
    /**
     * Validates a tenant against the remote service and reports the outcome as a NetworkResult.
     */
    public NetworkResult validateTenant(Context ctx, String tenant);
    
    /**
     * Sends a forgot credentials request to the remote service.
     * 
     * @param ctx The current Context.
     * @param user The user.
     * @param email The email to send credentials to.
     * @param tenant The tenant.
     * @param locale The user's locale.
     * @return	A NetworkResult describing the outcome of the request.
     */
    public NetworkResult forgotCredentials(Context ctx, String user, String email, String tenant, String locale);

}

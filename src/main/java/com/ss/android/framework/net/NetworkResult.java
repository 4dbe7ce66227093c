package com.ss.android.framework.net;

/**
 * Holds either a response object or a network error text; a JSONMessage result counts as a server
 * message.
 */
public class NetworkResult {
    private Object result;
    private String errorMessage;
    
    private Integer serverResponseCode;

	public NetworkResult() {
	}
    
    public NetworkResult(Object result) {
        this.result = result;
    }
    
    public NetworkResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getResult() {
        return result;
    }

    public Integer getServerResponseCode() {
        return serverResponseCode;
    }

    public void setServerResponseCode(Integer serverResponseCode) {
        this.serverResponseCode = serverResponseCode;
    }
    
    /**
     * Checks if the result has a non-network related message. Such messages originate from the remote server,
     * however do not indicate a network related error (e.g. authentication failed, remote database error etc.).
     * 
     * @return True if the result has a message, false otherwise.
     */
    public boolean hasMessage() {
    	// An errorMessage alone makes this true, so getMessage may still cast a non-JSONMessage
    	// result when both fields are set.
    	return errorMessage != null || (result != null && result instanceof JSONMessage);
    }
    
    /**
     * Checks if the result has an error message. This method checks both message and network error messages.
     * 
     * @return	True if the result has an error message
     */
    public boolean hasErrorMessage() {
    	// A server message counts as an error only when its code is positive; code 0 or below is
    	// informational.
    	return errorMessage != null || (hasMessage() && getMessage().getCode() > 0);
    }
    
    /**
     * Checks if the result has a network related error message. Such messages indicate that a network error 
     * has occurred (i.e. server is unreachable, failed to establish connection).
     * 
     * @return 	True if the result has a network error message, false otherwise
     */
    public boolean hasNetworkErrorMessage() {
    	// Only the String constructor sets errorMessage, so this is the network-failure marker.
    	return errorMessage != null;
    }
    
    public JSONMessage getMessage() {
        if(hasMessage()) {
            return (JSONMessage)result;
        }
        return null;
    }
    
    /**
     * Returns a text message if there is any, otherwise returns null.The message can be a network error message or
     * remote server message.
     * 
     * @return	The message associated with the result.
     */
    public String getMessageText() {
    	// A network error text takes precedence over a server message.
    	if (hasMessage()) {
    		if (errorMessage != null) {
    			return errorMessage;
    		} else {    		
	    		return getMessage().getMessage();
    		}
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns 0 when there is no server message, the same value as a non-error code.
     */
    public int getMessageCode() {
    	if (getMessage() != null) {
    		return getMessage().getCode();
    	} else {
    		return 0;
    	}
    }
}

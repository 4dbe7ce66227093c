package com.ss.android.framework.net;

import org.springframework.web.client.ResponseErrorHandler;

/**
 * Simple extension to response handler so that error messages can be handled on top of http response
 * error messages.
 */
public interface SSErrorResponseHandler extends ResponseErrorHandler {
    /**
     * Will return a message object if an app message came back in the response body.
     * 
     * @return The message.
     */
    public JSONMessage getMessage();
}

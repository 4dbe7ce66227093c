/*
 * Spring error handler that reads the whole body of a failed response and keeps it as a
 * JSONMessage. Valid JSON is parsed directly; anything else is wrapped as raw text. createResult
 * later reads the message via getMessage.
 */
package com.ss.android.framework.net;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Error response handler that goes beyond the HTTP status code
 * and reads an error message from the response body if one was sent.
 */
public class SSJsonErrorResponseHandler implements SSErrorResponseHandler {
    
    private Gson gson;
    
    private JSONMessage message;
    
    public SSJsonErrorResponseHandler(Gson gson) {
        this.gson = gson;
    }

    /**
     * Any status other than 200 OK or 201 Created counts as an error, so handleError runs for it.
     */
    public boolean hasError(ClientHttpResponse response) throws IOException {
        return response.getStatusCode() != HttpStatus.OK && response.getStatusCode() != HttpStatus.CREATED;
    }

    public void handleError(ClientHttpResponse response) throws IOException {
        byte[] buffr = getBytes(response.getBody());
        try {
            // The body is buffered first so that the same bytes can be reused as raw text if JSON
            // parsing fails.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(buffr), "UTF-8");
            message = gson.fromJson(isr, JSONMessage.class);
        } catch (Exception ex) {
            try {
                // Fallback for a body that is not valid JSONMessage JSON: code 999 with the body
                // text as the message.
                message = new JSONMessage();
                message.setCode(999);
                message.setMessage(new String(buffr, "UTF-8"));
            } catch (Exception ex2) {
                Log.e("Net", "Error in response error handler", ex2);
            }
        }
    }
    
    @Override
    public JSONMessage getMessage() {
        return message;
    }
    
    /**
     * Reads the stream to its end in 512-byte chunks and returns every byte read.
     */
    protected byte[] getBytes(InputStream is) throws IOException {

        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        int read;
        byte[] data = new byte[512];

        while ((read = is.read(data)) >= 0) {
            buff.write(data, 0, read);
        }

        return buff.toByteArray();
    }
}

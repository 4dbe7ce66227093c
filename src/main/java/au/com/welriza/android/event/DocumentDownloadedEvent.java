/*
 * Holds the outcome of a document download: a server response code, a result code, a message, the
 * file's Uri and an action string. It has only a no-argument constructor, so every value is filled
 * in afterwards through setters.
 */
package au.com.welriza.android.event;

import android.net.Uri;

/**
 * Event to signal that the document is downloaded
 */
public class DocumentDownloadedEvent {

    /**
     * Both codes read 0 until they are set, so a reader cannot tell an unset code from one
     * explicitly set to 0.
     */
    protected int serverResponseCode = 0;
    protected int result = 0;

    protected String message;

    protected Uri fileUri;

    protected String action;

    /**
     * Getters and setters
     */
    public DocumentDownloadedEvent() {
    }

    public int getServerResponseCode() {
        return serverResponseCode;
    }

    public void setServerResponseCode(int serverResponseCode) {
        this.serverResponseCode = serverResponseCode;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

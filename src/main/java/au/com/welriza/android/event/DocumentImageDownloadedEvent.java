/*
 * Holds the outcome of a document image download. It mirrors DocumentDownloadedEvent without
 * extending it and adds a document type code and an array of image Uris.
 * CustomerStatementImageDownloadedEvent extends it and adds nothing. All values arrive through
 * setters after the no-argument constructor.
 */
package au.com.welriza.android.event;

import android.net.Uri;

/**
 * Event to signal that the document image is downloaded
 */
public class DocumentImageDownloadedEvent {

    protected int serverResponseCode = 0;
    protected int result = 0;

    protected String message;

    protected Uri fileUri;
    /**
     * documentType defaults to 0, like the two codes above, while imageFileUris stays null until
     * it is set.
     */
    protected int documentType;
    protected Uri[] imageFileUris;

    protected String action;

    /**
     * Getters and setters
     */
    public DocumentImageDownloadedEvent() {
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

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public Uri[] getImageFileUris() {
        return imageFileUris;
    }

    /**
     * The array reference is stored as given, so later writes to that array by the caller show
     * through getImageFileUris.
     */
    public void setImageFileUris(Uri[] imageFileUris) {
        this.imageFileUris = imageFileUris;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

/*
 * Hands a prepared image to the screen that asked for it. The type is fixed at construction, and
 * the bytes and mime type are filled in afterwards.
 */
package au.com.welriza.android.event;

/**
 * Carries the bytes and mime type of an image that has been picked and prepared. The image type
 * names what the image is for (for example "SignatureImage"), so listeners can take only their
 * own images.
 */
public class ImageUploadedEvent {
    /**
     * Has no setter, so a listener can filter on it before it reads the bytes.
     */
    protected String imageType;
    /**
     * Both stay null until set.
     */
    protected byte[] imageBytes;
    protected String mimeType;

    public ImageUploadedEvent(String imageType) {
        this.imageType = imageType;
    }

    public String getImageType() {
        return imageType;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    /**
     * The array is kept as given, not copied.
     */
    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}

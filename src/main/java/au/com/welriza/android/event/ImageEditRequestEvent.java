/*
 * Carries one image id from its page to the viewer. The id is fixed at construction.
 */
package au.com.welriza.android.event;

/**
 * Posted by an image page to ask the image viewer to open the editor for that image.
 */
public class ImageEditRequestEvent {
    protected String imageId;

    public ImageEditRequestEvent(String imageId) {
        this.imageId = imageId;
    }

    public String getImageId() {
        return imageId;
    }
}

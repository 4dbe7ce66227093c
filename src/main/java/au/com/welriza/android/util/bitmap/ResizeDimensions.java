/*
 * Mutable holder of a current size and a target size, filled through setters; every value stays 0
 * until its setter is called.
 */
package au.com.welriza.android.util.bitmap;

/**
 * Current size of an image and the size it is to be scaled to, both laid out the same way
 * (landscape or portrait) by DecodeUtils.getDimensions.
 */
public class ResizeDimensions {

    /**
     * The class never checks or relates the current and target pairs, so a target larger than the
     * current size is kept as given.
     */
    private int currentWidth;
    private int currentHeight;
    private int targetWidth;
    private int targetHeight;

    public int getCurrentWidth() {
        return currentWidth;
    }

    public void setCurrentWidth(int currentWidth) {
        this.currentWidth = currentWidth;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public void setCurrentHeight(int currentHeight) {
        this.currentHeight = currentHeight;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }
}

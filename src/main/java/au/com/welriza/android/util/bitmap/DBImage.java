package au.com.welriza.android.util.bitmap;

/**
 * Interface for a blob that is also an image
 *
 */
public interface DBImage {
    /**
     * Raw stored bytes.
     */
    byte[] getContent();

    /**
     * Bytes DecodeUtils decodes as the image.
     */
    byte[] getImageContent();

    /**
     * Identifier used as the cache key prefix.
     */
    String getIdString();
}

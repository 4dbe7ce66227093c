/*
 * Opens the image through DecodeUtils, reads its orientation tag with ExifInterface and always
 * answers with a number, never an exception.
 */
package au.com.welriza.android.util.bitmap;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * Reads the EXIF orientation of an image so it can be turned upright when decoded.
 */
public class ExifUtils {

    /**
     * Returns the raw EXIF orientation tag of the image at the URI, e.g. 6 for a quarter turn
     * clockwise (ExifInterface.ORIENTATION_ROTATE_90) or 8 for a quarter turn counter clockwise
     * (ORIENTATION_ROTATE_270). An image without EXIF data, or one that cannot be read, gives 0
     * (ORIENTATION_UNDEFINED), which callers treat as upright.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = DecodeUtils.openInputStream(context, uri);
            if (in == null) {
                return ExifInterface.ORIENTATION_UNDEFINED;
            }
            ExifInterface exif = new ExifInterface(in);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        } finally {
            // This runs on every exit, including the early return and the catch; in is still null
            // when opening threw.
            IOUtils.closeSilently(in);
        }
    }
}

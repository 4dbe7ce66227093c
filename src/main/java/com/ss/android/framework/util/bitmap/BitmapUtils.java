package com.ss.android.framework.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import com.ss.android.framework.util.SSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers for scaling, rotating and re-encoding bitmaps within pixel and byte limits.
 */
public class BitmapUtils {

    /**
     * Converts a single size value into width and height limits with the fixed 2.4 : 4.2 ratio.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int size) throws OutOfMemoryError {
        int width = getWidthFromSize(size);
        int height = getHeightFromSize(size);
        return resizeBitmap(bitmap, width, height);
    }

    /**
     * Resize bitmap according to maximum allowed dimensions.
     * 
     * @param bitmap bitmap to resize
     * @param maxWidth maximum allowed width
     * @param maxHeight maximum allowed height
     * @return resized bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) throws OutOfMemoryError {
        return resizeBitmap(bitmap, maxWidth, maxHeight, 0);
    }

    /**
     * Orientation values 3, 6 and 8 mean rotation by 180, 90 and 270 degrees. Any other value
     * means none. Returns the same instance when there is nothing to scale or rotate, so callers
     * compare references before recycling.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight, int orientation)
            throws OutOfMemoryError {

        int dstWidth;
        int dstHeight;
        int currentWidth = bitmap.getWidth();
        int currentHeight = bitmap.getHeight();
        boolean shouldScale = false;
        Bitmap resizedBitmap = null;

        // if the image is associated with an orientation we swap the height
        // and width constraints for the resized image so it is not squashed
        if (orientation == 6 || orientation == 8) {
            // For quarter turns the limits apply to the image after rotation, so they are swapped
            // before being compared with the unrotated size.
            int temp = maxHeight;
            maxHeight = maxWidth;
            maxWidth = temp;
        }

        // determine if we need to scale the image
        if (currentWidth > maxWidth || currentHeight > maxHeight) {
            // The side that exceeds its limit by the larger ratio is fitted to that limit.
            // Example: 4000x3000 with max 1000x1000 gives 1000x750.
            if ((long) currentWidth * maxHeight > (long) currentHeight * maxWidth) {
                dstHeight = (int) ((float) currentHeight * ((float) maxWidth / (float) currentWidth));
                dstWidth = maxWidth;
            } else {
                // Otherwise the image is fitted by height, which keeps the width within maxWidth.
                dstWidth = (int) ((float) currentWidth * ((float) maxHeight / (float) currentHeight));
                dstHeight = maxHeight;
            }
            shouldScale = true;
        } else {
            dstWidth = currentWidth;
            dstHeight = currentHeight;
        }

        // determine if we need to rotate
        if (!shouldScale && orientation != 6 && orientation != 3 && orientation != 8) {
            return bitmap;
        }

        // if we need to rotate, we have to perform the scaling and rotation
        // in the same operation because the original image is put onto the
        // canvas sideways.
        if (orientation == 6 || orientation == 3 || orientation == 8) {
            Matrix matrix = new Matrix();
            // Scale is applied before rotation so dstWidth and dstHeight refer to the unrotated
            // axes.
            matrix.postScale(dstWidth / (float) currentWidth, dstHeight / (float) currentHeight);
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, currentWidth, currentHeight, matrix, true);
        } else {
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        }

        return resizedBitmap;
    }

    /**
     * Example: maxSize 150000 gives limits of about 759x1328 pixels from sqrt(100000).
     */
    public static byte[] resizeImage(Context context, Uri uri, int maxSize) throws IOException {
        int width = getWidthFromSize(maxSize);
        int height = getHeightFromSize(maxSize);
        return resizeImage(context, uri, width, height, maxSize);
    }

    /**
     * Resize an image.
     * 
     * @param context the app context
     * @param uri the uri to resize
     * @param maxSize max byte size
     * @return byte array of resized image
     * @throws IOException
     */
    public static byte[] resizeImage(Context context, Uri uri, int maxWidth, int maxHeight, int maxSize)
            throws IOException {

        // Returns null for missing input, for streams that cannot be opened, and for any failure
        // caught below. IOException is declared but is caught inside.
        if (context == null || uri == null) {
            return null;
        }

        InputStream is = DecodeUtils.openInputStream(context, uri);

        if (is == null) {
            return null;
        }

        byte[] bytes = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // This pass only reads the image size. The stream is then used up, so decoding reopens
            // the URI.
            BitmapFactory.decodeStream(is, null, options);

            // No exceptions thrown here, so best to close the stream here and
            // re-open later
            // so the stream resets.
            IOUtils.closeSilently(is);

            int orientation = ExifUtils.getExifOrientation(context, uri);

            // If image is rotated, swap height and width constraints
            int updatedMaxWidth = (orientation == 6 || orientation == 8) ? maxHeight : maxWidth;
            int updatedMaxHeight = (orientation == 6 || orientation == 8) ? maxWidth : maxHeight;

            // If image is smaller than a constraint, just try and decode
            // dimensions that have bounds;
            // only one dimension must be constrained for the image to scale.
            maxWidth = (options.outWidth < updatedMaxWidth ? -1 : maxWidth);
            maxHeight = (options.outHeight < updatedMaxHeight ? -1 : maxHeight);

            // Decode image according to give constraints. If the image
            // constraints remain unchanged
            // then load the image as is.
            Bitmap bitmap = DecodeUtils.decode(context, uri, maxWidth, maxHeight);

            if (bitmap == null) {
                throw new IOException("Unable to decode image data");
            }

            String mimeType = getImageMimeType(context, uri);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

            // PNG is lossless, so the quality setting has no effect. PNGs are shrunk by size
            // instead of by quality.
            if (mimeType.toLowerCase(Locale.US).contains("png")) {
                format = Bitmap.CompressFormat.PNG;
            }

            int quality = 100;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("Unable to decode image data");
            }

            bytes = out.toByteArray();
            int size = bytes.length;
            out.close();

            if (size > maxSize) {
                if (!mimeType.toLowerCase(Locale.US).contains("png")) {
                    bytes = null;

                    // Decrease JPEG compression quality until size of byte
                    // array smaller than the max
                    // desired size.
                    while (size > maxSize) {
                        // Lowers quality by 5 each pass. If quality reaches 0 and the output is
                        // still larger than maxSize, the loop never ends. If compress fails on the
                        // last pass, bytes stays null.
                        quality -= 5;
                        out.close();
                        out = new ByteArrayOutputStream();

                        if (bitmap.compress(format, quality, out)) {
                            bytes = out.toByteArray();
                            size = bytes.length;
                        }
                    }
                } else {
                    int width = options.outWidth;
                    int height = options.outHeight;

                    if (width > 0 || height > 0) {
                        // Decrease width and height by 100 until
                        // size of preview image file
                        // is less than max byte size or until either the width
                        // or the height is 0.
                        while (size > maxSize && width > 0 && height > 0) {
                            // Each pass re-decodes the image 100 pixels smaller in each dimension.
                            // It stops once either side drops to 0 or below, so the result can
                            // still exceed maxSize.
                            width -= 100;
                            height -= 100;

                            bitmap = DecodeUtils.decode(context, uri, width, height);

                            if (bitmap == null) {
                                throw new IOException("Unable to decode image data");
                            }

                            out.close();
                            out = new ByteArrayOutputStream();
                            if (bitmap.compress(format, quality, out)) {
                                bytes = out.toByteArray();
                                size = bytes.length;
                            }

                            // Recycled here, so the recycle after the loop acts on a bitmap that
                            // has already been recycled.
                            bitmap.recycle();
                        }
                    }
                }
            }

            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeSilently(is);
        }
        return bytes;
    }

    /**
     * Determine the mimetype of an image given its URI.
     * 
     * @param context the app context
     * @param uri the uri to determine mime type
     * @return the mime type of the file or image/jpeg if mime type could not be
     *         determined.
     */
    public static String getImageMimeType(Context context, Uri uri) {
        // Falls back to the file extension, then to image/jpeg, so it never returns null. "jpg" is
        // mapped to "jpeg".
        String mime = IOUtils.getMimeType(context, uri);

        if (SSUtil.empty(mime)) {
            String type = IOUtils.getFileType(context, uri);
            if (!SSUtil.empty(type)) {
                type = type.equalsIgnoreCase("jpg") ? "jpeg" : type;
                mime = "image/" + type.toLowerCase();
            }

            // Just default to jpeg if we couldn't determine MIME type.
            if (SSUtil.empty(mime)) {
                mime = "image/jpeg";
            }
        }

        return mime.toLowerCase();
    }

    public static int getWidthFromSize(int size) {
        // Both sides scale with sqrt(size / 1.5), so the pixel area grows roughly in step with
        // size. Example: size 150 gives 24x42.
        return (int) (Math.sqrt(size / 1.5) * 2.4);
    }

    public static int getHeightFromSize(int size) {
        return (int) (Math.sqrt(size / 1.5) * 4.2);
    }

    /**
     * Adds a 1-pixel gray frame, so the result is 2 pixels wider and taller than the input. The
     * input bitmap is not recycled.
     */
    public static Bitmap addBorder(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        int width = bitmap.getWidth() + 2;
        int height = bitmap.getHeight() + 2;
        Bitmap b = Bitmap.createBitmap(width, height, config);
        Canvas c = new Canvas(b);
        c.drawColor(android.graphics.Color.GRAY);
        c.drawBitmap(bitmap, 1, 1, null);
        return b;
    }

}

/*
 * Helpers for checking, resizing and re-encoding images. validateImage reads a Uri's bytes and
 * checks the detected MIME type against allowed type strings. resizeBitmap scales a Bitmap to fit
 * limits and applies an EXIF orientation turn. resizeImage decodes a Uri through DecodeUtils and
 * compresses it until the bytes fit a maximum size, lowering JPEG quality or shrinking PNG
 * dimensions. Pixel limits can be derived from a byte budget with getWidthFromSize and
 * getHeightFromSize, and addBorder frames a bitmap for the cache worker.
 */
package au.com.welriza.android.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import au.com.welriza.android.util.SSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.overviewproject.mime_types.MimeTypeDetector;

public class BitmapUtils {

    /**
     * Created on first use by getMimeTypeDetector and reused afterwards.
     */
    protected static MimeTypeDetector mimeTypeDetector = null;

    /**
     * Matched as substrings of the detected MIME type, so "jpeg" and "png" are the entries that
     * match image/jpeg and image/png.
     */
    protected static String[] allowedImageTypes = {"jpg", "jpeg", "png"};

    public static MimeTypeDetector getMimeTypeDetector() {
        if (mimeTypeDetector == null) {
            mimeTypeDetector = new MimeTypeDetector();
        }
        return mimeTypeDetector;
    }

    public static boolean validateImage(Context context, Uri uri) {
        return validateImage(context, uri, allowedImageTypes);
    }

    /**
     * Reads the whole stream into memory before checking. Any failure to open or read counts as
     * invalid, and the stream is closed either way.
     */
    public static boolean validateImage(Context context, Uri uri, String... allowedTypes) {
        InputStream is = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            is = contentResolver.openInputStream(uri);
            if (!validateImageData(getBytes(is), allowedTypes)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes no file name, so the type is detected from the bytes alone.
     */
    protected static boolean validateImageData(final byte[] data, String... allowedTypes) {
        String mimeType = null;
        try {
            mimeType = getMimeTypeDetector().detectMimeType(null, () -> data);
        } catch (Exception e) {
        }

        // Data is accepted if no type can be detected or detection threw. It is rejected only when
        // the detected type contains none of the allowed strings, e.g. image/gif against jpg,
        // jpeg, png.
        if (mimeType != null && mimeType.trim().length() != 0) {
            for (String type : Arrays.asList(allowedTypes)) {
                if (mimeType.toLowerCase().contains(type)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Copies in 1 KB reads until end of stream; the caller keeps ownership of the stream and
     * closes it.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static Bitmap resizeBitmap(Bitmap originalBitmap, int maxSize) throws OutOfMemoryError {
        // maxSize is a byte budget turned into pixel limits, e.g. 1500000 gives 2400 x 4200.
        return resizeBitmap(originalBitmap, getWidthFromSize(maxSize), getHeightFromSize(maxSize));
    }

    public static Bitmap resizeBitmap(Bitmap originalBitmap, int w, int h) throws OutOfMemoryError {
        return resizeBitmap(originalBitmap, w, h, 0);
    }

    /**
     * Returns originalBitmap itself when no scaling or turning is needed, so callers must compare
     * identity before recycling the input. Orientation values 3, 6 and 8 rotate by 180, 90 and 270
     * degrees; any other value leaves the image unrotated.
     */
    public static Bitmap resizeBitmap(Bitmap originalBitmap, int w, int h, int orientation) throws OutOfMemoryError {
        Bitmap resizedBitmap = null;
        int origWidth = originalBitmap.getWidth();
        int origHeight = originalBitmap.getHeight();

        // A quarter turn swaps the sides of the output, so the limits are swapped to apply to the
        // turned result.
        if (orientation == 6 || orientation == 8) {
            int temp = w;
            w = h;
            h = temp;
        }

        int newWidth = origWidth;
        int newHeight = origHeight;
        boolean needsResize = false;

        // Scales on the side that needs the smaller ratio, so both sides fit the limit. Aspect
        // ratio is kept, e.g. 4000x3000 into 1000x2000 gives 1000x750.
        if (origWidth > w || origHeight > h) {
            needsResize = true;
            if ((float) w / origWidth <= (float) h / origHeight) {
                newWidth = w;
                float ratio = (float) w / origWidth;
                newHeight = (int) (origHeight * ratio);
            } else {
                newHeight = h;
                float ratio = (float) h / origHeight;
                newWidth = (int) (origWidth * ratio);
            }
        }
        // A rotation alone still creates a new bitmap; the scale factors are then 1.
        if (needsResize || orientation == 6 || orientation == 3 || orientation == 8) {

            if (orientation == 6 || orientation == 3 || orientation == 8) {
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale((float) newWidth / origWidth, (float) newHeight / origHeight);

                // "RECREATE" THE NEW BITMAP
                if (orientation == 6) {
                    matrix.postRotate(90);

                } else if (orientation == 3) {
                    matrix.postRotate(180);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                }
                // Scaling and rotation are applied in one filtered pass over the full source.
                resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, origWidth, origHeight, matrix, true);

            } else {
                resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            }
        } else {
            resizedBitmap = originalBitmap;
        }

        return resizedBitmap;
    }

    /**
     * The same budget gives both the pixel limits and the cap on the encoded byte count.
     */
    public static byte[] resizeImage(Context context, Uri imageUri, int maxSize) throws IOException {
        return resizeImage(context, imageUri, getWidthFromSize(maxSize), getHeightFromSize(maxSize), maxSize);
    }

    /**
     * Returns the encoded image bytes. Returns null on a null argument, an unopenable Uri, or any
     * failure while decoding or encoding. w2 and h2 are pixel limits for the upright image;
     * maxSize is the byte limit on the result.
     */
    public static byte[] resizeImage(Context context, Uri imageUri, int w2, int h2, int maxSize) throws IOException {
        if (context == null || imageUri == null) {
            return null;
        }

        InputStream imageStream = DecodeUtils.openInputStream(context, imageUri);
        if (imageStream == null) {
            return null;
        }
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads only the header to learn the original size without allocating pixels. That
            // spends the stream, so the decode below reopens the Uri.
            BitmapFactory.decodeStream(imageStream, null, options);
            IOUtils.closeSilently(imageStream);
            int orientation = ExifUtils.getExifOrientation(context, imageUri);

            // These limits are compared with the header size below. A -1 on either side makes
            // DecodeUtils skip sampling and scaling entirely. So an image smaller than the limit
            // in one direction is decoded at full size, and only the byte loop below can shrink
            // it.
            int width2 = w2;
            int height2 = h2;
            // Limits are swapped when the image will be turned a quarter turn, matching the swap
            // in resizeBitmap.
            if (orientation == 6 || orientation == 8) {
                width2 = h2;
                height2 = w2;
            }

            // Only ask for a resize in a direction where the image is at least as big as the limit
            Bitmap bitmap = DecodeUtils.decode(context, imageUri, options.outWidth < width2 ? -1 : w2,
                    options.outHeight < height2 ? -1 : h2);
            if (bitmap == null) {
                throw new IOException("Unable to decode image data");
            }

            String mimeType = getImageMimeType(context, imageUri);

            // PNG stays PNG, keeping its alpha channel; every other type, unknown ones included,
            // is written as JPEG.
            Bitmap.CompressFormat compressionType = Bitmap.CompressFormat.JPEG;
            if (mimeType.toLowerCase(Locale.US).contains("png")) {
                compressionType = Bitmap.CompressFormat.PNG;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;

            if (!bitmap.compress(compressionType, quality, baos)) {
                throw new IOException("Unable to decode image data");
            }

            byte b[] = baos.toByteArray();
            int bytes = b.length;
            baos.close();

            // Over the byte limit, JPEG steps quality down by 5 per pass (100, 95, 90, ...) until
            // the output fits. PNG is always written at 100, so it is instead redecoded with
            // limits 100 px smaller per side each pass, starting from the header size.
            if (bytes > maxSize) {
                if (!mimeType.toLowerCase(Locale.US).contains("png")) {
                    b = null;
                    while (bytes > maxSize) {
                        quality -= 5;
                        baos.close();
                        baos = new ByteArrayOutputStream();
                        if (bitmap.compress(compressionType, quality, baos)) {
                            b = baos.toByteArray();
                            bytes = b.length;
                        }
                    }
                } else {
                    int w = options.outWidth;
                    int h = options.outHeight;
                    if (w > 0 || h > 0) {
                        int wDiff = 100;
                        int hDiff = 100;
                        // Stops once the output fits or a side reaches zero; if it never fits, the
                        // last encoding is returned.
                        while (bytes > maxSize && w > 0 && h > 0) {
                            w -= wDiff;
                            h -= hDiff;
                            bitmap = DecodeUtils.decode(context, imageUri, w, h);
                            if (bitmap == null) {
                                throw new IOException("Unable to decode image data");
                            }
                            baos.close();
                            baos = new ByteArrayOutputStream();
                            if (bitmap.compress(compressionType, 100, baos)) {
                                b = baos.toByteArray();
                                bytes = b.length;
                            }

                            bitmap.recycle();
                        }
                    }
                }
            }

            // Only the encoded bytes leave this method, so the last decoded bitmap is released.
            bitmap.recycle();
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeSilently(imageStream);
        }
    }

    /**
     * Falls back from the resolver's MIME type to one built from the file type, mapping jpg to
     * image/jpeg, and finally to image/jpeg; the result is always lower case.
     */
    public static String getImageMimeType(Context context, Uri originalUri) {
        String ret = IOUtils.getMimeType(context, originalUri);

        if (SSUtil.empty(ret)) {
            String type = IOUtils.getFileType(context, originalUri);
            if (!SSUtil.empty(type)) {
                if (type.equalsIgnoreCase("jpg")) {
                    type = "jpeg";
                }
                ret = "image/" + type.toLowerCase(Locale.US);
            }
            if (SSUtil.empty(ret)) {
                ret = "image/jpeg";
            }
        }

        return ret.toLowerCase(Locale.US);
    }

    /**
     * Both limits are multiples of sqrt(size / 1.5), giving a 1.2 : 2.1 width-to-height shape.
     * E.g. size 6000000 gives a root of 2000, so width 4800 and height 8400.
     */
    public static int getWidthFromSize(int size) {
        return (int) (1.2 * 2 * Math.sqrt(size / 1.5));
    }

    public static int getHeightFromSize(int size) {
        return (int) (2.1 * 2 * Math.sqrt(size / 1.5));
    }

    /**
     * Adds a 1 px gray frame: the copy is 2 px larger each way and the source is drawn at (1, 1),
     * e.g. 100 x 50 becomes 102 x 52. The copy keeps the source's pixel config, and the source is
     * left as it was.
     */
    public static Bitmap addBorder(Bitmap src) {
        int bw = src.getWidth() + 2;
        int bh = src.getHeight() + 2;
        Bitmap dest = Bitmap.createBitmap(bw, bh, src.getConfig());

        Canvas cv = new Canvas(dest);
        cv.drawColor(Color.GRAY);

        cv.drawBitmap(src, 1.0f, 1.0f, null);

        return dest;
    }

}

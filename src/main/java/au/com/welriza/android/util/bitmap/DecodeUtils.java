/*
 * Decodes image bytes from a DBImage or a Uri into a Bitmap that fits optional width and height
 * limits and is turned by its EXIF orientation. A Uri is opened by scheme (file path, content
 * resolver, or HTTP with redirects followed by hand), then read fully and decoded from memory.
 * Decoding reads the bounds first and orients current and target sizes with getDimensions. It then
 * picks a BitmapFactory sample size, and BitmapUtils.resizeBitmap scales and rotates to the exact
 * limits. An OutOfMemoryError during decoding is retried with a coarser sample size, up to 21
 * attempts.
 */
package au.com.welriza.android.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import au.com.welriza.android.util.SSUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DecodeUtils {

    /**
     * No orientation is read for blob images, so 0 is passed and nothing is rotated.
     */
    public static Bitmap decode(DBImage dbImage, int w, int h) {
        return decode(dbImage.getImageContent(), w, h, 0);
    }

    /**
     * Returns null when the Uri can't be opened or read; a stream opened here is closed in the
     * finally block.
     */
    public static Bitmap decode(Context context, Uri uri, int maxWidth, int maxHeight) {
        InputStream in = null;
        try {
            in = DecodeUtils.openInputStream(context, uri);

            if (in == null) {
                return null;
            }

            // Orientation is read from the Uri separately, because the byte decode below takes it
            // only as an argument.
            int orientation = ExifUtils.getExifOrientation(context, uri);

            byte[] inputData = SSUtil.inputStreamToBytes(in);
            return decode(inputData, maxWidth, maxHeight, orientation);

        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A limit of 0 or less on either side means a full-size decode: no sampling and, in
     * decodeBitmap, no scaling or rotation.
     */
    protected static Bitmap decode(byte[] inputData, int maxWidth, int maxHeight, int orientation) {
        if (inputData == null || inputData.length == 0) {
            return null;
        }

        int[] sourceDimensions = new int[2];
        // The bounds-only pass rejects bytes BitmapFactory can't read before any pixels are
        // allocated.
        if (!decodeImageBounds(inputData, sourceDimensions)) {
            return null;
        }

        ResizeDimensions resizeDimensions = getDimensions(sourceDimensions[0], sourceDimensions[1], maxWidth,
                maxHeight, orientation);

        int targetSampleSize = 1;
        // The target dimensions are specified so use the image decode functions to sample down.
        // ratio of 1 will not down sample but reencode
        if (maxWidth > 0 && maxHeight > 0) {
            // E.g. a 4000 x 3000 source toward 1000 x 1000 samples by max(4, 3) = 4; resizeBitmap
            // then trims to the exact fit.
            targetSampleSize = computeSampleSize(resizeDimensions.getCurrentWidth(), resizeDimensions.getCurrentHeight(),
                    resizeDimensions.getTargetWidth(), resizeDimensions.getTargetHeight());
        }

        Bitmap destinationBitmap = null;
        BitmapFactory.Options options = getDefaultOptions();
        options.inSampleSize = targetSampleSize;

        // Passes the oriented target sizes, which getDimensions may have reordered.
        destinationBitmap = decodeBitmap(inputData, options, resizeDimensions.getTargetWidth(), resizeDimensions.getTargetHeight(), orientation, 0);

        return destinationBitmap;
    }

    /**
     * depth counts retries; once it passes 20, null is returned, so at most 21 decodes are tried.
     */
    protected static Bitmap decodeBitmap(byte[] inputData, BitmapFactory.Options options, int maxWidth, int maxHeight, int orientation, int depth) {
        if (depth > 20) {
            return null;
        }
        Bitmap ret = null;
        if (inputData == null || inputData.length == 0) {
            return null;
        }

        try {
            ret = BitmapFactory.decodeByteArray(inputData, 0, inputData.length, options);
            if (ret != null && maxWidth > 0 && maxHeight > 0) {
                Bitmap scaled = BitmapUtils.resizeBitmap(ret, maxWidth, maxHeight, orientation);
                // resizeBitmap can hand back the same object, and recycling it would destroy the
                // result.
                if (ret != scaled) {
                    ret.recycle();
                }
                ret = scaled;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            // Each retry samples one step coarser, e.g. 1, then 2, then 3, reusing the same
            // options object.
            options.inSampleSize++;
            if (ret != null) {
                ret.recycle();
                ret = null;
            }
            ret = decodeBitmap(inputData, options, maxWidth, maxHeight, orientation, depth + 1);
        }
        return ret;
    }

    /**
     * A Uri without a scheme is taken as a plain file path. The caller owns the returned stream
     * and must close it. Null means the scheme isn't handled or opening failed.
     */
    public static InputStream openInputStream(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return DecodeUtils.openFileInputStream(uri.getPath());
        } else if ("content".equals(scheme)) {
            return DecodeUtils.openContentInputStream(context, uri);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            return DecodeUtils.openRemoteInputStream(uri);
        } else {
            return null;
        }
    }

    /**
     * Fills dimensions[0] with the width and dimensions[1] with the height, so the array needs at
     * least two slots. Returns false and leaves the array as it was when no positive size can be
     * read.
     */
    protected static boolean decodeImageBounds(byte[] imageData, int[] dimensions) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return false;
        }
        dimensions[0] = options.outWidth;
        dimensions[1] = options.outHeight;
        return true;
    }

    /**
     * Integer division floors each ratio before the larger one is taken, so a source under twice
     * the target on both sides gets 1.
     */
    private static int computeSampleSize(int maxCurrentX, int maxCurrentY, int targetX, int targetY) {
        int sampleX = maxCurrentX / targetX;
        int sampleY = maxCurrentY / targetY;
        return (int) Math.ceil(Math.max(sampleX, sampleY));
    }

    protected static InputStream openFileInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static InputStream openContentInputStream(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected static InputStream openRemoteInputStream(Uri uri) {
        return openRemoteInputStream(uri, 0);
    }

    private static InputStream openRemoteInputStream(Uri uri, int redirects) {
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connect = null;
        try {
            connect = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Redirects are followed by hand so that changes between http and https are also followed,
        // at most 20 hops, the same as the default limit of HttpURLConnection.
        connect.setInstanceFollowRedirects(false);

        int responseCode = 0;
        try {
            responseCode = connect.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Only 301, 302 and 303 are followed. The Location is resolved against the current URL, so
        // relative targets work.
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM | responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                | responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
            String newUrl = connect.getHeaderField("Location");
            // A redirect without a Location header, or one past 20 hops, gives null.
            if (newUrl == null || redirects >= 20) {
                return null;
            }
            try {
                return openRemoteInputStream(Uri.parse(new URL(url, newUrl).toString()), redirects + 1);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                // Any other status, error codes included, is read through URL.getContent and the
                // result is cast to a stream.
                return (InputStream) (url.getContent());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * inScaled false keeps the source pixel size regardless of screen density. ARGB_8888 keeps
     * full colour and alpha, and a 16 KB scratch buffer is handed to the decoder.
     */
    protected static BitmapFactory.Options getDefaultOptions() {
        BitmapFactory.Options ret = new BitmapFactory.Options();
        ret.inScaled = false;
        ret.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ret.inJustDecodeBounds = false;
        ret.inTempStorage = new byte[16 * 1024];

        return ret;
    }

    /**
     * Returns current and target sizes in the same frame, so computeSampleSize compares width with
     * width and height with height.
     */
    protected static ResizeDimensions getDimensions(int currentWidth, int currentHeight, int targetWidth,
                                                    int targetHeight, int orientation) {
        // Rotated by 90 or 270 degrees: width and height swap places
        int resultWidth = currentHeight;
        int resultHeight = currentWidth;
        int resultTargetWidth = targetHeight;
        int resultTargetHeight = targetWidth;
        // Without a quarter turn, the target is matched to the image's shape: a landscape or
        // square image takes the larger limit as its width, a portrait one as its height. E.g.
        // 4000 x 3000 with limits 2400 x 4200 gets target 4200 x 2400. decodeImageBounds has
        // already ensured the width is positive, so the division is defined.
        if (orientation != 6 && orientation != 8) {
            if ((float) currentHeight / (float) currentWidth <= 1.0F) {
                resultWidth = Math.max(currentWidth, currentHeight);
                resultHeight = Math.min(currentWidth, currentHeight);
                resultTargetWidth = Math.max(targetWidth, targetHeight);
                resultTargetHeight = Math.min(targetWidth, targetHeight);
            } else {
                resultWidth = Math.min(currentWidth, currentHeight);
                resultHeight = Math.max(currentWidth, currentHeight);
                resultTargetWidth = Math.min(targetWidth, targetHeight);
                resultTargetHeight = Math.max(targetWidth, targetHeight);
            }
        }

        ResizeDimensions dimensions = new ResizeDimensions();
        dimensions.setCurrentHeight(resultHeight);
        dimensions.setCurrentWidth(resultWidth);
        dimensions.setTargetHeight(resultTargetHeight);
        dimensions.setTargetWidth(resultTargetWidth);
        return dimensions;
    }
}

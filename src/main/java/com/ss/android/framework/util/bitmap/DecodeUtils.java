package com.ss.android.framework.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ss.android.framework.util.SSUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DecodeUtils {

    public static Bitmap decode(DBImage db, int size, int margin) {
        // Orientation 0 means no rotation is applied to images read from a DBImage.
        return decode(db.getImageContent(), size, margin, 0);
    }

    public static Bitmap decode(Context context, Uri uri, int size, int margin) {
        InputStream input = null;
        Bitmap bitmap = null;

        try {
            input = DecodeUtils.openInputStream(context, uri);
            if (input != null) {
                int orientation = ExifUtils.getExifOrientation(context, uri);
                // Reads the whole stream into memory before decoding. Rotation comes from the EXIF
                // data of the URI.
                bitmap = DecodeUtils.decode(SSUtil.inputStreamToBytes(input), size, margin, orientation);
            }
        } catch (IOException e) {
            bitmap = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Decode a bitmap from raw byte array. Ensure that if the bitmap exceeds
     * the max dimensions provided through size and margin it
     * gets reduce to fit the requirements. If orientation is specified, resize
     * the swapped maxWidth and maxHeight to ensure that the image isn't squashed
     * in one dimension.
     * 
     * @param content the bitmap raw bytes
     * @param size a constraint for width
     * @param margin a constraint for height
     * @param orientation if the image has an orientation
     */
    protected static Bitmap decode(byte[] content, int size, int margin, int orientation) {
        int maxWidth = size;
        int maxHeight = margin;
        Bitmap bitmap = null;

        if (content == null || content.length == 0) {
            return bitmap;
        }

        int[] bounds = new int[2];

        if (decodeImageBounds(content, bounds)) {
            ResizeDimensions dim = getDimensions(bounds[0], bounds[1], size, margin, orientation);
            // A limit of 0 or below turns off subsampling, and decodeBitmap then skips resizing.
            int sampleSize = ((maxWidth <= 0 || maxHeight <= 0) ? 1 : computeSampleSize(dim.getCurrentWidth(),
                    dim.getCurrentHeight(), dim.getTargetWidth(), dim.getTargetHeight()));
            BitmapFactory.Options options = getDefaultOptions();
            options.inSampleSize = sampleSize;

            bitmap = decodeBitmap(content, options, dim.getTargetWidth(), dim.getTargetHeight(), orientation, 0);
        }

        return bitmap;
    }

    protected static Bitmap decodeBitmap(byte[] content, BitmapFactory.Options options, int maxWidth, int maxHeight,
            int orientation, int iteration) {
        Bitmap bitmap = null;

        // Caps the number of OutOfMemoryError retries. Each retry raises inSampleSize by one,
        // which cuts the decoded pixel count.
        if (iteration > 20) {
            return null;
        }

        if (content == null || content.length == 0) {
            return bitmap;
        }

        try {
            bitmap = BitmapFactory.decodeByteArray(content, 0, content.length, options);

            if (bitmap != null && maxWidth > 0 && maxHeight > 0) {
                Bitmap resizedBitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, maxHeight, orientation);
                // resizeBitmap may return the same instance. Recycling it in that case would
                // destroy the result.
                if (bitmap != resizedBitmap) {
                    bitmap.recycle();
                    bitmap = resizedBitmap;
                }
            }

        } catch (OutOfMemoryError e) {
            System.gc();
            if (bitmap != null) {
                bitmap.recycle();
            }

            options.inSampleSize++;
            bitmap = decodeBitmap(content, options, maxWidth, maxHeight, orientation, iteration + 1);
        }

        return bitmap;
    }

    public static InputStream openInputStream(Context context, Uri uri) {
        InputStream input = null;

        if (uri == null) {
            return null;
        } else {
            String scheme = uri.getScheme();
            // A URI with no scheme is treated as a local file path. Unknown schemes return null.
            if (scheme == null || "file".equals(scheme)) {
                input = openFileInputStream(uri.getPath());
            } else if ("content".equals(scheme)) {
                input = openContentInputStream(context, uri);
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                input = openRemoteInputStream(uri);
            }
        }
        return input;
    }

    protected static boolean decodeImageBounds(byte[] content, int[] bounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(content, 0, content.length, options);

        // The bounds array is filled only when both sides are positive. Unreadable data returns
        // false.
        if (options.outHeight > 0 && options.outWidth > 0) {
            bounds[0] = options.outWidth;
            bounds[1] = options.outHeight;
            return true;
        }

        return false;
    }

    /**
     * Computes the sample size for a given image by taking the maximum scale of
     * the width and height of the new image to the image dimensions.
     * 
     * @param src_width The width of the original image before scaling
     * @param src_height The height of the original image before scaling
     * @param dest_width The width of the scaled image
     * @param dest_height The height of the scaled image
     * @return The sample size to reduce memory allocation.
     */
    private static int computeSampleSize(int src_width, int src_height, int dest_width, int dest_height) {
        // Integer division happens before Math.ceil, so the ratio is rounded down. Example:
        // 3000/1000 and 2000/700 give max(3, 2) = 3.
        return (int) Math.ceil(Math.max(src_width / dest_width, src_height / dest_height));
    }

    protected static InputStream openFileInputStream(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return is;
    }

    protected static InputStream openContentInputStream(Context context, Uri uri) {
        InputStream is = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            is = resolver.openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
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

        HttpURLConnection urlc = null;

        try {
            urlc = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Redirects are followed by hand below, which allows switching between http and https. At
        // most 20 hops are followed, the same as the default limit of HttpURLConnection.
        urlc.setInstanceFollowRedirects(false);

        int status = 0;

        try {
            status = urlc.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        switch (status) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                String location = urlc.getHeaderField("Location");
                if (location == null || redirects >= 20) {
                    return null;
                }
                try {
                    uri = Uri.parse(new URL(url, location).toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                return openRemoteInputStream(uri, redirects + 1);
            default:
                try {
                    return (InputStream) url.getContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
        }
    }

    protected static BitmapFactory.Options getDefaultOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling so the decoded pixel size matches the encoded image.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16 * 1024];

        return options;
    }

    protected static ResizeDimensions getDimensions(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
            int orientation) {

        // Rotated images keep their dimensions with width and height swapped
        int currentWidth = srcHeight;
        int currentHeight = srcWidth;
        int maxWidth = dstHeight;
        int maxHeight = dstWidth;

        if (orientation != 6 && orientation != 8) {
            // The current bitmap's aspect ratio
            float aspectRatio = (float) srcHeight / (float) srcWidth;

            // Determine landscape or portrait and resize according to that
            // orientation; that is, using the maximum dimension in the case of
            // landscape & the minimum in the case of portrait.
            if (aspectRatio <= 1.0f) {
                currentWidth = Math.max(srcWidth, srcHeight);
                currentHeight = Math.min(srcWidth, srcHeight);

                maxWidth = Math.max(dstWidth, dstHeight);
                maxHeight = Math.min(dstWidth, dstHeight);
            } else {
                currentWidth = Math.min(srcWidth, srcHeight);
                currentHeight = Math.max(srcWidth, srcHeight);

                maxWidth = Math.min(dstWidth, dstHeight);
                maxHeight = Math.max(dstWidth, dstHeight);
            }
        }

        ResizeDimensions dim = new ResizeDimensions();
        dim.setCurrentHeight(currentHeight);
        dim.setCurrentWidth(currentWidth);
        dim.setTargetHeight(maxHeight);
        dim.setTargetWidth(maxWidth);

        return dim;
    }

}

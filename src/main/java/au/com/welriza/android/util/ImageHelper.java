package au.com.welriza.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Process-wide singleton holding an in-memory LRU of decoded bitmaps keyed by file name and
 * requested size.
 */
public class ImageHelper {
	private static ImageHelper instance = new ImageHelper();
	
	private LruCache<String, Bitmap> memoryCache;
	/**
	 * keySet remembers every cached key so clear(fileName) can find all size variants of one file;
	 * it is not trimmed when the LRU evicts.
	 */
	protected Set<String> keySet = new HashSet<>();
	
	private final Map<ImageView, BitmapWorkerTask> pendingTasks = new WeakHashMap<>();
	
	protected ImageHelper() {
		// Heap limit in kilobytes, so the cache budget and sizeOf share one unit; for a 192 MB
		// heap the budget is 32768 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	    
		// Use 1/6th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 6;
	    
	    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	        }
	    };
	}
	
	public static ImageHelper instance() {
		return instance;
	}

	/**
	 * An existing entry wins, so a second decode of the same key is discarded rather than
	 * replacing the cached bitmap.
	 */
	protected synchronized void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null) {
	        memoryCache.put(key, bitmap);
	        keySet.add(key);
	    }
	}

	protected Bitmap getBitmapFromMemCache(String key) {
	    return memoryCache.get(key);
	}
	
	public void loadBitmap(String fileName, ImageView imageView) {
		loadBitmap(fileName, imageView, 0, 0);
	}
	
	public void loadBitmap(String fileName, ImageView imageView, int width, int height) {
		final String cacheKey = buildCacheKey(fileName, width, height);
		final Bitmap bitmap = getBitmapFromMemCache(cacheKey);
		BitmapWorkerTask previous = pendingTasks.remove(imageView);
		if (previous != null) previous.cancel(false);
	    if (bitmap != null) {
	        imageView.setImageBitmap(bitmap);
	    } else {
	    	// Cleared first so a recycled view does not keep showing an earlier image while
	    	// decoding runs.
	    	imageView.setImageDrawable(null);
	    	BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	    	pendingTasks.put(imageView, task);
	    	// Sizes travel as strings because AsyncTask takes one parameter type; zero or negative
	    	// becomes null and is read back as 0.
	    	task.execute(fileName, width > 0 ? Integer.toString(width) : null, height > 0 ? Integer.toString(height) : null);
	    }
	}
	
	public synchronized void clear() {
		memoryCache.evictAll();
		keySet.clear();
	}
	
	/**
	 * Keys are fileName_width_height, so prefix matching removes every size cached for the file.
	 */
	public synchronized void clear(String fileName) {
		memoryCache.remove(fileName);
		Iterator<String> i = keySet.iterator();
		for (;i.hasNext();) {
			String key = i.next();
			if (key.startsWith(fileName)) {
				memoryCache.remove(key);
				i.remove();
			} 
		}
	}
	
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;

	    public BitmapWorkerTask(ImageView imageView) {
	        imageViewReference = new WeakReference<>(imageView);
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	try {
	    		String fileName = params[0];
	    		int width = 0;
	    		// Width parsing is guarded by the file name's length, not by params[1].
	    		if (params[1] != null && params[0].trim().length() > 0) {
	    			try {
	    				width = Integer.parseInt(params[1]);
	    			} catch (Exception e) { /* ignore parsing error */ }
	    		}

	    		int height = 0;
	    		if (params[2] != null && params[2].trim().length() > 0) {
	    			try {
	    				height = Integer.parseInt(params[2]);
	    			} catch (Exception e) { /* ignore parsing error */ }
	    		}

	    		Bitmap result = decodeSampledBitmap(fileName, width, height);

	    		// A null result from a failed decode reaches the cache put here; any exception
	    		// ends in a null return.
	    		addBitmapToMemoryCache(buildCacheKey(fileName, width, height), result);

	    		return result;
	    	} catch (Exception e) {
	    		return null;
	    	}
	    }

	    // Once complete, sets bitmap into ImageView..
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // The view is held weakly so a pending decode does not keep a destroyed view alive.
	        if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}

	/**
	 * Picks a power-free sample factor from the shorter side, then raises it until the pixel count
	 * is at most twice the request; a 4000x3000 image for 400x300 gives round(3000/300)=10, and
	 * 12000000/100 = 120000 is under 240000.
	 */
	protected static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			if (reqWidth <= 0 || (width > height && reqHeight > 0))
				inSampleSize = Math.round((float) height / (float) reqHeight);
			else
				inSampleSize = Math.round((float) width / (float) reqWidth);

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should compare
			// the final size with the requested size to see if we need to raise
			// the inSampleSize.

			float finalSize = width * height;
			// A zero requested dimension makes this zero, so the loop below is skipped then.
			float largestReasonableSize = reqWidth * reqHeight * 2;

			while (largestReasonableSize > 0 && (finalSize / (inSampleSize * inSampleSize)) > largestReasonableSize) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Non-positive sizes normalise to 0, so loadBitmap(f, v) and loadBitmap(f, v, -1, -1) share
	 * the key f_0_0.
	 */
	protected static String buildCacheKey(String fileName, int width, int height) {
		return fileName + "_" + Integer.toString(width > 0 ? width : 0) + "_" 
								+ Integer.toString(height > 0 ? height : 0);
	}
    
    public Bitmap decodeSampledBitmap(String fileName, int width, int height) {
		// Decode bitmap with inSampleSize set
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		// Calculate inSampleSize
		if (width > 0 || height> 0) {
			// Bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			options.inSampleSize = calculateInSampleSize(options, width, height);
		}
		
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(fileName, options);
    }
	
	public Bitmap resizeImage(String fileName, final int newWidth, final int newHeight) 
	{
		InputStream in = null;
	    try {
	        // decode image size (decode metadata only, not the whole image)
	        in = new FileInputStream(fileName);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(in, null, options);
	        in.close();
	        in = null;
	        // save width and height
	        final int inWidth = options.outWidth;
	        final int inHeight = options.outHeight;
	        // decode full image
	        in = new FileInputStream(fileName);
	        // calculate roughly scale
	        options = new BitmapFactory.Options();
	        // Integer division gives a coarse downsample first, for 4000x3000 to 800x600 a factor
	        // 5; a zero target size throws ArithmeticException, which the IOException handler does
	        // not catch.
	        options.inSampleSize = Math.max(inWidth / newWidth, inHeight / newHeight);
	        Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);
	        if (roughBitmap == null)
	        	return null;
	        // calculate exact scale
	        Matrix scaleMetrix = new Matrix();
	        // CENTER keeps the aspect ratio, so f[0] and f[4] are the uniform scale fitting the
	        // rough bitmap inside newWidth by newHeight.
	        scaleMetrix.setRectToRect(new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight()), 
	                                  new RectF(0, 0, newWidth, newHeight), 
	                                  Matrix.ScaleToFit.CENTER);
	        float[] f = new float[9];
	        scaleMetrix.getValues(f);
	        // scale to exact scale
	        Bitmap scaledBitmap = Bitmap.createScaledBitmap(roughBitmap, 
	        		(int)(roughBitmap.getWidth() * f[0]), 
	                (int)(roughBitmap.getHeight() * f[4]), 
	                true);
	        // createScaledBitmap may hand back the source itself when no scaling is needed
	        if (scaledBitmap != roughBitmap)
	        	roughBitmap.recycle();
	        return scaledBitmap;
	    } catch (IOException e) {
	        Log.e("Image", e.getMessage(), e);
	        return null;
	    } finally { 
	        if (in != null) {
	            try {
	                in.close();
	            } catch (Exception ex) {}
	        }
	    }
	}
	
	/**
	 * Only the three pure rotations are applied; mirrored orientations and read errors return bmp
	 * unchanged.
	 */
	public Bitmap adjustImageRotation(String fileName, Bitmap bmp) {
		try {
            final ExifInterface exif = new ExifInterface(fileName);
            final int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bmp, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bmp, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bmp, 270);
            default:
                break;
            }
        } catch (Exception ex) {/*ignore*/}
        return bmp;
    }
	
	public Bitmap rotateImage(Bitmap image, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // A new bitmap is returned and the source is not recycled, so the caller still owns both.
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true); 
        return image;
    }
}

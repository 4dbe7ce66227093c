/*
 * Caches decoded bitmaps in memory and loads them into views. Each bitmap is keyed by image id,
 * requested size and border. A call to loadBitmap first looks in the LRU cache. On a miss it
 * clears the view, records a BitmapWorkerTask as that view's pending task and runs it. The task
 * decodes through DecodeUtils, may add a border, stores the result and shows it only if it is
 * still the view's latest task. keySet records the keys added so that clear(String) can find
 * entries by prefix.
 */
package au.com.welriza.android.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class BitmapCache {

    /**
     * Created eagerly when the class loads; instance() always returns this one object.
     */
    private static BitmapCache instance = new BitmapCache();

    /**
     * Holds every key put through addBitmapToMemoryCache. It is guarded by synchronizing on the
     * set itself because workers add to it from background threads. Entries dropped by LRU
     * eviction stay here; the set is only used to find prefix matches in clear(String).
     */
    protected Set<String> keySet = new HashSet<>();

    private LruCache<String, Bitmap> memoryCache;

    /**
     * Latest task started for each view, touched only on the UI thread, so an older task does not
     * overwrite a reused view.
     */
    private final Map<View, BitmapWorkerTask> pendingTasks = new WeakHashMap<>();

    protected BitmapCache() {

        // Heap limit in KB. The cache budget and sizeOf below both count kilobytes, so they
        // compare in the same unit; e.g. a 256 MB heap gives 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weight of an entry in KB, so the cache evicts by memory used rather than by
                // entry count.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static BitmapCache instance() {
        return instance;
    }

    /**
     * Keeps the first bitmap stored under a key; a later bitmap for the same key is dropped, not
     * swapped in.
     */
    protected void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
            synchronized (keySet) {
                keySet.add(key);
            }
        }
    }

    protected Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * -1 means no size limit; buildCacheKey turns it into 0 in the key.
     */
    public void loadBitmap(DBImage image, ImageView imageView) {
        loadBitmap(image, imageView, -1, -1);
    }

    public void loadBitmap(DBImage image, ImageView imageView, int w, int h) {
        loadBitmap(image, imageView, w, h, false);
    }

    public void loadBitmap(DBImage image, ImageView imageView, int w, int h, boolean border) {
        // This key must match the one the worker builds after decoding, e.g. id "42" with -1, -1,
        // false gives "42_0_0" on both sides.
        final Bitmap cachedImage = getBitmapFromMemCache(buildCacheKey(image.getIdString(), w, h, border));
        if (cachedImage != null) {
            // Drops any older task for this view, so when that task finishes onPostExecute sees it
            // is no longer current and leaves the cached image in place.
            pendingTasks.remove(imageView);
            imageView.setImageBitmap(cachedImage);
        } else {
            // Blanks the view so it shows nothing from a previous image while the decode runs.
            imageView.setImageDrawable(null);
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            pendingTasks.put(imageView, task);
            // Argument order is fixed as image, width, height, border, alpha, because
            // doInBackground reads them by position.
            task.execute(image, w, h, border, 0xFF);
        }
    }

    public void loadBitmap(Context context, DBImage image, View view) {
        loadBitmap(context, image, view, -1, -1, 0xFF);
    }

    public void loadBitmap(Context context, DBImage image, View view, int alpha) {
        loadBitmap(context, image, view, -1, -1, alpha);
    }

    public void loadBitmap(Context context, DBImage image, View view, int w, int h, int alpha) {
        // Backgrounds never get a border, so the key uses false. The worker receives null in that
        // slot and treats it as false, so both keys match.
        final Bitmap cachedImage = getBitmapFromMemCache(buildCacheKey(image.getIdString(), w, h, false));
        if (cachedImage != null) {
            pendingTasks.remove(view);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), cachedImage);
            drawable.setAlpha(alpha);
            view.setBackground(drawable);
        } else {
            view.setBackground(null);
            BitmapWorkerTask task = new BitmapWorkerTask(context, view);
            pendingTasks.put(view, task);
            task.execute(image, w, h, null, alpha);
        }
    }

    /**
     * Empties both the cache and the key index; a worker also calls this after an
     * OutOfMemoryError.
     */
    public void clear() {
        memoryCache.evictAll();
        synchronized (keySet) {
            keySet.clear();
        }
    }

    /**
     * Removes the exact key and every indexed key starting with the prefix, e.g. "42" removes
     * "42_0_0" and "42_100_100_border". Removing through the iterator avoids concurrent
     * modification while the set's lock is held.
     */
    public void clear(String keyPrefix) {
        memoryCache.remove(keyPrefix);
        synchronized (keySet) {
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith(keyPrefix)) {
                    memoryCache.remove(key);
                    it.remove();
                }
            }
        }
    }

    /**
     * Non-positive sizes collapse to 0 so that every no-limit request shares one key, e.g. ("7",
     * -1, 200, true) gives "7_0_200_border".
     */
    protected static String buildCacheKey(String key, int w, int h, boolean border) {
        if (w <= 0) {
            w = 0;
        }
        if (h <= 0) {
            h = 0;
        }
        String ret = key + "_" + Integer.toString(w) + "_" + Integer.toString(h);
        if (border) {
            ret += "_border";
        }
        return ret;
    }

    /**
     * Decodes one DBImage off the UI thread and shows it in the view it was created for. The view
     * is held weakly so it can be collected while the decode runs.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Only read when drawing a background; it stays null with the view-only constructor used
         * for ImageView loads.
         */
        private final Context context;
        private final WeakReference<View> viewReference;
        /**
         * Set from the fifth argument in doInBackground and read in onPostExecute; 0xFF is fully
         * opaque.
         */
        private int alpha = 0xFF;

        public BitmapWorkerTask(View view) {
            this(null, view);
        }

        public BitmapWorkerTask(Context context, View view) {
            this.context = context;
            viewReference = new WeakReference<View>(view);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Object... params) {
            try {
                DBImage image = (DBImage) params[0];
                int width = 0, height = 0;
                boolean border = false;
                try {
                    // A missing or wrongly typed size falls back to 0, which means no limit.
                    if (params[1] != null) {
                        width = (Integer) params[1];
                    }
                } catch (Exception e) {
                    width = 0;
                }
                try {
                    if (params[2] != null) {
                        height = (Integer) params[2];
                    }
                } catch (Exception e) {
                    height = 0;
                }
                // Border and alpha are optional, so shorter argument lists still work.
                if (params.length >= 4) {
                    try {
                        if (params[3] != null) {
                            border = (Boolean) params[3];
                        }
                    } catch (Exception e) {
                        border = false;
                    }
                }
                if (params.length >= 5 && params[4] != null) {
                    try {
                        alpha = (Integer) params[4];
                    } catch (Exception e) {
                    }
                }
                Bitmap bitmap = null;
                try {
                    bitmap = DecodeUtils.decode(image, width, height);
                    if (border) {
                        bitmap = BitmapUtils.addBorder(bitmap);
                    }
                    // Cached under the parsed sizes, so a caller's -1, now 0, gives the same key
                    // loadBitmap looked up.
                    addBitmapToMemoryCache(buildCacheKey(image.getIdString(), width, height, border), bitmap);
                    return bitmap;
                } catch (OutOfMemoryError e) {
                    // We've run out of memory in our cache so clear the cache
                    // and try again
                    BitmapCache.this.clear();
                    System.gc();
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    bitmap = DecodeUtils.decode(image, width, height);
                    if (border) {
                        bitmap = BitmapUtils.addBorder(bitmap);
                    }
                    addBitmapToMemoryCache(buildCacheKey(image.getIdString(), width, height, border), bitmap);
                    return bitmap;
                }
            } catch (Exception e) {
                // We have no image so just return null
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result means the decode failed; nothing is drawn, and the view keeps the
            // blank state set by loadBitmap.
            if (viewReference == null || bitmap == null) {
                Log.e("Image", "Image view no longer around");
                return;
            }
            final View view = viewReference.get();
            // Only the view's latest task may draw. An older task for a reused view, or one
            // superseded by a cache hit, finds a different entry and does nothing.
            if (view != null && pendingTasks.get(view) == this) {
                pendingTasks.remove(view);
                // If we got here then all is good
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    if (alpha != 0xFF) {
                        drawable.setAlpha(alpha);
                    }
                    view.setBackground(drawable);
                }
            }
        }
    }
}

package com.ss.android.framework.util.bitmap;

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
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A memory cache of bitmaps backed by an LruCache, allocating 1/8 of the
 * maximum application memory to cache storage. The keys of cached Bitmaps are
 * remembered so that they can be cleared by prefix.
 * 
 */
@SuppressWarnings("deprecation")
public class BitmapCache {

    /**
     * Eagerly created when the class loads, so every caller of instance() shares one cache.
     */
    private static BitmapCache instance = new BitmapCache();

    private LruCache<String, Bitmap> memoryCache;

    /**
     * Records every key ever added so clear(String) can find keys by prefix, since LruCache cannot
     * be searched by prefix. Entries evicted by the LruCache stay in this set until a clear call
     * removes them.
     */
    protected Set<String> keySet = new HashSet<String>();

    /**
     * The latest decode started for each view. Only that task may set its result on the view.
     */
    private final WeakHashMap<View, BitmapWorkerTask> pendingTasks = new WeakHashMap<View, BitmapWorkerTask>();

    /**
     * A constructor. The {@link LruCache} is created with a size (in
     * kilobytes) of the maximum application memory, divided by 8.
     */
    protected BitmapCache() {
        // Get an estimation of the total memory available to the app, and
        // use 1/8 of that amount
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The budget is in kilobytes, matching sizeOf. For example, a 256 MB heap gives 262144 KB
        // / 8 = 32768 KB.
        final int cacheSize = memoryClass / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String _key, Bitmap _bitmap) {
                // Measured in kilobytes to match the cache budget. A bitmap under 1 KB counts as 0
                // and so does not use up budget.
                int bitmapSize = _bitmap.getByteCount() / 1024;

                return bitmapSize;
            }
        };
    }

    /**
     * @return {@link BitmapCache} instance.
     */
    public static BitmapCache instance() {
        return instance;
    }

    protected void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Only the first bitmap stored under a key is kept. Later puts for that key are ignored,
        // and the existing entry is refreshed as recently used.
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
            keySet.add(key);
        }
    }

    /**
     * Get a bitmap from the memory cache.
     * 
     * @param key of the bitmap to retrieve.
     * @return the {@link Bitmap} or null if not found.
     */
    protected Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Load a bitmap from the cache into the image view. If the bitmap is not
     * present, it is decoded from the {@link DBImage} in a background task.
     */
    public void loadBitmap(DBImage db, ImageView imageView) {
        loadBitmap(db, imageView, -1, -1);
    }

    public void loadBitmap(DBImage db, ImageView imageView, int size, int margin) {
        loadBitmap(db, imageView, size, margin, false);
    }
    
    public void loadBitmap(DBImage db, ImageView imageView, int size, int margin, boolean noMultTwo) {
        // The key must be built the same way as in BitmapWorkerTask, or a decoded bitmap would
        // never be found here.
        Bitmap bitmap = getBitmapFromMemCache(buildCacheKey(db.getIdString(), size, margin, noMultTwo));
        if (bitmap != null) {
            pendingTasks.remove(imageView);
            imageView.setImageBitmap(bitmap);
        } else {
            // Clears the previous image at once so a recycled view does not show a stale bitmap
            // while the decode runs.
            imageView.setImageDrawable(null);
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            pendingTasks.put(imageView, task);
            // Argument order is fixed by doInBackground: image, size, margin, noMultTwo, alpha.
            task.execute(db, size, margin, noMultTwo, 255);
        }
    }

    public void loadBitmap(Context context, DBImage db, View view) {
        loadBitmap(context, db, view, -1, -1, 255);
    }

    public void loadBitmap(Context context, DBImage db, View view, int alpha) {
        loadBitmap(context, db, view, -1, -1, alpha);
    }

    public void loadBitmap(Context context, DBImage db, View view, int size, int margin, int alpha) {
        // Background loads always use the key without the border suffix, because noMultTwo is
        // passed as null below.
        Bitmap bitmap = getBitmapFromMemCache(buildCacheKey(db.getIdString(), size, margin, false));
        if (bitmap != null) {
            BitmapDrawable b = new BitmapDrawable(context.getResources(), bitmap);
            b.setAlpha(alpha);
            pendingTasks.remove(view);
            view.setBackground(b);
        } else {
            view.setBackground(null);
            BitmapWorkerTask task = new BitmapWorkerTask(context, view);
            pendingTasks.put(view, task);
            // A null noMultTwo leaves the task's default of false.
            task.execute(db, size, margin, null, alpha);
        }
    }

    public void clear() {
        memoryCache.evictAll();
        keySet.clear();
    }

    /**
     * Removes the exact key as well, then every tracked key that starts with the prefix. Removing
     * through the iterator avoids a ConcurrentModificationException.
     */
    public void clear(String prefix) {
        memoryCache.remove(prefix);
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
                it.remove();
            }
        }
    }

    /**
     * Any non-positive size or margin becomes 0, so -1 and 0 share one key. For example, ("a", -1,
     * 5, true) gives "a_0_5_border".
     */
    protected static String buildCacheKey(String id, int size, int margin, boolean noMultTwo) {
        if (size <= 0) {
            size = 0;
        }

        if (margin <= 0) {
            margin = 0;
        }
        String sizeStr = Integer.toString(size);
        String marginStr = Integer.toString(margin);
        String key = id + "_" + sizeStr + "_" + marginStr;
        if (noMultTwo) {
            key += "_border";
        }
        return key;
    }

    /**
     * Loads a bitmap from the given {@link DBImage} on a background thread and
     * displays it in the view referenced by
     * {@link BitmapWorkerTask#viewReference}.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Held weakly so a pending decode does not keep a discarded view alive.
         */
        private final WeakReference<View> viewReference;
        /**
         * Null when the task is made for an ImageView. onPostExecute uses it only for views that
         * are not ImageViews.
         */
        private final Context context;

        /**
         * Written on the background thread and read in onPostExecute. 255 means fully opaque, so
         * no alpha is applied.
         */
        private int alpha = 255;

        public BitmapWorkerTask(Context context, View view) {
            this.context = context;
            viewReference = new WeakReference<View>(view);
        }

        public BitmapWorkerTask(View imageView) {
            this(null, imageView);
        }

        /**
         * Runs inside background thread. Decodes a bitmap from the given
         * {@link DBImage} and adds it to the {@link BitmapCache}.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            DBImage db = null;
            int size = 0;
            int margin = 0;
            boolean noMultTwo = false;

            // A missing or wrongly typed first argument ends the task with null. A bad optional
            // argument keeps its default.
            try {
                db = (DBImage) params[0];
                if (params[1] != null) {
                    try {
                        size = (Integer) params[1];
                    } catch (Exception e) {
                    }
                }
                if (params[2] != null) {
                    try {
                        margin = (Integer) params[2];
                    } catch (Exception e) {
                    }
                }
                if (params.length >= 4 && params[3] != null) {
                    try {
                        noMultTwo = (Boolean) params[3];
                    } catch (Exception e) {
                    }
                }

                if (params.length >= 5 && params[4] != null) {
                    try {
                        alpha = (Integer) params[4];
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                return null;
            }

            Bitmap bitmap = null;
            try {
                // first attempt to decode the image with the given size and margin
                // contraints
                try {
                    // This decode is the call expected to throw OutOfMemoryError. If it throws,
                    // bitmap is still null, so the recycle below only runs if addBorder or caching
                    // fails.
                    bitmap = DecodeUtils.decode(db, size, margin);
                    if (noMultTwo) {
                        bitmap = BitmapUtils.addBorder(bitmap);
                    }
                    // The key must match the one loadBitmap looks up, including the border suffix.
                    BitmapCache.this.addBitmapToMemoryCache(buildCacheKey(db.getIdString(), size, margin, noMultTwo),
                            bitmap);
                    return bitmap;
                } catch (OutOfMemoryError e) {
                }

                // the initial attempt failed, clear memory cache, collect garbage
                // and
                // try to decode the image again
                BitmapCache.this.clear();
                // Emptying the whole cache before the single retry frees memory for the second
                // decode. An OutOfMemoryError on the retry is an Error, not an Exception, so it is
                // not caught here.
                System.gc();
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                bitmap = DecodeUtils.decode(db, size, margin);
                if (noMultTwo) {
                    bitmap = BitmapUtils.addBorder(bitmap);
                }
                BitmapCache.this.addBitmapToMemoryCache(buildCacheKey(db.getIdString(), size, margin, noMultTwo), bitmap);
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs inside UI thread. Sets the retrieved {@link Bitmap} on the view
         * of {@link BitmapWorkerTask#viewReference}.
         * */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap also reaches this branch, so a failed decode is logged as if the view
            // were gone.
            if (viewReference != null && bitmap != null) {
                final View view = viewReference.get();
                if (view != null && pendingTasks.get(view) == this) {
                    pendingTasks.remove(view);
                    // ImageViews get the bitmap as their content. Other views get it as a
                    // background with the requested alpha.
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        iv.setImageBitmap(bitmap);
                    } else {
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        if (alpha != 255) {
                            drawable.setAlpha(alpha);
                        }
                        view.setBackground(drawable);
                    }
                }
            } else {
                Log.e("Image", "Image view no longer around");
            }
        }
    }
}

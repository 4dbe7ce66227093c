package au.com.welriza.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import au.com.welriza.android.BuildConfig;
import au.com.welriza.android.WelriZaApplication;

import java.io.File;

/**
 * Temporary files that are handed to other apps (viewers, share targets, the camera) live in one
 * folder of the app's cache dir and are passed on as content:// URIs through the FileProvider
 * declared in the manifest with res/xml/file_paths.xml.
 */
public class StorageHelper {

    /**
     * Authority of the app's FileProvider; the manifest's provider entry must use the same value.
     */
    public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    /**
     * Folder under the cache dir that holds the shared files. It must match the cache-path entry in
     * res/xml/file_paths.xml. Keeping the files in their own folder means clearing them never
     * touches other caches.
     */
    public static final String SHARED_CACHE_DIR = "shared";

    public static File getSharedCacheDir(Context context) {
        return new File(context.getCacheDir(), SHARED_CACHE_DIR);
    }

    /**
     * Returns a content:// URI for a file of the given name in the shared cache folder, ready to be
     * written with ContentResolver.openOutputStream and handed to other apps. The file itself is
     * not created here; an existing file of the same name is overwritten when written. The name
     * may hold a sub folder, e.g. "camera/picture.jpg", which is created as needed.
     */
    public static Uri getCacheUriForFile(Context context, String fileName) {
        File file = new File(getSharedCacheDir(context), fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // mkdirs also creates the shared folder itself on first use, along with any sub folder
            // named in fileName.
            parent.mkdirs();
        }
        // FileProvider throws IllegalArgumentException for a path outside the folders listed in
        // file_paths.xml, so the file must stay under the shared folder.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Deletes a file that this app wrote: a URI of its own FileProvider or a file:// URI. Any other
     * URI, such as a picture picked from the gallery, is left alone. A null context falls back to
     * the application context, as callers may run after their activity has gone.
     *
     * @return true when a file was deleted
     */
    public static boolean deleteFile(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (context == null) {
            context = WelriZaApplication.getAppContextCanBeNull();
        }

        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath() != null && new File(uri.getPath()).delete();
            }
            if (context != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    && FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
                // The delete goes through this app's own FileProvider; a returned count of zero
                // means nothing was deleted, and false is returned.
                return context.getContentResolver().delete(uri, null, null) > 0;
            }
        } catch (Exception e) {
            Log.w("WelriZa", "Could not delete file " + uri, e);
        }
        return false;
    }

    /**
     * Deletes each file as deleteFile does; null entries are skipped.
     */
    public static void deleteFiles(Context context, Uri[] uris) {
        if (uris == null) {
            return;
        }
        for (Uri uri : uris) {
            if (uri != null) {
                deleteFile(context, uri);
            }
        }
    }

    /**
     * Deletes the shared cache files last written more than maxAge milliseconds ago, so files that
     * another app may still be reading are kept. Emptied sub folders are removed as well.
     */
    public static void clearCacheDir(Context context, long maxAge) {
        if (context == null) {
            return;
        }
        try {
            // The cut-off is a timestamp. With maxAge 3600000 and the current time T, files last
            // modified before T - 3600000, more than an hour ago, are deleted.
            clearDir(getSharedCacheDir(context), System.currentTimeMillis() - maxAge);
        } catch (Exception e) {
            Log.w("WelriZa", "Could not clear the cache dir", e);
        }
    }

    protected static void clearDir(File dir, long olderThan) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, so a missing
        // cache is skipped quietly.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDir(file, olderThan);
                // Checked after the recursion, so a sub folder is removed only once its old files
                // are gone. The shared folder itself is never removed because only its children
                // are visited.
                String[] left = file.list();
                if (left != null && left.length == 0) {
                    file.delete();
                }
            } else if (file.lastModified() < olderThan) {
                file.delete();
            }
        }
    }
}

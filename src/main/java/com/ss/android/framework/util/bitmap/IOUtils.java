/*
 * Static helpers that close Android resources without throwing and read facts about a content or
 * file Uri. getRealFilePath turns a Uri into a filesystem path, either from the Uri's own path or
 * by querying the MediaStore DATA column. getFileSize, getFileType and getMimeType call it as a
 * source or a fallback. getFileName reads display name, title and data path from one query, and
 * getFileNameWithoutExtension trims its result. Most failures are swallowed and come back as null,
 * an empty string or a zero size instead of an exception.
 */
package com.ss.android.framework.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ss.android.framework.util.SSUtil;

import java.io.Closeable;
import java.io.File;

public class IOUtils {

    /**
     * Any exception or error from close is swallowed and null is ignored, so this can sit in a
     * finally block without hiding an earlier exception.
     */
    public static void closeSilently(final Closeable c) {
        if (c == null) return;

        try {
            c.close();
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Same contract as the Closeable overload, for a ParcelFileDescriptor.
     */
    public static void closeSilently(final ParcelFileDescriptor pfd) {
        if(pfd == null) return;
        try {
            pfd.close();
        } catch (final Throwable ignored) {
        }
    }

    public static void closeSilently(final Cursor cursor) {
        if(cursor == null) return;

        if (cursor != null) {
            try {
                cursor.close();
            } catch (final Throwable ignored) {
            }
        }
    }

    public static String getRealFilePath(final Context context, final Uri uri) {
        String filePath = null;
        if ((context == null) || uri == null) return filePath;

        String scheme = uri.getScheme();
        if (scheme == null) {
            filePath = uri.getPath();
        } else if ("file".equals(scheme)) {
            filePath = uri.getPath();
        } else if ("content".equals(scheme)) {
            // ContentProvider
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            // A provider may return a null cursor, which leaves filePath null.
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Tries three sources in order and keeps the first non-zero size: the provider's SIZE column,
     * the length of the Uri's path as a file, then the length of the file at getRealFilePath. It
     * returns -1 only for null arguments, and 0 when every source failed or the file is empty.
     */
    public static long getFileSize(final Context context, final Uri uri) {
        if ((context == null) || uri == null) return -1;
        long size = 0;
        // A null cursor, an empty result or a missing SIZE column makes a call below throw, which
        // is caught here and leaves size at 0 so the file fallbacks run.
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, null, null, null, null);
            cursor.moveToFirst();
            size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
            cursor.close();
        } catch (final Exception ignored) {
        }

        // failed? It might be an File uri, We try another way
        if (size == 0) {
            // File.length returns 0 when no file exists at that path, which sends a content Uri on
            // to the next step.
            File file = new File(uri.getPath());
            size = file.length();
        }

        if (size == 0) {
            // getRealFilePath can return null, and size then stays 0.
            String realPath = getRealFilePath(context, uri);
            if (realPath != null) {
                File file = new File(realPath);
                size = file.length();
            }
        }
        return size;
    }

    /**
     * Returns the file extension of the real path, such as jpg for /sdcard/a.jpg, not a MIME type.
     * It returns null for null arguments or when the lookup throws.
     */
    public static String getFileType(final Context context, final Uri uri) {
        if ((context == null) || uri == null) return null;
        try {
            return MimeTypeMap.getFileExtensionFromUrl(getRealFilePath(context, uri));
        } catch (final Exception ignored) {
        }
        return null;
    }

    /**
     * First guesses from the real path's extension, so jpg gives image/jpeg. It asks the
     * ContentResolver only when there is no extension or the extension is unknown.
     */
    public static String getMimeType(final Context context, final Uri uri) {
        String mimeType = null;
        if ((context == null) || uri == null) return mimeType;
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(getRealFilePath(context, uri));
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (mimeType == null) {
                ContentResolver resolver = context.getContentResolver();
                mimeType = resolver.getType(uri);
            }
        } catch (final Exception ignored) {
        }
        return mimeType;
    }

    /**
     * Cuts at the last dot, so photo.tar.gz gives photo.tar and a name with no dot comes back
     * whole. An empty name from getFileName is returned as an empty string; null comes only from
     * null arguments, a null name or a thrown exception.
     */
    public static String getFileNameWithoutExtension(final Context context, final Uri uri) {
        try {
            String fileName = ((context != null) && (uri != null)) ? getFileName(context, uri, false) : null;
            if (fileName != null) {
                final int pos = fileName.lastIndexOf(".");
                if (pos == -1) return fileName;
                return fileName.substring(0, pos);
            }
        } catch (final Exception ignored) {
        }
        return null;
    }

    /**
     * With checkDataPath true, returns the raw DATA column of the first row. Otherwise it takes
     * DISPLAY_NAME, falls back to TITLE and then DATA when SSUtil.empty rejects the earlier one,
     * and keeps only the part after the last slash. No cursor or no row gives an empty string.
     */
    public static String getFileName(final Context context, final Uri uri, final boolean checkDataPath) {
        if ((context == null) || uri == null) return null;
        String name = "";
        final String[] projection = new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DATA,
        };
        Cursor metaCursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    if (checkDataPath) {
                        // The finally block still runs on this return, so the cursor is closed.
                        return metaCursor.getString(2);
                    }
                    name = metaCursor.getString(0);
                    try {
                        if (SSUtil.empty(name)) name = metaCursor.getString(1);
                        if (SSUtil.empty(name)) name = metaCursor.getString(2);
                        // /storage/x/b.jpg becomes b.jpg. If every column was null, lastIndexOf
                        // throws, the inner catch swallows it and null is returned.
                        final int pos = name.lastIndexOf('/');
                        if (pos != -1) name = name.substring(pos + 1);
                    } catch (final Exception ignored) {
                    }
                }
            } catch (final Exception ignored) {
            } finally {
                metaCursor.close();
            }
        }
        return name;
    }
}

/*
 * Static helpers that turn an Android Uri into local file facts: a filesystem path, a byte size,
 * an extension, a MIME type and a display name. They also include close helpers that swallow
 * errors. The path resolver is the shared base, because the size, extension and MIME lookups start
 * from it or fall back on it. Name lookups query the ContentResolver directly and hand the cursor
 * to two parsing helpers, which close it. Every lookup except the path resolver catches
 * exceptions, so a failing provider gives a partial or fallback result instead of a throw.
 */
package au.com.welriza.android.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import au.com.welriza.android.util.SSUtil;

import java.io.Closeable;
import java.io.File;
import java.util.UUID;

public class IOUtils {


	/**
	 * Closes any Closeable and discards every Throwable, so cleanup code can pass null or an
	 * already-closed resource.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	public static void closeSilently(ParcelFileDescriptor c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}


	public static void closeSilently(Cursor c) {
		if (c == null || c == null) return;
		try {
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Uris with no scheme or the file scheme return their path part unchanged. A content Uri is
	 * queried for the media DATA column of its first row, and any other scheme returns null. A
	 * null cursor, an empty result or an absent column also leave the result null.
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if ( null == uri || context == null ) {
			return null;
		}

		String path = null;
		final String scheme = uri.getScheme();
		if ( scheme == null )
			return uri.getPath();
		else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
			return uri.getPath();
		}
        else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );

			if ( null != cursor ) {
				if ( cursor.moveToFirst() ) {
					int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
					if ( index > -1 ) {
						path = cursor.getString( index );
					}

				}
				cursor.close();
			}
		}
		
		return path;
	}

	/**
	 * Tries three sources in turn, each only while the size is still 0: the provider's SIZE
	 * column, the Uri path read as a local file, and the path from getRealFilePath. Returns -1
	 * only for a null context or Uri.
	 */
	public static long getFileSize(Context context, Uri uri) {
		long fileSize = 0;
		
		if (context == null || uri == null) {
			return -1;
		}
		
		try {
			// A null cursor or any provider error throws here and is swallowed by the outer catch,
			// which leaves the size at 0 for the fallbacks below.
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			cursor.moveToFirst();

			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			if (sizeIndex > 0) {
				fileSize = cursor.getLong(sizeIndex);
			}

			try {
				cursor.close();
			} catch (Exception ig) {}
		} catch (Exception e) {}
		
		if (fileSize == 0) {
			fileSize = new File(uri.getPath()).length();
		}
		
		if (fileSize == 0) {
			// When getRealFilePath returns null, this fallback is skipped and the size stays 0.
			String realPath = IOUtils.getRealFilePath(context, uri);
			if (realPath != null) {
				fileSize = new File(realPath).length();
			}
		}
		
		return fileSize;
	}
	
	/**
	 * Returns the extension of the resolved path, not a MIME type; for example
	 * "/sdcard/a/photo.jpg" gives "jpg".
	 */
	public static String getFileType(Context context, Uri uri) {
		String type = null;
		
		if (context == null || uri == null) {
			return null;
		}
		
		try {
			type = MimeTypeMap.getFileExtensionFromUrl(getRealFilePath(context, uri));
		} catch (Exception e) {}
		
		return type;
	}
	
	public static String getMimeType(Context context, Uri uri) {
		String mimeType = null;
		
		if (context == null || uri == null) {
			return null;
		}
		
		try {
			String type = MimeTypeMap.getFileExtensionFromUrl(getRealFilePath(context, uri));
			
			if ( type != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				mimeType = mime.getMimeTypeFromExtension(type);
			}
			
			// Asks the ContentResolver for the Uri's type only when the extension gives no
			// mapping.
			if (mimeType == null) {
				ContentResolver cR = context.getContentResolver();
				mimeType = cR.getType(uri);
			}
		} catch (Exception e) {}
		
		return mimeType;
	}
	
	/**
	 * Strips only the last extension, so "report.tar.gz" becomes "report.tar". A null name throws
	 * inside the try, and null is returned.
	 */
	public static String getFileNameWithoutExtension (Context context, Uri uri) {
		String fileName = null;
		
		if (context == null || uri == null) {
			return null;
		}
		
		try {
			fileName = IOUtils.getFileName(context, uri);
			
			if (fileName.lastIndexOf(".") != -1) {
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
		} catch (Exception e) {}
		
		return fileName;
	}
	
	/**
	 * The first query includes the TITLE column. The second query, without TITLE, runs only if the
	 * first throws.
	 */
	public static String getFileName(Context context, Uri uri) {
		String fileName = null;
		
		if (context == null || uri == null) {
			return null;
		}
		
		// This random name survives only when both queries throw. A helper result, even null,
		// replaces it.
		fileName = UUID.randomUUID().toString();
		
		String[] projectionWithTitle = new String[]{ OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE };
		String[] projectionWithoutTitle = new String[]{ OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA };

		ContentResolver cR = context.getContentResolver();
		
		try {
			Cursor cursor = cR.query(uri, projectionWithTitle, null, null, null);
			fileName = getFileNameWithTitle (cursor);
		} catch (Exception pe) {
			try {
				Cursor cursor = cR.query(uri, projectionWithoutTitle, null, null, null);
				fileName = getFileNameWithoutTitle (cursor);
			} catch (Exception e2 ) {}
		}
		
		return fileName;
	}
	
	/**
	 * Column order follows projectionWithTitle: display name first, then title, then the DATA path.
	 * Any directory part is removed. The cursor is always closed.
	 */
	protected static String getFileNameWithTitle (Cursor cursor) {
		
		String fileName = null;
		
		if (cursor == null) {
			return fileName;
		}
		
		try {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(0);
				if (SSUtil.empty(fileName)){
					// In projectionWithTitle, index 2 is TITLE and index 1 is DATA, so the title
					// is tried before the full path.
					fileName = cursor.getString(2);
				}
				if (SSUtil.empty(fileName)) {
					fileName = cursor.getString(1);
				}
				// If every column was empty, fileName is null here, and the swallowed exception
				// makes the method return null. Example: "/storage/DCIM/img.jpg" becomes
				// "img.jpg".
				int cut = fileName.lastIndexOf('/');
				if (cut != -1) {
					fileName = fileName.substring(cut + 1);
				}
			}
		} catch (Exception e1) {}
		finally {
			cursor.close();
		}
		
		return fileName;
	}
	
	/**
	 * Same as the variant above, but for projectionWithoutTitle: display name, then DATA path.
	 */
	protected static String getFileNameWithoutTitle (Cursor cursor) {
		
		String fileName = null;
		
		if (cursor == null) {
			return fileName;
		}
		
		try {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(0);
				if (SSUtil.empty(fileName)) {
					fileName = cursor.getString(1);
				}
				int cut = fileName.lastIndexOf('/');
				if (cut != -1) {
					fileName = fileName.substring(cut + 1);
				}
			}
		} catch (Exception e1) {}
		finally {
			cursor.close();
		}
		
		return fileName;
	}
}

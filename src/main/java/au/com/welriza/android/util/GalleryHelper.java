/*
 * Copies an image from any readable content URI into a new MediaStore image entry.
 * addToGalleryAsync runs addToGallery on the application's executor and, when that reports
 * failure, posts a toast to the main thread. addToGallery itself does blocking I/O, which is why
 * the async path runs it off the main thread. From Android 10 the entry is placed under Pictures,
 * in a folder named after the app label.
 */
package au.com.welriza.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.util.bitmap.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies pictures the app holds (camera captures, downloaded images) into the device's picture
 * gallery, in an album named after the app. Before Android 13 the caller must hold
 * WRITE_EXTERNAL_STORAGE (the screens ask for it before calling).
 */
public class GalleryHelper {

	/**
	 * Copies the image on the application's executor and returns at once. The source stays where
	 * it is, so callers may delete their cache copy afterwards. A failure is shown as a toast.
	 */
	public static void addToGalleryAsync(FragmentActivity activity, final Uri imageUri) {
		if (activity == null || imageUri == null) {
			return;
		}
		// The application context is kept rather than the activity, so neither the background task
		// nor the toast holds on to the activity after it closes.
		final Context context = activity.getApplicationContext();
		WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				if (!addToGallery(context, imageUri)) {
					// A Toast needs a thread with a Looper, so the failure message is posted to
					// the main thread instead of being shown from the executor.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.message_image_could_not_be_added_to_device, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Copies the image into MediaStore's images and returns whether it worked. From Android 10 the
	 * entry stays pending, hidden from other apps, until the copy is complete; a failed copy is
	 * removed again.
	 */
	public static boolean addToGallery(Context context, Uri imageUri) {
		ContentResolver resolver = context.getContentResolver();
		String mimeType = resolver.getType(imageUri);
		// A missing or non-image type is treated as JPEG, and only PNG gets its own extension; for
		// example, image/webp is stored with .jpg but keeps its real MIME type.
		if (mimeType == null || !mimeType.startsWith("image/")) {
			mimeType = "image/jpeg";
		}
		String extension = mimeType.equals("image/png") ? ".png" : ".jpg";
		String albumName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		String displayName = albumName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + extension;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + albumName);
			values.put(MediaStore.Images.Media.IS_PENDING, 1);
		}

		Uri galleryUri = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			galleryUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (galleryUri == null) {
				return false;
			}
			in = resolver.openInputStream(imageUri);
			out = resolver.openOutputStream(galleryUri);
			if (in == null || out == null) {
				throw new java.io.IOException("Cannot open " + (in == null ? imageUri : galleryUri));
			}
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The output is closed before the entry is published, so the data is complete by the
			// time IS_PENDING is cleared. Setting out to null stops the finally block from closing
			// it a second time.
			out.close();
			out = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues done = new ContentValues();
				done.put(MediaStore.Images.Media.IS_PENDING, 0);
				resolver.update(galleryUri, done, null, null);
			}
			return true;
		} catch (Exception e) {
			Log.w("WelriZa", "Could not add " + imageUri + " to the gallery", e);
			// The inserted entry is removed so that an empty or half-written image does not stay
			// in the gallery.
			if (galleryUri != null) {
				try {
					resolver.delete(galleryUri, null, null);
				} catch (Exception e2) {
					// nothing left to do
				}
			}
			return false;
		} finally {
			IOUtils.closeSilently(in);
			IOUtils.closeSilently(out);
		}
	}
}

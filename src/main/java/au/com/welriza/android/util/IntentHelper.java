/*
 * Produces ready-to-start intents for three jobs: getImageChooserIntent for taking or picking a
 * picture, createViewIntent for opening a file, and getShareIntent for sending a document's files
 * with e-mail and message fields filled in. getMimeType resolves a URI's type, first from its
 * content provider and then from its extension. The view and share intents use it to set their
 * type.
 */
package au.com.welriza.android.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the intents that hand the app's files to other apps: viewers, share targets, the camera
 * and the gallery. File URIs come from StorageHelper's FileProvider, so every intent grants the
 * receiving app access to them.
 */
public class IntentHelper {

	/**
	 * The chooser to launch and the URI a camera capture will be written to. The camera returns no
	 * data, so the caller keeps imageUri to find the picture; a gallery pick returns its own URI
	 * in the result instead.
	 */
	public static class ImageChooserIntentWrapper {
		public Intent intent;
		public Uri imageUri;
	}

	/**
	 * A chooser offering the camera and, when includeGallery is true (the caller may read the
	 * user's pictures), the gallery. imageUri is null when no file for the camera could be
	 * prepared; the intent must then not be launched.
	 *
	 * @param directoryName folder in the shared cache that receives the camera picture
	 * @param title         title of the chooser
	 * @param filePrefix    start of the camera picture's file name, followed by a time stamp
	 */
	public static ImageChooserIntentWrapper getImageChooserIntent(Context context, boolean includeGallery,
			String directoryName, String title, String filePrefix) {
		ImageChooserIntentWrapper wrapper = new ImageChooserIntentWrapper();

		// The time stamp gives each capture its own file name, to the second. When directoryName
		// is given, it becomes a subfolder of the cache path.
		String fileName = filePrefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		if (!SSUtil.empty(directoryName)) {
			fileName = directoryName + "/" + fileName;
		}
		try {
			// When the file cannot be prepared, the wrapper is returned with no intent as well as
			// no imageUri.
			wrapper.imageUri = StorageHelper.getCacheUriForFile(context, fileName);
		} catch (Exception e) {
			Log.w("WelriZa", "No file for the camera picture", e);
			wrapper.imageUri = null;
			return wrapper;
		}

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, wrapper.imageUri);
		// The camera app gets write access through the clip data, which is carried into the chooser
		cameraIntent.setClipData(ClipData.newRawUri("", wrapper.imageUri));
		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The gallery pick is the chooser's main intent and the camera is added as an extra
		// initial option, so both are listed together. Without the gallery, the chooser wraps the
		// camera alone.
		if (includeGallery) {
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			galleryIntent.setType("image/*");
			wrapper.intent = Intent.createChooser(galleryIntent, title);
			wrapper.intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
		} else {
			wrapper.intent = Intent.createChooser(cameraIntent, title);
		}
		return wrapper;
	}

	/**
	 * An intent that opens the file in an app able to show it (PDF viewer, browser, image viewer).
	 * Not wrapped in a chooser, so starting it throws ActivityNotFoundException when no app can.
	 */
	public static Intent createViewIntent(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, getMimeType(context, uri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * A share chooser for a document: its PDF, or its page images when withImage is true, plus any
	 * attachment files. The recipient's e-mail, cc, subject and text fill the e-mail fields and the
	 * phone number is offered to messaging apps. Null entries in the arrays are skipped; null is
	 * returned when there is no file to share.
	 */
	public static Intent getShareIntent(Context context, boolean withImage, String phoneNumber, String email,
			String cc, String subject, String text, Uri pdfUri, Uri[] imageUris, Uri[] attachmentUris) {
		ArrayList<Uri> streams = new ArrayList<Uri>();
		// withImage replaces the PDF with the page images instead of adding them to it. A
		// withImage share that has no images carries only the attachments.
		if (withImage) {
			addAll(streams, imageUris);
		} else if (pdfUri != null) {
			streams.add(pdfUri);
		}
		addAll(streams, attachmentUris);
		if (streams.isEmpty()) {
			return null;
		}

		Intent intent;
		// A single file goes as ACTION_SEND with one EXTRA_STREAM. Several files need
		// ACTION_SEND_MULTIPLE with a list, since ACTION_SEND carries only one stream.
		if (streams.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		}
		intent.setType(getSharedMimeType(context, streams));

		if (!SSUtil.empty(email)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		}
		if (!SSUtil.empty(cc)) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		if (!SSUtil.empty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (!SSUtil.empty(text)) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (!SSUtil.empty(phoneNumber)) {
			// Read by messaging apps as the recipient
			intent.putExtra("address", phoneNumber);
		}

		// The read grant covers the URIs held in the clip data, so every stream is listed there:
		// the first as the raw URI and the rest as added items.
		ClipData clipData = ClipData.newRawUri("", streams.get(0));
		for (int i = 1; i < streams.size(); i++) {
			clipData.addItem(new ClipData.Item(streams.get(i)));
		}
		intent.setClipData(clipData);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Wrapping the intent in a chooser lets the user pick an app each time and avoids
		// ActivityNotFoundException when no app handles the type. A null subject gives a chooser
		// without a title.
		return Intent.createChooser(intent, subject);
	}

	protected static void addAll(List<Uri> list, Uri[] uris) {
		if (uris == null) {
			return;
		}
		for (Uri uri : uris) {
			if (uri != null) {
				list.add(uri);
			}
		}
	}

	/**
	 * One type for all files: their own when they agree, "image/*" for mixed images, else "*&#47;*".
	 */
	protected static String getSharedMimeType(Context context, List<Uri> uris) {
		String type = null;
		boolean allImages = true;
		for (Uri uri : uris) {
			String t = getMimeType(context, uri);
			allImages = allImages && t.startsWith("image/");
			if (type == null) {
				type = t;
			} else if (!type.equals(t)) {
				type = allImages ? "image/*" : "*/*";
			}
		}
		return type;
	}

	/**
	 * The type the content provider reports, else the one the file name's extension implies, else
	 * "*&#47;*".
	 */
	public static String getMimeType(Context context, Uri uri) {
		String type = null;
		try {
			type = context.getContentResolver().getType(uri);
		} catch (Exception e) {
			// unknown provider
		}
		if (type == null) {
			// Lower-casing makes "scan.PDF" map to the same type as "scan.pdf".
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (!SSUtil.empty(extension)) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
			}
		}
		return type != null ? type : "*/*";
	}
}

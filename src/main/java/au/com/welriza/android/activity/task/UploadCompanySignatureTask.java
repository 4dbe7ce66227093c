/*
 * Resizes a chosen signature image within the configured maximum logo size and hands it on rather
 * than saving it. doInBackground packs the bytes and MIME type into a map and deletes the source
 * file, and onPostExecute posts them in an ImageUploadedEvent named SignatureImage. A null result
 * stands for every failure and posts no event.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ImageUploadedEvent;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.bitmap.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

public class UploadCompanySignatureTask extends WelriZaAsyncTaskWithDialog<Void, Map<String, Object>> {
	/**
	 * Keys shared by doInBackground and onPostExecute to read the map back.
	 */
	public static final String BYTES = "bytes";
	public static final String MIME = "mime";
	
	protected Uri imageUri;
	
	public UploadCompanySignatureTask() {
		super();
		
		setCancelable(false);
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}
	
	@Override
	protected Map<String, Object> doInBackground(AsyncTask<Void, Integer, Map<String, Object>> task, Void... args) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if(context == null) {
			return null;
		}
		
		try {
			int size = SettingsHelper.instance().getMaxLogoImageSize();
			byte[] bytes = BitmapUtils.resizeImage(context, imageUri, size);
			String mime = BitmapUtils.getImageMimeType(context, imageUri);
			
			//Create a map.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(BYTES, bytes);
			map.put(MIME, mime);
			
			//Clean up.
			StorageHelper.deleteFile(context, imageUri);
			
			return map;
		}
		catch(Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		if(result != null) {
			ImageUploadedEvent event = new ImageUploadedEvent("SignatureImage");
			event.setImageBytes((byte[])result.get(BYTES));
			event.setMimeType((String)result.get(MIME));
			EventHelper.post(event);
		}

		super.onPostExecute(result);
	}
}

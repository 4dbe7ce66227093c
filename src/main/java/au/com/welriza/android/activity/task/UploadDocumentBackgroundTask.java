/*
 * Replaces the tenant's document background with a chosen image, resized within 800 by 1120 and
 * the configured maximum background size. The new content, type and length are written to the
 * local tenant record, which is saved before the tenant's cached bitmaps are cleared and a sync
 * runs. Returns false when there is no context or any step throws, and true otherwise, even when
 * no tenant exists.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;
import au.com.welriza.android.util.bitmap.BitmapUtils;

/**
 * Run the resizing and upload of the document background image.
 * 
 */
public class UploadDocumentBackgroundTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {
	protected Uri imageUri;
	
	public UploadDocumentBackgroundTask() {
		super();
		
		setCancelable(false);
	}
	
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}
	
	@Override
	protected Boolean doInBackground(AsyncTask<Void, Integer, Boolean> task, Void... args) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if(context == null) {
			return false;
		}
		
		try {
			int size = SettingsHelper.instance().getMaxBackgroundImageSize();
			byte[] bytes = BitmapUtils.resizeImage(context, imageUri, 800, 1120, size);
			String mime = BitmapUtils.getImageMimeType(context, imageUri);
			
			Tenant tenant = Tenant.getTenant(context);
			if(tenant != null) {
				// The selected background id and name are cleared so the record describes only the
				// uploaded content, and the transparency-change flag is reset to null.
				tenant.setSelectedDocumentBackgroundId(null);
				tenant.setDocumentBackgroundName(null);				
				tenant.setDocumentBackgroundContent(bytes);				
				tenant.setDocumentBackgroundContentType(mime);
				tenant.setDocumentBackgroundSize((long)bytes.length);				
				tenant.setDocumentBackgroundTransparencyChangeAllowed(null);
				// Transparency is normalised: null, 0 or 100 become 50, while a value such as 30
				// is kept.
				if(tenant.getDocumentBackgroundTransparency() == null || tenant.getDocumentBackgroundTransparency() == 0 || tenant.getDocumentBackgroundTransparency() == 100) {
					tenant.setDocumentBackgroundTransparency(50);
				}
				
				DomainDBEntity.updateOrAdd(context, tenant);
				
				BitmapCache.instance().clear(tenant.getId());
				
				//Synchronise
				DatabaseSynchHelper.instance().runSync(context);
			}
			
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
}

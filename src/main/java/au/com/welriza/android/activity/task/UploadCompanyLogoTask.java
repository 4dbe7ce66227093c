/*
 * Turns a chosen image into the tenant's company logo. The image is resized within 700 by 300 and
 * the configured maximum logo size, then stored with its MIME type and byte length on the local
 * tenant record. After that the tenant's cached bitmaps are cleared and a sync runs, and the
 * Boolean result reports success.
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

public class UploadCompanyLogoTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {
	protected Uri imageUri;
	
	public UploadCompanyLogoTask() {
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
			int size = SettingsHelper.instance().getMaxLogoImageSize();
			byte[] bytes = BitmapUtils.resizeImage(context, imageUri, 700, 300, size);
			String mime = BitmapUtils.getImageMimeType(context, imageUri);
			
			Tenant tenant = Tenant.getTenant(context);
			// Without a tenant nothing is saved, yet the task still returns true.
			if(tenant != null) {
				tenant.setCompanyLogoContent(bytes);				
				tenant.setCompanyLogoContentType(mime);
				tenant.setCompanyLogoSize((long)bytes.length);
				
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

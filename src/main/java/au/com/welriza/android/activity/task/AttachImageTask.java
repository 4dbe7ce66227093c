package au.com.welriza.android.activity.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import au.com.welriza.android.event.AddingPictureErrorEvent;
import au.com.welriza.android.event.DocumentPicturesChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.bitmap.BitmapUtils;
import au.com.welriza.android.util.bitmap.IOUtils;

import java.util.Date;

/**
 * Resizes a picked image, stores it as an Image linked to a quote or invoice, then triggers a
 * sync. It returns true only if the image was stored.
 */
public class AttachImageTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {

	protected int type;
	protected String documentId;
	protected Uri imageUri;
	protected String comment;
	protected boolean printOnInvoice;
	protected boolean attachToInvoice;
	protected boolean printOnQuote;
	protected boolean attachToQuote;
	
	public AttachImageTask() {
		setCancelable(false);
	}
	
	public void setDocumentType(int type) {
		this.type = type;	
	}
	
	public void setDocumentId(String documentId) {
		this.documentId = documentId;	
	}
	
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;	
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setPrintOnInvoice(boolean printOnInvoice) {
		this.printOnInvoice = printOnInvoice;
	}
	
	public void setAttachToInvoice(boolean attachToInvoice) {
		this.attachToInvoice = attachToInvoice;
	}
	
	public void setPrintOnQuote(boolean printOnQuote) {
		this.printOnQuote = printOnQuote;
	}
	
	public void setAttachToQuote(boolean attachToQuote) {
		this.attachToQuote = attachToQuote;
	}
	
	@Override
	protected Boolean doInBackground(AsyncTask<Void, Integer, Boolean> task, Void... args) {
		// Get the application context so we can store the results
		final Context context = TaskHelper.getCurrentApplicationContext(this);
		// Check the context exists
		if (context == null) {
			// Can't store the results as we don't have a context
			return false;
		}
		try {
			// Resize received image
			int imageSize = SettingsHelper.instance().getImageSize();
			byte[] resizedImageData = BitmapUtils.resizeImage(context, imageUri, imageSize);
			// An image that fails to resize or comes back empty is dropped without posting an
			// error event.
			if (resizedImageData == null || resizedImageData.length == 0) {
				return false;
			}
			// Get image details from the uri
			String contentType = BitmapUtils.getImageMimeType(context, imageUri);
			String fileName = IOUtils.getFileName(context, imageUri);
			String displayName = IOUtils.getFileNameWithoutExtension(context, imageUri);
			// Create new image
			Image newImage = new Image();
			newImage.setContent(resizedImageData);
			newImage.setContentType(contentType);
			newImage.setSize((long) resizedImageData.length);
			newImage.setFilename(fileName);
			newImage.setName(displayName);
			newImage.setComment(comment);
			newImage.setPrintOnInvoice(printOnInvoice);
			newImage.setAttachToInvoice(attachToInvoice);
			newImage.setPrintOnQuote(printOnQuote);
			newImage.setAttachToQuote(attachToQuote);
			newImage.setCreationDate(new Date());	
			// Document type 1 is a quote, 2 is an invoice
			switch (type) {
				case 2: {
					// If the id is not found, a null document may be linked; the shown code does
					// not check for it.
					Invoice invoice = (Invoice) DomainDBEntity.getEntityForId(context, Invoice.class, documentId);
					newImage.setInvoice(invoice);
					break;
				}
				case 1: {
					Quote quote = (Quote) DomainDBEntity.getEntityForId(context, Quote.class, documentId);
					newImage.setQuote(quote);
					break;
				}
			}
			DomainDBEntity.updateOrAdd(context, newImage);
			
			// Synchronise 
			DatabaseSynchHelper.instance().runSync(context, false);
			EventHelper.post(new DocumentPicturesChangedEvent());
			return true;
		} catch (Exception e) {
			// Post error event
			EventHelper.post(new AddingPictureErrorEvent(e));			
		}
		return false;
	}
		
	/**
	 * Returns "" when there is no context or no matching row. The cursor is always closed.
	 */
	protected String getFileName(Uri uri) {
		// Get the application context
		final Context context = TaskHelper.getCurrentApplicationContext(this);
		// Check the context exists
		if (context == null) {
			return "";
		}
		String result = "";
		// Query the cursor and try the three possible desired fields
		String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME,
								MediaStore.Images.ImageColumns.TITLE,
								MediaStore.Images.ImageColumns.DATA	};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				// First check display name field for a value
				result = cursor.getString(0);
				if (SSUtil.empty(result)) {
					// If display name is missing, try the title field next
					result = cursor.getString(1);
				}
				if (SSUtil.empty(result)) {
					// If title is also missing, try the data field next
					result = cursor.getString(2);
				}
				
				// Assume result is in the form 'path / full file name' so
				// remove the path
				int filenameIndex = result.lastIndexOf('/');
				if (filenameIndex != -1) {
					result = result.substring(filenameIndex + 1);
				}
			}
		} catch (Exception e) {
			// Don't care
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
}

/*
 * Downloads images and document background images from the server in pages and saves them in the
 * local database. execute sends a request carrying the timestamp and the two start-from ids given
 * to the constructor, and passes the response to updateDB. It then records whether more of each
 * kind remain and the id reached. updateDB writes the received images in one transaction and drops
 * each saved image from the bitmap cache. Server-reported errors set syncFailed and message;
 * thrown exceptions are only logged.
 */
package au.com.welriza.android.service;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.db.sync.SyncRequestOutgoing;
import au.com.welriza.android.db.sync.SyncResponseOutgoing;
import au.com.welriza.android.db.sync.SyncResponseOutgoingJSONWrapper;
import au.com.welriza.android.model.DocumentBackgroundImage;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.bitmap.BitmapCache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class STImageLoadOperation extends GetDBChangesOperation {

	/**
	 * Paging state filled by execute from the response; it stays false and null until a successful
	 * execute.
	 */
	protected boolean moreImages = false;
	protected String lastImageId;
	protected boolean moreDocumentBackgroundImages = false;
	protected String lastDocumentBackgroundImageId;
	protected String startFromImageId;
	protected String startFromDocumentBackgroundImageId;
	protected Long timestamp;
	
	public STImageLoadOperation(Context context, String startFromImageId, String startFromDocumentBackgroundImageId, Long timestamp) {
		super(context);
		
		this.startFromImageId = startFromImageId;
		this.startFromDocumentBackgroundImageId = startFromDocumentBackgroundImageId;
		this.timestamp = timestamp;
	}

	public boolean isMoreImages() {
		return moreImages;
	}

	public void setMoreImages(boolean moreImages) {
		this.moreImages = moreImages;
	}

	public String getLastImageId() {
		return lastImageId;
	}

	public void setLastImageId(String lastImageId) {
		this.lastImageId = lastImageId;
	}

	public boolean isMoreDocumentBackgroundImages() {
		return moreDocumentBackgroundImages;
	}

	public void setMoreDocumentBackgroundImages(boolean moreDocumentBackgroundImages) {
		this.moreDocumentBackgroundImages = moreDocumentBackgroundImages;
	}

	public String getLastDocumentBackgroundImageId() {
		return lastDocumentBackgroundImageId;
	}

	public void setLastDocumentBackgroundImageId(String lastDocumentBackgroundImageId) {
		this.lastDocumentBackgroundImageId = lastDocumentBackgroundImageId;
	}

	@Override
	public void execute() {

		try {
			// Must be set before updateDB runs, since updateDB reads this.dbHelper for its DAOs
			// and connection source.
			dbHelper = DatabaseHelper.getHelper(context);

			SyncRequestOutgoing syncRequestOutgoing = new SyncRequestOutgoing();
			
			syncRequestOutgoing.setTimestamp(this.timestamp);
			syncRequestOutgoing.setStartFromImageId(this.startFromImageId);
			syncRequestOutgoing.setStartFromDocumentBackgroundImageId(this.startFromDocumentBackgroundImageId);
			
			NetworkResult networkResult = NetworkUtilitiesSpring.instance().databaseSyncOutgoing(context, syncRequestOutgoing);

			// A null result stores nothing, records no failure and leaves the paging fields as
			// they were.
			if(networkResult != null) {
				if (!networkResult.hasMessage()) {

					SyncResponseOutgoingJSONWrapper syncResponseOutgoingJSONWrapper = (SyncResponseOutgoingJSONWrapper) networkResult.getResult();

					SyncResponseOutgoing syncResponseOutgoing = syncResponseOutgoingJSONWrapper.getSyncResponseOutgoing();
					
					updateDB(syncResponseOutgoing);
					
					//images
					this.setMoreImages(syncResponseOutgoing.isMoreImages());
					// The last id is kept only while the server reports more images. When
					// isMoreImages is false it is cleared even if the response carries an id, so
					// here a non-null lastImageId means another page is pending.
					if(syncResponseOutgoing.getLastImageId() != null && syncResponseOutgoing.isMoreImages()) {
						this.setLastImageId(syncResponseOutgoing.getLastImageId());
					} else {
						this.setLastImageId(null);
					}
					
					//background images
					this.setMoreDocumentBackgroundImages(syncResponseOutgoing.isMoreDocumentBackgroundImages());
					// Same rule as for images: the id is kept only while more background images
					// are reported.
					if(syncResponseOutgoing.getLastDocumentBackgroundImageId() != null && syncResponseOutgoing.isMoreDocumentBackgroundImages()) {
						this.setLastDocumentBackgroundImageId(syncResponseOutgoing.getLastDocumentBackgroundImageId());
					} else {
						this.setLastDocumentBackgroundImageId(null);
					}
					
				} else {
					// The server's message text is kept for getMessage, and the paging fields keep
					// their earlier values.
					this.syncFailed = true;
					this.message = networkResult.getMessageText();
					
					Log.e("WelriZa", "Error in image load operation: " + this.message);
				}
			}
			
		} catch (Exception e) {
			Log.e("WelriZa", "Error in image load operation", e);
		}
	}
	
	@Override
	protected void updateDB(SyncResponseOutgoing dbSync) {
		try {
			final Dao imageDao = this.dbHelper.getImageDao();
			final Dao documentBackgroundImageDao = this.dbHelper.getDocumentBackgroundImageDao();
			
			// An exception escaping call rolls back every write of this batch. Exceptions inside
			// the per-image try blocks are caught there and do not roll anything back.
			TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {

					if(dbSync.getImages() != null) {
						Log.i("WelriZa", "Loading " + dbSync.getImages().size() + " images");
						for(Image image : dbSync.getImages()) {

							// Entries with null or empty base64 content are skipped and never
							// saved.
							if(image.getContentBase64() != null && image.getContentBase64().length() > 0) {

								try {
									// If decoding or the save throws, only this image is skipped
									// and the loop moves on to the next one.
									image.decodeContent();

									// Quote and invoice links are set as new objects carrying only
									// the ids from the response.
									if(image.getQuoteId() != null) {
										image.setQuote(new Quote(image.getQuoteId()));
									}
									if(image.getInvoiceId() != null) {
										image.setInvoice(new Invoice(image.getInvoiceId()));
									}
									
									imageDao.createOrUpdate(image);
									
									//make sure that image in cache is removed and will be reloaded
									BitmapCache.instance().clear(image.getId());
								} catch (Exception e) {
									//ignore possible binary decoding failure
								}
							}
						}
						// Set whenever the list is present, even if it was empty or every entry
						// was skipped.
						imagesChanged = true;
					}

					if(dbSync.getDocumentBackgroundImages() != null) {
						Log.i("WelriZa", "Loading " + dbSync.getDocumentBackgroundImages().size() + " document background images");
						for(DocumentBackgroundImage backgroundImage : dbSync.getDocumentBackgroundImages()) {

							if(backgroundImage.getContentBase64() != null && backgroundImage.getContentBase64().length() > 0) {

								try {
									backgroundImage.decodeContent();

									documentBackgroundImageDao.createOrUpdate(backgroundImage);
									
									//make sure that image in cache is removed and will be reloaded
									BitmapCache.instance().clear(backgroundImage.getId());
								} catch (Exception e) {
									//ignore possible binary decoding failure
								}
							}
						}
						documentBackgroundImagesChanged = true;
					}
					
					return null;
				}
			});
			
		} catch (Exception e) {
			// A failure getting a DAO or running the transaction is only logged; it does not set
			// syncFailed.
			Log.e("WelriZa", "Error during image load", e);
		}
	}
	
}

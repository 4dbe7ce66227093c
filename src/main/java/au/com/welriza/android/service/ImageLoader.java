/*
 * Loads server images in batches on one background thread and can resume from stored progress.
 * startImageLoad creates the single ImageLoader and its thread, held in static fields; while these
 * are set no second load starts, and run clears them in its finally block. Each batch is an
 * STImageLoadOperation, and after each successful batch the last ids and more-to-load flags go to
 * preferences. maybeRestartImageLoad reads these to continue an interrupted load, and
 * stopImageLoad asks the loader to abort between batches and waits for it.
 */
package au.com.welriza.android.service;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.event.SyncStartedEvent;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

/**
 * ImageLoader
 * 
 * Class for loading images from server in a background thread
 */
public class ImageLoader implements Runnable {

	public static final String TAG = "ImageLoader";
	
    private Context context;

	private Long timestamp;
    private String lastImageId;
    private String lastDocumentBackgroundImageId;
    
    private boolean abortImageLoad = false;
    
	/**
	 * Static handles of the one running load; a non-null thread is what isRunning reports as a
	 * load in progress.
	 */
	public static Thread loaderThread = null;
    public static ImageLoader loaderInstance = null;
	
    private ImageLoader(Context context, String lastImageId, String lastDocumentBackgroundImageId, Long timestamp) {
    	super();
    	this.context = context;
    	this.lastImageId = lastImageId;
    	this.lastDocumentBackgroundImageId = lastDocumentBackgroundImageId;
    	this.timestamp = timestamp;
	}

    /**
     * Resumes only when no thread is active, the preferences say more images remain and at least
     * one of the two last-loaded ids is non-empty; otherwise it returns false.
     */
    public static boolean maybeRestartImageLoad(Context context) {
    	if (loaderThread != null) {
    		return false;
    	}
    	
        if (PreferenceHelper.instance().getMoreImagesToLoad(context)) {
        	String lastImageId = PreferenceHelper.instance().getLastLoadedImageId(context);
        	String lastDocumentBackgroundImageId = PreferenceHelper.instance().getLastLoadedDocumentBackgroundImageId(context);
        	Long timestamp = PreferenceHelper.instance().getImageLoadTimestamp(context);
        	if (!SSUtil.empty(lastImageId) || (!SSUtil.empty(lastDocumentBackgroundImageId))) {
        		return startImageLoad(context, lastImageId, lastDocumentBackgroundImageId, timestamp);
        	}
        }
    	return false;
    }
    
    /**
     * Synchronized so that two callers cannot both pass the null check and start two threads.
     */
    public static synchronized boolean startImageLoad(Context context, String lastImageId, String lastDocumentBackgroundImageId, Long timestamp) {
    	if (loaderThread != null) {
    		return false;
    	}
    	
    	PreferenceHelper.instance().setImageLoadTimestamp(context, timestamp);
    	loaderInstance = new ImageLoader(context, lastImageId, lastDocumentBackgroundImageId, timestamp);
		loaderThread = new Thread(loaderInstance);
		loaderThread.start();
		return true;
    }
    
    /**
     * The abort flag is checked by run only between batches. This method polls every 500 ms for up
     * to 30 s, interrupts a thread still alive after that, and clears the static fields either
     * way.
     */
    public static synchronized void stopImageLoad() {
    	if ((loaderThread != null) && (loaderInstance != null)) {
    		loaderInstance.abort();
    		
        	try {
        		long time = System.currentTimeMillis();
        		while (loaderThread != null && loaderThread.isAlive()) {
        			Thread.sleep(500);
        			if ((System.currentTimeMillis() - time) > 30000) {
        				break; // Don't wait forever
        			}
        		}
        	} catch (Exception ex) {
        		// Ignore
        	} finally {
        		try {
	        		if (loaderThread != null && loaderThread.isAlive()) {
	        			loaderThread.interrupt();
	        		}
	        	} catch (Exception ex) {
	        		// Ignore
	        	} finally {
	        		loaderInstance = null;
	        		loaderThread = null;
	        	}
        	}
    	}
    }
    
    public static boolean isRunning() {
    	return (loaderThread != null);
    }
    
	protected void abort() {
    	abortImageLoad = true;
	}
	
	@Override
	public void run() {
    	// Uses the application context, not the context given to the constructor.
    	Context context = WelriZaApplication.getAppContextCanBeNull();
    	if (context == null) {
    		return;
    	}

    	try {
			sendBroadcastStart(context);
			
        	PreferenceHelper.instance().setImageLoadTimestamp(context, timestamp);
	    	// The first batch starts from the ids given at construction, and its progress is saved
	    	// before the loop, so a later restart continues after it.
	    	STImageLoadOperation syncOperation = loadImages(context, lastImageId, lastDocumentBackgroundImageId, timestamp);
	    	if ((syncOperation != null) && (!syncOperation.syncFailed())) {
	        	PreferenceHelper.instance().setMoreImagesToLoad(context, syncOperation.isMoreImages());
	        	PreferenceHelper.instance().setMoreDocumentBackgroundImagesToLoad(context, syncOperation.isMoreDocumentBackgroundImages());
	        	PreferenceHelper.instance().setLastLoadedImageId(context, syncOperation.getLastImageId());
	        	PreferenceHelper.instance().setLastLoadedDocumentBackgroundImageId(context, syncOperation.getLastDocumentBackgroundImageId());
		    	// Each pass loads the next batch from the previous batch's last ids. The loop ends
		    	// when neither kind has more, when a batch fails or is null (server unreachable or
		    	// exception), or on abort, which also resets the flag.
		    	while ((syncOperation != null) && (!syncOperation.syncFailed()) && ((syncOperation.isMoreImages()) || (syncOperation.isMoreDocumentBackgroundImages()))) {
		    		if (abortImageLoad) {
		    			abortImageLoad = false;
		    			break; // Stop loading images
		    		}
		    		sendBroadcastStart(context);
		    		syncOperation = loadImages(context, syncOperation.getLastImageId(), syncOperation.getLastDocumentBackgroundImageId(), timestamp);
		    		if ((syncOperation != null) && (!syncOperation.syncFailed())) {
		    			// Broadcast image change so that update of UI can be done
		    			SyncCompletedEvent ev = new SyncCompletedEvent();
		    			ev.addChange("SyncImagesChanged");
		    			EventHelper.post(ev);
			        	PreferenceHelper.instance().setMoreImagesToLoad(context, syncOperation.isMoreImages());
			        	PreferenceHelper.instance().setMoreDocumentBackgroundImagesToLoad(context, syncOperation.isMoreDocumentBackgroundImages());
			        	PreferenceHelper.instance().setLastLoadedImageId(context, syncOperation.getLastImageId());
			        	PreferenceHelper.instance().setLastLoadedDocumentBackgroundImageId(context, syncOperation.getLastDocumentBackgroundImageId());
		    		}
		    	}
	    	}
    	} catch (Throwable ex) {
    		Log.e(TAG, "Loading images failed", ex);
    	} finally {
			// Posts the completion event for both image kinds and clears the static fields even
			// after an error, so a new load can start.
			sendBroadcastComplete(context);
			loaderInstance = null;
			loaderThread = null;
    	}
	}
	
	/**
	 * Returns null when the server is unreachable or the operation throws; run treats null as the
	 * end of loading.
	 */
	protected STImageLoadOperation loadImages(Context context, String lastImageId, String lastDocumentBackgroundImageId, Long timestamp) {
		STImageLoadOperation imageLoadOp = null;
		
		if (NetworkUtilitiesSpring.instance().isReachable(context)) {
			try {
				imageLoadOp = new STImageLoadOperation(context, lastImageId, lastDocumentBackgroundImageId, timestamp);
				imageLoadOp.execute();
			} catch (Exception ex) {
				Log.e(TAG, "Error when loading images", ex);
				imageLoadOp = null;
			}
		}
		return imageLoadOp;
	}

	protected void sendBroadcastStart(Context context) {
		EventHelper.post(new SyncStartedEvent());
	}

	protected void sendBroadcastComplete(Context context) {
    	SyncCompletedEvent ev = new SyncCompletedEvent();
    	ev.addChange("SyncImagesChanged");
    	ev.addChange("SyncDocumentBackgroundImagesChanged");
		EventHelper.post(ev);
	}
}

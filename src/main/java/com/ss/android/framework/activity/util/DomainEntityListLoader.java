package com.ss.android.framework.activity.util;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ss.android.framework.util.AlphanumComparator;

import java.util.Comparator;

/**
 * Loader that caches its result, reloads on content or relevant configuration change, and
 * unregisters its broadcast receiver on reset.
 */
public abstract class DomainEntityListLoader<D> extends AsyncTaskLoader<D> {

   protected final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

   // Supplies the receiver that observes data changes
   protected abstract BroadcastReceiver getDataObserver();

   // We hold the data locally so that we can correctly process its lifecycle
   protected D mData;

   // Receiver for data changes, unregistered on reset
   protected BroadcastReceiver dataObserver;

   // Sorting comparator
   public Comparator<DomainEntityListEntry> ENTRY_ALPHA_COMPARATOR = new AlphanumComparator();

   /**
    * Constructor
    * @param context - Your application or activity context
    */
   public DomainEntityListLoader(Context context) {
      super(context);
   }

   /**
    * Delivers the loaded data if the loader is started and releases
    * resources of data that is no longer used.
    */
   @Override
   public void deliverResult(D data) {

      // The loader has been reset, so release the incoming data
      if (isReset()) {
         // Data arriving after reset is released, but it is still stored and the old data handled
         // below.
         if (data != null) {
            onReleaseResources(data);
         }
      }

      // Hang on to the old data so it doesn't get garbage collected
      D oldData = mData;
      // Old data is kept until the new data has been delivered, then released.
      mData = data;

      // Deliver the result if current, otherwise
      // fall through to cleanup
      if (isStarted()) {
         super.deliverResult(data);
      }

      // If things have changed and there is old data not currently
      // being used, then go ahead and release the resources
      if (oldData != null && oldData != data) {
         onReleaseResources(oldData);
      }
   }

   /**
    * If the current data is available, we will deliver it immediately
    * then check to see if a new load is necessary
    *
    * Note that we will force a reload if any of the devices configs
    * which might affect how our data is managed are changed.
    *
    * You generally don't need to override this method unless you
    * require additional resources from your calling context
    */
   @Override
   protected void onStartLoading() {

      if (mData != null) {
         // Cached data is shown immediately even if a reload follows.
         deliverResult(mData);
      }

      if (dataObserver == null)
         dataObserver = getDataObserver();

      // See if there is any configuration change which forces a reload
      boolean configChanged = mLastConfig.applyNewConfig(getContext().getResources());

      // Reloads if content changed while stopped, nothing is cached yet, or a relevant
      // configuration changed.
      if (takeContentChanged() || mData == null || configChanged) {
         forceLoad();
      }
   }

   /**
    * When the loader is stopped we need to hold onto our data but we can
    * cancel our current load if one was in progress.
    *
    * You generally don't need to override this method
    */
   @Override
   protected void onStopLoading() {

      // Keeps mData so it can be redelivered when loading starts again.
      cancelLoad();
   }

   /**
    * Handles a request to cancel a load, then release any resources
    *
    * You generally don't need to override this method unless you
    * hold resources which need to be released outside the UI Thread.
    */
   @Override
   public void onCanceled(D data) {

      super.onCanceled(data);

      // Results of a cancelled load are never delivered, so they are released here.
      onReleaseResources(data);
   }

   /**
    * Handles a request to reset the loader and release resources
    *
    * You generally don't need to override this method unless you
    * hold resources which need to be released outside the UI Thread.
    */
   @Override
   protected void onReset() {

      super.onReset();

      // Ensure the loader is stopped
      onStopLoading();

      // Release all previously saved data
      if (mData != null) {
         onReleaseResources(mData);
         mData = null;
      }

      // Unregister the observer
      if (dataObserver != null) {

         // Assumes the receiver was registered with LocalBroadcastManager.
         LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dataObserver);
         dataObserver = null;
      }
   }

   /**
    * Called when the data is no longer needed
    * @param data The data to be released
    */
   protected void onReleaseResources(D data) {
   }

}

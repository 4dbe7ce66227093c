package com.ss.android.framework.service;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.welriza.android.service.DatabaseSyncOperation;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Background service that takes care of database synchronization with remote services.
 * Consumers must use the execute method to inform the service that database synchronization must take place.
 * Synchronization may also be suspended/resumed, which is useful when implementations use custom locking
 * strategies in order to avoid conflicts.
 * 
 *
 */
public abstract class AbstractDatabaseSynchService extends Service {
    public static final String TAG = "DatabaseSyncService";

    private boolean isRunning = false;
    private boolean active = false;

    /**
     * One permit: held by a running sync, and briefly by suspend to wait for that sync to finish.
     */
    private Semaphore lock = new Semaphore(1);

    public static final String SYNC_START = "SyncStart";
    public static final String SYNC_COMPLETE = "SyncComplete";
    public static final String SYNC_FAILED = "SyncFailed";
    public static final String SYNC_MESSAGE = "SyncMessage";
    public static final String SYNC_MESSAGE_CODE = "SyncMessageCode";

    protected boolean suspended = false;

    private int suspendCount = 0;

    // Number of run requests received while a synchronization was active
    private int runRequestCount = 0;

    /**
     * A flag indicating that images are being loaded. While set, the synch service skips synchronization.
     */
    protected boolean imageLoadInProgress = false;

    protected boolean manualRunRequested = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (!isRunning) {
            isRunning = true;
            Log.i(TAG, "Database synch service starting");
            Thread syncThread = new Thread(new BackgroundThread());
            syncThread.start();
        }

        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        isRunning = false;
        notify();
        Log.i(TAG, "Database synch service stopping");
    }

    protected void sendBroadcastStart(DatabaseSyncOperation op) {
        Intent completeIntent = new Intent(SYNC_START);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(completeIntent);
    }

    protected void sendBroadcastComplete(DatabaseSyncOperation op) {
        if (op.syncFailed()) {
            sendBroadcastSyncFailed(op);
        }
        Intent completeIntent = new Intent(SYNC_COMPLETE);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(completeIntent);
    }

    public void sendBroadcastSyncFailed(DatabaseSyncOperation op) {
        Intent msgIntent = new Intent(SYNC_FAILED);
        if (op != null) {
            msgIntent.putExtra(SYNC_MESSAGE_CODE, op.getMessageCode());
            msgIntent.putExtra(SYNC_MESSAGE, op.getMessage());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgIntent);       
    }

    /**
     * Inform the thread that the database synch should execute.
     * While a synchronization is active, the request is counted so that it runs again afterwards.
     * 
     */
    public synchronized void execute() {
        // Requests arriving during a sync are counted so the worker loop runs again right
        // afterward rather than waiting a full interval.
        if (active) {
            runRequestCount++;
        } else {
            manualRunRequested = true;
            notify();
        }

    }

    /**
     * Suspension and image loading drop the request, which includes any pending manual request,
     * until the next cycle.
     */
    protected void executeInternal() {
        if (suspended) {
            // Just consume
            return;
        }

        if (imageLoadInProgress) {
            return;
        }

        // manualRunRequested only matters when a subclass's shouldRun returns false.
        if (shouldRun() || manualRunRequested) {
            manualRunRequested = false;
            runDBSync(false);
        }
    }

    /**
     * Runs the database sync operation.
     * 
     * @param forceRun A flag indicating a forced run, passed on to getDatabaseSyncOperation.
     * 
     * @return True if the synchronization was attempted, false if the network was unavailable or the
     * lock could not be acquired.
     */
    public boolean runDBSync(boolean forceRun) {
        return runDBSync(forceRun, null);
    }

    /**
     * Runs the database sync operation.
     * 
     * @param forceRun A flag indicating a forced run, passed on to getDatabaseSyncOperation.
     * @param params Optional parameters for database sync.
     * 
     * @return True if the synchronization was attempted, false if the network was unavailable or the
     * lock could not be acquired.
     */
    public boolean runDBSync(boolean forceRun, Map<String, Object> params) {
        // active stays set for the whole call so execute counts requests instead of notifying;
        // every return path clears it.
        active = true;

        boolean networkOk = isNetworkAvailable();
        DatabaseSyncOperation op = null;
        if (networkOk) {
            if (lock.tryAcquire()) {
                try {
                    Log.v(TAG, "Synchronizing database...");
                    op = getDatabaseSyncOperation(forceRun, params);
                    if (op != null) {
                        sendBroadcastStart(op);
                        executeSyncOperation(op);
                    } else {
                        Log.e(TAG, "Error during database synchroniziation. No sync operation found");
                    }
                } catch (Exception ate) {
                    Log.e(TAG, "Error in database synch service", ate);
                } finally {
                    // Notify activities that the sync finished, whatever the outcome
                    try {
                        // Runs even when op is null; sendBroadcastComplete then throws on
                        // op.syncFailed, and that failure is only logged.
                        sendBroadcastComplete(op);
                    } catch (Exception ex) {
                        Log.v(TAG, "Send synchronizing completed broadcast failed");
                    }
                    Log.v(TAG, "Synchronizing database completed");

                    lock.release();
                }
            } else {
                // Just return without lock
                active = false;
                // Another sync holds the lock or suspend is waiting on it, so this run is skipped.
                return false;
            }
        } else {       
            // A null op sends a failure broadcast without a message or code.
            sendBroadcastSyncFailed(null);
            active = false;
            return false;
        }

        active = false;
        return true;
    }

    /**
     * Executes the potential long sync operation. By default, the method is non-cancellable.
     * 
     * @param op The operation to execute.
     */
    protected void executeSyncOperation(DatabaseSyncOperation op) {
        // Execute by default non-cancellable
        op.execute();
    }

    /**
     * Releases the sync. semaphore.
     */
    public void releaseLock() {
        // Gives back a permit; calling this without a matching acquire raises the permit count
        // above one and lets syncs overlap.
        lock.release();
    }

    /**
     * Suspends database synchronization, waiting at most timeout milliseconds for a running
     * synchronization to finish.
     * 
     * @param timeout The number of milliseconds to wait at most.
     * @return True if the synch. service was suspended, false otherwise (left running).
     */
    public synchronized boolean suspend(long timeout) {
        boolean acq = false;
        try {
            acq = lock.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            if (acq) {
                suspendCount++;
                suspended = true;
                Log.v(TAG, "Synchronization service suspended");
                lock.release();
            }
        } catch (InterruptedException ex) {
            // ignore
        }
        return acq;
    }

    /**
     * Resumes database synchronization.
     */
    public synchronized void resume() {
        // Extra resume calls are clamped at zero so the counter never goes negative.
        suspendCount--;
        if (suspendCount <= 0) {
            suspendCount = 0;
            suspended = false;
            Log.v(TAG, "Synchronization service resumed");
        }
    }
    
    /**
     * Checks if the network is available, usually for preparing database sync operations.
     * 
     * @return True if network can be accessed, false otherwise.
     */
    public abstract boolean isNetworkAvailable();
    
    /**
     * Returns true if the synch service should be active. Subclasses may specify when synch should be run.
     * 
     * @return True if the synch service should run, false otherwise.
     */
    public boolean shouldRun(){
        return true;
    }

    /**
     * Returns the database synch. operation that will be performed.
     * 
     * @param forceRun A flag indicating if this call has been a results of a forced run.
     * @param params Optional parameters for this sync.
     * 
     * @return The sync. operation to execute.
     */
    protected abstract DatabaseSyncOperation getDatabaseSyncOperation(boolean forceRun, Map<String, Object> params);

    /**
     * The background thread that will handle database synchronization. By default database synchronization
     * takes place every 10 minutes.
     * 
     */
    private class BackgroundThread implements Runnable {
        public void run() {
            // Background priority keeps sync work from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Run until the service is stopped
            while (isRunning) {
                // Set to 1 so the inner loop runs at least once per wakeup.
                runRequestCount = 1;
                while (runRequestCount > 0) { // Rerun while requests came in during the last run
                    runRequestCount = 0;
                    Log.d(TAG, "Running database synch service");
                    executeInternal();
                }

                synchronized (AbstractDatabaseSynchService.this) {
                    try {
                        // Wakes after the sync interval or earlier through notify from execute or
                        // onDestroy.
                        AbstractDatabaseSynchService.this.wait(getSyncInterval());
                    } catch (InterruptedException ex) {
                        // Continue
                    }
                }
            }
            isRunning = false;
            Log.i(TAG, "Database synch service stopped");
        }
    };

    protected int getSyncInterval() {
        // 600 * 1000 ms = 10 minutes between periodic runs.
        return 600 * 1000;
    }
}

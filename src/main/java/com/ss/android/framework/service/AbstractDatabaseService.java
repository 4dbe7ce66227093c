package com.ss.android.framework.service;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedList;

/**
 * Runs queued DatabaseOperations one after another on a single background thread while the service
 * is alive.
 */
public abstract class AbstractDatabaseService extends Service {
    public static final String TAG = "DatabaseService";
    
    /**
     * Guards against starting a second thread when onStartCommand is called again.
     */
    private boolean isRunning = false;
    
    // By default database operations always run on a single thread
    private LinkedList<DatabaseOperation> operationsQueue = new LinkedList<DatabaseOperation>();

    /**
     * Set by execute so a wake request made while the worker is busy is not missed.
     */
    private boolean wakePending = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (! isRunning) {
            isRunning = true; 
            Log.i(TAG, "Database synch service starting");
            Thread syncThread = new Thread(new BackgroundThread());
            syncThread.start();
        }        
                
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
   
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Wakes the worker so it sees isRunning as false and exits its loop.
        notify();
        Log.i(TAG, "Database service stopping");
    }
    
    /**
     * Inform the thread that it should run again.
     */
    public synchronized void execute() {
        wakePending = true;
        notify();
    }

    private synchronized DatabaseOperation pollOperation() {
        return operationsQueue.poll();
    }
    
    protected void doOperations() {
        // Execute database operations in order they came. This allows for custom implementations
        // to support commit/rollback strategies through application logic.
        DatabaseOperation nextOp = pollOperation();
        while (nextOp != null) {           
            nextOp.execute();
            nextOp = pollOperation();
        }
    }
    
    /**
     * Only enqueues the operation; call execute to wake the worker.
     */
    public synchronized void addOperation(DatabaseOperation op) {
        operationsQueue.add(op);
    }
    
    /**
     * The background thread that will handle database operations.
     * 
     */
    private class BackgroundThread implements Runnable {
        public void run() {
            // Run until the service is stopped
            while(isRunning) {                                
                doOperations();
                
                synchronized(AbstractDatabaseService.this) {
                    try {
                        // Waits with no timeout, so only notify from execute or onDestroy resumes
                        // the worker.
                        while (isRunning && !wakePending) {
                            AbstractDatabaseService.this.wait();
                        }
                    } catch (InterruptedException ex) {
                        // Continue
                    }
                    wakePending = false;
                }
            }
            Log.i(TAG, "Database service stopped");
        }
    };
}

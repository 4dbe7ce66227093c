/*
 * Declares a sync run to execute, plus queries for its reset, failure and message outcome.
 */
package com.ss.android.framework.service;

public interface DatabaseSyncOperation {
        
    public void execute();
    
    public boolean isReset();

    public boolean syncFailed();
    
    public String getMessage();
    
    public int getMessageCode();
}

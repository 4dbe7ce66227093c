package com.ss.android.framework.service;

/**
 * A unit of work run in order by AbstractDatabaseService on its worker thread.
 */
public interface DatabaseOperation {
    
    /**
     * Executes a database operation.
     */
    public void execute();
}

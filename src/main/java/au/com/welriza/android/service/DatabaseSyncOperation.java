/*
 * Contract for a sync step: call execute(), then read its failure, message and reset state.
 */
package au.com.welriza.android.service;

public interface DatabaseSyncOperation {

	public abstract boolean syncFailed();

	public abstract int getMessageCode();

	public abstract String getMessage();
	
	public abstract boolean isReset();

	public abstract void execute();

}

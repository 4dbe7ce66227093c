/*
 * Has no fields; its arrival alone signals that a sync started.
 */
package au.com.welriza.android.event;

public class SyncStartedEvent {
}

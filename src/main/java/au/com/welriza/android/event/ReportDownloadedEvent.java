/*
 * Adds no members to DocumentDownloadedEvent, giving report downloads their own event type.
 */
package au.com.welriza.android.event;

public class ReportDownloadedEvent extends DocumentDownloadedEvent {


}

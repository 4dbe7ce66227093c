/*
 * Holds one sync request in a public field named after its class; the field and both accessors
 * share the same reference.
 */
package au.com.welriza.android.db.sync;

public class SyncRequestIncomingJSONWrapper {

  public SyncRequestIncomingJSONWrapper(SyncRequestIncoming incoming) {
    super();

    this.SyncRequestIncoming = incoming;
  }

  public SyncRequestIncoming SyncRequestIncoming;

  /**
   * @return the SyncRequestIncoming
   */
  public SyncRequestIncoming getSyncRequestIncoming() {
    return SyncRequestIncoming;
  }

  /**
   * @param i
   *          the SyncRequestIncoming to set
   */
  public void setSyncRequestIncoming(SyncRequestIncoming i) {
    this.SyncRequestIncoming = i;
  }
}

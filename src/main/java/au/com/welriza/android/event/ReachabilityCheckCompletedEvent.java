/*
 * Carries a server reachability result; the flag starts true, so an event left unset reads as
 * reachable.
 */
package au.com.welriza.android.event;

public class ReachabilityCheckCompletedEvent {
    protected boolean serverReachable = true;

    public boolean getServerReachable() {
        return serverReachable;
    }

    public void setServerReachable(final boolean serverReachable) {
        this.serverReachable = serverReachable;
    }


}

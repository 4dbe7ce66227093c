/*
 * Database sync service built on the framework's sync service. It runs only while the
 * automatic-sync preference is on, spaces runs by a preference-driven interval, and treats the
 * network as available when NetworkUtilitiesSpring reports it reachable. Each sync operation it
 * builds applies a reset flag that can be requested once through the preferences. A local binder
 * hands bound clients this service instance, and a start intent with the EXECUTE extra set to true
 * triggers an immediate run. After a reset sync, the operation is run again up to twice, with
 * growing pauses, while there is still no current user.
 */
package au.com.welriza.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.PreferenceHelper;

import com.ss.android.framework.service.AbstractDatabaseSynchService;

import java.util.Map;

public class DatabaseSynchService extends AbstractDatabaseSynchService {
    protected Map<String, Object> extraParameters;

    /**
     * Start-intent boolean extra; when it is true, onStartCommand calls execute() after the base
     * class has handled the start.
     */
    public static final String EXECUTE = "execute";

    public class DBSynchBinder extends Binder {
        public DatabaseSynchService getService() {
            return DatabaseSynchService.this;
        }
    }

    private final IBinder mBinder = new DBSynchBinder();

    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The base class handles the start first, and its return value is passed back unchanged.
        int returnVal = super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            boolean execute = intent.getBooleanExtra(EXECUTE, false);
            if (execute) {
                execute();
            }
        }

        return returnVal;
    }


    @Override
    public boolean shouldRun() {

        return PreferenceHelper.instance().getAutomaticSynch(getApplicationContext());
    }

    /**
     * Sync interval in milliseconds, at least 10 minutes.
     */
    @Override
    protected int getSyncInterval() {

        // get value from settings preference
        int updateMinutes = PreferenceHelper.instance().getSynchFrequencyInMinutes(getApplicationContext());
        // A stored value below 10 is raised to 10. For example, 5 becomes 10, giving 600000 ms,
        // while 30 stays 30, giving 1800000 ms.
        if (updateMinutes < 10) {
            updateMinutes = 10;
        }

        return updateMinutes * 60 * 1000; // minutes to milliseconds
    }

    @Override
    public boolean isNetworkAvailable() {

        return NetworkUtilitiesSpring.instance().isReachable(getApplicationContext());
    }

    @Override
    protected DatabaseSyncOperation getDatabaseSyncOperation(boolean reset, Map<String, Object> parameters) {

        Context context = WelriZaApplication.getAppContextCanBeNull();
        if (context != null) {
            // The stored reset request is used up here. It forces reset on and is then cleared
            // whether or not it was set, so it affects one sync only. With no app context, the
            // caller's reset value is kept.
            if (PreferenceHelper.instance().getResetContentNextSync(context)) {
                reset = true;
            }
            PreferenceHelper.instance().setResetContentNextSync(context, false);
        }

        // Keeps the parameters of the most recently built operation.
        this.extraParameters = parameters;
        return new STDatabaseSynchOperation(this, reset, parameters);
    }

    protected STImageLoadOperation getImageLoadOperation(String url, String sessionId, Long companyId) {
        return new STImageLoadOperation(this, url, sessionId, companyId);
    }

    @Override
    protected void executeSyncOperation(DatabaseSyncOperation syncOperation) {

        super.executeSyncOperation(syncOperation);

        if (syncOperation.isReset()) {
            // after a reset, run the sync again while no current user is available yet
            try {
                // Pauses before checking for a current user. Interruptions are ignored, so the
                // retry sequence still continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            AppUser user = AppUser.getCurrentUser(getApplicationContext());
            // If there is still no user, the same operation is rerun after 2 s, and once more
            // after a further 5 s, at most.
            if (user == null) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                super.executeSyncOperation(syncOperation);
                user = AppUser.getCurrentUser(getApplicationContext());
                if (user == null) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                    super.executeSyncOperation(syncOperation);
                }
            }
        }
    }
}

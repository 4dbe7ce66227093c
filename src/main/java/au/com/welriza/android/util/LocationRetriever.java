package au.com.welriza.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Determines and retrieves users last known location.
 */
public class LocationRetriever {

	public static final String ADDRESS_RETRIEVED = "LocationRetrieved";
	public static final String ADDRESS = "RetrievedAddress";
	private static final int ONE_MINUTE = 1000 * 60 * 1;
	protected Context context;
	protected LocationManager locationManager;
	protected Location currentBestLocation;
	/**
	 * Run window in milliseconds, checked against startTime both here and in the listener.
	 */
	protected long timeToRun = 5000;
	protected long startTime = 0;
	protected boolean stopped = false;
	
	
	/**
	 * Initialize LocationRetriever for the specified application context.
	 * @param context The current application environment.
	 */
	public LocationRetriever(Context context) {
		super();
		this.context = context;
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public long getTimeToRun() {
		return timeToRun;
	}
	
	/** 
	 * Specifies the amount of time in milliseconds location retriever is set to run.
	 * Default is 5000.
	 * @param timeToRun
	 */
	public void setTimeToRun(long timeToRun) {
		this.timeToRun = timeToRun;
	}
	
	/**
	 * Returns true if amount of time since the last start is greater than amount of time configured to run.
	 * @return True if amount of time since last start greater than amount of time to run is set configured.
	 */
	public boolean isExpired() {
		// Before the first start, startTime is 0, so this is true at once.
		return ((System.currentTimeMillis() - startTime) > timeToRun);
	}
	
	/**
	 * Returns true if retriever retriever has been stopped by the stop method.
	 * @return True if stop() method has been called; otherwise 'false'.
	 */
	public boolean isStopped() {
		return stopped;
	}
    
	/**
	 * Starts the location retriever.  Information is obtained asynchronously as it becomes available.
	 */
    public void start() {
    	stopped = false;
    	startTime = System.currentTimeMillis();
    	
    	// Register the listener with the Location Manager to receive location updates
    	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
    	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
    }
    
    /**
     * Stops the location retriever.  Call to stop will stop location retriever even if amount of time specified
     * by setTimeToRun or default of 5000 has not yet expired.
     */
    public void stop() {
    	stopped = true;
    	locationManager.removeUpdates(locationListener);
    }
    
    /**
     * Returns the most recent best guess at the users current location.
     * 
     * Note -- Results may not be available until LocationRetriever has been running for a few milliseconds.
     * 
     * @return Current best result.
     */
    public Location getResult() {
    	return currentBestLocation;
    }
    
    /**
     * Returns an integer 0 to 100 representing the percent of the run time that has elapsed since the last start.
     * @return 0 to 100; 100 once the run time has expired.
     */
    public int getPercentElapsed() {
    	long timeRan = System.currentTimeMillis() - startTime;
    	if (timeRan >= timeToRun)
    		return 100;
    	return Double.valueOf((double)timeRan / timeToRun * 100).intValue();
    }
    
    // Define a listener that responds to location updates
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	if (isBetterLocation(location)) {
        		currentBestLocation = location;
        	}
        	// Updates stop only on the first fix after expiry, so without further fixes the
        	// listener stays registered until stop().
        	if (System.currentTimeMillis() - startTime > timeToRun) {
        		locationManager.removeUpdates(this);
        	}
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };
    
    /**
     * Defines the criteria for determining whether a new fix is more accurate than the current fix.
     * @param currentFix New fix
     * @return True if new location is more accurate than the old. Otherwise false.
     */
    protected boolean isBetterLocation(Location currentFix) {
		if (currentBestLocation == null) { 
			// A new location is always better than no location 
			return true; 
		}
		
		// Check whether the new location fix is newer or older 
		long timeDelta = currentFix.getTime() - currentBestLocation.getTime(); 
		boolean isSignificantlyNewer = timeDelta > ONE_MINUTE; 
		boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE; 
		boolean isNewer = timeDelta > 0;
		
		// If it's been more than one minute since the current location, use the new location 
		// because the user has likely moved 
		if (isSignificantlyNewer) { 
			return true; 
		// If the new location is more than one minute older, it must be worse 
		} else if (isSignificantlyOlder) { 
			return false; 
		} 
		
		// Check whether the new location fix is more or less accurate 
		int accuracyDelta = (int) (currentFix.getAccuracy() - currentBestLocation.getAccuracy()); 
		
		boolean isLessAccurate = accuracyDelta > 0; 
		boolean isMoreAccurate = accuracyDelta < 0; 
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider 
		boolean isFromSameProvider = isSameProvider(currentFix.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy 
		if (isMoreAccurate) { 
			return true; 
		} else if (isNewer && !isLessAccurate) { 
			return true; 
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { 
			return true; 
		}

		return false;
	}
    
    /**
	 * Checks whether two providers are the same 
	 */ 
	private boolean isSameProvider(String provider1, String provider2) { 
		if (provider1 == null) { 
			return provider2 == null;
		}
		return provider1.equals(provider2); 
	}
    
}

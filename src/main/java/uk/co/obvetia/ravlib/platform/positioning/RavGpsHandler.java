package uk.co.obvetia.ravlib.platform.positioning;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import uk.co.obvetia.ravlib.platform.network.RavError;

/**
 * Wraps a single Android location provider and passes its fixes and provider-disabled errors to a
 * RavGpsListener.
 */
public class RavGpsHandler {
	
	private RavGpsListener mLocationListener;
	private Location mMostRecentLocationUpdate;
	private boolean mOneShot = false;
	private int mUpdatePeriod;
	/**
	 * Set when start() finds the provider disabled. onProviderEnabled then retries start() with
	 * the same one-shot setting.
	 */
	private boolean mPendingStart = false;
	private boolean mRegisteredForPositioning = false;
	private LocationManager mAndroidLocationManager;
	private String mProvider;
	private Context mContext;
	
	/**
	 * 60 * 1000 = 60000 ms between updates.
	 */
	private final int DEFAULT_UPDATE_PERIOD = 60*1000; // 1 minute
	
	public RavGpsHandler(RavGpsListener aListener, Context aContext, String aProvider) {
		mContext = aContext;
		mLocationListener = aListener;
		mProvider = aProvider;
		mUpdatePeriod = DEFAULT_UPDATE_PERIOD;
		
		mAndroidLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void setUpdatePeriod(int aMillseconds) {
		// We could consider having a minimum time here also
		mUpdatePeriod = aMillseconds;
	}

	public void stop() {
		unRegisterForUpdates();
		mPendingStart = false;
		mOneShot = true;
	}
	
	public Location getRetrievedLocation() {
		return mMostRecentLocationUpdate;
	}
	
	public void start(boolean aOneShot) {
		mOneShot = aOneShot;
		mPendingStart = false;
		
		// If the provider is disabled, the error is reported at once and the start is deferred
		// until the provider comes on; the registration is what hears that.
		if (!mAndroidLocationManager.isProviderEnabled(mProvider)) {
			mLocationListener.onLocationError(new RavError(RavError.DOMAIN_LOCATION, RavPositioningConstants.ERROR_PROVIDER_DISABLED));
			mPendingStart = true;
		}
		registerForUpdates();
	}
	
	public Location getLastLocation() {
		return mAndroidLocationManager.getLastKnownLocation(mProvider);
	}
	
	/****************************************************************************
	 * PRIVATE IMPLEMENTATION
	 ****************************************************************************/
	
	private LocationListener mAndroidLocationListener = new LocationListener() {
		
		public void onLocationChanged(Location aLocation) {
			// A one-shot request unregisters before it stores and forwards the fix.
			if (mOneShot) {
				stop();
			}
			mMostRecentLocationUpdate = aLocation;
			mLocationListener.onLocationUpdated(aLocation.getLatitude(), aLocation.getLongitude());
		}
		
		public void onProviderDisabled(String provider) {
			// Reported once; the start then waits for the provider to come back.
			if (!mPendingStart) {
				mPendingStart = true;
				mLocationListener.onLocationError(new RavError(RavError.DOMAIN_LOCATION, RavPositioningConstants.ERROR_PROVIDER_DISABLED));
			}
		}
		
		public void onProviderEnabled(String provider) {
			if (mPendingStart) {
				start(mOneShot);
			}
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) { 
			// NOP
		}
	};

	private void registerForUpdates() {
		if (!mRegisteredForPositioning) {
			// A one-shot request uses a minimum time of 0 to get the first fix quickly. The
			// minimum distance is always 0.
			mAndroidLocationManager.requestLocationUpdates(mProvider, (mOneShot ? 0 : mUpdatePeriod), 0, mAndroidLocationListener);
			mRegisteredForPositioning = true;
		}
	}
	
	private void unRegisterForUpdates() {
		if (mRegisteredForPositioning) {
			mAndroidLocationManager.removeUpdates(mAndroidLocationListener);
			mRegisteredForPositioning = false;
		}
	}

	/**
	 * 1000 * 60 * 2 = 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Determines whether one Location reading is better than the current Location fix
	  * @param newLocation  The new Location that you want to evaluate
	  * @param previousBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location newLocation, Location previousBestLocation) {
		boolean retval = false;
		
		if (previousBestLocation == null) {
	    	// A new location is always better than no location
	    	retval = true;
	    } 
	    else {
			// Check whether the new location fix is newer or older
			long timeDelta = newLocation.getTime() - previousBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
	
			if (isSignificantlyNewer) {
				// If it's been more than two minutes since the current location,
				// use the new location because the user has likely moved
				retval = true;
			} 
			else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older,
				// it must be worse
				retval = false;
			}
			else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (newLocation.getAccuracy() - previousBestLocation.getAccuracy());	
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), previousBestLocation.getProvider());
	
				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					retval = true;
				}
				else if (isNewer && !isLessAccurate) {
					retval = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					retval = true;
				}
	        }
	    }
	      
		return retval;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if (provider1 == null) {
		    return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}

/*
 * Callback for location fixes as latitude and longitude, and for location errors.
 */
package uk.co.obvetia.ravlib.platform.positioning;

import uk.co.obvetia.ravlib.platform.network.RavError;

public interface RavGpsListener {
	public void onLocationUpdated(double aLatitude, double aLongitude);
	public void onLocationError(RavError aError);
	
}

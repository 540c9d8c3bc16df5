/*
 * Fragment base class that, when a crash-reporting key exists, records attach and detach events
 * under mTrackingName as Crashlytics keys and log lines.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;

public class RavTrackedFragment extends Fragment {
	
	/**
	 * Subclasses overwrite this to tell fragments apart in crash logs.
	 */
	protected String mTrackingName = "RavTrackedFragment";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (RavTracking.hasCrashlyticsKey()) {
			Crashlytics.setString("attached_fragment", mTrackingName);
			Crashlytics.log("attached fragment: " + mTrackingName);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (RavTracking.hasCrashlyticsKey()) {
			Crashlytics.setString("detached_fragment", mTrackingName);
			Crashlytics.log("detached fragment: " + mTrackingName);
		}
	}
}

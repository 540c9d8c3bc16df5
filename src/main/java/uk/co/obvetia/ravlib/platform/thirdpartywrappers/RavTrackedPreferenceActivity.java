/*
 * PreferenceActivity base class that reports its visible lifetime to tracking tools. onStart opens
 * a session, logs a page view and counts the activity in, then sends an analytics screen view and
 * a crash breadcrumb when their keys exist. onStop ends the session and counts it out.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.annotation.SuppressLint;
import android.preference.PreferenceActivity;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;

import uk.co.obvetia.ravlib.platform.ui.RavApplication;

/**
 * Tracked PreferenceActivity class which forwards on callbacks to tracking tools.
 *
 */
@SuppressLint("Registered")
public class RavTrackedPreferenceActivity extends PreferenceActivity {

	/**
	 * Crash-log label only; analytics reports getTrackedActivityName instead.
	 */
	protected String mTrackingName = "RavTrackedPreferenceActivity";
	
	/**
	 * @return the name of the activity
	 */
	protected String getTrackedActivityName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// The session, page view and activity count run on every start, whatever keys are present.
		RavTracking.startSession(this);
		RavTracking.onPageView();
		RavApplication.activityAdded();
		
		if(RavTracking.hasGoogleAnalyticsKey()){
            String screenName = getTrackedActivityName();
            // May return null if a tracker has not yet been initialized
            GoogleAnalytics.getInstance(this).getDefaultTracker().sendView(screenName);
		}
		
		if (RavTracking.hasCrashlyticsKey()) {
			Crashlytics.setString("starting_activity", mTrackingName);
			Crashlytics.log("Starting Activity: " + mTrackingName);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		RavTracking.endSession(this);
		RavApplication.activityRemoved();
		
		if (RavTracking.hasCrashlyticsKey()) {
			Crashlytics.setString("stopping_activity", mTrackingName);
			Crashlytics.log("Stopping Activity: " + mTrackingName);
		}
	}
}

/*
 * FragmentActivity base class with the same start and stop tracking as the plain tracked activity.
 * onStart opens a session, logs a page view, counts the activity in and, when keys exist, sends an
 * analytics screen view and a crash breadcrumb. onStop ends the session and counts it out.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;

import uk.co.obvetia.ravlib.platform.ui.RavApplication;

public class RavTrackedFragmentActivity extends FragmentActivity {
	
	/**
	 * This default matches the plain tracked activity's label, so crash logs cannot tell them
	 * apart unless a subclass sets it.
	 */
	protected String mTrackingName = "RavTrackedActivity";
	
	/**
	 * @return the name of the activity
	 */
	protected String getTrackedActivityName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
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

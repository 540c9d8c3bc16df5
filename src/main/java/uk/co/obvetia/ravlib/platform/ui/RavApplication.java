/*
 * Application subclass that, at start-up, publishes the application context and a handler for UI
 * work, and counts live activities. It broadcasts locally when the count rises from zero and when
 * it falls back to zero. The count changes only through activityAdded and activityRemoved, so each
 * activity must pair these calls for the broadcasts to match.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.obvetia.ravlib.platform.porting.RavRunnable;

public class RavApplication extends Application
{
	private static RavApplication sInstance = null;
	public static final String INTENT_APPLICATION_ACTIVE = "com.attidomobile.onapplicationactive"; 
	public static final String INTENT_APPLICATION_INACTIVE = "com.attidomobile.onapplicationinactive"; 
	private static int sActivityCount = 0;
	
	public RavApplication()
	{
		// Set in the constructor so onCreate can take the application context from this instance.
		sInstance = this;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		RavContext.setContext(sInstance.getApplicationContext());
	    RavRunnable.setUiHandler(new Handler()); // created here, so it runs on the UI thread
	}
	
	public static Context getContext() 
	{
		// Valid once onCreate has stored the application context.
		return RavContext.getContext();
	}
	
	public static void activityRemoved()
	{
		// A removal at zero is ignored, so unmatched calls cannot push the count negative or send
		// a second inactive broadcast.
		if (sActivityCount > 0)
		{
			sActivityCount--;
			if (sActivityCount < 1)
			{
				notifyApplicationInactive();
			}
		}
	}
	
	public static void activityAdded()
	{
		sActivityCount++;
		// Only the step from 0 to 1 broadcasts active; adding two activities sends one broadcast,
		// and removing both sends one inactive broadcast.
		if (sActivityCount == 1)
			notifyApplicationActive();
	}

	private static void notifyApplicationInactive()
	{
	    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
	    Intent intent = new Intent(INTENT_APPLICATION_INACTIVE);
	    bm.sendBroadcast(intent);
	}
	
	private static void notifyApplicationActive()
	{
	    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
	    Intent intent = new Intent(INTENT_APPLICATION_ACTIVE);
	    bm.sendBroadcast(intent);
	}
}

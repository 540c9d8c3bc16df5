/*
 * Static facade that forwards session, event, error and page-view calls to Flurry, Google
 * Analytics and Crashlytics, each gated by whether that service has a key. The Flurry and Google
 * Analytics keys come from RuntimeConfiguration, while the Crashlytics key is read from the app
 * manifest metadata on each check. Google Analytics events go through the default tracker that
 * startSession installs, so startSession has to run first for them to be sent. The session, event
 * and error methods catch both Exception and Error and report them through logE, which also
 * swallows its own failures, so tracking problems are logged rather than thrown to the caller.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.debug.RavExceptionHandler;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

/** 
* There are 3 different tracking systems in use here (Flurry, Google Analytics, Crashlytics), so this class wraps them all at once.
*
*/
public class RavTracking
{
    private static final String TAG = "RavTracking";
    
    /**
     * Private constructor, since only static members are used.
     */
    private RavTracking() {}
     
    /**
     * Starts each service that has a key for the given context; a service without a key is
     * skipped, and a missing Flurry key is only logged.
     */
    public static void startSession(Context aActivityContext)
    {
    	try
    	{
	    	// Flurry 
	        if (hasFlurryKey())
	        {
	        	FlurryAgent.setLogEnabled(false);
	        	
	        	// switch off the FlurryAgent crash processing and use our own RavExceptionHandler instead
	        	if (RavApplication.getContext() != null)
	        	{
		    		// The custom exception handler is installed only when a Flurry key exists and
		    		// an application context is available, because this whole block sits under the
		    		// Flurry key check.
		    		RavExceptionHandler.start(RavApplication.getContext());
		        	FlurryAgent.setCaptureUncaughtExceptions(false); // switch it off!!!
	        	}
	
	        	FlurryAgent.setReportLocation(false);
	            FlurryAgent.onStartSession(aActivityContext, RuntimeConfiguration.getTrackingKey());
	        }
	        else
	        {
	        	logE(TAG, "Empty Flurry key!!!!!!!!!!!!!!!!!!!!!! ********************************************************");
	        }
	        
	        // Google Analytics
	        if (hasGoogleAnalyticsKey())
	        {
	        	// The tracker made here becomes the default tracker, which logEventGoogleAnalytics
	        	// fetches later, so GA events depend on this having run with a GA key.
	        	Tracker myTracker = GoogleAnalytics.getInstance(aActivityContext).getTracker(RuntimeConfiguration.getGoogleTrackingKey());
	        	
	        	GoogleAnalytics.getInstance(aActivityContext).setDefaultTracker(myTracker);
	        	myTracker.setSampleRate(30.0); // percentage of events sent (0.0-100.0)
	        	
	        	GoogleAnalytics.getInstance(aActivityContext).setDebug(true);
	        	
	        }
	        
	        // Crashlytics
	        if (hasCrashlyticsKey())
	        {
	        	// Started only when the manifest metadata holds a Crashlytics API key; see
	        	// hasCrashlyticsKey.
	        	Crashlytics.start(aActivityContext);
	        }
            
    	}
    	catch(Exception ex)
    	{
    		// Errors as well as exceptions are caught, so a failure inside an SDK during start-up
    		// is logged and the app carries on.
    		logE(TAG, "Exception in startSession() - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in startSession() - " + err.toString());
    	}
    }
    
    /**
     * Only Flurry has a session to close; Google Analytics and Crashlytics get no end call here.
     */
    public static void endSession(Context aActivityContext)
    {
    	try
    	{
	    	// Flurry 
	        if (hasFlurryKey())
	        {
	            FlurryAgent.onEndSession(aActivityContext);
	        }
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in endSession() - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in endSession() - " + err.toString());
    	}
    }
    
    /**
     * Flurry needs both its key and the logEventsToFlurry switch, while GA and Crashlytics run
     * their own key checks; with no parameters GA gets '.' for both key and value.
     */
    public static void logEvent(String aEventName)
    {
    	try
    	{
	    	if (hasFlurryKey() && logEventsToFlurry())
	        {
	    		FlurryAgent.logEvent(aEventName);
	        }
	    	logEventGoogleAnalytics(aEventName);
	    	logEventCrashlytics(aEventName);
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in logEvent(" + aEventName + ") - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in logEvent(" + aEventName + ") - " + err.toString());
    	}
    }
    
    public static void logEvent(String aEventName, boolean aTimed)
    {
    	try
    	{
	    	if (hasFlurryKey() && logEventsToFlurry())
	        {
	            FlurryAgent.logEvent(aEventName, aTimed);
	        }
	    	// GA has no timed events, so timing is passed as a pseudo-parameter: logEvent("Load",
	    	// true) sends the GA event Load / [TIMED] / true with value 0.
	    	logEventGoogleAnalytics(aEventName, "[TIMED]", aTimed?"true":"false");
	    	logEventCrashlytics(aEventName);
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in logEvent(" + aEventName + ", " + aTimed + ") - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in logEvent(" + aEventName + ", " + aTimed + ") - " + err.toString());
    	}
    }
     
    public static void logEvent(String aEventName, Map<String, String> aParameters)
    {
    	try
    	{
	    	if (hasFlurryKey() && logEventsToFlurry())
	        {
	            FlurryAgent.logEvent(aEventName, aParameters);
	        }
	    	// Each map entry becomes its own GA event under the same name, so a map of three
	    	// entries sends three events; this overload writes nothing to Crashlytics, and a null
	    	// map throws at keySet and is caught below.
	    	for(String key : aParameters.keySet())
	    	{
	    		String value = aParameters.get(key);
	    		logEventGoogleAnalytics(aEventName, key, value);
	    	}
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in logEvent(" + aEventName + ", ...) - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in logEvent(" + aEventName + ", ...) - " + err.toString());
    	}
    }
    
    /**
     * Single-parameter form; the null second key makes the full overload skip the second pair.
     */
    public static void logEvent(String aEventName, String param1Key, String param1Value)
    {
    	logEvent(aEventName, param1Key, param1Value, null, null);
    }
    
    public static void logEvent(String aEventName, String param1Key, String param1Value, String param2Key, String param2Value)
    {
    	logEvent(aEventName, param1Key, param1Value, param2Key, param2Value, false);
    }
    
    public static void logEvent(String aEventName, String param1Key, String param1Value, String param2Key, String param2Value, boolean aTimed)
    {
    	try
    	{
			// The map feeds only Flurry; GA gets one event per parameter and Crashlytics one text
			// line covering all of them.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(param1Key, param1Value);
			// A null second key skips the second pair everywhere; a null first key is still put
			// into the map, since HashMap allows null keys, and reaches GA as '.'.
			if (param2Key != null)
			{
				params.put(param2Key, param2Value);
			}
			if (hasFlurryKey() && logEventsToFlurry())
			{
				FlurryAgent.logEvent(aEventName, params, aTimed);
			}
			// The timed flag becomes the GA event value, 1 or 0. Example: logTimedEvent("Play",
			// "track", "x", null, null) sends Flurry a timed event with {track=x}, GA the event
			// Play / track / x / 1, and Crashlytics the line 'Play : track - x'.
			logEventGoogleAnalytics(aEventName, param1Key, param1Value, aTimed?1:0);
			if (param2Key != null)
			{
				logEventGoogleAnalytics(aEventName, param2Key, param2Value, aTimed?1:0);
				logEventCrashlytics(aEventName + " : " + param1Key + " - " + param1Value + "  ,  " + param2Key + " - " + param2Value);
			}
			else
			{
				logEventCrashlytics(aEventName + " : " + param1Key + " - " + param1Value);
			}
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in logEvent(" + aEventName + ", " + param1Key + ", " + param1Value + ", " + param2Key + ", " + param2Value + ", " + aTimed + ") - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in logEvent(" + aEventName + ", " + param1Key + ", " + param1Value + ", " + param2Key + ", " + param2Value + ", " + aTimed + ") - " + err.toString());
    	}
    }
    
    /**
     * Reports a handled error to Flurry only; a null message is replaced by '(null)' both for
     * Flurry and in the failure log.
     */
    public static void logError(String aErrorId, String aMessage, String aErrorClass)
    {
    	try
    	{
	    	if (aMessage == null) aMessage = "(null)";
	        if (hasFlurryKey())
	        {
	        	FlurryAgent.onError(aErrorId, aMessage, aErrorClass);
	        }
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in logError(" + aErrorId + ", " + aMessage + ", " + aErrorClass + ") - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in logError(" + aErrorId + ", " + aMessage + ", " + aErrorClass + ") - " + err.toString());
    	}
    }
    
    /**
     * Sends the throwable's text to Flurry and the throwable itself to Crashlytics; a null
     * throwable is ignored entirely, with no log line.
     */
    public static void logError(String aErrorId, Throwable aThrowable, String aErrorClass)
    {
    	// Set before the try so the catch blocks still have a message if toString itself fails.
    	String message = "(null)";
        if (aThrowable != null)
        {
        	try
        	{
	        	message = aThrowable.toString();
	            if (hasFlurryKey())
	            {
	            	FlurryAgent.onError(aErrorId, message, aErrorClass);
	            }
	            if (hasCrashlyticsKey())
	            {
	            	Crashlytics.logException(aThrowable);
	            }
        	}
        	catch(Exception ex)
        	{
        		logE(TAG, "Exception in logError(" + aErrorId + ", " + message + ", " + aErrorClass + ") - " + ex.toString());
        	}
        	catch(Error err)
        	{
        		logE(TAG, "Error in logError(" + aErrorId + ", " + message + ", " + aErrorClass + ") - " + err.toString());
        	}
        }
    }
    
    /**
     * Besides Google, Crashlytics also gets nothing from this overload.
     */
    public static void logEvent(String aEventName, Map<String, String> aParameters, boolean aTimed)
    {
    	try
    	{
	        if (hasFlurryKey() && logEventsToFlurry())
	        {
	            FlurryAgent.logEvent(aEventName, aParameters, aTimed);
	        }
    		// no Google support here
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in logEvent(" + aEventName + ", ..., " + aTimed + ") - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in logEvent(" + aEventName + ", ..., " + aTimed + ") - " + err.toString());
    	}
    }
    
    public static void logTimedEvent(String aEventName, String param1Key, String param1Value, String param2Key, String param2Value)
    {
    	logEvent(aEventName, param1Key, param1Value, param2Key, param2Value, true);
    }
    
    public static void endTimedEvent(String aEventName)
    {
    	try
    	{
	    	// Unlike the logEvent methods, ending a timed event checks only the Flurry key, not
	    	// the logEventsToFlurry switch.
	    	if (hasFlurryKey())
	        {
	            FlurryAgent.endTimedEvent(aEventName);
	        }
	    	// nothing for Google
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in endTimedEvent(" + aEventName + ") - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in endTimedEvent(" + aEventName + ") - " + err.toString());
    	}
    }
    
    public static void onPageView()
    {
    	try
    	{
	    	if (hasFlurryKey())
	        {
	            FlurryAgent.onPageView();
	        }
    	}
    	catch(Exception ex)
    	{
    		logE(TAG, "Exception in onPageView() - " + ex.toString());
    	}
    	catch(Error err)
    	{
    		logE(TAG, "Error in onPageView() - " + err.toString());
    	}
    }
    
    /**
     * A null or empty key counts as absent; this check gates every Flurry call here, with
     * logEventsToFlurry as an extra gate for events.
     */
    public static boolean hasFlurryKey()
    {
        String key = RuntimeConfiguration.getTrackingKey();
        if (key == null || key.length() <= 0)
        {
        	return false;
        }
        else
        {
        	return true;
        }
    }
    
    /**
     * Second configuration switch, consulted only by the logEvent methods.
     */
    private static boolean logEventsToFlurry()
    {
    	return RuntimeConfiguration.logEventsToFlurry();
    }
    
    /**
     * Same null-or-empty test for the Google Analytics key; it is checked again on each GA event.
     */
    public static boolean hasGoogleAnalyticsKey()
    {
        String key = RuntimeConfiguration.getGoogleTrackingKey();
        if (key == null || key.length() <= 0)
        {
        	return false;
        }
        else
        {
        	return true;
        }
    }
    
    /**
     * Reads 'com.crashlytics.ApiKey' from the manifest metadata through the package manager on
     * every call, with no caching, and returns false on any exception, such as a null application
     * context or a missing metadata bundle.
     */
    public static boolean hasCrashlyticsKey()
    {
    	try
    	{
	    	Context c = RavApplication.getContext();
	
	    	ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
	    	Bundle metaData = ai.metaData;
	    	
	    	String key = metaData.getString("com.crashlytics.ApiKey");
	    	
	        if (key == null || key.length() <= 0)
	        {
	        	return false;
	        }
	        else
	        {
	        	return true;
	        }
    	}
    	catch (Exception ex)
    	{
    		return false;
    	}
    }
    
    private static void logEventGoogleAnalytics(String aEventName)
    {
    	// With no parameters the event gets '.' placeholders and value 0.
    	logEventGoogleAnalytics(aEventName, ".", ".", 0);
    }
    
    private static void logEventGoogleAnalytics(String aEventName, String key, String value)
    {
    	logEventGoogleAnalytics(aEventName, key, value, 0);
    }
    
    private static void logEventGoogleAnalytics(String aEventName, String key, String value, long nValue)
    {
    	if (hasGoogleAnalyticsKey())
    	{
	    	GoogleAnalytics ga = GoogleAnalytics.getInstance(RavApplication.getContext());
	    	Tracker myTracker = ga.getDefaultTracker();
    		// Blank inputs are normalised first: a null or empty name becomes 'App' and an empty
    		// key or value becomes '.', so ("", null, "v", 0) is sent as App / . / v / 0. The
    		// application context is used, not an activity.
    		myTracker.sendEvent((aEventName == null || aEventName.length() == 0)?"App":aEventName,
    				            (key == null || key.length() == 0)?".":key, 
    				            (value == null || value.length() == 0)?".":value,
    				            nValue);
    	}
    }
 
    /**
     * Writes to the local log and adds a Crashlytics breadcrumb; its own failures are only
     * printed, so the catch blocks above can call it without it throwing.
     */
    public static void logE(String aClass, String aText)
    {
		try
		{
			RavLog.logE(aClass, aText);
			logEventCrashlytics(aClass + " : " + aText);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		catch(Error err)
		{
			err.printStackTrace();
		}
    }
    
    /**
     * Public, unlike the GA helpers, and it repeats the manifest key lookup on each call,
     * including every logE.
     */
    public static void logEventCrashlytics(String aEventName)
    {
        if (RavTracking.hasCrashlyticsKey())
        {
        	Crashlytics.log(aEventName);
        }
    }
}

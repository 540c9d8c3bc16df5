// Stand-in for the Flurry analytics agent: no service is reached; it keeps sessions, events,
// errors and page views in memory.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent
{
	public static final List<String> sEvents = new ArrayList<String>();
	public static final List<String> sErrors = new ArrayList<String>();
	public static int sSessions = 0;
	public static int sPageViews = 0;

	/**
	 * These three setters have empty bodies here, so nothing changes, unlike Flurry, where they
	 * turn logging, capture of uncaught exceptions and location reporting on or off.
	 */
	public static void setLogEnabled(boolean aEnabled) {}
	public static void setCaptureUncaughtExceptions(boolean aCapture) {}
	public static void setReportLocation(boolean aReport) {}
	public static void onStartSession(Context aContext, String aKey) { sSessions++; }
	public static void onEndSession(Context aContext) { sSessions--; }
	public static void onEvent(String aEvent) { sEvents.add(aEvent); }
	public static void logEvent(String aEvent) { sEvents.add(aEvent); }
	public static void logEvent(String aEvent, boolean aTimed) { sEvents.add(aEvent); }
	public static void logEvent(String aEvent, Map<String, String> aParams) { sEvents.add(aEvent + aParams); }
	public static void logEvent(String aEvent, Map<String, String> aParams, boolean aTimed) { sEvents.add(aEvent + aParams); }
	public static void endTimedEvent(String aEvent) { sEvents.add("end " + aEvent); }
	public static void onError(String aId, String aMessage, String aClass) { sErrors.add(aId + ": " + aMessage); }
	public static void onPageView() { sPageViews++; }
}

// Stand-in for the Crashlytics crash-report client: no service is reached; it keeps the
// keys, log lines and exceptions it is given, in memory.
package com.crashlytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics
{
	public static final Map<String, String> sStrings = new HashMap<String, String>();
	public static final List<String> sLog = new ArrayList<String>();
	public static final List<Throwable> sExceptions = new ArrayList<Throwable>();
	public static boolean sStarted = false;

	public static void start(Context aContext) { sStarted = true; }
	public static void setString(String aKey, String aValue) { sStrings.put(aKey, aValue); }
	public static void log(String aLine) { sLog.add(aLine); }
	public static void logException(Throwable aThrowable) { sExceptions.add(aThrowable); }
}

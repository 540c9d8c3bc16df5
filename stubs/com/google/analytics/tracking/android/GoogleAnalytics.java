// Stand-in for Google Analytics: one tracker per key, kept in memory; nothing is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics
{
	private static final GoogleAnalytics sInstance = new GoogleAnalytics();
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private Tracker mDefault;

	public static GoogleAnalytics getInstance(Context aContext) { return sInstance; }

	public Tracker getTracker(String aKey)
	{
		if (!mTrackers.containsKey(aKey)) mTrackers.put(aKey, new Tracker());
		return mTrackers.get(aKey);
	}

	public Tracker getDefaultTracker() { return mDefault; }
	public void setDefaultTracker(Tracker aTracker) { mDefault = aTracker; }
	/**
	 * Debug does nothing here, whereas the library's debug mode logs its hits.
	 */
	public void setDebug(boolean aDebug) {}
}

// Stand-in for a Google Analytics tracker: it keeps the views and events it is given.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker
{
	public final List<String> mSent = new ArrayList<String>();

	public void setSampleRate(double aRate) {}
	public void sendView(String aScreen) { mSent.add(aScreen); }
	public void sendEvent(String aCategory, String aAction, String aLabel, Long aValue) { mSent.add(aCategory + "/" + aAction + "/" + aLabel); }
}

/*
 * Keeps one shared Android Context in a static field; getContext returns null until setContext is
 * called.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;

public class RavContext {
	private static Context sContext = null;
	public static void setContext(Context context) {
		sContext = context ;
	}
	
	public static Context getContext() {
		return sContext ;
	}
}

package uk.co.obvetia.ravlib.platform;

import android.content.Context;

import uk.co.obvetia.ravlib.platform.ui.RavContext;

public class RavUtils
{
	/**
	 * The application's label.
	 */
	public static String appName(Context aContext)
	{
		return aContext.getApplicationInfo().loadLabel(aContext.getPackageManager()).toString();
	}
	
	/**
	 * The application's version name, or "" when it can't be read.
	 */
	public static String appVersion()
	{
		try
		{
			Context context = RavContext.getContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception ex)
		{
			return "";
		}
	}
}

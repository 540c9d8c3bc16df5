// Stand-in for the Play services check: the stand-in services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil
{
	/**
	 * This always gives SUCCESS whatever the device, whereas the library checks whether Play
	 * services is installed and current.
	 */
	public static int isGooglePlayServicesAvailable(Context aContext) { return ConnectionResult.SUCCESS; }

	public static Dialog getErrorDialog(int aError, Activity aActivity, int aRequest, DialogInterface.OnCancelListener aListener)
	{
		return new AlertDialog.Builder(aActivity).setMessage("Play services: " + aError).setOnCancelListener(aListener).create();
	}
}

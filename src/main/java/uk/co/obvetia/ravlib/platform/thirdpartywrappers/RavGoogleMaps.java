package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.app.Activity;
import android.net.Uri;

import java.util.Locale;

import uk.co.obvetia.ravlib.common.mapping.RavLocationPoint;
import uk.co.obvetia.ravlib.platform.RavDevice;

public class RavGoogleMaps {

	/**
	 * Travel modes accepted by launchGoogleMapsDirections, mapped to URL parameters in
	 * directionsTypeToParameter.
	 */
	public static final int EGoogleDirectionsWalking = 0;
	public static final int EGoogleDirectionsDriving = 1;
	public static final int EGoogleDirectionsBus     = 2;

	private RavGoogleMaps(){ }
	
	// Generic functions which launch the Android mapping application

	public static void launchGoogleMapsToAddress(String aAddress, Activity aActivity)
	{
		/*
			1. URL-encode the specified address.
			2. Place "http://maps.google.com/maps?saddr=" as the first string.
			3. Append the string returned from step 1.
			4. Place this string in the intent.
		*/
		String stringUrl =  String.format("http://maps.google.com/maps?saddr=%s", Uri.encode(aAddress));
		openGoogleUrl(stringUrl, aActivity);
	}
	
	public static void launchGoogleMapsWithPoint(RavLocationPoint aLocation, String aTitle, int aZoomLevel, Activity aActivity)
	{
		/*
			1. Replace [lat] with the latitude and [lng] with the longitude.
			2. Replace [label] with the text to display as a label for this point.
			3. Replace [zoom] with the zoom level (0-23, 23 being the highest zoom).
			4. Place this string in the intent.
		*/
		String stringUrl =  String.format(Locale.US, "http://maps.google.com/maps?q=%1.6f,%1.6f(%s)&z=%d", aLocation.getLatitude(), aLocation.getLongitude(), Uri.encode(aTitle), aZoomLevel);
		openGoogleUrl(stringUrl, aActivity);
	}
	
	public static void launchGoogleMapsDirections(int aType, RavLocationPoint aToLocation, RavLocationPoint aStartLocation, Activity aActivity)
	{
		/*
			1. Replace [fromlat] with the start latitude and [fromlng] with the start longitude.
			2. Replace [tolat] with the end latitude and [tolng] with the end longitude.
			3. Replace [traveltype] with the type of transport.
		*/
		String stringUrl =  String.format(Locale.US, "http://maps.google.com/maps?saddr=%1.6f,%1.6f&daddr=%1.6f,%1.6f", aStartLocation.getLatitude(), aStartLocation.getLongitude(), aToLocation.getLatitude(), aToLocation.getLongitude())
			+ directionsTypeToParameter(aType);
		// The travel-mode suffix is appended after the coordinates.
		openGoogleUrl(stringUrl, aActivity);
	}
	
	
	public static void launchGoogleMapsDirections(int aType, RavLocationPoint aToLocation, Activity aActivity)
	{
		/*
			1. Replace [tolat] with the destination latitude and [tolng] with the destination longitude.
			2. Replace [traveltype] with the type of transport.
		*/
		String stringUrl =  String.format(Locale.US, "http://maps.google.com/maps?f=d&daddr=%1.6f,%1.6f", aToLocation.getLatitude(), aToLocation.getLongitude())
			+ directionsTypeToParameter(aType);
		openGoogleUrl(stringUrl, aActivity);
	}
	
	private static void openGoogleUrl(String aUrlString, Activity aActivity)
	{
		RavDevice.openWebPage(aUrlString, aActivity);
	}

	private static String directionsTypeToParameter(int aType) {
		String dirflg;
		switch (aType) {
		// Driving adds no parameter, so the service uses its default mode.
		case EGoogleDirectionsWalking:
			dirflg = "&dirflg=w";
			break;
		case EGoogleDirectionsDriving:
			dirflg = "";
			break;
		case EGoogleDirectionsBus:
			dirflg = "&dirflg=r";
			break;
		default:
			dirflg = null;
			break;
		}
		return dirflg;
	}
}

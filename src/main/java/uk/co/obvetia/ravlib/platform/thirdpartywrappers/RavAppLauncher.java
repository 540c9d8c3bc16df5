package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

import uk.co.obvetia.ravlib.platform.ui.RavContext;

/**
 * 
 * Wrapper functions for using Android intents to launch application/e.t.c
 *
 */

public class RavAppLauncher {
	
	private static final String TAG = "RavAppLauncher";
	
	private static final String GOOGLE_PLAY_NAME_OLD = "com.google.market";
	private static final String GOOGLE_PLAY_NAME_NEW = "com.android.vending";
	private static final String AMAZON_MARKET = "com.amazon.venezia";
	private static final String SAMSUNG_APPS = "com.sec.android.app.samsungapps";
	/**
	 * Filled on the first hasPackageInstalled call and never refreshed, so packages installed
	 * later in the process lifetime are not seen.
	 */
	private static List<PackageInfo> sPackageList = null;
	
	/**
	 * Unknown is returned when the installer is unrecognised, or when it is unknown and no
	 * supported store is installed.
	 */
	public enum AppStore
	{
		Unknown,
		GooglePlay,
		AmazonMarket,
		SamsungApps
	}
	
	private RavAppLauncher() { }

	/**
     * Indicates whether the specified action can be used as an intent. This
     * method queries the package manager for installed packages that can
     * respond to an intent with the specified action. If no suitable package is
     * found, this method returns false.
     *
     * @param context The application's environment.
     * @param intent The Intent action to check for availability.
     *
     * @return True if an Intent with the specified action can be sent and
     *         responded to, false otherwise.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
	/**
	 * Tries the app-specific URL first. Any exception, typically when no app handles the scheme,
	 * falls back to the web URL. An exception from the fallback start is not caught and reaches
	 * the caller.
	 */
	private static void launchActivity(Context aContext, String aMainUrl, String aFallbackUrl) {
		try {			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aMainUrl));
			aContext.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aFallbackUrl));
			aContext.startActivity(intent);
		}
	}
	
	/**
	 * Opens youtube with a user name
	 * @param aUsername youtube user name
	 * @param aActivity Activity
	 */
	public static void launchYouTubeToUser(String aUsername, Activity aActivity) {
		// There is no fallback here, so if nothing handles the URL the exception reaches the
		// caller.
		String mainUrl = "http://www.youtube.com/user/" + aUsername;
		aActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl)));
	}
	
	/**
	 * Opens Twitter with a user ID
	 * @param aUserId Twitter user_id
	 * @param aActivity Activity
	 */
	public static void launchTwitterToUsernameId(String aUserId, Activity aActivity) {
		// Opens the Twitter app scheme, falling back to the mobile web profile.
		String mainUrl = "twitter://user?user_id=" + aUserId;
		String fallbackUrl = "https://m.twitter.com/?userid=" + aUserId;
		launchActivity(aActivity, mainUrl, fallbackUrl);
	}

	/**
	 * Opens Facebook with a user ID
	 * @param aUserId Facebook user ID
	 * @param aActivity Activity
	 */
	public static void launchFacebookToUser(String aUserId, Activity aActivity) {
		// Opens the Facebook app scheme, falling back to the web profile.
		String mainUrl = "fb://profile/" + aUserId;
		String fallbackUrl = "http://www.facebook.com/" + aUserId;
		launchActivity(aActivity, mainUrl, fallbackUrl);
	}

	/**
	 * Opens a Flickr group in the browser
	 * @param aGroupIdOrName Flickr group ID 
	 * @param aActivity Activity
	 */
	public static void launchToFlickrGroup(String aGroupIdOrName, Activity aActivity){

		String mainUrl = "http://www.flickr.com/groups/" + aGroupIdOrName + "/";		
		aActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl)));
		
	}
	
	/**
	 * Launches an application with a given package ID.
	 * 
	 * @param aPackageName The application's package name.
	 * @param aContext The application's environment.
	 */
	public static void launchApplication(Context aContext , String aPackageName){
		launchApplication(aContext, aPackageName, null);
	}
	
	/**
	 * Launches an application with a given package ID.
	 * 
	 * @param aPackageName The application's package name.
	 * @param aContext The application's environment.
	 */
	public static void launchApplication(Context aContext, String aPackageName, Bundle aExtras){
		final PackageManager packageManager = aContext.getPackageManager();
		
		try {
			// Null means the package is not installed or has no launch activity. Both cases are
			// turned into NameNotFoundException, so nothing starts and only a stack trace is
			// printed.
			Intent finalIntent = packageManager.getLaunchIntentForPackage(aPackageName);
			
			if(finalIntent == null){
				throw new PackageManager.NameNotFoundException();
			}
			
			finalIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			if (aExtras != null) {
				finalIntent.putExtras(aExtras);
			}
			
			aContext.startActivity(finalIntent);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Launches the Google Play store on the current application.
	 * @param aActivity The application's environment.
	 */
	public static void launchGooglePlayStore(Activity aActivity) {
		// Shows this application's own store listing.
		launchGooglePlayStore(aActivity, aActivity.getPackageName());
	}	
	
	/**
	 * Launches the Google Play store.
	 * 
	 * @param aActivity The application's environment.
	 * @param aPkgName The application package ID.
	 */
	public static void launchGooglePlayStore(Activity aActivity, String aPkgName) {
		
		String mainUrl = "market://details?id=" + aPkgName;
		String altUrl = "https://play.google.com/store/apps/details?id=" + aPkgName;
		
		launchActivity(aActivity, mainUrl, altUrl);
		
	}

	/**
	 * Launches the Amazon store on the current application.
	 * @param aActivity The application's environment.
	 */
	public static void launchAmazonMarket(Activity aActivity) {
		launchAmazonMarket(aActivity, aActivity.getPackageName());
	}	
	
	/**
	 * Launches the Amazon store.
	 * 
	 * @param aActivity The application's environment.
	 * @param aPkgName The application package ID.
	 */
	public static void launchAmazonMarket(Activity aActivity, String aPkgName) {
		
		String mainUrl = "amzn://apps/android?p=" + aPkgName;
		String altUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + aPkgName;
		
		launchActivity(aActivity, mainUrl, altUrl);
		
	}
	
	/**
	 * Launches the Samsung Apps store on the current application.
	 * @param aActivity The application's environment.
	 */
	public static void launchSamsungAppsStore(Activity aActivity) {
		launchSamsungAppsStore(aActivity, aActivity.getPackageName());
	}

	/**
	 * Launches the Samsung Apps store.
	 * 
	 * @param aActivity The application's environment.
	 * @param aPkgName The application package ID.
	 */
	public static void launchSamsungAppsStore(Activity aActivity, String aPkgName) {
		
		String mainUrl = "samsungapps://ProductDetail/" + aPkgName;
		String altUrl = "http://www.samsungapps.com/appquery/appDetail.as?appId=" + aPkgName;
		
		launchActivity(aActivity, mainUrl, altUrl);
		
	}
	
	/**
	 * 
	 * Launches an external web browser to a url
	 * 
	 * @param aUrlString
	 * @param aActivity
	 */
	public static void launchToWebPage(String aUrlString, Activity aActivity){
		
		// Failures, including having no browser, are only printed, never thrown.
		try{			
			Uri uri = Uri.parse(aUrlString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			aActivity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 
	 * telephoneNumber - just the telephone number digits
	 * 
	 */
	public static void launchPhoneDialer(String aTelephoneNumber, Activity aActivity){
		// ACTION_DIAL only opens the dialer with the number filled in. No call is placed, so no
		// call permission is needed.
		String uri = "tel:" + aTelephoneNumber.trim() ;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		aActivity.startActivity(intent);
		
	}
	
    /**
	 * Launches Google Street View at a given latitude and longitude.
	 * 
	 * @param aLatitude
	 * @param aLongitude
	 * @param aActivity
	 */
	public static void launchStreetView(Activity aActivity, double aLatitude, double aLongitude) {
		// Doubles use Java's default string form, e.g. 51.5 and -0.12 give
		// "google.streetview:cbll=51.5,-0.12".
		String uri = "google.streetview:cbll=" + aLatitude + ","+ aLongitude;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));

		try {
			aActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Whether the Google Play Store is present on the device.
	 * @return True if the Google Play Store is present.
	 */
	public static boolean hasGooglePlay() {
		String[] playPackages = new String[] {GOOGLE_PLAY_NAME_OLD, GOOGLE_PLAY_NAME_NEW};
		// Requires both a store package and API level FROYO (8) or higher.
		return hasPackageInstalled(playPackages) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
	}

	/**
	 * Whether the Amazon Apps Store is present on the device.
	 * @return True if the Amazon Apps store is present.
	 */
	public static boolean hasAmazonMarket() {
		String[] playPackages = new String[] {AMAZON_MARKET};
		return hasPackageInstalled(playPackages);
	}
	
	/**
	 * Whether the Samsung Apps Store is present on the device.
	 * @return True if the Samsung Apps store is present.
	 */
	public static boolean hasSamsungApps() {
		String[] playPackages = new String[] {SAMSUNG_APPS};
		return hasPackageInstalled(playPackages);
	}

	/**
	 * Whether supported App store is present on the device.
	 * @return True if the app store is present.
	 */
	public static boolean hasSupportedAppStore() {
		// True if any one of the four store packages is installed.
		String[] playPackages = new String[] {GOOGLE_PLAY_NAME_OLD, GOOGLE_PLAY_NAME_NEW, AMAZON_MARKET, SAMSUNG_APPS};
		return hasPackageInstalled(playPackages);
	}
	
	/**
	 * Launch the store app with which the current application has been installed - or the best match thereof
	 * 
	 * @param aActivity
	 */
	public static void launchInstallerAppStore(Activity aActivity) {
		launchInstallerAppStore(aActivity, aActivity.getPackageName());
	}

	/**
	 * Launch the store app with which the current application has been installed - or the best match thereof
	 * 
	 * @param aActivity
	 * @param aPreviouslyInstalledPackage Using this you can launch the app store - and view a different package
	 */
	public static void launchInstallerAppStore(Activity aActivity, final String aPreviouslyInstalledPackage) {
		// The same package is used both to find the installer and as the listing to show.
		launchInstallerAppStore(aActivity, aPreviouslyInstalledPackage, aPreviouslyInstalledPackage);
	}
	
	/**
	 * Launch the store app with which the current application has been installed - or the best match thereof
	 * 
	 * @param aContext
	 * @param aPreviouslyInstalledPackage Using this you can launch the app store - and view a different package
	 * @param aPackageToShow The package to display in the store
	 */
	public static void launchInstallerAppStore(Activity aContext, final String aPreviouslyInstalledPackage, String aPackageToShow) {

		// Unknown, like any unmatched store, falls back to Google Play.
		AppStore appStore = getInstallingAppStore(aContext, aPreviouslyInstalledPackage);
		if (appStore == AppStore.GooglePlay){
			launchGooglePlayStore(aContext, aPackageToShow);
		} else if (appStore == AppStore.AmazonMarket){
			launchAmazonMarket(aContext, aPackageToShow);
		} else if (appStore == AppStore.SamsungApps){
			launchSamsungAppsStore(aContext, aPackageToShow);
		} else {
			launchGooglePlayStore(aContext, aPackageToShow);
		}
	}

	/**
	 * Returns the source market (Google Play / Amazon / etc) used to install a package
	 * @param aContext Application Context
	 * @param aPreviouslyInstalledPackage
	 * @return Install source
	 */
	public static AppStore getInstallingAppStore(Context aContext, final String aPreviouslyInstalledPackage) {
		AppStore ret = AppStore.Unknown;
		
		PackageManager packageManager = aContext.getPackageManager();

		// If getInstallerPackageName throws, installer stays "" rather than null, so it is logged
		// below as an unknown market.
		String installer = "";
		try {
			installer = packageManager.getInstallerPackageName(aPreviouslyInstalledPackage);
		} catch (Exception e) {
			e.printStackTrace();
			RavTracking.logError("getInstallingAppStore: " + aPreviouslyInstalledPackage, e, TAG);
		}
		
		// Null means no installer is recorded. Installed stores are then checked in order:
		// Samsung, then Google Play, then Amazon.
		if (installer == null) {
			// If can't find the install store - try and be somewhat smarter than defaulting to Google Play
			if (hasSamsungApps()){
				ret = AppStore.SamsungApps;
			}
			else if (hasGooglePlay()) {
				ret = AppStore.GooglePlay;
			} else if (hasAmazonMarket()) {
				ret = AppStore.AmazonMarket;
			}
		} else if (installer.equals(GOOGLE_PLAY_NAME_NEW) || installer.equals(RavAppLauncher.GOOGLE_PLAY_NAME_OLD)) {
			ret = AppStore.GooglePlay;
		} else if (installer.equals(RavAppLauncher.AMAZON_MARKET)) {
			ret = AppStore.AmazonMarket;
		} else {
			RavTracking.logE(TAG, "Unknown market: " + installer);
			RavTracking.logError("Unknown market to launch", installer, TAG);
			ret = AppStore.Unknown;
		}
		return ret;
	}
	
	/**
	 * Returns true if one of a set of packages are installed on the device
	 * @param aPackageArray
	 * @return Boolean
	 */
	public static boolean hasPackageInstalled(String[] aPackageArray) {
		boolean packageFound = false;
		// The package list is loaded from the shared context on first use and reused on every
		// later call.
		if (sPackageList == null) {
			sPackageList = RavContext.getContext().getPackageManager().getInstalledPackages(0);
		}
		
		for (PackageInfo packageInfo : sPackageList) {
			for (String pkg : aPackageArray) {
				if (packageInfo.packageName.equals(pkg)) {
					packageFound = true;
					// Only the inner loop is left; the outer loop keeps scanning, but the result
					// is unaffected.
					break;
				}
			}
		}
		return packageFound;
	}

}

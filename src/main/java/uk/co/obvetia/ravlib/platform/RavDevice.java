package uk.co.obvetia.ravlib.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import uk.co.obvetia.ravlib.platform.ui.RavApplication;

public class RavDevice {

    // View a web page - will display the default browser
    public static void openWebPage(String aUrl, Activity aActivity) {

        // Uri.parse does not validate the string. If no activity can handle the URI, startActivity
        // throws here.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        aActivity.startActivity(myIntent);
    }

    /**
     * Start a phone call
     * <p/>
     * This method will attempt to start a call to a given number.
     * The dtmf param contains any additional digits which should be dialed once the call gets connected.
     *
     * @param aNumberToCall The number to be called.
     * @param aDtmfNumber   Any additional DTMF tones which follow the phone number
     * @param aContext      The application context
     * @return boolean True if the call was initiated successfully.
     */
    public static boolean startPhonecall(Context aContext, String aNumberToCall, String aDtmfNumber) {

        Intent phoneCallIntent;
        if (aDtmfNumber != null) {
            // In a tel URI a comma is a pause, so the dialler sends the DTMF digits after the call
            // connects.
            phoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + aNumberToCall + "," + aDtmfNumber));
        } else {
            phoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + aNumberToCall));
        }
        // Needed because aContext may not be an Activity, and starting an activity from such a
        // context requires a new task.
        phoneCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            // ACTION_CALL needs the call permission and a telephony handler. A missing permission
            // or handler throws, and the method returns false.
            aContext.startActivity(phoneCallIntent);
            success = true;
        } catch (Exception e) {
            // Problem initating phonecall, perhaps no telephony supported
        }
        return success;
    }

    //----------------------------------------------
    // Wifi enabled - regardless of if connected
    //----------------------------------------------
    public static boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) RavApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * Check if Wifi is connected
     *
     * @return true if wifi is connected
     */
    public static boolean isWiFiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) RavApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no Wi-Fi; isConnected treats that as not connected.
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return isConnected(wifiNetworkInfo);
    }

    /**
     * Check if there is any connectivity
     *
     * @return true if connected
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) RavApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return isConnected(networkInfo);
    }

    /**
     * Are we connected
     *
     * @param networkInfo the network to check, may be null
     * @return true if the network is connected
     */
    private static boolean isConnected(NetworkInfo networkInfo) {
        boolean bRetVal = false;
        if (networkInfo != null) {
            bRetVal = networkInfo.isConnected();
        }
        return bRetVal;
    }

    public static String getDeviceDetails() {
        return android.os.Build.MODEL + " : " + android.os.Build.VERSION.SDK_INT;
    }
}

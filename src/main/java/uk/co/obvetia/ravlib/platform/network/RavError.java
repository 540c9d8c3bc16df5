/*
 * RavError carries an error as a domain, a numeric status code and a message text. The
 * domain-and-code constructor derives the message by first choosing a lookup by domain and then
 * matching the code in that domain's switch, so the same code means different things in different
 * domains. The two-argument message constructor always files the error under DOMAIN_APP_SPECIFIC.
 * The three-argument constructor is where every field is set, and the fields are only read
 * afterwards.
 */
package uk.co.obvetia.ravlib.platform.network;

import java.util.Locale;

import uk.co.obvetia.ravlib.common.debug.RavLog;

public class RavError {


    /**
     * The domain decides which lookup localisedErrorForDomain consults. DOMAIN_APP_SPECIFIC has no
     * lookup, so such errors need their text passed in.
     */
    public static final int DOMAIN_APP_SPECIFIC = 0;
    public static final int DOMAIN_NETWORK = 1;
    public static final int DOMAIN_LOCATION = 2;
    public static final int DOMAIN_IN_APP_PURCHASING = 3;
    private int mDomain;


    private int mErrorCode;
    private String mLocalisedError;


    /**
     * The caller supplies both the code and the text, and the domain is fixed to app-specific.
     */
    public RavError(int statusCode, String localisedError) {
        this(DOMAIN_APP_SPECIFIC, statusCode, localisedError);
    }

    /**
     * The text is derived, e.g. (DOMAIN_NETWORK, -4) goes to getLocalisedNetworkErrorString and
     * yields "Error reading response from server.", the error the parse code in this package
     * returns on a failed parse.
     */
    public RavError(int domain, int statusCode) {
        this(domain, statusCode, localisedErrorForDomain(domain, statusCode));
    }  // for no localised error

    public RavError(int domain, int statusCode, String localisedError){
        mDomain = domain;
        mErrorCode = statusCode;
        mLocalisedError = localisedError;
    }


    public int domain() {
        return mDomain;
    }

    public int errCode() {
        return mErrorCode;
    }

    public String getLocalisedError() {
        return mLocalisedError;
    }

    /**
     * Starts with Object's default form (class name and hash) before the three fields.
     */
    @Override
    public String toString(){
        return super.toString()+"Domain:"+mDomain+" errorCode:"+mErrorCode+" LocalisedError:"+mLocalisedError;
    }

    /**
     * The default locale's language code is read here and handed to each lookup. Any domain other
     * than network, location or purchasing, including DOMAIN_APP_SPECIFIC, only logs and keeps the
     * initial value.
     */
    private static String localisedErrorForDomain(int domain, int statusCode) {
        String string = "";
        String langCode = Locale.getDefault().getLanguage();
        if (domain == DOMAIN_NETWORK)
            string = getLocalisedNetworkErrorString(langCode, statusCode);
        else if (domain == DOMAIN_LOCATION)
            string = getLocalisedLocationErrorString(langCode, statusCode);
        else if (domain == DOMAIN_IN_APP_PURCHASING)
            string = getLocalisedPurchasingErrorString(langCode, statusCode);
        else
            RavLog.logE("RavError","***Unknown Domain*** No localised strings available.  Domain:" + domain + " StatusCode: " + statusCode);

        return string;
    }

    /**
     * Network codes run from -1 to -6. A code with no case, such as 0 or -7, leaves the initial
     * value unchanged.
     */
    private static String getLocalisedNetworkErrorString(String langCode, int statusCode) {
        String string = "";
        // TODO add Locale support here for string comparison
        if (string.length() == 0)
            switch (statusCode) {
                case -1:
                    string = "No internet connection.";
                    break;
                case -2:
                    string = "Network connection lost.";
                    break;
                case -3:
                    string = "Invalid URI.";
                    break;
                case -4:
                    string = "Error reading response from server.";
                    break;
                case -5:
                    string = "Unable to download, please check available disk space.";
                    break;
                case -6:
                    string = "Unable to download, the requested resource is not available.";
                    break;

            }

        return string;
    }

    /**
     * Only -1 has a location message.
     */
    private static String getLocalisedLocationErrorString(String langCode, int statusCode) {
        String string = "";
        // TODO add Locale support here for string comparison
        if (string.length() == 0)
            switch (statusCode) {
                case -1:
                    string = "Location services are disabled.";
                    break;
            }

        return string;
    }

    private static String getLocalisedPurchasingErrorString(String langCode, int statusCode) {
        String string = "";
        // TODO add Locale support here for string comparison
        if (string.length() == 0)
            switch (statusCode) {
                case -1:
                    string = "In-application billing is currently unavailable.";
                    break;
                case -2:
                    string = "The in-application item is not available for purchase.";
                    break;
                case -3:
                    string = "In-app purchasing service is busy.";
                    break;
                case -4:
                    string = "Please go to Google Play/Market to set up a Google account to continue. ";
                    break;
                case -5:
                    string = "In-app billing is not supported on this device.";
                    break;
                // As the final case, -10 needs no break.
                case -10:
                    string = "An error has occurred while attempting to purchase the item.";

            }

        return string;
    }


}

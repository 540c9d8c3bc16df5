package uk.co.obvetia.ravlib.platform.network.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.obvetia.ravlib.common.network.RavHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.platform.security.RavCryptography;

/**
 * Class wrapping the postcode lookup webservice
 * 
 *
 */
public class RavPostcodeLookup extends RavHttpRequest
{
    /**
     * URL for the postcode lookup server; the system property ravlib.postcode.url replaces it
     */
    static final String POSTCODE_SERVER_URL = System.getProperty("ravlib.postcode.url", "http://proxy.postcode-service.example/services/postcodelookup.php");
    
    /**
     * The resulting latitude position
     */
    double mLatitude = -180.0;
    /**
     * The resulting longitude position
     */
    double mLongitude = -180.0;
    
    /**
     * The postcode we were asked to look up
     */
    String mPostcode;
    
    /**
     * Constructor, create a postcode lookup service
     * @param aPostcode string containing the postcode to look up
     * @param aListener RavHttpRequestListener which will be notified of completion of the service request
     */
    public RavPostcodeLookup(String aPostcode, RavHttpRequestListener aListener)
    {
        super(aListener);
        // The caller's string is kept unchanged, spaces included, for getPostcode.
        mPostcode = aPostcode;
        
        // Spaces are removed before hashing and encoding, so a postcode written with or without
        // its space gives the same checksum and URL.
        aPostcode = aPostcode.replaceAll(" ", "");
        // The checksum is computed from the space-free, unencoded postcode and is sent in the
        // "extra" parameter.
        String checksum = RavCryptography.md5HashForString(aPostcode + "-CHECKSUM_SALT_PLACEHOLDER");
        
        // Encode the postcode so it cannot add its own query parameters
        String encodedPostcode;
        try
        {
            encodedPostcode = URLEncoder.encode(aPostcode, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is required on every Java platform, so this fallback is not expected to run.
            encodedPostcode = aPostcode;
        }
        
        String url = POSTCODE_SERVER_URL + "?postcode=" + encodedPostcode + "&extra=" + checksum;
        
        setUrl(url);
    }
    
    /**
     * Check that the given string is a plausible postcode string
     * @param aPostcode string containing the postcode to be checked
     * @return true if it is plausibly a postcode
     */
    public static boolean isValidPostcode(String aPostcode)
    {
        // The match ignores case and takes the space between the two halves as optional. matches()
        // needs the whole string to fit, so surrounding text fails.
        Pattern p = Pattern.compile("(GIR 0AA|[A-PR-UWYZ]([0-9]{1,2}|([A-HK-Y][0-9]|[A-HK-Y][0-9]([0-9]|[ABEHMNPRV-Y]))|[0-9][A-HJKPS-UW])\\ ?[0-9][ABD-HJLNP-UW-Z]{2})", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(aPostcode);
        return m.matches();
    }
    
    /**
     * Return the postcode passed to the class constructor
     * @return String containing the postcode passed to the class constructor
     */
    public String getPostcode()
    {
        return mPostcode;
    }
    
    /**
     * Return the latitude parsed from the response data
     * @return double containing latitude, return -180.0 if not yet found
     */
    public double getLatitude()
    {
        return mLatitude;
    }
    
    /**
     * Return the longitude parsed from the response data
     * @return double containing longitude, return -180.0 if not yet found
     */
    public double getLongiture()
    {
        return mLongitude;
    }

    @Override
    public void processFinishedNetworkRequest()
    {
        parse();
        super.processFinishedNetworkRequest();
    }

    /**
     * The response is expected to be "latitude,longitude". Any other field count leaves both
     * values at -180.0, and a non-numeric field throws NumberFormatException.
     */
    public void parse()
    {
        byte[] byteResponse = getReponseData();
        // This decodes with the platform default charset.
        String stringResponse = new String(byteResponse);
        
        if (stringResponse != null)
        {
            String[] split = stringResponse.split(",");
            if (split != null && split.length == 2)
            {
                mLatitude = Double.valueOf(split[0]);
                mLongitude = Double.valueOf(split[1]);
            }
        }
    }
}

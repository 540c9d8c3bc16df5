package uk.co.obvetia.ravlib.platform.network;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.common.network.RavParsingHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;

//*******************************************************************************

/**
 * The RavJsonRequest class is a specialised RavParsingHttpRequest that will parse the download data as JSON.
 */
public class RavJsonRequest extends RavParsingHttpRequest {

    protected JSONObject mParsedJsonDocument = null;


    //*************************************************

    /**
     * The RavJsonRequest constructor
     */
    public RavJsonRequest(String aUrl, RavHttpRequestListener aListener) {
        super(aUrl, aListener);
    }


    //*************************************************

    /**
     * Accessor to the retrieve the interpreted Json document.
     */
    public JSONObject getDocument() {
        return mParsedJsonDocument;
    }

    //*************************************************

    /**
     * Parses the data as JSON.  Sets the mParsedJsonDocument value as long as the data was parsed successfully.
     * If the data had a syntax error then the RavError will not be null and the mParsedJsonDocument value will be set to null.
     *
     * @param aData - The data to parse as JSON.
     *
     * @return RavError - null if parsed ok. RavError if not.
     */

    @Override
    public RavError parseData(byte[] aData) {
        RavError error = null;

        try {


            // convert to string
            String rawJson = new String( aData);

            // convert to JSON object
            mParsedJsonDocument = new JSONObject(rawJson);

        } catch (JSONException ex) {
            mParsedJsonDocument = null;
            // -4 in DOMAIN_NETWORK maps to "Error reading response from server."
            error = new RavError(RavError.DOMAIN_NETWORK, -4);
        }

        return error;
    }



}
//////////////////////////////////////////////////////////////////////////////////////////////////
//********************************************EOF**************************************************

package uk.co.obvetia.ravlib.common.network;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import uk.co.obvetia.ravlib.common.RavNameValuePair;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestProcessingListener;
import uk.co.obvetia.ravlib.platform.common.RavLocale;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.porting.RavSimpleDateFormat;

/**
 * Representation of an HTTP request.
 */
public class RavHttpRequest {

    /**
     * Values returned by getHttpMethod and passed to RavPlatformDownloader.
     */
    public static final int GET = 1;

    public static final int POST = 2;

    public static final int PUT = 3;

    public static final int DELETE = 4;

    private RavHttpRequestListener mListener;

    private boolean mUrlEncoded = false;

    /**
     * A callback that describes who will manage the resources associated with a
     * request once a request is finished.
     */
    private RavHttpRequestProcessingListener mRequestProcessingListener = null;

    /**
     * Created by getDownloadStream. It stays null for subclasses that override that method, so
     * getReponseData then returns null.
     */
    private ByteArrayOutputStream mResponseDataStream = null;

    /**
     * A set of NameValuePair::s that are received from the HTTP request
     */
    private Vector mRespHeaders = new Vector();

    /**
     * A set of NameValuePair::s that are to be sent with the HTTP request
     */
    private Vector mRequestHeaders = new Vector();

    private int mTimeout = 30000;

    private String mUrl;

    private int mStatusCode;

    private RavError mError;

    /**
     * Default constructor for this class. Assumes the request is a GET and wont
     * be URL encoded.
     *
     * @param aUrl
     * @param aListener – the client of the request.
     */
    public RavHttpRequest(String aUrl, RavHttpRequestListener aListener) {
        mUrl = aUrl;
        mListener = aListener;
    }

    /**
     * Will be used by SDK classes that extend this; leaves the URL unset
     *
     * @param aListener
     */
    public RavHttpRequest(RavHttpRequestListener aListener) {
        // The URL stays null until setUrl is called; downloadWithRequest passes it on as is.
        mListener = aListener;
    }

    public RavHttpRequest(String aUrl, RavHttpRequestListener aListener, boolean aUrlEncoded) {
        this(aUrl, aListener);
        mUrlEncoded = aUrlEncoded;
    }

    /**
     * An error occurred in the request; notify the listener.
     */
    protected void notifyListenerOfFailure() {
        if (mListener != null) {
            mListener.httpRequestFailed(this);
        }
    }

    /**
     * Notify the RavHttpRequestListener of the completion of the download
     * request
     */
    protected void notifyListenerOfSuccess() {
        // mRequestProcessingListener is set only by requestFinished, so reaching here any other
        // way throws NullPointerException. The listener is told first; then the manager removes
        // the request from its queues.
        if (mListener != null) {
            mListener.httpRequestFinished(this);
        }

        /*
         * Notify the download manager that the resources associated with this
         * request can safely be cleaned up.
         */
        mRequestProcessingListener.httpRequestFinishedProcessing(this);
    }

    /**
     * Returns the path where the download is stored while it is in progress.
     * Default implementation returns null - in which case the content is kept
     * in memory.
     *
     * @return
     */
    public String downloadingBodyPath() {
        // If both this and reponseBodyPath are non-null, the manager renames this file to the
        // response path on success.
        return null;
    }

    /** Returns the path to where the download content will be put. */
    public String reponseBodyPath() {
        return null;
    }

    /**
     * Get what type of HTTP Method is to be used to make the request. This is a
     * default implementation of a GET request, if different behavior is
     * required, please extend this class and override this method.
     *
     * @return
     */
    public int getHttpMethod() {
        // Subclasses override this to use POST, PUT or DELETE.
        return GET;
    }

    public int getRequestTimeout() {
        return mTimeout;
    }

    public void setRequestTimeout(int aTimeout) {
        mTimeout = aTimeout;
    }

    /**
     * Method to get post data that should be used in PUT/POST requests.
     *
     * @return - the data that is to be sent in a PUT or POST request.
     */
    public byte[] getPostData() {
        // The default sends no body; subclasses override this for POST or PUT.
        return null;
    }

    /**
     * Get the NameValuePair array that will be sent with the request
     *
     * @return A vector of RavNameValuePairs
     */
    public Vector getHttpHeaders() {
        return mRequestHeaders;
    }

    public void addRequestHeader(String name, String value) {
        RavNameValuePair nvPair = new RavNameValuePair(name, value);
        mRequestHeaders.addElement(nvPair);
    }

    public void addModifiedSinceHeader(Date date) {
        // Uses the same pattern that getLastModified uses for parsing.
        RavSimpleDateFormat dfhm = new RavSimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss Z", RavLocale.AMERICAN_USA);
        mRequestHeaders.addElement(new RavNameValuePair("If-Modified-Since", dfhm.format(date)));
    }

    /**
     * Get the URL used for the request.
     *
     * @return
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Set the URL used for the request.
     *
     * @param url
     */
    protected void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * Get the URL encoded setting.
     *
     * @return
     */
    public boolean isUrlEncoded() {
        return mUrlEncoded;
    }

    /**
     * Get the status code returned in the request.
     *
     * @return The status code returned from the HTTP request.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Set the status code returned in the request. This will be used to set the
     * status code from the RavDownloader class.
     *
     * @param aCode The status code.
     */
    public void setStatusCode(int aCode) {
        this.mStatusCode = aCode;
    }

    /**
     * Get the RavError object representing a failure in the request.
     *
     * @return The RavError class.
     */
    public RavError getError() {
        return mError;
    }

    /**
     * Set the RavError object representing a failure in the request.
     */
    public void setError(RavError aErr) {
        this.mError = aErr;
    }

    /**
     * Returns the downloaded data held in memory, or null if there is none.
     *
     * @return
     */
    public byte[] getReponseData() {
        byte[] data = null;

        if (mResponseDataStream != null) {
            // Returns a new copy of all bytes buffered so far on each call.
            data = mResponseDataStream.toByteArray();
        }

        return data;
    }

    public OutputStream getDownloadStream() {

        // One buffer per request: repeated calls return the same stream, so bytes written through
        // it accumulate.
        if (mResponseDataStream == null) {
            mResponseDataStream = new ByteArrayOutputStream();
        }

        return mResponseDataStream;
    }

    /**
     * Gets the listener that is listening for the completion of this request.
     *
     * @return The listener of the request.
     */
    public RavHttpRequestListener getListener() {
        return mListener;
    }

    /**
     * An override must still reach notifyListenerOfSuccess, or the manager never removes the
     * request.
     */
    public void processFinishedNetworkRequest() {
        notifyListenerOfSuccess();
    }

    /**
     * Called when the network request has finished; stores the processing
     * listener and processes the finished request.
     *
     * @param aListener
     */
    public void requestFinished(RavHttpRequestProcessingListener aListener) {
        // Must be stored before processing, because notifyListenerOfSuccess calls it.
        mRequestProcessingListener = aListener;
        processFinishedNetworkRequest();
    }

    /**
     * This will notify the listener of a failed request.
     */
    public void requestFailed() {
        notifyListenerOfFailure();
    }

    /**
     * The request was cancelled; set the listener to null.
     */
    public void requestCancelled() {
        // Only the listener is cleared; cancelRequest removes the request from the manager's
        // vectors separately.
        mListener = null;
    }

    public void setResponseHeaders(Vector responseHeaders) {
        // Replaces the vector by reference. With null, getResponseHeaderValue returns null.
        mRespHeaders = responseHeaders;
    }

    /**
     * Get the response headers.
     *
     * @return A vector of RavNameValuePairs objects.
     */
    public Vector getResponseHeaders() {
        return mRespHeaders;
    }

    /**
     * Helper method to get the last modified header and convert it to ms.
     *
     * @return Milliseconds since 1970.
     */
    public long getLastModified() {

        // Returns 0 when the header is missing or cannot be parsed. Only the first value is used.
        long ret = 0;

        RavArrayList value = getResponseHeaderValue("Last-Modified");

        if (value != null && value.size() > 0) {

            String lastModified = (String) value.get(0);
            RavSimpleDateFormat dfhm = new RavSimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss Z", RavLocale.AMERICAN_USA);
            Date date = dfhm.parse(lastModified);

            if (date != null) {
                ret = date.getTime();
            }
        }

        return ret;
    }

    /**
     * Given a key, this will search for the key in the response headers and
     * lift the value out of the header.
     *
     * @param aKey The key to search in the headers.
     * @return If the header is found, a RavArrayList of Strings of the values of the
     * header.
     */
    public RavArrayList getResponseHeaderValue(String aKey) {

        RavArrayList val = null;

        if (mRespHeaders != null) {
            for (int i = 0; i < mRespHeaders.size(); i++) {
                RavNameValuePair nvp = (RavNameValuePair) mRespHeaders
                        .elementAt(i);
                // Names match case-insensitively and the first match wins. A value that is neither
                // a RavArrayList nor a String gives null.
                if (nvp.getName().equalsIgnoreCase(aKey)) {

                    Object v = nvp.getValue();
                    if (v instanceof RavArrayList) {
                        val = (RavArrayList) v;
                    } else if (v instanceof String) {
                        val = new RavArrayList();
                        val.add((String) v);
                    }
                    break;
                }
            }
        }

        return val;
    }

    /**
     * An empty string is returned unchanged. Example: "a/b" gives "a/b/", and "a/b/" is unchanged.
     * aString must be non-null.
     */
    protected String appendSlash(String aString) {
        String ret = aString;
        if (aString.length() > 0) {
            char lastChr = aString.charAt(aString.length() - 1);
            if (lastChr != '/') {
                ret = aString + "/";
            }
        }
        return ret;
    }
}

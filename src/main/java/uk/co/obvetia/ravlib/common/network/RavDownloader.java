package uk.co.obvetia.ravlib.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import uk.co.obvetia.ravlib.common.network.interfaces.RavDownloaderListener;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

/**
 * The base class for downloading content via an HTTP request. This handles the platform independent responsibility
 * of retreiving content via http.
 */
public abstract class RavDownloader {

    private static final String TAG = "RavDownloader";

    /**
     * A set of RavNameValuePair::s that are to be sent with the HTTP request
     */
    protected Vector mReqHeaders = new Vector();

    /**
     * A set of RavNameValuePair::s that are received from the HTTP request
     */
    protected Vector mRespHeaders = new Vector();

    /**
     * The URL to be downloaded
     */
    protected String mUrl;

    /**
     * The RavDownloaderListener listening for the progress of the downloader
     */
    protected RavDownloaderListener mListener;

    /**
     * A timeout value (in milliseconds) for the download request
     */
    protected int mTimeout = 30000;

    /**
     * A status code of the HTTP request
     */
    protected int mStatusCode;

    /**
     * The RavError that occured in the request (if one occured)
     */
    protected RavError mError;

    /**
     * Null means no request body.
     */
    protected byte[] mPostData = null;

    protected int mHttpMethod;

    protected boolean mUrlEncoded = false;

    /**
     * Running byte count across all handleResponse calls; it is never reset.
     */
    protected int mDownloadSize = 0;

    protected OutputStream mOutputStream;

    public RavDownloader(String aUrl, int httpMethod, OutputStream downloadResultStream, RavDownloaderListener aListener) {
        mUrl = aUrl;
        mListener = aListener;
        mError = null;
        mHttpMethod = httpMethod;
        mOutputStream = downloadResultStream;
    }

    public RavDownloader(String aUrl, int httpMethod, OutputStream downloadResultStream,
                         RavDownloaderListener aListener, boolean aUrlEncoded) {
        this(aUrl, httpMethod, downloadResultStream, aListener);
        mUrlEncoded = aUrlEncoded;
    }

    /**
     * Begin the HTTP request and download response data into local memory
     */
    abstract public void startRequest();

    /**
     * The stream is closed before any callback so the written file is complete. An existing mError
     * is kept. Otherwise 400..499 maps to (1, -6), 304 to (1, -10), and anything else, including
     * null, to (1, -255). Example: 404 gives -6.
     */
    protected void notifyListenerOfFailure(Integer result) {
        closeStream(); // close stream on error

        // After cancel, mListener is null, so nothing is logged or reported, but the stream is
        // still closed.
        if (mListener != null) {
            RavTracking.logE(TAG, "notifyListenerOfFailure : result=" + result);

            if (mError == null) {
                if (result != null) {
                    if (400 <= result && result <= 499) {
                        mError = new RavError(RavError.DOMAIN_NETWORK, -6);
                    } else if (304 == result) {
                        mError = new RavError(RavError.DOMAIN_NETWORK, -10);
                    }
                }

                if (mError == null) {
                    mError = new RavError(RavError.DOMAIN_NETWORK, -255);
                }
            }

            mListener.didFailWithError(this, mError);
        }
    }

    /**
     * Notify the listener of success in the requrest
     */
    protected void notifyListenerOfSuccess() {
        // Closing first ensures every byte is written before didFinish renames or reads the
        // result.
        closeStream(); // close stream file on success

        if (mListener != null) {
            mListener.didFinish(this);
        }
    }

    /**
     * close stream
     */
    private void closeStream() {
        // The field is nulled after a successful close so a second call does nothing. A failed
        // close is ignored and leaves the field set.
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            // do nothing
        }
    }

    protected int requestTimeout() {
        return mTimeout;
    }

    /**
     * Get the status code returned in the request.
     *
     * @return
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Get the RavError object representing a failure in the request.
     *
     * @return
     */
    public RavError getError() {
        return mError;
    }

    /**
     * Get the NameValuePair array that will be sent with the request
     *
     * @return
     */
    public Vector getHttpHeaders() {
        return mReqHeaders;
    }

    /**
     * Add the NameValuePair array to the request headers
     *
     * @param httpHeaders
     */
    public void setHttpHeaders(Vector httpHeaders) {
        // Appends to any existing headers rather than replacing them; null is ignored.
        if (httpHeaders != null) {
            for (int i = 0; i < httpHeaders.size(); i++) {
                mReqHeaders.addElement(httpHeaders.elementAt(i));
            }
        }
    }

    public void setPostData(byte[] data) {
        mPostData = data;
    }

    public byte[] getPostData() {
        return mPostData;
    }

    /**
     * Download the data from the HTTP response into the output stream
     */
    protected int handleResponse(InputStream aInputStream) {
        // Must run before notifyListenerOfSuccess or notifyListenerOfFailure, which null
        // mOutputStream. Reads in 16 KiB chunks to end of stream. Returns mStatusCode on success,
        // or the code of RavError(1, -2) if a read or write fails.
        byte[] data = new byte[16384]; // 16kB
        int numRead;
        try {
            while ((numRead = aInputStream.read(data, 0, data.length)) != -1) {
                mDownloadSize += numRead;
                mOutputStream.write(data, 0, numRead);
            }
            mOutputStream.flush();
        } catch (IOException e) {
            mError = new RavError(RavError.DOMAIN_NETWORK, -2);
            return mError.errCode();
        }
        return mStatusCode;
    }

    public int downloadSize() {
        return mDownloadSize;
    }

    /**
     * Replace every space in the string with "%20".
     */
    protected String removeSpace(String original) {
        String temp;
        if (original != null) {
            int length = original.length();
            // For each space the index skips past the inserted "%20" and length grows by 2, so the
            // scan covers the rewritten string. Example: "a b" becomes "a%20b". Null is returned
            // as null.
            for (int i = 0; i < length; i++) {
                if (original.charAt(i) == ' ') {
                    temp = original.substring(0, i) + "%20" + original.substring(i + 1);
                    i++;
                    original = temp;
                    length += 2;
                }
            }
        }
        return original;
    }

    public void cancel() {
        // Only the listener is cleared. The transfer is not stopped here, but its outcome is no
        // longer reported.
        mListener = null;
    }

    /**
     * Get the response headers.
     *
     * @return A vector of RavNameValuePairs objects.
     */
    public Vector getResponseHeaders() {
        return mRespHeaders;
    }
}

/*
 * Downloads a URL on a background AsyncTask and streams the response through the base class's
 * handleResponse, then reports success or failure to the listener on the UI thread.
 * doRequestThread checks connectivity and tries the HttpURLConnection path (doRequestThreadNew)
 * first. If that throws an IOException or a TLS or keystore exception, it resets the response
 * state and retries with the Apache HttpClient path (doRequestThreadOld), logging tracking events
 * about the fallback. Both paths write the shared instance fields mStatusCode, mError,
 * mRespHeaders and mDownloadSize, and read the static user agent, SSL verifier mode and executor
 * set through the static setters. HTTPS on the first path always checks certificates with
 * mTrustManager; the Apache path installs its own socket factory only when a verifier mode other
 * than 0 is set.
 */
package uk.co.obvetia.ravlib.platform.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

import uk.co.obvetia.ravlib.common.RavNameValuePair;
import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.common.network.RavDownloader;
import uk.co.obvetia.ravlib.common.network.RavHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavDownloaderListener;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavContext;

/** 
 * Ravlib standard implementation of downloading
 *
 */
public class RavPlatformDownloader extends RavDownloader {
	
	private final static String TAG = "RavPlatformDownloader";
	
	/**
	 * Caps the redirects that doRequestThreadNew follows itself through mRedirectCount; with 3, a
	 * fourth redirect response on the same instance is not followed and goes on to normal status
	 * handling.
	 */
	private static final int MAX_REDIRECTS = 3;
    /**
     * Compared case-insensitively against URI schemes, so "HTTPS" also selects the TLS setup.
     */
    private static final String SCHEME_HTTPS = "https";
	
    /** 0: no extra hostname verifier, 1: allow all, 2: strict, 3: browser compatible */
    private static int sSslVerifier = 0;
    /**
     * Static, so it applies to every instance's later requests; null means this class adds no
     * User-Agent header.
     */
    private static String sUserAgent = null;
    
    /** So we can pass a custom executor in and use it when we can (e.g. SDK version>=11) */
    private static ExecutorService sExecutorService = null;
    
    /**
     * Incremented each time doRequestThreadNew re-issues the request to a redirect target. No
     * method in this class sets it back to 0, so it counts over the whole lifetime of the
     * instance.
     */
    private int mRedirectCount = 0;
    
    /**
     * RavPlatformDownloader constructor
     * @param aUrl The URL to hit
     * @param downloadResultStream Pointer to ostream to stream results into (limiting the size of memory buffer)
     * @param aListener pointer to listener to be notified of success or failure 
     */
	public RavPlatformDownloader(String aUrl, int aHttpMethod, OutputStream downloadResultStream, RavDownloaderListener aListener)
	{
		super(aUrl, aHttpMethod, downloadResultStream, aListener);
		// init sets process-wide System properties, so every construction touches global state as
		// well as this object.
		init();
	}
	
    /**
     * RavPlatformDownloader constructor
     * @param aUrl The URL to hit
     * @param downloadResultStream Pointer to ostream to stream results into (limiting the size of memory buffer)
     * @param aListener pointer to listener to be notified of success or failure 
     */
	public RavPlatformDownloader(String aUrl, int aHttpMethod, OutputStream downloadResultStream, RavDownloaderListener aListener, boolean aUrlEncoded)
	{
		// With aUrlEncoded true, encodeUrlString takes the URL string as already escaped and
		// parses it with URI.create.
		super(aUrl, aHttpMethod, downloadResultStream, aListener, aUrlEncoded);
		init();
	}
	
	/**
	 * Both settings are JVM-wide System properties that affect every connection in the process,
	 * not only this downloader's, and they are set again on each construction.
	 */
	private void init() {
		// Keep the POST method when a POST request is redirected
		System.setProperty("http.strictPostRedirect", "true");
		
		disableConnectionReuseIfNecessary();
	}
	
	/**
	 * Clears response state before a retry, either the fallback to the old path or a followed
	 * redirect, so status, error, headers and size from the earlier attempt don't mix into the new
	 * one. The header vector is cleared in place, not replaced.
	 */
	private void resetMembers() {
        mStatusCode = 0;
        mError = null;
        mRespHeaders.clear();
        mDownloadSize = 0;        
    }
	
	/** 
	 * Start the connection and monitor traffic.
	 */
	@SuppressLint("NewApi")
	@Override
	public void startRequest()
    {
		// doInBackground runs the blocking request on a worker thread and onPostExecute runs on
		// the UI thread, so the listener is always notified from the UI thread.
		AsyncTask<Void, Integer, Integer> e = new AsyncTask<Void, Integer, Integer>() {
            
            @Override
            protected Integer doInBackground(Void... params) {
                Integer result = null;
                try {
                    // A RuntimeException leaves result null, which onPostExecute reports as a
                    // failure. This includes a SecurityException rethrown by isOnline or by the
                    // old path.
                    result = doRequestThread();
                } catch (RuntimeException e) {
                    RavTracking.logE(TAG, "doInBackground " + e);
                }
                return result;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
                if (result != null) {
                    // Integer division picks the status class. For example, 204/100 is 2, which
                    // means success; 304/100 is 3, which is a failure carrying 304; negative error
                    // codes such as -1 truncate toward zero to 0, which is also a failure.
                    if (result/100 == 2) {
                        notifyListenerOfSuccess();
                    } else {
                        notifyListenerOfFailure(result);
                    }
                } else {
                    // A null result, from a caught RuntimeException, is passed on unchanged.
                    notifyListenerOfFailure(result);
                }
            }
        };
        
        // executeOnExecutor exists only from API 11, so older platforms always use plain execute;
        // on newer ones the custom executor is used only when one has been set.
        if (Build.VERSION.SDK_INT >= 11) {
            if (sExecutorService == null) {
                // The null Void array is accepted because doInBackground ignores its params.
                e.execute((Void[])null);
            } else {
                e.executeOnExecutor(sExecutorService, (Void[])null);
            }
        } else {
            e.execute();
        }
    }
	
	/**
	 * Encode a url string.<br/>
	 * Leaves the url as it is if it is already encoded
	 * @param aUrlString String representation of the URL to encode
	 * @return URI representation of the URL
	 */
	private URI encodeUrlString(String aUrlString) {
	    // URI.create throws IllegalArgumentException on invalid syntax, so for pre-encoded strings
	    // the caller sees an exception instead of the null that encodeUrlStringImpl returns.
	    return mUrlEncoded ? URI.create(aUrlString) : encodeUrlStringImpl(aUrlString);
	}
	
	/**
	   * URI.create() doesn't escape invalid characters, so the URI is built
	   * with the URI component constructor, which escapes the various
	   * components along the way.
	   *
	   * @param aUrlString A string representing the requested URL
	   * @return an escaped URI, or null
	   */
	  private static URI encodeUrlStringImpl(String aUrlString) {
	    URI uri = null;

	    URL url = null;
	    try {
			// A malformed string leaves url null, so the method returns null and its callers
			// report error -3.
			url = new URL(aUrlString);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	    if (url != null) {
	      // Break the constructed url up into the main components specified
	      // by the URI component definition
	      String scheme = url.getProtocol();
	      // The authority holds userinfo, host and port together, for example "h.example:8080".
	      String schemeSpecificPart = url.getAuthority();
	      String path = url.getPath();
	      String query = url.getQuery();
	      String fragment = null; //leave this empty

	      try {
	        String userinfo = url.getUserInfo();

	        if (userinfo != null) {
	          // The seven-argument constructor rebuilds the authority from its parts; getPort
	          // gives -1 when no port is in the URL, which the constructor treats as undefined.
	          uri = new URI(scheme, userinfo, url.getHost(), url.getPort(), path, query, fragment);
	        } else if(schemeSpecificPart != null) {
	          uri = new URI(scheme, schemeSpecificPart, path, query, fragment);
	        } else {
	          // Used when the URL has no authority; the query is not carried over in this form.
	          uri = new URI(scheme, url.getHost(), path, fragment);
	        }
	      } catch (URISyntaxException e) {
	        e.printStackTrace();
	        uri = null;
	      }
	    }
	    return uri;
	  }

    /** 
     * This is the main method that sends the http request that we have setup.
	 * @return - Http status code, or error code if there's a local internet problem, or 0 if the connection failed
     */
	private int doRequestThread()
    {		
		// ret stays 0 when the new path throws a connect, unknown-host or timeout exception, or
		// any exception type not listed below, because none of those cases assigns it.
		int ret = 0;

		// When offline, neither path is tried and ret takes the errCode of a network error built
		// with -1.
		if (!isOnline()) {
			mError = new RavError(RavError.DOMAIN_NETWORK, -1);
			ret = mError.errCode();
		} else {
		    try {
		        ret = doRequestThreadNew();
	            RavLog.logD(TAG, "Request handled with NEW code " + ret + " " + downloadSize() + " bytes " + mUrl);
		    } catch (ConnectException e) {
		        if (e != null) {
		            e.printStackTrace();
		        }
		    } catch (UnknownHostException e) {
		        if (e != null) {
		            e.printStackTrace();
		        }
		    } catch (SocketTimeoutException e) {
		        // No connection to URL
                if (e != null) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
				// Only these exception types trigger the fallback. Others, such as an
				// IllegalArgumentException from URI.create or a SecurityException, return 0
				// without a retry.
				if (e instanceof IOException ||
						e instanceof SSLException ||
						e instanceof NoSuchAlgorithmException ||
						e instanceof KeyManagementException ||
						e instanceof KeyStoreException ||
						e instanceof CertificateException){
		            // If re-encoding fails, host stays empty, so the tracking events still get a
		            // value for "url".
		            String host = "";
	                try { 
                        URI encodedUri = encodeUrlString(mUrl);
                        host = encodedUri.getHost();
	                } catch (Exception e1) {}
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("url", host);
                    params.put("exception", e!=null ? e +" "+ e.getCause() +" "+ e.getMessage() : "null exception object" );
                    RavTracking.logEvent("platform_downloader_new_failure", params);
                    RavTracking.logE(TAG, "Exception in doRequestThread - falling back to old request process " + (e!=null ? e +" "+ e.getCause() +" "+ e.getMessage() : "null exception object"));
                    // The new path may have stored a status and headers before it threw, for
                    // example a 200 status followed by a failed body read, so they are cleared
                    // before the second attempt.
                    resetMembers();
		            ret = doRequestThreadOld();
		            RavLog.logD(TAG, "Request handled with OLD code " + ret + " " + downloadSize() + " bytes " + mUrl);
		            HashMap<String, String> oldParams = new HashMap<String, String>();
		            oldParams.put("url", host);
		            oldParams.put("status", String.valueOf(ret));
		            // Uses the same status-class test as onPostExecute to choose the event name,
		            // so a negative error code or 0 is logged as a failure.
		            if (ret/100==2) {
		                RavTracking.logEvent("platform_downloader_old_success", oldParams);
		            } else {
		                RavTracking.logEvent("platform_downloader_old_failure", oldParams);
		            }
		        }
		    }
		}

        return ret;
	}
	
	/**
	 * Sends the request with Android's Apache DefaultHttpClient. It builds the method object from
	 * mHttpMethod, adds headers and body, runs it against an explicit HttpHost and hands the
	 * entity stream to handleResponse.
	 */
	private int doRequestThreadOld() {
	    // We use the Apache http lib provided by Android.
        int ret;
        
        // Connectivity is checked again because this path also runs as a fallback, after time has
        // passed in the first attempt.
        if (!isOnline()) {
            mError = new RavError(RavError.DOMAIN_NETWORK, -1);
            ret = mError.errCode();
        } else {
            DefaultHttpClient httpCon = new DefaultHttpClient();
            
            // The same requestTimeout value is used both for establishing the connection and for
            // each socket read.
            int timeout = requestTimeout();
            // We don't need the 100-continue protocol enabled for our requests
            httpCon.getParams().setBooleanParameter("http.protocol.expect-continue", false);            
            // Set the timeout for connection and data transmission
            httpCon.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeout);
            httpCon.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, timeout);

            RavLog.logI(TAG, "url string = " + mUrl);
            RavLog.logI(TAG, "method[" + mHttpMethod + "]");
            URI encodedUri = encodeUrlString(mUrl);

            // Uses the same -3 error as the new path for a URL that cannot be encoded.
            if (encodedUri == null) {
                mError = new RavError(RavError.DOMAIN_NETWORK, -3);
                return mError.errCode();
            }

            RavLog.logI(TAG, "encoded URI = " + encodedUri.toString());
            // Finally we can create our request
            HttpRequestBase httpMethod = null;

            // There are two subsequent types of the HttpRequestBase class, the
            // HttpRequestBase and the HttpEntityEnclosingRequestBase. 'HttpGet'
            // and 'HttpDelete' are of the former type and 'HttpPost' and 
            // 'HttpPut' are of the latter type.
            if (mHttpMethod == RavHttpRequest.GET) {
                httpMethod = new HttpGet(encodedUri);
            } else if(mHttpMethod == RavHttpRequest.DELETE) {
                httpMethod = new HttpDelete(encodedUri);
            } else if(mHttpMethod == RavHttpRequest.POST) {
                httpMethod = new HttpPost(encodedUri);
            } else if(mHttpMethod == RavHttpRequest.PUT) {
                httpMethod = new HttpPut(encodedUri);
            }

            // Add the request headers which is handled in the base class. 
            for (Object o : getHttpHeaders()) {
                RavNameValuePair e = (RavNameValuePair) o;
                // Request header values are cast to String here; response headers built by the new
                // path hold lists instead.
                httpMethod.addHeader(e.getName(), (String) e.getValue());
            }

            // Add the data if post or put.  
            if (mHttpMethod == RavHttpRequest.POST || mHttpMethod == RavHttpRequest.PUT) {           
                byte[] data = getPostData();
                // A null body sends no entity at all, while the new path sends an empty body in
                // that case.
                if (data != null) {
                    ByteArrayEntity entity = new ByteArrayEntity(data);
                    ((HttpEntityEnclosingRequestBase) httpMethod).setEntity(entity);
                }
            }

            if (sUserAgent != null) {
                // addHeader appends a header, so a User-Agent already supplied through
                // getHttpHeaders is kept and this one is added beside it.
                httpMethod.addHeader(HTTP.USER_AGENT, sUserAgent);
            }
            
            HttpResponse httpResponse = null;

            try {
                URI uri = httpMethod.getURI();
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                // Executing against an explicit HttpHost sends the request to the URI's own host;
                // a port of -1 means the scheme's default port.
                HttpHost targetHost = new HttpHost(host, port, scheme);
                if (scheme.equalsIgnoreCase(SCHEME_HTTPS) && sSslVerifier != 0) {
                    // sslClient registers its "https" scheme on httpCon's own connection manager,
                    // so the execute call below picks it up through httpCon itself.
                    sslClient(httpCon);
                }
                // Each of the exceptions caught below leaves httpResponse null, which is then
                // reported as -2.
                httpResponse = httpCon.execute(targetHost, httpMethod);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                RavTracking.logE(TAG, "Unable to access network -> Missing permission android.permission.INTERNET?");
                // Rethrown so it leaves doRequestThread and ends in doInBackground's
                // RuntimeException handler.
                throw e;
            }
            if (httpResponse == null) {
                mError = new RavError(RavError.DOMAIN_NETWORK, -2);
                ret = mError.errCode();
            } else {
                // The status is stored for every response, including error statuses.
                mStatusCode = httpResponse.getStatusLine().getStatusCode();
                
                // Set the response headers
                Header[] h = httpResponse.getAllHeaders();
                // Each header occurrence becomes its own pair with a String value, so repeated
                // headers give several pairs; the new path groups all values for a name into one
                // list instead.
                for (int i = 0; i < h.length; ++i) {
                    RavNameValuePair nvp = new RavNameValuePair(h[i].getName(), h[i].getValue());
                    mRespHeaders.add(nvp);
                }

                // Check if the return code was with success
                int responseClass = mStatusCode / 100;
                // A 4xx response sets mError to -6, but its body is still read, and ret comes from
                // handleResponse; other status classes set no error here.
                switch (responseClass) {
                case 4:
                    // Client error (at least something failed on the client side).
                    mError = new RavError(RavError.DOMAIN_NETWORK, -6);
                    break;
                default:
                    break;
                }

                // Handle the response data
                InputStream input;
                try {
                    // Can take a while to get the data so should be inside
                    // this thread
                    HttpEntity responseData = httpResponse.getEntity();
                    
                    // A response without an entity is reported as -2 even if the status was a
                    // success.
                    if (responseData == null) {
                        RavLog.logW(TAG, "In RavPlatformDownloader, responseData object is null. Returning ERR_CONNECTION_LOST.");
                        mError = new RavError(RavError.DOMAIN_NETWORK, -2);
                        return (mError.errCode());
                    }
                    
                    input = responseData.getContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    mError = new RavError(RavError.DOMAIN_NETWORK, -2);
                    return (mError.errCode());
                }

                // handleResponse is in the base class; it consumes the stream and supplies the
                // code returned from this path.
                ret = handleResponse(input);
            }
        }

        return ret;
    }
	
	private int doRequestThreadNew() throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
	    // This initial value is returned unchanged when a status of 500 or above has no readable
	    // body, since no branch below assigns responseCode in that case.
	    int responseCode = -666;
	    HttpURLConnection conn = null;
	    OutputStream bos = null;
	    InputStream bis = null;
	    
	    RavLog.logI(TAG, "url string = " + mUrl);
	    
	    URI encodedUri = encodeUrlString(mUrl);
	    if (encodedUri == null) {
	        mError = new RavError(RavError.DOMAIN_NETWORK, -3);
            responseCode = mError.errCode();
	    } else {
	        try {
	            RavLog.logI(TAG, "encoded URI = " + encodedUri.toString());
	            // The URL is built from the encoded URI string, so the escaping from
	            // encodeUrlString carries over to the connection.
	            URL url = new URL(encodedUri.toString());
	            conn = (HttpURLConnection) url.openConnection();
	            int timeout = requestTimeout();
	            conn.setConnectTimeout(timeout);
	            conn.setReadTimeout(timeout);
	            conn.setUseCaches(false); 
	            conn.setInstanceFollowRedirects(true);
	            // setFollowRedirects is static and changes the default for every HttpURLConnection
	            // in the process. HttpURLConnection does not follow a redirect that changes
	            // protocol, so a move from http to https comes back as a 3xx and is handled
	            // further down.
	            HttpURLConnection.setFollowRedirects(true);
	            if (sUserAgent != null) {                
	                conn.setRequestProperty(HTTP.USER_AGENT, sUserAgent);
	            }
	            
	            Vector headers = getHttpHeaders();
	            if (headers != null && headers.size()>0) {
	                // Add the request headers which is handled in the base class. 
	                for (Object o : getHttpHeaders()) {
	                    RavNameValuePair e = (RavNameValuePair) o;
	                    conn.addRequestProperty(e.getName(), (String) e.getValue());
	                }
	            }
	            
	            String scheme = encodedUri.getScheme();
                if (scheme.equalsIgnoreCase(SCHEME_HTTPS)) {
                    // Every HTTPS request gets a fresh TLS context whose only trust manager is
                    // mTrustManager. With null key managers no client certificate is offered, and
                    // a null SecureRandom selects the default source.
                    HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[] { mTrustManager }, null);
                    httpsConn.setSSLSocketFactory(context.getSocketFactory());
                }
	            
	            switch(mHttpMethod) {
                case RavHttpRequest.GET:
                    // GET, nothing to do
                    break;
                // Setting doOutput and opening the output stream makes HttpURLConnection send a
                // POST without an explicit setRequestMethod call.
                case RavHttpRequest.POST:
                    // A request without a body sends an empty one
                    byte[] payload = getPostData() != null ? getPostData() : new byte[0];
                    conn.setDoOutput(true);
	                // Fixed-length streaming sends Content-Length up front, 0 for an empty body,
	                // and writes the body without buffering it in the connection.
	                conn.setFixedLengthStreamingMode(payload.length);
                    bos = new BufferedOutputStream(conn.getOutputStream());
                    bos.write(payload);
                    bos.flush();
                    bos.close();
                    // Set to null after closing so the finally block doesn't close it a second
                    // time.
                    bos = null;
                    break;
                case RavHttpRequest.DELETE:
                    conn.setRequestMethod("DELETE");
                    break;
                case RavHttpRequest.PUT:
                    // PUT sets no streaming mode, so the connection buffers the whole body before
                    // sending it.
                    byte[] payloadPut = getPostData() != null ? getPostData() : new byte[0];
                    conn.setDoOutput(true);
                    conn.setRequestMethod("PUT");
                    bos = new BufferedOutputStream(conn.getOutputStream());
                    bos.write(payloadPut);
                    bos.flush();
                    bos.close();
                    bos = null;
                    break;
                default:
                    break;
                }
	            
	            // For GET and DELETE this is the call that sends the request; it blocks until the
	            // status line has arrived or the read timeout expires.
	            mStatusCode = conn.getResponseCode();
	            
	            // Set the response headers
                Map<String, List<String>> h = conn.getHeaderFields();
                for (String key : h.keySet()) {
                    List<String> value = h.get(key);
                    // HttpURLConnection reports the status line under a null key, so that entry is
                    // skipped; an entry with an empty value list is skipped as well.
                    if (value.size()>0 && key!=null) {
                        RavNameValuePair nvp;
                        RavArrayList valueAsRavList = new RavArrayList();
                        valueAsRavList.addAll(value);
                        nvp = new RavNameValuePair(key, valueAsRavList);
                        mRespHeaders.add(nvp);
                    }
                }
                
                // Check for the existence of a redirect location
                if (((mStatusCode == 302) || (mStatusCode == 301) || (mStatusCode == 307) || (mStatusCode == 308)) && (mRedirectCount<MAX_REDIRECTS)) {
                    String newLocation = null;
                    int i;
                    // Takes the first value of the first Location header, matched
                    // case-insensitively.
                    for (i = 0; i < mRespHeaders.size(); ++i) {
                        RavNameValuePair nvp = (RavNameValuePair) mRespHeaders.elementAt(i);
                        if (nvp.getName().equalsIgnoreCase("Location")) {
                            List v = (List) nvp.getValue();
                            newLocation = (String) v.get(0);
                            break;
                        }
                    }
                    if (newLocation != null) {
                        // Redirects that switch the scheme up to https are followed here; one
                        // down to plain http is not
                        URI redirectEncodedUri = encodeUrlString(newLocation);
                        if (redirectEncodedUri != null && SCHEME_HTTPS.equalsIgnoreCase(redirectEncodedUri.getScheme())
                                && !SCHEME_HTTPS.equalsIgnoreCase(encodedUri.getScheme())) {
                            // mUrl is replaced, so later encoding, logging, trust checks and the
                            // fallback path all use the new target.
                            mUrl = newLocation;
                            ++mRedirectCount;
                            resetMembers();
                            
                            RavLog.logI(TAG, "Self-reirecting from " + encodedUri.toString() + " to " + mUrl);
                            
                            // Recursion; the finally block of this frame still disconnects the
                            // first connection after the nested call returns.
                            responseCode = doRequestThreadNew();
                            return responseCode;
                        }
                    }
                }
                
                // A 304 skips reading the body and returns 304 itself with error -10 set, which
                // onPostExecute reports as a failure with 304.
                if (mStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    mError = new RavError(RavError.DOMAIN_NETWORK, -10);
                    responseCode = mStatusCode;
                } else {
	                int responseClass = mStatusCode / 100;
	                switch (responseClass) {
	                case 4:
	                    // Client error (at least something failed on the client side).
	                    mError = new RavError(RavError.DOMAIN_NETWORK, -6);
	                    // Kept as the result when reading the body throws below; otherwise
	                    // handleResponse overwrites it.
	                    responseCode = mError.errCode();
	                    break;
	                default:
	                    break;
	                }
	                
    	            try {
                        // HttpURLConnection's getInputStream throws an IOException for statuses of
                        // 400 and above, which the catch below absorbs for those statuses.
                        InputStream is = conn.getInputStream();
                        bis = new BufferedInputStream(is);
                        responseCode = handleResponse(bis);
    	            } catch(IOException e) {
                        // An error status has no body to read; only a failure to read a success
                        // goes on to the fallback, which sends the request again
                        if (mStatusCode < 400) {
                            throw e;
                        }
    	            }
                }
	            
	        } finally {
	            if (conn != null) {
	                // Disconnecting first releases the socket; the stream closes after it ignore
	                // any IOException.
	                conn.disconnect();
	            }
	            
	            if (bos != null) {
	                try {
	                    bos.close();
	                } catch (IOException ioe) {
	                    // Never mind
	                }
	            }
	            if (bis != null) {
	                try {
	                    bis.close();
	                } catch(IOException ioe) {
	                    // Never mind
	                }
	            }
	        }
	    }

        return responseCode;
	}
	
	/**
	 * Returns true only when there is an active network that is connected or connecting; no active
	 * network gives false. It is static and uses the application context from RavContext.
	 */
	public static boolean isOnline() {

		Context		appContext = RavContext.getContext();
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean	isOnline = false;

		try
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null) {

				isOnline = ni.isConnectedOrConnecting();
			}
		}
		catch (SecurityException e)
		{
			RavTracking.logE(TAG, "Unable to check network state -> Missing permission android.permission.ACCESS_NETWORK_STATE?");
			// Rethrown after logging, so a missing ACCESS_NETWORK_STATE permission surfaces as an
			// exception rather than as an offline result.
			throw e;
		}

		return (isOnline);
	}
	    
    /**
     * Register an SSL scheme using the selected hostname verification on the
     * connection manager of the given client.<br>
     * @param client The HttpClient whose connection manager gets the SSL scheme
     * @return A HttpClient that can be used to fetch over SSL, or null on failure
     */
    private HttpClient sslClient(HttpClient client){
        // Builds a TLS context whose trust manager first applies mTrustManager's checks and then
        // the hostname check selected by sSslVerifier. It registers a socket factory from that
        // context as the "https" scheme on port 443 of the client's connection manager. Any
        // exception leaves the registration unfinished and returns null.
        DefaultHttpClient sslClient = null;
        try{
            
            X509TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) 
                    throws CertificateException {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) 
                    throws CertificateException {
                    // The platform trust check comes first; if it throws, the hostname check below
                    // is not reached.
                    mTrustManager.checkServerTrusted(chain, authType);
                    RavLog.logV(TAG, "checkServerTrusted for URL: " + mUrl);                
                    for (int i = 0; i < chain.length; ++i) {
                        
                        RavLog.logV(TAG, "Server certificate information:");
                        RavLog.logV(TAG, "  Serial number:    " + chain[i].getSerialNumber());
                        RavLog.logV(TAG, "  Subject DN:       " + chain[i].getSubjectDN());
                        RavLog.logV(TAG, "  Subject AN:       " + chain[i].getSubjectAlternativeNames());
                        RavLog.logV(TAG, "  Subject UniqueId: " + chain[i].getSubjectUniqueID());
                        RavLog.logV(TAG, "  Issuer DN:        " + chain[i].getIssuerDN());
                        RavLog.logV(TAG, "  Issuer AN:        " + chain[i].getIssuerAlternativeNames());
                        RavLog.logV(TAG, "");
                        
                    }
                    
                    // Mode 0 or any value other than 1 to 3 leaves cv null, so only a successful
                    // URL parse is required below.
                    final AbstractVerifier cv;
                    switch (sSslVerifier) {
                    case 1:
                        cv = new AllowAllHostnameVerifier();
                        break;
                    case 2:
                        cv = new StrictHostnameVerifier();
                        break;
                    case 3:
                        cv = new BrowserCompatHostnameVerifier();
                        break;
                    default:
                        cv = null;
                        break;                 
                    }
                    
                    boolean matchedHostName = false;
                    // The hostname is taken from the re-encoded mUrl, not from the connection; if
                    // the URL cannot be encoded, matchedHostName stays false and the chain is
                    // rejected.
                    final URI uri = encodeUrlString(mUrl);
                    if (uri != null) {
                        matchedHostName = true;
                        if (cv != null) {
                            final String hostname = uri.getHost();
                            // The loop stops at the first certificate that verifies for the
                            // hostname; each failed attempt clears the flag again, so the chain is
                            // rejected only when none of its certificates match.
                            for (int i = 0; i < chain.length; ++i) {
                                matchedHostName = false;
                                try {
                                    cv.verify(hostname, chain[i]);
                                    matchedHostName = true;
                                    break;
                                } catch (SSLException e) {
                                    matchedHostName = false;
                                }
                            }
                        }
                    }
                    
                    if (!matchedHostName) {
                        RavLog.logW(TAG, "Checking cert for <" + mUrl + "> but no matching cert " + chain);
                        throw new CertificateException("Checking cert for <" + mUrl + "> but no matching cert " + chain);
                    }
                }
                public X509Certificate[] getAcceptedIssuers(){return null;}
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{tm}, null);
            // The two-argument-free constructor form taking a context makes all sockets come from
            // the context built above instead of a default one.
            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
            // Also sets the Apache factory's own hostname verifier for the same mode; modes 0 and
            // other values keep the factory's default.
            switch (sSslVerifier) {
            case 1:            
                ssf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            break;
            case 2:          
                ssf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            break;
            case 3:            
                ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            break;
            default:           
            break;
            }
            ClientConnectionManager ccm = client.getConnectionManager();           
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // Replaces any existing "https" registration on the client's connection manager.
            sr.register(new Scheme("https", ssf, 443));
            // The new client shares the connection manager and params, so the registration above
            // already applies to the passed-in client.
            sslClient = new DefaultHttpClient(ccm, client.getParams());
        }
        catch(Exception ex){}

        return sslClient;
    }
    
    /**
     * Apache SSLSocketFactory that creates its sockets from its own SSLContext.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * The field initializer creates a context that the SSLContext constructor replaces, and
         * that the KeyStore constructor initializes with its own trust manager.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * Trusts a chain only if the first X509TrustManager built from the given trust store
         * accepts it.
         */
        public MySSLSocketFactory(final KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    RavLog.logD(TAG, "checkClientTrusted " + authType + " " + chain);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    RavLog.logD(TAG, "checkServerTrusted " + authType + " " + chain);
                    // Only accept chains trusted by the given trust store
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(truststore);
                        for (TrustManager trust : tmf.getTrustManagers()) {
                            if (trust instanceof X509TrustManager) {
                                ((X509TrustManager) trust).checkServerTrusted(chain, authType);
                                return;
                            }
                        }
                    } catch (NoSuchAlgorithmException e) {
                        throw new CertificateException(e);
                    } catch (KeyStoreException e) {
                        throw new CertificateException(e);
                    }
                    // Reached only when the factory produced no X509TrustManager.
                    throw new CertificateException("No X509TrustManager available for " + authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        public MySSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
            // Passes a null KeyStore to the Apache base constructor; the given context then
            // supplies every socket through the overrides below.
            super((KeyStore) null);
            sslContext = context;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected plain socket, using this factory's context
            // rather than the base class's.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from this factory's context.
            return sslContext.getSocketFactory().createSocket();
        }
    } 
    
    /**
     * Select the hostname verification used for server certificates on the
     * fallback HTTPS connections. Only to be used for debugging.
	 * @param aSslVer - Which verification policy to use<br>
	 * 0: none (default hostname verification)<br>
	 * 1: allow all hostnames<br> 
	 * 2: strict hostname verification<br>
	 * 3: browser compatible hostname verification<br>
     */
    public static void setSslVerification(int aSslVer) {
        // Values outside 0 to 3 behave like 0 in both switches in sslClient, but any nonzero value
        // still makes doRequestThreadOld call sslClient. For example, 5 runs sslClient with cv
        // null and the factory verifier unchanged.
        sSslVerifier = aSslVer;
    }
    
    /**
     * Set the user agent string for all subsequent downloads
     * @param aUserAgent - User agent string for all suubsequent downloads
     */
    public static void setUserAgent(String aUserAgent) {
        // Read at request time, so a change affects every later request of every instance.
        sUserAgent = aUserAgent;
    }
    
    /**
     * Set the executor service to be used for downloads.
     * @param aExec - may be null
     */
    public static void setDownloadExecuter(ExecutorService aExec) {
        // Null returns to the platform's default AsyncTask execution in startRequest.
        sExecutorService = aExec;
    }
    
    /**
     * Cancel the download - drop the connection<br>
     * Note, the listener may have already been notified on another thread; doesn't
     * guarentee that listener won't be notified
     */
    public void cancel() {
        // Delegates entirely to the base class; this class keeps no reference to the AsyncTask
        // started by startRequest.
        super.cancel();
    }
	
	private void disableConnectionReuseIfNecessary() {
		// Disable keep-alive on versions before Froyo
	    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {			
			System.setProperty("http.keepAlive", "false");
	    }
	}
	
	/**
	 * Accepts a server chain only if one of the platform default trust managers, initialized with
	 * the system key store through a null KeyStore, accepts it. Otherwise it logs the chain and
	 * throws the last rejection it received, or a new CertificateException if there was none.
	 */
	private X509TrustManager mTrustManager = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            boolean handledByDefaultTrustManager = false;
            CertificateException defaultTrustFailure = null;
            final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            try {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init((KeyStore)null);
                final TrustManager[] tms = tmf.getTrustManagers();
                for (TrustManager trust :  tms) {
                    // Reset for each manager so that only a manager that passes in this pass
                    // counts; the loop stops at the first one that passes.
                    handledByDefaultTrustManager = false;
                    try {
                        if (trust instanceof X509TrustManager) {
                            ((X509TrustManager)trust).checkServerTrusted(chain, authType);
                            handledByDefaultTrustManager = true;
                        }
                    } catch (CertificateException ce) {
                        defaultTrustFailure = ce;
                    }
                    if (handledByDefaultTrustManager) {
                        break; 
                    }
                }
            } catch (NoSuchAlgorithmException nsae) {
                nsae.printStackTrace();
            } catch (KeyStoreException kse) {
                kse.printStackTrace();
            }
            
            RavLog.logV(TAG, "  default TrustManager verified " + handledByDefaultTrustManager);
            if (!handledByDefaultTrustManager) {
                RavLog.logV(TAG, "checkServerTrusted for URL: " + mUrl);                
                for (int i = 0; i < chain.length; ++i) {
                    
                    RavLog.logV(TAG, "Server certificate information:");
                    RavLog.logV(TAG, "  Serial number:    " + chain[i].getSerialNumber());
                    RavLog.logV(TAG, "  Subject DN:       " + chain[i].getSubjectDN());
                    RavLog.logV(TAG, "  Subject AN:       " + chain[i].getSubjectAlternativeNames());
                    RavLog.logV(TAG, "  Subject UniqueId: " + chain[i].getSubjectUniqueID());
                    RavLog.logV(TAG, "  Issuer DN:        " + chain[i].getIssuerDN());
                    RavLog.logV(TAG, "  Issuer AN:        " + chain[i].getIssuerAlternativeNames());
                    RavLog.logV(TAG, "");
                    
                }
                
                RavLog.logW(TAG, "Checking cert for <" + mUrl + "> but no matching cert " + chain);
                // The platform's own rejection is preferred over the generic message because it
                // carries the actual reason.
                if (defaultTrustFailure != null) {
                    throw defaultTrustFailure;
                }
                throw new CertificateException("Checking cert for <" + mUrl + "> but no matching cert " + chain);
            } else {
                RavLog.logV(TAG, "checkServerTrusted handled by default TrustManager OK");
            }
        }
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };
}

package uk.co.obvetia.ravlib.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.common.network.RavDownloadManager;
import uk.co.obvetia.ravlib.common.network.RavHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.network.RavSimpleSaxParser;
import uk.co.obvetia.ravlib.platform.security.RavCryptography;

/**
 * XML model fetched from a URL and cached in a private file named by the keyname. An MD5 of the
 * current bytes lets an identical download skip parsing and be reported as unchanged.
 */
public class RavCachedModel implements RavHttpRequestListener {

    // Logging 
    private static final String TAG = "RavCachedModel";

    //---------------------------------
    // The update listener interface
    //---------------------------------
    public interface RavDataSourceUpdateListener {
        void modelHasChanged(RavCachedModel aModel, RavSimpleSaxParser.RavSaxParsingObjectInstance aTheObject);

        void modelHasFailedToUpdate(Object aOptionalContext, RavError aError);

        void modelDownloadedButNotChanged(Object aOptionalContext);

        RavSimpleSaxParser.RavSaxParsingObjectInstance rootParsingInstance(Object aOptionalContext);

        boolean isModelValid(RavSimpleSaxParser.RavSaxParsingObjectInstance theObject, Object aOptionalContext);
    }

    //---------------------------------
    // Member variables
    //---------------------------------

    // The context (used to access the content provider)
    private Context mContext;

    // The keyname (used as the filename)
    private String mKeyname;

    // The raw resource id - used for initial data
    private int mResourceId;

    // The url used to download data
    private String mUrl;

    // The refresh interval (in seconds)
    private int mRefreshInterval;

    // The callback listener
    private RavDataSourceUpdateListener mListener;

    // Should persist the cache
    private boolean mPersistCache = true;

    // An optional context that can be passed to the listener
    private Object mOptionalContext;

    // The MD5 of current data
    private String mCurrentMD5;

    // The last time that we requested data
    private Date mLastUpdateTime = null;

    // If we have a current request - the request object
    private RavHttpRequest mOutstandingRequest = null;

    //---------------------------------
    // Construction
    //---------------------------------

    /**
     * Constructor
     *
     * @param aContext:            The context (used to access the content provider)
     * @param aKeyname:            The keyname (used as the filename)
     * @param aUrl:                The url used to download data
     * @param aRefreshInterval:    The refresh interval (in seconds)
     * @param aRefreshOnForeground: Should request an update when the application is returned to the foreground
     * @param aListener:           The callback listener
     * @param aOptionalContext     for the listener, whatever you want
     */
    public RavCachedModel(Context aContext,
                          String aKeyname,
                          String aUrl,
                          int aRefreshInterval,
                          boolean aRefreshOnForeground,
                          RavDataSourceUpdateListener aListener) {
        this(aContext,
                aKeyname,
                aUrl,
                aRefreshInterval,
                aRefreshOnForeground,
                aListener,
                null,
                -1);

    }

    public RavCachedModel(Context aContext,
                          String aKeyname,
                          String aUrl,
                          int aRefreshInterval,
                          boolean aRefreshOnForeground,
                          RavDataSourceUpdateListener aListener,
                          Object aOptionalContext) {

        this(aContext,
                aKeyname,
                aUrl,
                aRefreshInterval,
                aRefreshOnForeground,
                aListener,
                aOptionalContext,
                -1);
    }

    public RavCachedModel(Context aContext,
                          String aKeyname,
                          String aUrl,
                          int aRefreshInterval,
                          boolean aRefreshOnForeground,
                          RavDataSourceUpdateListener aListener,
                          Object aOptionalContext,
                          int aResourceId) {
        this(aContext,
                aKeyname,
                aUrl,
                aRefreshInterval,
                aRefreshOnForeground,
                aListener,
                aOptionalContext,
                aResourceId,
                true);
    }

    public RavCachedModel(Context aContext,
                          String aKeyname,
                          String aUrl,
                          int aRefreshInterval,
                          boolean aRefreshOnForeground,
                          RavDataSourceUpdateListener aListener,
                          Object aOptionalContext,
                          boolean aPersistCache) {
        this(aContext,
                aKeyname,
                aUrl,
                aRefreshInterval,
                aRefreshOnForeground,
                aListener,
                aOptionalContext,
                -1,
                aPersistCache);
    }

    /**
     * Constructor
     *
     * @param aContext:            The context (used to access the content provider)
     * @param aKeyname:            The keyname (used as the filename)
     * @param aUrl:                The url used to download data
     * @param aRefreshInterval:    The refresh interval (in seconds)
     * @param aRefreshOnForeground: Should request an update when the application is returned to the foreground
     * @param aListener:           The callback listener
     * @param aOptionalContext     for the listener, whatever you want
     * @param aResourceId          used intially if no local cache exists
     */
    public RavCachedModel(Context aContext,
                          String aKeyname,
                          String aUrl,
                          int aRefreshInterval,
                          boolean aRefreshOnForeground,
                          RavDataSourceUpdateListener aListener,
                          Object aOptionalContext,
                          int aResourceId,
                          boolean aPersistCache) {

        mContext = aContext;
        mKeyname = aKeyname;
        mResourceId = aResourceId;
        mRefreshInterval = aRefreshInterval;
        mListener = aListener;

        mOptionalContext = aOptionalContext;

        mPersistCache = aPersistCache;

        mUrl = aUrl;
        // A null URL becomes empty so later length checks cannot throw. An empty URL means nothing
        // is downloaded, and the stale cache is removed.
        if (mUrl == null) mUrl = "";
        if (mUrl.length() == 0) {
            deleteCache();
        }

        // Local data is loaded before the first download request, so the listener receives cached
        // or bundled data first. The listener is called from inside the constructor, before the
        // foreground receiver is registered.
        if (mPersistCache) {
            // Create the starting data (if we can...)
            byte[] initialData = getLocalData();
            if (initialData != null) {
                // Set even if parsing below fails, so a later download with the same bytes is
                // treated as unchanged.
                mCurrentMD5 = RavCryptography.md5HashForBytes(initialData);

                // And parse the data
                RavSimpleSaxParser.RavSaxParsingObjectInstance dataObject = parseData(initialData, true);
                if (dataObject != null) {
                    // Parsed OK, so tell the listener that we have our data
                    mListener.modelHasChanged(this, dataObject);
                }
            } else {
                mCurrentMD5 = "";
            }
        } else {
            mCurrentMD5 = "";
        }

        // Start by attempting to update the data
        requestModelUpdate();

        // If we are to refresh on foreground then register for notification of foreground
        if (aRefreshOnForeground) {
            // Each foreground broadcast calls requestModelUpdate, which still honours the refresh
            // interval and any request in flight.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mAppForegroundedBroadcastReceiver,
                    new IntentFilter("com.attidomobile.onapplicationactive"));
        }

    }

    //-------------------------------------------
    // Returns the URL for the data source
    //-------------------------------------------
    public String getUrl() {
        return mUrl;
    }

    //-------------------------------------------
    // Returns the optional context
    //-------------------------------------------
    public Object getOptionalContext() {
        return mOptionalContext;
    }


    //---------------------------------
    // Internal utility functions
    //---------------------------------

    private void deleteCache(){
        // Reset and internal member data
        mContext.deleteFile(mKeyname);
        // Clearing the hash and the time makes the next request go out at once, and any download
        // count as changed.
        mCurrentMD5 = "";
        mLastUpdateTime = null;
    }

    //---------------------------------
    // Public functions
    //---------------------------------

    /**
     * Set a new URL source - will immediately request an update using the new URL
     *
     * @param aUrl:             The new url to use
     * @param aDeleteCachedData: If yes then ulitmately we delete the cached data held (other than in memory)
     *                          Will also reset the local parameters allowing for an immediate update
     */
    public void setUrl(String aUrl, boolean aDeleteCachedData) {
        if (aUrl == null) {
            mUrl = "";
        } else {
            mUrl = aUrl;
        }

        // Cancel any ongoing transactions
        RavDownloadManager.getInstance().cancelAllRequestsForObserver(this);
        // Cleared so the cancelled request does not block the update requested below.
        mOutstandingRequest = null;

        if (aDeleteCachedData || mUrl.length() == 0) {
            deleteCache();
        }

        // Now request a new update
        requestModelUpdate();
    }

    /**
     * Requests an update to the data the model is modelling
     */
    public void requestModelUpdate() {
        // Don't perform multiple downloads at the same time
        if (mOutstandingRequest == null && mUrl.length() > 0) {
            Date currentDate = new Date();
            // The interval is in seconds: 300 becomes 300000 ms. The product is int, so intervals
            // above 2147483 seconds overflow.
            if (mLastUpdateTime == null || currentDate.getTime() - mLastUpdateTime.getTime() > (mRefreshInterval * 1000)) {
                // Recorded when the request starts, not when it ends, so a failed request still
                // counts toward the interval.
                mLastUpdateTime = currentDate;

                mOutstandingRequest = new RavHttpRequest(mUrl, this);
                RavDownloadManager.getInstance().downloadWithRequest(mOutstandingRequest);
            }
        }
    }

    /**
     * Reads the private cache file, else the raw resource when an id other than -1 was given. With
     * neither, or on a read error, returns null.
     */
    private byte[] getLocalData() {
        byte[] result = null;
        InputStream contentProvider = null;
        try {
            try {
                contentProvider = mContext.openFileInput(mKeyname);
            } catch (FileNotFoundException e) {
                if (mResourceId != -1) {
                    contentProvider = mContext.getResources().openRawResource(mResourceId);
                }
            }

            // Read all the data - from file and then assign it such that it can be read

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];

            int nRead;
            while ((nRead = contentProvider.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, nRead);
            }
            baos.flush();

            result = baos.toByteArray();

        } catch (Exception e) {
            // No local data available
        } finally {
            try {
                if (contentProvider != null) {
                    contentProvider.close();
                }
            } catch (Exception e) {
                // Nothing to be done if the close fails.
            }
        }

        return result;
    }

    /**
     * Returns null when parsing throws or when the listener rejects the result.
     */
    private RavSimpleSaxParser.RavSaxParsingObjectInstance parseData(byte[] aData, boolean aIsKnownToBeValid) {
        RavSimpleSaxParser.RavSaxParsingObjectInstance rootInstance = null;
        ByteArrayInputStream cachedInputStream = null;
        try {
            cachedInputStream = new ByteArrayInputStream(aData);

            // Create a SAX parser reader
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // With namespace processing off and prefixes on, element names arrive as written,
            // prefix included, and xmlns attributes are reported.
            saxPF.setFeature("http://xml.org/sax/features/namespaces", false);
            saxPF.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // Do not resolve external entities from downloaded data
            saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlr = saxP.getXMLReader();

            // Get the root instance object
            rootInstance = mListener.rootParsingInstance(mOptionalContext);

            // Create a parser to parse the XML stream
            RavSimpleSaxParser rssParser = new RavSimpleSaxParser(rootInstance);

            // Create a XML content handle
            xmlr.setContentHandler(rssParser);

            // Create the input source
            InputStreamReader myinputStreamReader = new InputStreamReader(cachedInputStream, Charset.forName("UTF-8"));
            InputSource inputSource = new InputSource(myinputStreamReader);
            inputSource.setEncoding("UTF-8");

            // Now execute the parsing
            xmlr.parse(inputSource);

        } catch (Exception e) {
            rootInstance = null;

            // We have failed to parse this stream and so we must not store it
            e.printStackTrace();
        } finally {
            try {
                if (cachedInputStream != null) {
                    cachedInputStream.close();
                }
            } catch (Exception e) {
                // Nothing to be done if the close fails.
            }
        }

        // This may be not valid as the listener may have decided that it was invalid.
        if (rootInstance != null) {
            // The listener's veto applies to both cached and downloaded data.
            if (!mListener.isModelValid(rootInstance, mOptionalContext)) {
                rootInstance = null;
            }
        }

        return rootInstance;
    }

    //---------------------------------
    // RavHttpRequestListener functions
    //---------------------------------
    @Override
    public void httpRequestFinished(RavHttpRequest aRequest) {
        RavLog.logI(TAG, "httpRequestFinished");

        // We have successfully completed a download - now MD5 and if changed then parse and store the data
        final byte[] bytes = aRequest.getReponseData();
        final String md5 = RavCryptography.md5HashForBytes(bytes);

        // Only content that differs from the current hash is parsed and stored.
        if (!md5.equals(mCurrentMD5)) {
            AsyncTask<RavHttpRequest, Integer, RavSimpleSaxParser.RavSaxParsingObjectInstance> parser = new AsyncTask<RavHttpRequest, Integer, RavSimpleSaxParser.RavSaxParsingObjectInstance>() {

                @Override
                protected RavSimpleSaxParser.RavSaxParsingObjectInstance doInBackground(RavHttpRequest... params) {
                    // Runs on a background thread, so the listener's rootParsingInstance and
                    // isModelValid are called off the main thread.
                    RavSimpleSaxParser.RavSaxParsingObjectInstance rootInstance = parseData(bytes, false);
                    if (rootInstance != null) {
                        if (mPersistCache) {
                            OutputStream outputStream = null;
                            try {
                                // Now wripte out this bytearray to cache
                                outputStream = mContext.openFileOutput(mKeyname, Context.MODE_PRIVATE);
                                outputStream.write(bytes);

                                // The hash advances only after a successful write. With
                                // persistence off it stays empty, so every download is parsed and
                                // reported as changed.
                                mCurrentMD5 = md5;

                            } catch (Exception e) {
                                // A failed write removes the file so a later start does not read
                                // truncated data.
                                mContext.deleteFile(mKeyname);
                                Log.e(TAG, e.toString());
                            } finally {
                                try {
                                    if( outputStream != null) {
                                        outputStream.close();
                                    }
                                } catch (Exception e) {
                                    // Nothing to be done if the close fails.
                                }
                            }
                        }
                    }

                    return rootInstance;
                }

                @Override
                protected void onPostExecute(RavSimpleSaxParser.RavSaxParsingObjectInstance rootInstance) {
                    // No longer have an outstanding transaction
                    mOutstandingRequest = null;

                    // And tell the model that it has now changed, or that the new data was not usable
                    if (rootInstance != null) {
                        mListener.modelHasChanged(RavCachedModel.this, rootInstance);
                    } else {
                        mListener.modelHasFailedToUpdate(mOptionalContext, new RavError(RavError.DOMAIN_NETWORK, -4));
                    }
                }

            };
            parser.execute(aRequest);
        } else {
            // No change but we have downloaded the data
            mOutstandingRequest = null;
            mListener.modelDownloadedButNotChanged(mOptionalContext);
        }

        RavLog.logI(TAG, "httpRequestFinished - done");
    }

    @Override
    public void httpRequestFailed(RavHttpRequest aRequest) {
        Log.e(TAG, "HTTP request failed with error: " + aRequest.getError());

        // Cleared so a later update can run. The start time is kept, so the next attempt still
        // waits out the interval.
        mOutstandingRequest = null;

        mListener.modelHasFailedToUpdate(mOptionalContext, aRequest.getError());
    }

    //-------------------------------------------------
    // Receive foregrounding and request data update
    //-------------------------------------------------
    BroadcastReceiver mAppForegroundedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RavCachedModel.this.requestModelUpdate();
        }
    };

}

package uk.co.obvetia.ravlib.common.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import uk.co.obvetia.ravlib.common.network.interfaces.RavDownloaderListener;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestProcessingListener;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.network.RavPlatformDownloader;
import uk.co.obvetia.ravlib.platform.porting.RavFile;

/**
 * Singleton that manages all of the RavDownloader::s that are used to download content in the SDK.
 * <p/>
 * RavDownloader is a standardised way of downloading content
 */
public class RavDownloadManager implements RavDownloaderListener, RavHttpRequestProcessingListener {

    /**
     * The singleton instance
     */
    private static RavDownloadManager mInstance = null;

    /**
     * All of the downloaders that are processing HTTP requests at any given time.
     */
    Vector mDownloaders = new Vector();
    /**
     * This vector runs parallel to mDownloaders: index i in each belongs to the same download.
     * Every add and remove must touch both vectors at the same index.
     */
    Vector mRequests = new Vector();

    /**
     * Get an instance of the singleton
     *
     * @return the RavDownloadManager singleton object
     */
    public static RavDownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new RavDownloadManager();
        }

        return mInstance;
    }

    /**
     * Perform a download with a given requests
     *
     * @param aRequest
     */
    public void downloadWithRequest(final RavHttpRequest aRequest) {

        // A RavFileDownloader opens its temporary file here; a base RavHttpRequest gets an
        // in-memory buffer.
        OutputStream stream = aRequest.getDownloadStream();

        // With no stream, the request fails immediately and is never queued or started.
        if (stream == null) {
            aRequest.setError(new RavError(RavError.DOMAIN_NETWORK, -5));
            aRequest.requestFailed();
        } else {
            RavDownloader downloader = new RavPlatformDownloader(aRequest.getUrl(), aRequest.getHttpMethod(), stream, this, aRequest.isUrlEncoded());
            downloader.setHttpHeaders(aRequest.getHttpHeaders());
            downloader.setPostData(aRequest.getPostData());
            downloader.mTimeout = aRequest.getRequestTimeout();
            // Both vectors are filled before startRequest so that any callback can find the
            // request by the downloader's index.
            mDownloaders.addElement(downloader);
            mRequests.addElement(aRequest);
            downloader.startRequest();
        }
    }

    /**
     * Cancel a request
     *
     * @param aRequest The request to cancel.
     */
    public void cancelRequest(RavHttpRequest aRequest) {
        int index = mRequests.indexOf(aRequest);

        if (index != -1) {
            RavDownloader downloader = (RavDownloader) mDownloaders.elementAt(index);
            mRequests.removeElementAt(index);
            mDownloaders.removeElementAt(index);
            // Both the request's listener and the downloader's listener are cleared, so neither
            // side gets later callbacks.
            aRequest.requestCancelled();
            downloader.cancel();
        }
    }

    /**
     * Cancel all requests for a given URL. Not implemented.
     *
     * @param aUrl
     */
    public void cancelRequestForURL(String aUrl) {
    }

    /**
     * Cancel all requests for an observer of their callbacks.  If a request if being serviced by the observer,
     * cancel the request and notify the requests that they can safely terminated all resources for the request.
     *
     * @param aListener The observer.
     */
    public void cancelAllRequestsForObserver(RavHttpRequestListener aListener) {

        // Matches are collected first because cancelRequest removes from mRequests. Removing
        // inside this loop would skip the element that shifts into the current index.
        Vector requestsToCancel = new Vector();

        for (int i = 0; i < mRequests.size(); i++) {

            RavHttpRequest req = (RavHttpRequest) mRequests.elementAt(i);

            // Compares by reference; a null aListener matches requests created without a listener.
            if (req.getListener() == aListener) {
                requestsToCancel.addElement(req);
            }

        }

        for (int i = 0; i < requestsToCancel.size(); i++) {
            RavHttpRequest req = (RavHttpRequest) requestsToCancel.elementAt(i);
            cancelRequest(req);
        }
    }

    /**
     * Remove a request
     *
     * @param aRequest
     */
    private void removeCompleteRequestFromInternalQueues(RavHttpRequest aRequest) {
        // Does nothing if the request was already removed, e.g. by cancelRequest.
        int index = mRequests.indexOf(aRequest);

        if (index != -1) {
            mDownloaders.removeElementAt(index);
            mRequests.removeElementAt(index);
        }
    }

    /* RavDownloaderListener implementation
     * ---------------
     */
    public void didFinish(RavDownloader aDownloader) {

        // Only 2xx counts as success. Example: 304 / 100 = 3, so a 304 goes to the failure path as
        // RavError(1, 304).
        if (aDownloader.getStatusCode() / 100 == 2) {
            // The downloader must still be registered. A cancelled downloader has no listener, so
            // it does not reach here.
            int downloaderIndex = mDownloaders.indexOf(aDownloader);
            RavHttpRequest request = (RavHttpRequest) mRequests.elementAt(downloaderIndex);
            request.setStatusCode(aDownloader.getStatusCode());
            request.setResponseHeaders(aDownloader.getResponseHeaders());

            // For file downloads, the temporary file is renamed to the final path before the
            // request is told. A rename IOException is printed and the request still finishes.
            if (request.downloadingBodyPath() != null && request.reponseBodyPath() != null) {
                RavFile src = new RavFile(request.downloadingBodyPath());
                RavFile dst = new RavFile(request.reponseBodyPath());
                try {
                    src.renameTo(dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dst.close();
                src.close();
            }
            // The request stays in both vectors until it calls httpRequestFinishedProcessing back
            // on this manager.
            request.requestFinished(this);
        } else {
            RavError err = new RavError(RavError.DOMAIN_NETWORK, aDownloader.getStatusCode());
            this.didFailWithError(aDownloader, err);
        }
    }

    public void didFailWithError(RavDownloader aDownloader, RavError aError) {

        int downloaderIndex = mDownloaders.indexOf(aDownloader);
        RavHttpRequest request = (RavHttpRequest) mRequests.elementAt(downloaderIndex);

        request.setStatusCode(aDownloader.getStatusCode());
        request.setError(aError);
        request.requestFailed();
        // On failure the manager removes the request itself, after the request's own failure
        // handling.
        removeCompleteRequestFromInternalQueues(request);
    }

    /**
     * The RavHttpRequest is done the processing of the downloaded result.
     *
     * @param aRequest
     */
    public void httpRequestFinishedProcessing(RavHttpRequest aRequest) {
        removeCompleteRequestFromInternalQueues(aRequest);
    }
}

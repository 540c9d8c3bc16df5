package uk.co.obvetia.ravlib.common.network;

import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.platform.network.RavError;

/**
 * An HTTP request whose response is parsed on the parsing queue before its listener is told.
 */
public abstract class RavParsingHttpRequest extends RavHttpRequest {

    public RavParsingHttpRequest(String aUrl, RavHttpRequestListener aListener) {
        super(aUrl, aListener);
    }

    /**
     * Parse the downloaded data.
     *
     * @return null if parsed, else the error.
     */
    public abstract RavError parseData(byte[] aData);

    @Override
    public void processFinishedNetworkRequest() {
        RavParsingQueue.getInstance().addOperation(this, getReponseData());
    }

    /**
     * Called by the parse processor when parsing is over.
     */
    public void notifyOnCompletion(RavParsingHttpRequest aParser, RavError aError) {
        if (aError == null) {
            notifyListenerOfSuccess();
        } else {
            setError(aError);
            notifyListenerOfFailure();
            RavDownloadManager.getInstance().httpRequestFinishedProcessing(this);
        }
    }
}

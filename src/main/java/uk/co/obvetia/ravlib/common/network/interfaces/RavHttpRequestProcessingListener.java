package uk.co.obvetia.ravlib.common.network.interfaces;

import uk.co.obvetia.ravlib.common.network.RavHttpRequest;

/**
 * Told when a finished request is done with its result, so its resources can go.
 */
public interface RavHttpRequestProcessingListener
{
	public void httpRequestFinishedProcessing(RavHttpRequest aRequest);
}

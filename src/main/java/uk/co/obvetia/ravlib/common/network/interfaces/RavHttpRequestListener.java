/*
 * The two outcomes a request reports to its client, success or failure, each passing back the
 * request itself.
 */
package uk.co.obvetia.ravlib.common.network.interfaces;

import uk.co.obvetia.ravlib.common.network.RavHttpRequest;

/**
 * The client of a RavHttpRequest.
 */
public interface RavHttpRequestListener
{
	public void httpRequestFinished(RavHttpRequest aRequest);
	
	public void httpRequestFailed(RavHttpRequest aRequest);
}

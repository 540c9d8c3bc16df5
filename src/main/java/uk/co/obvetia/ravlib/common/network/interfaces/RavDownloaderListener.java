/*
 * Callbacks that a RavDownloader's client receives: one when the download finishes, and one with
 * the error when it fails.
 */
package uk.co.obvetia.ravlib.common.network.interfaces;

import uk.co.obvetia.ravlib.common.network.RavDownloader;
import uk.co.obvetia.ravlib.platform.network.RavError;

public interface RavDownloaderListener
{
	public void didFinish(RavDownloader aDownloader);
	
	public void didFailWithError(RavDownloader aDownloader, RavError aError);
}

/*
 * Platform code extracts an archive into a folder and reports the outcome, with any error, through
 * ZipHelperListener.
 */
package uk.co.obvetia.ravlib.common.porting;

import uk.co.obvetia.ravlib.platform.network.RavError;

public abstract class RavZipHelperBase
{
	public interface ZipHelperListener
	{
		/**
		 * aError is null when the archive was extracted.
		 */
		public void unzipComplete(String aZipFile, String aDestinationPath, RavError aError);
	}
	
	/**
	 * The result arrives through the listener, not as a return value.
	 */
	public abstract void extractFileToFolder(String aZipFile, String aDestinationPath, ZipHelperListener aListener);
}

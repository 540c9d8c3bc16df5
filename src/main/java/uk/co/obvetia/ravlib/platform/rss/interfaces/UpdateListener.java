/*
 * Callback contract for completion, parse-error and integer progress notifications.
 */
package uk.co.obvetia.ravlib.platform.rss.interfaces;

public interface UpdateListener
{
	public void onComplete();
	public void onParseError();
	public void onProgressUpdate(int aPercentage);
}

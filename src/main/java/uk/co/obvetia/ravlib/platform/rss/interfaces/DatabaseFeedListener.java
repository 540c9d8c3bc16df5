/*
 * Callback contract with a single no-argument onUpdate method, returning nothing.
 */
package uk.co.obvetia.ravlib.platform.rss.interfaces;

public interface DatabaseFeedListener
{
	void onUpdate();
}

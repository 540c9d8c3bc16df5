/*
 * Callback contract with one no-argument method, onUpdate, returning nothing.
 */
package uk.co.obvetia.ravlib.platform.rss.interfaces;

public interface DatabaseFeedItemListener
{
	void onUpdate();
}

/*
 * Callback contract with one no-argument method, onUpdatedModel, returning nothing.
 */
package uk.co.obvetia.ravlib.platform.rss.interfaces;

public interface RssEngineListener
{
	void onUpdatedModel();
}

/*
 * Callback contract with one no-argument method, onFinish, returning nothing.
 */
package uk.co.obvetia.ravlib.platform.rss.interfaces;

public interface DatabaseDeleteListener
{
	void onFinish();
}
